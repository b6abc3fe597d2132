/*
 * Shows message text with face images in a TextView and animates the faces on one background
 * thread. showFace builds the spanned text, puts a first-frame drawable in an ImageSpan for each
 * face frame, registers the entry and wakes the thread through lock. runLoop, started by
 * startThread, advances the frames of each non-stopped entry once per frameInterval, loads full
 * GIF frames on worker threads, invalidates each view, and merges pending and removed ids between
 * passes. The control methods write state, and the loop polls it.
 */
package com.torleto.client.tools.face;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.torleto.client.tools.TextTagContext.ClickableMovementMethod;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.platform.libs.Media.gif.GifDecoder;
import com.torleto.platform.libs.StoppableThread;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FaceAnimator{
	Context context = null; 
	LinkTagHandler tagListener = null;
	StoppableThread animationThread = null; 
	Object lock = new Object();
	/**
	 * Keyed by the id passed to showFace; runLoop iterates it without holding its lock, so
	 * showFace writes to it directly only while it is empty.
	 */
	LinkedHashMap<Long, FaceEntry> entries = new LinkedHashMap<Long, FaceEntry>(10);
	ArrayList<Long> removedIds = new ArrayList<Long>(2);
	LinkedHashMap<Long, FaceEntry> pendingEntries = new LinkedHashMap<Long, FaceEntry>(5);
	
	public int speed = 1;
	public int frameInterval = 200;
	/**
	 * 0 stops the loop, 1 runs it, 2 and -1 pause it; -1 also holds back merging of pending and
	 * removed ids.
	 */
	int state = 1;
	
	public FaceAnimator(Context context){
		this.context = context;
	}
	
	/**
	 * Holds only the GIF's first frame so a face shows at once; fillAnimationDrawable later
	 * appends the full frame list after it, leaving this frame at index 0.
	 */
	public AnimationDrawable createAnimationDrawable(int resId, int size) {
		AnimationDrawable drawable = new AnimationDrawable();
        GifDecoder decoder = new GifDecoder();
        decoder.setResourceId(resId);
        decoder.firstFrameOnly = true;
        decoder.decode();
        drawable.addFrame(new BitmapDrawable(decoder.getFirstFrame()), decoder.getDelay(0));
        drawable.setBounds(0, 0, size, size);
	    drawable.setOneShot(false);
	    return drawable;
	}
	
	/**
	 * Appends every GIF frame, first included, with its decoded delay; on a drawable from
	 * createAnimationDrawable a 4-frame GIF yields indices 0 to 4, where 0 and 1 show the same
	 * image.
	 */
	public AnimationDrawable fillAnimationDrawable(AnimationDrawable drawable, int resId, int size) {
		if (drawable == null) drawable = new AnimationDrawable();
        GifDecoder decoder = new GifDecoder();
        decoder.setResourceId(resId);
        decoder.decode();
        drawable.addFrame(new BitmapDrawable(decoder.getFirstFrame()), decoder.getDelay(0));
        for (int i=1; i< decoder.getFrameCount(); i++) drawable.addFrame(new BitmapDrawable(decoder.nextFrame()), decoder.getDelay(i));
        drawable.setBounds(0, 0, size, size);
	    drawable.setOneShot(false);
	    return drawable;
	}
	
	public int getFrameCount(long id){
		try{
			if (entries.containsKey(id)){
				return entries.get(id).getFrameCount();
			} else if (pendingEntries.containsKey(id)){
				return pendingEntries.get(id).getFrameCount();
			}
		} catch (Exception e){
		}
		return 0;
	}
	
	/**
	 * @param id unique id of the shown text
	 * @param view textview
	 * @param text message text
	 * @param imgGetter image getter used to build the html
	 * @param faceImgGetter supplies the large face size
	 * @param linkTagHandler to handle "a" tag
	 * @return 0 find no face, 1 new face found, 2 old face showed
	 */
	public int showFace(long id, TextView view, String text, FaceImageGetter imgGetter, FaceImageGetter faceImgGetter, final LinkTagHandler linkTagHandler){
		if (!entries.containsKey(id)){
			final FaceEntry entry = new FaceEntry();
			Spanned sp = FaceHelper.toSpanned(FaceHelper.getFaceKey(FaceType.DefaultFace, 0), text, true, imgGetter, entry, linkTagHandler);
			if (entry.spanCount>0) FaceHelper.applyEmojiTags(sp, entry);
			// Without face frames the text is shown as static linked text and nothing is
			// registered.
			if (entry.frames == null || entry.frames.size() <= 0){
				view.setText(sp);
			    DeepLinkRouter.handleTextLinks(context, view);
			    view.setMovementMethod(ClickableMovementMethod.getInstance());
				return 0;
			} else {
				entry.id = id;
				entry.view = view;
			    view.setText(sp);
			    entry.spannable = DeepLinkRouter.buildTextLinks(context, view);
			    view.setMovementMethod(ClickableMovementMethod.getInstance());
			    try{
				    for(FaceFrame f: entry.frames){
				    	// A frame without a drawable gets a first-frame placeholder at the large
				    	// size and state 0 so the loop loads it; an existing drawable counts as
				    	// loaded (state 2).
				    	if (f.drawable == null){
				    		f.drawable = createAnimationDrawable(f.spanIndex, faceImgGetter.largeSize.width);
				    		f.state = 0;
					    	f.width = faceImgGetter.largeSize.width;
					    	f.height = faceImgGetter.largeSize.height;
				    	} else {
				    		f.state = 2;
				    	}
				    	ImageSpan span = new ImageSpan(f.drawable, ImageSpan.ALIGN_BOTTOM);
				    	entry.spannable.setSpan(span, f.startPos, f.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				    }
			    } catch (Exception e){
			    	AppLogs.logException(e);
			    }
			    view.setText(entry.spannable);
			    synchronized (entries){
			    	// Otherwise the entry waits in pendingEntries until runLoop merges it after a
			    	// pass.
			    	if (entries.size()<=0) entries.put(id, entry);
			    	else {
			    		synchronized(pendingEntries){
			    			pendingEntries.put(id, entry);
			    		}
			    	}
			    }
			    synchronized (lock){
			    	// Wakes runLoop if it waits because entries was empty.
			    	lock.notify();
			    }
			    return 1;
			}
		} else {
		    view.setMovementMethod(ClickableMovementMethod.getInstance());
			entries.get(id).view = view;
			view.setText(entries.get(id).spannable);
			entries.get(id).stopped = false;
			return 2;
		}
	}
	
	public void stopFace(long id){
		try{
			if (entries.containsKey(id)){
				entries.get(id).stopped = true;
			}
		} catch (Exception e){
		}
	}
	
	public void startThread(){
		animationThread = new StoppableThread(){
			@Override
			public void run() {
				runLoop();
			}
		};
		animationThread.running = true;
		// Lifts a stop left by stopAnimation so the new loop does not exit at once; a paused state
		// stays paused.
		if (state == 0) state = 1;
		animationThread.setPriority(Thread.NORM_PRIORITY - 3);
		animationThread.start();
	}
	
	public void resumeAnimation(){
		state = 1;
	}
	
	public void pauseAnimation(){
		state = 2;
	}
	
	public void stopAnimation(){
		// State 0 makes the loop break at its next check, and the notify below wakes it if it is
		// waiting on lock.
		state = 0;
		if (animationThread != null){
			animationThread.stopRunning();
		}
		try{
			synchronized (lock){
				lock.notify();
			}
		} catch (Exception e){
		}
	}
	
	private void runLoop(){
		while (animationThread.running){
			try {
				if (state == 0) break;
				if (state==2 || state==-1) { SystemClock.sleep(1000); continue; }
				if (entries.size()>0) {
					long start = System.currentTimeMillis();
					try{
					    for(Map.Entry <Long, FaceEntry> e : entries.entrySet()){
					    	if (!e.getValue().stopped) {
								for(final FaceFrame f : e.getValue().frames){
								    if (f.state == 2){
								    	// Advances one frame per pass and wraps to 1, skipping the
								    	// placeholder at index 0; with 5 frames the first pass
								    	// shows 0, then passes cycle 1, 2, 3, 4.
								    	f.drawable.selectDrawable(f.currentFrame++);
								    	if (f.currentFrame == f.drawable.getNumberOfFrames()) f.currentFrame = 1;
								    } else if (f.state == 0 || f.state==3){
								    	synchronized (f.drawable){
									    	f.state = 1;
								    	}
								    	try{
									    	new Thread(){
												@Override
												public void run() {
													synchronized(f.drawable){
														fillAnimationDrawable(f.drawable, f.spanIndex, f.width);
												    	f.state = 2;
													}
												}
											}.start();
										} catch (Exception e1){
										}
								    }
								}
								if (state == 2 || state==-1) break;
					    	}
							if (state == 2 || state==-1) break;
							e.getValue().view.postInvalidate();
					    }
					} catch (Exception e){
					}
					// Merging happens only here, between passes, so entries is not changed while
					// it is iterated.
					if (state!=-1){
						synchronized(pendingEntries){
							if (pendingEntries.size()>0) entries.putAll(pendingEntries);
							pendingEntries.clear();
						}
				    	synchronized (removedIds){
				    		if (removedIds.size()>0) {
				    			for(Long id : removedIds) {
				    				entries.remove(id);
				    			}
				    		}
				    		removedIds.clear();
				    	}
					}
					long end = System.currentTimeMillis();
					// Sleeps the rest of the interval, e.g. a 30 ms pass with frameInterval 200
					// sleeps 170 ms; a longer pass sleeps not at all.
					long delay = start + frameInterval - end;
					if (delay > 0) SystemClock.sleep(delay);
				} else {
					synchronized (lock){
						// With nothing to animate the thread blocks until showFace or
						// stopAnimation notifies.
						lock.wait();
					}
				}
			} catch (Exception e){
				SystemClock.sleep(300);
			}
		}
		synchronized(pendingEntries){
			pendingEntries.clear();
		}
    	synchronized (removedIds){
    		removedIds.clear();
    	}
		synchronized (entries){
			entries.clear();
		}
	}
	
}
