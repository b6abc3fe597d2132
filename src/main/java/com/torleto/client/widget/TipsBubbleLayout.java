/*
 * A RelativeLayout holding a tip bubble, made of a RectangleArrowViewGroup and a text view, that
 * is placed next to a target view and can bob with a repeating animation. showAt measures the
 * bubble, chooses a side from the free screen space, sets top and left margins, and shows the
 * bubble only when layoutBubble finds room. showWithArrow only sets the arrow and shows the bubble
 * where it already is. The animation type, side mode, extra offset and screen-width factor are
 * read at show time, so they must be set before showing. hide cancels any animation and sets GONE.
 */
package com.torleto.client.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.tools.UiUtils;

/**
 * 气泡提示布局
 *
 */
public class TipsBubbleLayout extends RelativeLayout {
	View bubbleView;
	View target;
	RectangleArrowViewGroup arrowLayout;
	TextView contentText;
	ObjectAnimator animator;
	int animType = 0;
	
	boolean leftRightShow = false;//左右显示

	//多加一个本身对应的宽高
	private int otherSize = 0;
	
	private int screenWidthFactor = 0;
	

	public TipsBubbleLayout(Context context) {
		super(context);
		initView();
	}

	public TipsBubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TipsBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		bubbleView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tips_bubble, this);
		arrowLayout = (RectangleArrowViewGroup) bubbleView.findViewById(R.id.widgetwview_dialog_drift_switch_layout);
		arrowLayout.setBorderSize(0);
		contentText = (TextView) bubbleView.findViewById(R.id.tv_content);
	}

	public void showAt(View target) {
		this.target = target;
		boolean needShow = layoutBubble();
		if (needShow) {
			setVisibility(View.VISIBLE);
			startAnimation();
		}
	}

	/**
	 * 用箭头指向指定方向
	 * @param arrowDir 1左 2上 3右
	 */
	public void showWithArrow(int arrowDir) {
		// These use the same setIsleft values as layoutBubble: 2 when the bubble sits to the right
		// of its target and 1 when it sits to the left. Any value other than 1, 2 or 3 calls
		// setIsUp(false).
		if (arrowDir == 1) {
			arrowLayout.setIsleft(2);
		} else if (arrowDir == 2) {
			arrowLayout.setIsUp(true);
		} else if (arrowDir == 3) {
			arrowLayout.setIsleft(1);
		} else {
			arrowLayout.setIsUp(false);
		}
		setVisibility(View.VISIBLE);
		startAnimation();
	}

	@SuppressLint("WrongConstant")
	private void startAnimation() {
		// Any running animator is cancelled first, so only one runs at a time. Type 1 moves
		// translationY and type 2 moves translationX through -15, 15, -15 px over 450 ms. A repeat
		// count of -1 is ValueAnimator.INFINITE, so the animation runs until cancelAnimation.
		// Types above 2 only cancel.
		if (animType > 0) {
			cancelAnimation();
			if (animType == 1) {
				animator = ObjectAnimator.ofFloat(this, "translationY", new float[] { -15, 15, -15 });
				animator.setDuration(450);
				animator.setRepeatCount(-1);
				animator.setRepeatMode(-1);
				animator.start();
			} else if (animType == 2) {
				animator = ObjectAnimator.ofFloat(this, "translationX", new float[] { -15, 15, -15 });
				animator.setDuration(450);
				animator.setRepeatCount(-1);
				animator.setRepeatMode(-1);
				animator.start();
			}
		}
	}

	/**
	 * 是否有动画
	 * @param animType 1上下 2左右
	 */
	public void setAnimType(int animType) {
		this.animType = animType;
	}
	
	/**
	 * 是否左右显示
	 * @param leftRightShow true 左右显示，否则为上下显示
	 */
	public void setIsLRShow(boolean leftRightShow){
		this.leftRightShow = leftRightShow;
	}

	public void hide() {
		cancelAnimation();
		setVisibility(View.GONE);
	}

	boolean layoutBubble() {
		// 目标View在屏幕上的位置
		int[] targetLoc = new int[2];
		target.getLocationOnScreen(targetLoc);
		// The target rectangle is in screen coordinates, shifted left by screenWidth times
		// screenWidthFactor. With factor 1 on a 1080 px screen, a target at x=1200 maps to x=120.
		Rect targetRect = new Rect(targetLoc[0]-ScreenAdapter.screenWidth * screenWidthFactor , targetLoc[1], targetLoc[0] + target.getWidth() -ScreenAdapter.screenWidth * screenWidthFactor ,
				targetLoc[1] + target.getHeight());

		// The measured size drives the placement and also becomes the fixed width and height set
		// on the layout params below.
		bubbleView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int measuredHeight = bubbleView.getMeasuredHeight();
		int measuredWidth = bubbleView.getMeasuredWidth();
		int left = 0;
		int top = 0;

		if (leftRightShow) { // 左右显示
			int offsetX = ScreenAdapter.dpToPxInt(10);
			
			// The left side is preferred when the space left of the target exceeds the bubble
			// width plus a 10dp gap; the right side is tried next. If neither side fits, this
			// returns false and showAt leaves the visibility unchanged. Top centres the bubble on
			// the target's vertical middle, less the status bar height.
			if(targetRect.left > measuredWidth + offsetX){
				left = targetRect.left - measuredWidth - offsetX;
				arrowLayout.setIsleft(1);
			}
			else if(ScreenAdapter.screenWidth - targetRect.right > measuredWidth + offsetX){
				left = targetRect.right + offsetX;
				arrowLayout.setIsleft(2);
			}
			else{
				//左右两边都显示不下，不显示了
				return false;
			}			
			top = targetRect.top + target.getHeight()/2 - measuredHeight/2 - StatusBarUtils.getStatusBarHeight(getContext());
		} else { // 上下显示
			int offsetX = ScreenAdapter.dpToPxInt(10);
			int paddingLeft = 0;
			//超出右边距离
			if (targetRect.left + measuredWidth + offsetX > ScreenAdapter.screenWidth) {
				left = targetRect.left - measuredWidth + target.getWidth();
				if (left < 0)
					left = 0;
				paddingLeft = ScreenAdapter.dpToPxInt(5);
			} 
			else {
				if (target.getWidth() > measuredWidth) {
					left = targetRect.centerX() - measuredWidth / 2;
					paddingLeft = targetRect.left - left - offsetX;
				} else {
					left = targetRect.left - offsetX ;
					paddingLeft = measuredWidth - targetRect.width() + offsetX / 2;
				}
			}
			if(paddingLeft < 0){
				paddingLeft = ScreenAdapter.dpToPxInt(10);
			}
			
			arrowLayout.setArrowOffset(paddingLeft);
			//超出底部高度
			if (targetRect.bottom + measuredHeight >= ScreenAdapter.screenHeight) { // 显示到上面去了
				top = targetRect.top - measuredHeight - ScreenAdapter.dpToPxInt(5) - StatusBarUtils.getStatusBarHeight(getContext());
				arrowLayout.setIsUp(false);
			} 
			else { //下面
				top = targetRect.bottom - StatusBarUtils.getStatusBarHeight(getContext()) + ScreenAdapter.dpToPxInt(5);
			}
		}
		
		// otherSize, stored in px by setOtherWH, lifts the bubble by that amount.
		if(otherSize > 0){
			top = top - otherSize;
		}

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.height = measuredHeight;
		layoutParams.width = measuredWidth;
		// The position is carried only by the margins, and these new params replace any that were
		// there before.
		layoutParams.setMargins(left, top, 0, 0);
		setLayoutParams(layoutParams);
		return true;
	}
	
	
	public void setShowAreaTextCount(int textCount){
		// Sizes the bubble for textCount plus 2 characters measured with a size-14 paint, through
		// setShowAreaWidth, which treats its argument as dp.
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(14);
		int twidth = ScreenAdapter.textWidthPx(textCount + 2, textPaint);
		setShowAreaWidth(twidth);
	}
	
	public void setShowAreaWidth(int width){
		arrowLayout.setMinimumWidth(ScreenAdapter.dpToPxInt(width));
	}
	
	public void setTextContent(String text){
		contentText.setText(text);
	}

	public void setTextColor(int color){
		contentText.setTextColor(UiUtils.getColor(color));
	}

	public void setBgColor(int color){
		arrowLayout.setBackgroundColor(UiUtils.getColor(color));
	}
	public void setOtherWH(int otherSize){
		this.otherSize = ScreenAdapter.dpToPxInt(otherSize);
	}

	public void setTextSize(float size){
		contentText.setTextSize(size);
	}
	
	/**
	 * This factor is multiplied by the screen width and subtracted from the target's x in
	 * layoutBubble.
	 */
	public void setIsScreenWidth(int size){
		this.screenWidthFactor = size;
	}
	
	public void cancelAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}
}
