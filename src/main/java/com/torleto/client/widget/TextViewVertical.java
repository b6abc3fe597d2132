/*
 * Columns are filled top to bottom. A new column starts on a newline or when the next character
 * would pass the view height. layoutText computes the column width, the step between characters
 * and the number of columns, and sets the view width to columns times column width. drawColumns
 * repeats the same wrapping rules to place each character. viewHeight is set only by measureSize
 * during onMeasure, so setText and setTextSize redo the layout only once a height is known.
 * Whenever the laid-out width changes, message 1 is sent to the handler passed to setHandler.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * 竖排显示文字的View，从右向左分列绘制。
 *
 */
public class TextViewVertical extends View {


	private int x = 0; // 字符串中心点的X坐标
	private int y = 0; // 字符串的Y坐标
	private int contentWidth = 0;
	private int viewHeight = 0; // 当前视图的高度

	private int charHeight = 0; // 字的长度（纵向距离）
	private float textSize = 24; // 字体大小
	private int lineCount = 0; // 分行的行数
	private int lineWidth = 0; // 每行的宽度
	private int textLength = 0; // 字符串长度
	private int lastWidth = 0; // 最后的宽
	private String text = ""; // 需要显示的字符串
	private Handler handler = null;
	/**
	 * This is read once, after View's constructor has applied any XML background. The cast
	 * requires that background to be a BitmapDrawable.
	 */
	BitmapDrawable background = (BitmapDrawable) getBackground();
	private Matrix matrix;

	private Paint paint;

	public TextViewVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.matrix = new Matrix();
		this.paint = new Paint();
		this.paint.setTextAlign(Paint.Align.CENTER); // 居中显示
		this.paint.setAntiAlias(true); // 抗锯齿
		this.paint.setColor(Color.BLACK); // 画笔默认颜色
		try {
			// Reads a textSize attribute with no namespace. A missing value, or one that is not a
			// plain number such as 14sp, falls back to 24.
			this.textSize = Float.parseFloat(attrs.getAttributeValue(null, "textSize"));
		} catch (Exception e) {
			this.textSize = 24;
		}
	}

	public TextViewVertical(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.matrix = new Matrix();
		this.paint = new Paint();
		this.paint.setTextAlign(Paint.Align.CENTER); // 居中显示
		this.paint.setAntiAlias(true); // 抗锯齿
		this.paint.setColor(Color.BLACK); // 画笔默认颜色
	}

	/**
	 * 设置需要显示的字符串.
	 */
	public final void setText(String text) {
		this.text = text;
		// text must not be null, because its length is read right away.
		this.textLength = text.length();
		if (this.viewHeight > 0)
			layoutText();
	}

	/**
	 * 设置字体的大小.
	 */
	public final void setTextSize(float textSize) {
		// This compares against the paint's current size, which only layoutText updates.
		if (textSize != this.paint.getTextSize()) {
			this.textSize = textSize;
			if (this.viewHeight > 0)
				layoutText();
		}
	}

	/**
	 * 设置字体颜色.
	 */
	public final void setTextColor(int color) {
		this.paint.setColor(color);
	}

	/**
	 * 设置字体.
	 */
	public void setTypeface(Typeface typeface) {
		if (this.paint.getTypeface() != typeface)
			this.paint.setTypeface(typeface);
	}

	/**
	 * 设置每行的宽度
	 */
	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public int getTextWidth() {
		return this.contentWidth;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 首先绘制一个背景图
		if (this.background != null) {
			canvas.save();
			canvas.clipRect(0, 0, this.contentWidth, this.viewHeight);
			canvas.drawBitmap(this.background.getBitmap(), this.matrix, this.paint);
			canvas.restore();
		}
		// 下面绘制文字
		drawColumns(canvas, this.text);
	}

	private void drawColumns(Canvas canvas, String text) {
		this.y = 0;
		this.x = this.contentWidth - this.lineWidth; // 每一个字符串都是以中心点为X坐标画的,所以第一个字符串的坐标做个偏移
		for (int i = 0; i < this.textLength; i++) {
			char one = text.charAt(i);
			if (one == '\n') {
				this.x -= this.lineWidth;
				this.y = 0;
				continue;
			}
			// 行高
			this.y = this.y + this.charHeight;
			// 判断是不是超出了视图高度
			if (this.y > this.viewHeight && this.y > this.charHeight) {
				this.x -= this.lineWidth;
				this.y = 0;
				i--;
				continue;
			}
			canvas.drawText(String.valueOf(one), this.x, this.y, this.paint);
		}
	}

	/**
	 * 进行数据分行,计算每一行的纵向高度和总的宽度
	 */
	private void layoutText() {
		this.paint.setTextSize(this.textSize);

		// 设置每一列的宽度
		if (this.lineWidth == 0) {
			float one[] = new float[1];
			this.paint.getTextWidths("正", one);
			// The column width is one CJK glyph's width times 1.1 plus 2 px, rounded up: a 24 px
			// glyph gives ceil(28.4) = 29. It is computed only while lineWidth is 0, so a value
			// passed earlier to setLineWidth is kept.
			this.lineWidth = (int) Math.ceil(one[0] * 1.1 + 2);
		}

		// 单行控制上下两个字符的纵向距离
		Paint.FontMetrics fm = this.paint.getFontMetrics();
		// fm.top is negative, so descent - top is the full glyph span. A 30 px span gives (int)(30
		// * 0.9) = 27 px between characters.
		this.charHeight = (int) (Math.ceil(fm.descent - fm.top) * 0.9);

		this.lineCount = 0; // 行数
		int dataWidth = 0; // 每一行的高度
		for (int i = 0; i < this.textLength; i++) {
			char one = this.text.charAt(i);
			if (one == '\n') {
				this.lineCount++;
				dataWidth = 0;
				continue;
			}
			// 行高
			dataWidth = dataWidth + this.charHeight;
			// 判断是不是超出了视图高度
			if (dataWidth > this.viewHeight && dataWidth > this.charHeight) {
				this.lineCount++;
				i--;
				dataWidth = 0;
				continue;
			}
			// 如果是最后一个字符串,对于其最后一行行数也需要加1
			if (i == this.textLength - 1)
				this.lineCount++;
		}
		// One more column is added after the loop. Text "ab" that fits in one column counts 1
		// inside the loop and ends at 2; empty text ends at 1.
		this.lineCount++; // 行数

		this.contentWidth = this.lineWidth * this.lineCount;

		// The view measures and lays itself out at once with the new width, keeping left, top and
		// bottom. contentWidth is already nonzero here, so the nested onMeasure does not run
		// layoutText again.
		measure(MeasureSpec.makeMeasureSpec(this.contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(this.viewHeight, MeasureSpec.EXACTLY));
		layout(getLeft(), getTop(), getLeft() + this.contentWidth, getBottom());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = measureSize(heightMeasureSpec);
		// The first measure lays out the text, using the viewHeight that measureSize has just
		// stored.
		if (this.contentWidth == 0)
			layoutText();
		setMeasuredDimension(this.contentWidth, height);

		// This compares the current laid-out width, not the measured one, so a change is reported
		// on the first measure after the new layout.
		if (this.lastWidth != getWidth()) {
			this.lastWidth = getWidth();
			if (this.handler != null)
				this.handler.sendEmptyMessage(1);
		}
	}

	private int measureSize(int measureSpec) {
		// This is used for height only. UNSPECIFIED falls back to 500 px, while EXACTLY and
		// AT_MOST take the spec size. The result is also stored as viewHeight.
		int result = 500;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) { // 已经知道明确的宽高
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) { // 不超过给定的大小
			result = specSize;
		}
		this.viewHeight = result;
		return result;
	}
}
