/*
 * Plays a one-off gift effect inside this layout. showGift adds a 150dp image centred
 * horizontally, then a chain of three animation sets runs on it, and each set is started from the
 * previous one's end callback. The entry set fades the image in, grows it from nothing to full
 * size and slides it vertically. The bounce set doubles its size and holds its position. The exit
 * set fades it out, shrinks it from double size to nothing and slides it away, after which a child
 * view is removed. The listener hears 0 when a gift starts and 1 after the exit. A sound plays
 * after the entry unless notifyOnEnd is false, and animationStyle, set on each call, chooses the
 * vertical offsets and the sound.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.NotificationHelper;

public class ChatGiftAnimation extends RelativeLayout{

	/**
	 * Opaque value that callers can attach and read back; nothing in this class reads it.
	 */
	private Object animationTag = null;

	public Context context;

	/**
	 * Receives notifyState events with this view as the payload: 0 when a gift starts and 1 once
	 * it has left.
	 */
	public IntEventCallback listener = null;

	/**
	 * Set by each showGift call and read only by sendGiftEvent, where it picks the second argument
	 * passed to playSound.
	 */
	public boolean oneShot = false;

	/**
	 * When false, the entry animation ends without a sound; the bounce and the exit still run.
	 */
	public boolean notifyOnEnd = true;

	/**
	 * 1 for a normal gift and 2 for a large one; it is also passed as the isHuge flag when the
	 * translations are built.
	 */
	int animationStyle = 1;

	public ChatGiftAnimation(Context context){
		super(context);
		this.context = context;
	}

	public ChatGiftAnimation(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}

	void notifyState(int enumType){
		if(this.listener != null){
			this.listener.onIntEvent(enumType, this);
		}
	}

	public void setAnimationTag(Object animationTag){
		this.animationTag = animationTag;
	}

	public Object getAnimationTag(){
		return this.animationTag;
	}

	/**
	 * Same as the three-argument form with shot set to false.
	 */
	public boolean showGift(String imgPath, boolean isLarge){
		return showGift(imgPath, isLarge, false);
	}

	/**
	 * Returns true in every case. An Integer is used as a drawable resource id, and a String is
	 * handed to the image loader at 150dp square. Any other type leaves the view without an image
	 * but still animates it. The view is added as GONE, so it isn't drawn before the entry
	 * animation makes it visible. Each call adds a new view, so overlapping calls stack several
	 * images.
	 */
	public boolean showGift(Object resource, boolean isLarge, boolean shot){
		this.oneShot = shot;
		this.animationStyle = isLarge ? 2 : 1;
		ImageView root = new ImageView(getContext());
		int imageSize = ScreenAdapter.dpToPxInt(150);
		RelativeLayout.LayoutParams params =
			new LayoutParams(imageSize, imageSize);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.setLayoutParams(params);
		root.setVisibility(View.GONE);

		addView(root);
		if(resource instanceof Integer){
			root.setImageResource((Integer)resource);
		}
		else if(resource instanceof String){
			ImageLoaderUtil.loadObjectWithSize(context, root, (String)resource,  imageSize, imageSize);
		}
		notifyState(0);
		playEnterAnimation(root);
		return true;
	}

	void playEnterAnimation(final ImageView target){
		// Passing true makes all three children share the accelerate interpolator set on the set.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(createAlphaAnimation(false, 1500));
		animationSet.addAnimation(createScaleAnimation(0, 1500));
		// For a normal gift the image slides down from its laid-out position to 0.3 of the
		// parent's height. For a large gift it rises from one full parent height below to 0.4 of
		// it.
		animationSet.addAnimation(createTranslateAnimation(0, 1500, animationStyle == 2));

		SimpleAnimationListener listener = new SimpleAnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){
				this.target = target;
			}

			@Override
			public void onAnimationEnd(Animation animation){
				playBounceAnimation(this.target);
				if(notifyOnEnd)
					sendGiftEvent();
			}

			@Override
			public void onAnimationRepeat(Animation animation){
			}
		};
		listener.target = target; // the end may come without a start (an animation cancelled first)
		animationSet.setAnimationListener(listener);
		// Keeps the image at its end opacity, size and offset until the next stage takes over.
		animationSet.setFillAfter(true);
		target.setVisibility(View.VISIBLE);
		target.startAnimation(animationSet);
	}

	void sendGiftEvent(){
		// Picks sound 4 for a normal gift and 5 for a large one; the second argument is 5 for a
		// one-shot gift and 1 otherwise.
		int giftId = animationStyle == 1 ? 4 : 5;
		NotificationHelper.getInstance().playSound(giftId, oneShot ? 5 : 1);
	}

	void playBounceAnimation(final ImageView target){
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new BounceInterpolator());
		// Doubles the image about its centre over 1.5s with bounce easing.
		animationSet.addAnimation(createScaleAnimation(2, 1500));
		// The translate starts and ends at the same offset (0.3 or 0.4 of the parent height) and
		// lasts only 10ms, so it just keeps the image where the entry left it. The set ends, and
		// the exit starts, only after the longer 1500ms scale finishes.
		animationSet.addAnimation(createTranslateAnimation(2, 10, animationStyle == 2));

		SimpleAnimationListener listener = new SimpleAnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){
				this.target = target;
			}

			@Override
			public void onAnimationEnd(Animation animation){
				playExitAnimation(this.target);
			}

			@Override
			public void onAnimationRepeat(Animation animation){
			}
		};
		listener.target = target; // the end may come without a start (an animation cancelled first)
		animationSet.setAnimationListener(listener);
		animationSet.setFillAfter(true);
		target.startAnimation(animationSet);
	}

	void playExitAnimation(final ImageView target){
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(createAlphaAnimation(true, 1500));
		animationSet.addAnimation(createScaleAnimation(1, 1500));
		// A normal gift slides from 0.3 down to 1.0 of the parent height; a large gift goes from
		// 0.4 back to 0.
		animationSet.addAnimation(createTranslateAnimation(1, 1500, animationStyle == 2));

		SimpleAnimationListener listener = new SimpleAnimationListener(){

			@Override
			public void onAnimationStart(Animation animation){
			}

			@Override
			public void onAnimationEnd(Animation animation){
				if(getChildCount() > 0){
						// Removal is posted through a Handler on the current thread's looper
						// instead of done inline. This keeps the view from being taken out of the
						// hierarchy while its animation callback is still being delivered from the
						// drawing pass.
						Handler handler = new Handler();
						handler.post(new Runnable(){
							public void run(){
								// The count is checked again because another posted removal may
								// have run first. This removes the child at index 0, the
								// earliest-added view still attached, which is not necessarily
								// target.
								if(getChildCount() > 0){
									removeViewAt(0);
								}
							}

						});						
					
				}
				// Sent straight away, before the posted removal has run.
				notifyState(1);
			}

			@Override
			public void onAnimationRepeat(Animation animation){
			}
		};
		animationSet.setAnimationListener(listener);
		animationSet.setFillAfter(true);
		target.startAnimation(animationSet);
	}

    /**
     * 透明度
     */
    AlphaAnimation createAlphaAnimation(boolean isShow, long duration){
        float start = 0.0f;
        float end = 0.0f;
        // isShow true fades from 1 to 0 and false fades from 0 to 1, so the exit passes true and
        // the entry passes false.
        if(isShow){
            start = 1.0f;
            end = 0.0f;
        }
        else{
            start = 0.0f;
            end = 1.0f;
        }
        AlphaAnimation animation = new AlphaAnimation(start, end);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * 缩放
     */
    ScaleAnimation createScaleAnimation(int type, long duration){
        float start = 0.0f;
        float end = 0.0f;
        ScaleAnimation animation = null;
        // Type 0 grows from 0 to 1, type 1 shrinks from 2 to 0 and type 2 grows from 1 to 2, each
        // about the view's centre; only these three types are handled.
        switch(type){
            case 0:
                start = 0.0f;
                end = 1.0f;
                animation = new ScaleAnimation(start, end, /*fromX*/
                    start, end, /*fromY*/
                    Animation.RELATIVE_TO_SELF, 0.5f,/*pivotXType*/
                    Animation.RELATIVE_TO_SELF, 0.5f); /*pivotYType*/
                break;
            case 1:
                start = 2.0f;
                end = 0.0f;
                animation = new ScaleAnimation(start, end, /*fromX*/
                    start, end, /*fromY*/
                    Animation.RELATIVE_TO_SELF, 0.5f,/*pivotXType*/
                    Animation.RELATIVE_TO_SELF, 0.5f);/*pivotYType*/
                break;
            case 2:
                start = 1.0f;
                end = 2.0f;
                animation = new ScaleAnimation(start, end, /*fromX*/
                    start, end, /*fromY*/
                    Animation.RELATIVE_TO_SELF, 0.5f,/*pivotXType*/
                    Animation.RELATIVE_TO_SELF, 0.5f); /*pivotYType*/
                break;
            default:
                break;
        }
        animation.setDuration(duration);
        return animation;
    }

    /**
     * 移动效果
     */
    TranslateAnimation createTranslateAnimation(int type, long duration, boolean isHuge){
        float start = 0.0f;
        float end = 1.0f;
        float asisSmall = 0.3f;
        float asisBig = 0.4f;
        // Vertical distances are fractions of the parent's height: 0.3 for a normal gift and 0.4
        // for a large one. The array holds fromX, toX, fromY and toY, and the X values stay 0 in
        // every case.
        float asis = !isHuge ? asisSmall : asisBig;
        float[] array = new float[]{start, start, end, asis};

        switch(type){
            case 0:
                // For a large gift the defaults stand: from 1.0 up to 0.4.
                if(!isHuge){
                    array[0] = 0.0f;
                    array[1] = 0.0f;
                    array[2] = 0.0f;
                    array[3] = asis;
                }

                break;
            case 1:
                // A normal gift falls from 0.3 to 1.0, and a large gift rises from 0.4 to 0.
                if(!isHuge){
                    array[0] = 0.0f;
                    array[1] = 0.0f;
                    array[2] = asis;
                    array[3] = end;
                }
                else{
                    array[0] = 0.0f;
                    array[1] = 0.0f;
                    array[2] = asis;
                    array[3] = start;
                }
                break;
            case 2:
                // From and to are equal, so the image holds still.
                array[0] = 0.0f;
                array[1] = 0.0f;
                array[2] = asis;
                array[3] = asis;
                break;
            default:
                break;
        }
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, array[0], Animation.RELATIVE_TO_PARENT, array[1], Animation.RELATIVE_TO_PARENT, array[2], Animation.RELATIVE_TO_PARENT, array[3]);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * 单周期循环插值器
     */
    CycleInterpolator getTranslate(){
        CycleInterpolator cycle =
            new CycleInterpolator(1);
        return cycle;
    }

	/**
	 * No-op base for the three stage listeners; target carries the image that the next stage is
	 * started on.
	 */
	public class SimpleAnimationListener implements Animation.AnimationListener{
		public ImageView target;

		@Override
		public void onAnimationStart(Animation animation){
		}

		@Override
		public void onAnimationEnd(Animation animation){
		}

		@Override
		public void onAnimationRepeat(Animation animation){
		}
	}
}
