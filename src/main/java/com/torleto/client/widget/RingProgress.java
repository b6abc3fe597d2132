/*
 * Draws a filled circle with a ring around it and animates a coloured arc once around that ring.
 * startProgress resets the progress and posts message 1. Each message 1 adds progressStep, redraws
 * and posts itself again after 50 ms until maxProgress is reached; it then sends event 1 to the
 * listener and posts message 2, which returns the arc to zero. With 200 steps of 1, a full sweep
 * takes about 10 seconds.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

public class RingProgress extends View
{
	private Paint circlePaint;
	private Paint trackPaint;
	private Paint progressPaint;

	/**
	 * The arc radius is set one half stroke outside the inner circle, so the ring's inner edge
	 * touches the circle: 26dp + 4dp / 2 = 28dp.
	 */
	private float arcRadius;// 半径
	private float radius; //内圆半径
	private float strokeWidth; //宽度

	private int circleColor; //颜色
	private int progressColor;

	private int centerX;  //X、Y轴
	private int centerY;

	private int progress;// 当前进度
	private int maxProgress = 200;// 最大进度

	private IntEventCallback listener = null;

	private int progressStep = 1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Reaching maxProgress on this tick ends the chain below.
					progress = progress + progressStep;
					postInvalidate();// 重绘

					if (progress < maxProgress) {
						handler.sendEmptyMessageDelayed(1, 50);
					} else {// 重绘结束
						if (listener != null)
							listener.onIntEvent(1, null);

						handler.sendEmptyMessage(2);
					}
					break;
				case 2:
					progress = 0;
					postInvalidate();
					break;
			}
		}
	};

	public void setListener(IntEventCallback listener) {
		this.listener = listener;
	}

	public RingProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDimensions();
		initPaints();
	}

	private void initDimensions() {
		radius = ScreenAdapter.dpToPxInt(26);
		strokeWidth = ScreenAdapter.dpToPxInt(4);
		circleColor = UiUtils.getColor(R.color.white);
		progressColor = UiUtils.getColor(R.color.DCPinkColor);
		arcRadius = radius + strokeWidth / 2;
	}

	private void initPaints() {
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(circleColor);
		circlePaint.setStyle(Paint.Style.FILL);

		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;

		canvas.drawCircle(centerX, centerY, radius, circlePaint);

		RectF oval = new RectF();// RectF对象
        oval.left = centerX - arcRadius; // 左上角x
        oval.top = centerY - arcRadius; // 左上角y
        oval.right = arcRadius * 2 + (centerX - arcRadius); // 右下角x
        oval.bottom = arcRadius * 2 + (centerY - arcRadius); // 右下角y

		 //画背景圆圈 参数：圆弧所在的椭圆对象，圆弧的起始角度，圆弧的角度，是否显示半径连线，Paint对象；
        canvas.drawArc(oval, -90, 360, false, trackPaint);

		// 根据进度画圆弧 参数：圆弧所在的椭圆对象，圆弧的起始角度，圆弧的角度，是否显示半径连线，Paint对象；
		canvas.drawArc(oval, -90, ((float)progress / (float)maxProgress) * 360, false, progressPaint);
	}

	/**
	 * Removing pending tick messages first stops a restart from running two tick chains at the
	 * same time.
	 */
	public void startProgress() {
		progress = 0;
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 50);
	}

}
