/*
 * Draws a background ring, a progress arc or filled wedge, and centred text. The model chooses the
 * ratio and the text: model 2 uses index / maxCount while the others use progress / max, and the
 * text shows the raw string (0), a percentage (1) or index/maxCount (2 and 3). Style 0 draws an
 * arc, style 1 a sector, and any other style draws no progress. The progress setters are
 * synchronized and call postInvalidate, so they can run off the UI thread. The ring geometry and
 * text baseline are computed on the first draw and kept.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;
import com.torleto.platform.tools.UiUtils;

public class RoundProgressBar extends View
{
	private Paint paint;
	/**
	 * These defaults are replaced in init.
	 */
	private int circleColor = 0xFFFF0000;
	private int progressColor = 0xFF00FF00;
	private int textColor = 0xFFFFFFFF;
	private float textSize = ScreenAdapter.dpToPxInt(15);
	private float roundWidth =ScreenAdapter.dpToPxInt(5);
	private int max = 100;
	private int maxCount = 0;
	private int model = 1;
	private String text = "";
	private int progress = 0;
	private int index = 0;
	private boolean showText = true;
	private int style = 0;

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	public RoundProgressBar(Context context) {
		this(context, null);

		init();
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		init();
	}

	/**
	 * Called from each constructor; it resets colours, sizes, max, text display and style.
	 */
	void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);

		circleColor = UiUtils.getColor(R.color.light_while_gray);
		progressColor = UiUtils.getColor(com.raldedor.packet.R.color.app_default_main_color_s);
		textColor = progressColor;
		textSize = ScreenAdapter.dpToPxInt(15);
		roundWidth =ScreenAdapter.dpToPxInt(7);
		max = 100;
		showText = true;
		style = 0;
	}

	/**
	 * The oval is built once in getRect, which also sets centerX and centerY; later size or
	 * padding changes keep the first geometry.
	 */
	RectF rect = null;
	int centerX = 0, centerY;

	/**
	 * Example: a 100x100 view with no padding and a 14 px ring width gives a width of 100, a
	 * centre of (50, 50), a radius of 50 - 14 = 36 and an oval of (14, 14, 86, 86).
	 */
	RectF getRect() {
		if (rect == null) {
			int width = getCircleWidth();
			int left = (getWidth() - width) / 2;
			int top = (getHeight() - width) / 2;

			int circleRadius = width / 2;
			centerX = left + circleRadius;
			centerY = top + circleRadius;

			circleRadius = (int) (centerX - roundWidth);
			rect = new RectF(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY
					+ circleRadius);
		}

		return rect;
	}

	/**
	 * Largest square that fits inside the padding: the smaller of the padded width and height.
	 */
	int getCircleWidth() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width > height)
			width = height;

		return width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		RectF oval = getRect();

		/**
		 * 画最外层的大圆环
		 */
		paint.setColor(circleColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		// The ring uses the same radius as the oval, so the progress arc lies on top of it.
		canvas.drawCircle(centerX, centerY, centerX - roundWidth, paint); // 画出圆环

		int progressAngle = 0;
		if (model == 2) {
			// Integer math multiplies before dividing: index 3 of maxCount 12 gives 90 degrees,
			// and progress 25 of max 100 also gives 90. A zero denominator gives 0.
			progressAngle = maxCount > 0 ? index * 360 / maxCount : 0;
		}
		else {
			progressAngle = max > 0 ? progress * 360 / max : 0;
		}

		paint.setColor(progressColor); // 设置进度的颜色

		switch (style) {
			case 0: { // 圆弧
				paint.setStyle(Paint.Style.STROKE);
				// 270 degrees is 12 o'clock; the arc grows clockwise.
				canvas.drawArc(oval, 270, progressAngle, false, paint); // 根据进度画圆弧
				break;
			}

			case 1: { // 扇形
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (progressAngle != 0)
					canvas.drawArc(oval, 270, progressAngle, true, paint); // 根据进度画圆弧（需要封口）

				break;
			}

			default: {
				break;
			}
		}

		if (showText) {
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
			// The baseline is computed once with the font metrics of the first draw, centring the
			// glyph box in the oval: top + (height - glyph height) / 2 - fm.top. Later text size
			// changes reuse it.
			if (textY == -1) {
				Paint.FontMetricsInt fm = paint.getFontMetricsInt();
				textY = rect.top + (rect.bottom - rect.top - fm.bottom + fm.top) / 2f - fm.top;
			}

			switch (model) {
				case 0: { // 直接显示传入的内容
					canvas.drawText(text, oval.centerX(), textY, paint); // 画出传入的文字
					break;
				}
				case 1: { // 按长度画百分比

					// Casting to float before dividing keeps the fraction; 37 of 200 gives 18%.
					int percent = (int) ((float) progress / (float) max * 100); // 中间的进度百分比，先转换成float在进行除法运算，不然都为0
					canvas.drawText(percent + "%", oval.centerX(), textY, paint); // 画出进度百分比
					break;
				}

				case 2:
				case 3: {// 显示当前数量/最大数量
					canvas.drawText(index + "/" + maxCount, oval.centerX(), textY, paint); // 画出数量
					break;
				}
			}

		}
	}

	float textY = -1.0F;

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getMaxCount() {
		return maxCount;
	}

	/**
	 * Values outside 0 to 3 fall back to 1, the percentage mode.
	 */
	public synchronized void setModel(int model) {
		if (model < 0 || model > 3)
			model = 1;

		this.model = model;

		postInvalidate();
	}

	public void setText(int resId) {
		setText(UiUtils.getString(resId));
	}

	public void setText(String text) {
		// Null becomes an empty string, so drawText always gets a string.
		this.text = text == null ? "" : text;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		// A max of 0 is allowed; onDraw then draws no progress arc.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized void setMaxCount(int maxCounter) {
		if (maxCounter < 0) {
			throw new IllegalArgumentException("maxCount not less than 0");
		}
		this.maxCount = maxCounter;
	}

	/**
	 * 获取进度.需要同步
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
	 * 刷新界面调用postInvalidate()能在非UI线程刷新
	 */
	public synchronized void setProgress(int progress) {
		// Negative values throw; values above max are clamped to max.
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}

		if (progress > max) {
			progress = max;
		}

		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}

	}

	public synchronized int getIndex() {
		return index;
	}

	/**
	 * Clamps the index to maxCount and the progress to max, then redraws once for both.
	 */
	public synchronized void setIndexAndProgress(int count, int progress) {
		if (count < 0) {
			throw new IllegalArgumentException("count not less than 0");
		}
		
		if (count > maxCount) {
			count = maxCount;
		}

		if (count <= maxCount) {
			index = count;
		}

		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}

		if (progress > max) {
			progress = max;
		}

		if (progress <= max) {
			this.progress = progress;
		}

		postInvalidate();
	}

	/**
	 * Clamps to maxCount, so a count of 15 with maxCount 10 shows 10/10.
	 */
	public synchronized void setIndex(int count) {
		if (count < 0) {
			throw new IllegalArgumentException("count not less than 0");
		}
		
		if (count > maxCount) {
			count = maxCount;
		}

		if (count <= maxCount) {
			index = count;
			postInvalidate();
		}
	}

	public int getCricleColor() {
		return circleColor;
	}

	/**
	 * The colour, text and ring-width setters only store the value; it shows on the next redraw.
	 */
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return progressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.progressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
}
