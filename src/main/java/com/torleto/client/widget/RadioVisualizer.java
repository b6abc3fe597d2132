/*
 * Draws a waveform as connected line segments across the view. Samples come either from an
 * android.media.audiofx.Visualizer attached to an audio session or from byte buffers a caller
 * pushes in. start attaches the capture, and setAudioTrack and setMediaPlayer hand it their
 * session id. stop detaches it, and setAudioBuffer switches to pushed data. The flags stopped,
 * capturing and useBuffer are shared by these paths and decide, in updateWaveData and onDraw,
 * whether a frame is requested and drawn.
 */
package com.torleto.client.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class RadioVisualizer extends View
{
	/**
	 * Latest samples: the caller's array reference is kept, not copied, and each update replaces
	 * it.
	 */
	private byte[] waveData;
	private float[] lines;
	private Rect bounds = new Rect();
	private Paint paint = new Paint();
	Visualizer visualizer;
	
	public RadioVisualizer(Context context)
	{
		super(context);
		initPaint();
	}
	
	public RadioVisualizer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}
	
	Timer timer = null;
	boolean stopped = false;
	boolean capturing = false;
	boolean useBuffer = false;
	int color = Color.WHITE; 

	public void setColor(int nColor)
	{
		this.color = nColor;
		if (paint != null)
			paint.setColor(this.color);
	}
	
	/**
	 * Release runs 500 ms later on the view's message queue, after stop has already disabled the
	 * capture; exceptions from posting or releasing are swallowed.
	 */
	void releaseVisualizer(Visualizer v)
	{
		if (v != null)
		{
			try
			{
				final Visualizer visualizer = v;
				postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						try
						{
							visualizer.release();
						}
						catch (Exception e)
						{
						}
					}
				}, 500);
			}
			catch (Exception eInner)
			{
			}
		}
	}
	
	@TargetApi(9)
	public void stop()
	{
		try
		{
			useBuffer = false;
			
			stopped = true;
			capturing = false;
			if (Build.VERSION.SDK_INT >= 9)
			{
				if (visualizer != null)
				{
					visualizer.setEnabled(false);
					releaseVisualizer(visualizer);
					// Cleared at once, so a later start builds a fresh Visualizer while the old
					// one still waits for its delayed release.
					visualizer = null;
				}
				if (timer != null)
					timer.cancel();
			}
			else
			{
				if (timer != null)
					timer.cancel();
			}
		}
		catch (Exception e)
		{
			;
		}
	}
	
	public void setAudioTrack(AudioTrack ppt)
	{
		start(ppt.getAudioSessionId(), false);
	}
	
	public void setMediaPlayer(MediaPlayer ppt)
	{
		start(ppt.getAudioSessionId(), false);
	}
	
	/**
	 * Setting useBuffer lets onDraw ignore stopped and capturing, and stop clears it again.
	 */
	public void setAudioBuffer(byte[] buffer)
	{
		useBuffer = true;
		updateWaveData(buffer, true);
	}
	
	@TargetApi(9)
	public void start(int sess, boolean isAudioBuffer)
	{
		stop();
		try
		{
			stopped = false;
			capturing = true;
			if (isAudioBuffer == false && (Build.VERSION.SDK_INT >= 9))
			{
				visualizer = new Visualizer(sess);
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				// The capture rate is half the maximum, in millihertz; only waveform data is
				// requested (true), not FFT data (false).
				visualizer.setDataCaptureListener(
					new Visualizer.OnDataCaptureListener()
					{
						public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
						{
							updateWaveData(bytes, false);
						}
						
						public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
						{
					
						}
				}, Visualizer.getMaxCaptureRate()/2, true, false);
				visualizer.setEnabled(true);
			}
			else
			{
				startTimer();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private void startTimer()
	{
		try
		{
			if (timer != null)
				timer.cancel();
		}
		catch (Exception e)
		{
		}
		timer = new Timer();
		final TimerTask t = new TimerTask()
		{
			
			@Override
			public void run()
			{
				RadioVisualizer.this.post(new Runnable()
				{
					
					@Override
					public void run()
					{
					}
				});
				
			}
		};
		timer.schedule(t, 1, 1);
	}
	
	private void initPaint()
	{
		waveData = null;
		paint.setStrokeWidth(1f);
		paint.setAntiAlias(true);
		paint.setColor(this.color);
	}
	
	/**
	 * Buffer data may arrive on any thread, so that path uses postInvalidate, while the capture
	 * path calls invalidate directly.
	 */
	public void updateWaveData(byte[] bytes, boolean isAudioBuffer)
	{
		waveData = bytes;
		if (isAudioBuffer)
		{
			if (useBuffer)
				postInvalidate();
			else
			{
				if (capturing && stopped == false)
					postInvalidate();
			}
		}
		else
		{
			if (useBuffer)
			{
				invalidate();
				return;
			}
			
			if (capturing && stopped == false)
				invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// A frame is drawn only in buffer mode, or while the view is capturing and not stopped.
		if (useBuffer == false && (stopped || !capturing)) return;
		if (waveData == null) return;
		if (this.lines == null || this.lines.length < 4 * waveData.length)
			this.lines = new float[4 * waveData.length];
		bounds.set(0, 0, getWidth(), getHeight());

		for (int i = 0; i < waveData.length - 1; i++)
		{
			// Integer division spreads the points over the width: with width 1000 and 5 samples,
			// point 2 lands at 2000/4 = 500.
			lines[4 * i] = bounds.width() * i / (waveData.length - 1); // x0
			// The casts treat each byte as an unsigned 8-bit sample centred on 128. With height
			// 200, a stored -128 gives 0 and y 100; a stored -1 gives 127*100/128 = 99 and y 199;
			// a stored 0 narrows to -128 and gives y 0.
			lines[4 * i + 1] = bounds.height() / 2 + (byte) (128 + (short) waveData[i]) * (bounds.height() / 2) / 128; // y0
			lines[4 * i + 2] = bounds.width() * (i + 1) / (waveData.length - 1);// x1
			lines[4 * i + 3] = bounds.height() / 2 + ((byte) (128 + (short) waveData[i + 1])) * (bounds.height() / 2) / 128;// y1
		}
		canvas.drawLines(lines, paint);
	}
	
}
