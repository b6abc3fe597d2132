/*
 * Draws divider lines for a RecyclerView from one drawable, in one of four modes set by
 * orientation: LinearLayoutManager.VERTICAL and HORIZONTAL, 2 for a grid with inner lines, and 3
 * for a grid that also draws outer borders. onDraw dispatches to the matching draw method, and
 * getItemOffsets reserves room next to each item. In both grid modes the drawable's intrinsic
 * height, kept in spacing, is the line thickness, and the layout manager is cast to
 * GridLayoutManager, so those modes require one.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.raldedor.packet.R;

/**
 * RecyclerView Divider Item decoration
 *
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;

	/**
	 * When non-null, the grid modes also fill each line's rectangle with this paint.
	 */
	private Paint paint;

	private int spacing;
	/**
	 * drawTop adds a line at y 0 above the first row and drawBottom controls the line under the
	 * last item in drawVertical; they default to off and on.
	 */
	boolean drawTop = false;
	boolean drawBottom = true;

	public void setDrawTop(boolean drawTop) {
		this.drawTop = drawTop;
	}

	public void setDrawBottom(boolean drawBottom) {
		this.drawBottom = drawBottom;
	}

	private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

	private int orientation;

	public DividerItemDecoration(Context context, int orientation) {
		TypedArray a = context.obtainStyledAttributes(ATTRS);
		// The divider comes from item_divider_white, and spacing is its intrinsic height.
		divider = ContextCompat.getDrawable(context, R.drawable.item_divider_white);
		spacing = divider.getIntrinsicHeight();
		a.recycle();
		setOrientation(orientation);
	}

	public DividerItemDecoration(Context context, int orientation,
								 int drawable) {
		// drawable is a resource id; the divider it names supplies both the line image and
		// spacing.
		divider = ContextCompat.getDrawable(context, drawable);
		spacing = divider.getIntrinsicHeight();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Only 0 to 3 pass and any other value throws, so the draw methods never see an unknown
		// mode.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL
				&& orientation != 2 && orientation != 3) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else if (orientation == LinearLayoutManager.HORIZONTAL) {
			drawHorizontal(c, parent);
		} else if (orientation == 2) {
			drawGrid(c, parent);

		} else if (orientation == 3) {
			drawFullGrid(c, parent);
		}
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		// With a linear manager this is -1, and i / -1 is 0 only for i = 0, so just the first
		// child takes the first-row branch; with a grid of span 3, children 0 to 2 do.
		int spanCount = resolveSpanCount(parent);
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			if (i / spanCount == 0) {
				if (drawTop) {
					final int top = 0;
					final int bottom = top + divider.getIntrinsicHeight();
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}

				// A first-row child gets a bottom line when there is more than one child or
				// drawBottom is set; a lone child with drawBottom off gets none.
				if (childCount > 1 || drawBottom) {
					final int top = child.getBottom() + params.bottomMargin;
					final int bottom = top + divider.getIntrinsicHeight();
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			} else {
				// In later rows every child but the last gets a line; the last one gets it only
				// with drawBottom.
				if (i < childCount - 1) {
					final int top = child.getBottom() + params.bottomMargin;
					final int bottom = top + divider.getIntrinsicHeight();
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				} else {
					if (drawBottom) {
						final int top = child.getBottom() + params.bottomMargin;
						final int bottom = top + divider.getIntrinsicHeight();
						divider.setBounds(left, top, right, bottom);
						divider.draw(c);
					}
				}
			}

		}

	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			// Lines sit to the right of each child's margin, use the drawable's intrinsic height
			// as their width and span the parent's padded height.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	private void drawGrid(Canvas c, RecyclerView parent) {
		GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();

		int childCount = parent.getChildCount();
		// Bottom lines cover every row but the last. 9 or 7 children with span 3 give (3 - 1) * 3 =
		// 6 children. Fewer children than the span count give all of them.
		int columnCount = (parent.getChildCount() + layoutManager.getSpanCount() - 1) / layoutManager.getSpanCount() - 1;
		// With 3 children and span 3 the formula gives 0, clamped to 1, so spanFirst is 3 and the
		// single row still gets bottom lines.
		columnCount = columnCount < 1 ? 1 : columnCount;

		int spanFirst = layoutManager.getSpanCount() * columnCount;


		spanFirst = (parent.getChildCount()) < layoutManager.getSpanCount() ? (parent.getChildCount()) : spanFirst;

		int spanLast = layoutManager.getSpanCount() - 1;

		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();

			if (i < spanFirst) {
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + spacing;
				// The horizontal extent grows with the index: with zero margin, spacing 2 and
				// width 100, child 1 spans 4 to 206.
				final int left = (params.leftMargin + spacing) * (i + 1);
				final int right = left + child.getMeasuredWidth() * (i + 1) + spacing * i;
				if (divider != null) {
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
				if (paint != null) {
					c.drawRect(left, top, right, bottom, paint);
				}
			}

			// The vertical line is skipped when i equals spanLast. spanLast starts at spanCount -
			// 1 and then moves by spanCount, so with span 4 it is 3, 7, 11 and so on.
			if (i != spanLast) {
				// The vertical extent comes from the row number i / spanCount, not the child's own
				// top: with zero margin, spacing 2 and height 100, row 1 spans 4 to 206.
				final int top = (params.topMargin + spacing) * (i / layoutManager.getSpanCount() + 1);
				final int bottom = (child.getMeasuredHeight() + spacing) * (i / layoutManager.getSpanCount() + 1) + spacing;
				final int left = child.getRight() + params.rightMargin;
				final int right = left + spacing;
				if (divider != null) {
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
				if (paint != null) {
					c.drawRect(left, top, right, bottom, paint);
				}
			} else {
				spanLast += layoutManager.getSpanCount();
			}
		}

	}

	private void drawFullGrid(Canvas c, RecyclerView parent) {
		GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();

		int childCount = parent.getChildCount();

		int spanFirst = layoutManager.getSpanCount();

		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			// Unlike mode 2, every child gets a bottom line and a right-hand line, and the bottom
			// line's left edge adds only the child's left padding, margin and spacing, with no
			// scaling by index.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + spacing;

			final int left = child.getPaddingLeft() + (params.leftMargin + spacing);
			final int right = left + child.getMeasuredWidth() * (i + 1) + spacing * i;
			if (divider != null) {
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
			if (paint != null) {
				c.drawRect(left, top, right, bottom, paint);
			}

			final int top0 = (params.topMargin + spacing) * (i / layoutManager.getSpanCount() + 1);
			final int bottom0 = (child.getMeasuredHeight() + spacing) * (i / layoutManager.getSpanCount() + 1) + spacing;
			final int left0 = child.getRight() + params.rightMargin;
			final int right0 = left0 + spacing;
			if (divider != null) {
				divider.setBounds(left0, top0, right0, bottom0);
				divider.draw(c);
			}
			if (paint != null) {
				c.drawRect(left0, top0, right0, bottom0, paint);
			}

			// The first spanCount children also get a line at their top edge, closing the border
			// above the first row.
			if (i < spanFirst) {
				final int top1 = child.getTop() + params.topMargin;
				final int bottom1 = top1 + spacing;

				final int left1 = (params.leftMargin + spacing) * (i + 1);
				final int right1 = left1 + child.getMeasuredWidth() * (i + 1) + spacing * i;
				if (divider != null) {
					divider.setBounds(left1, top1, right1, bottom1);
					divider.draw(c);
				}
				if (paint != null) {
					c.drawRect(left1, top1, right1, bottom1, paint);
				}
			}

			// Children whose index is divisible by the span count start a row and get a line at
			// their left edge, closing the left border.
			if (i % spanFirst == 0) {
				final int top2 = (params.topMargin + spacing) * (i / layoutManager.getSpanCount() + 1);
				final int bottom2 = (child.getMeasuredHeight() + spacing) * (i / layoutManager.getSpanCount() + 1) + spacing;
				final int left2 = child.getLeft() + params.leftMargin;
				final int right2 = left2 + spacing;
				if (divider != null) {
					divider.setBounds(left2, top2, right2, bottom2);
					divider.draw(c);
				}
				if (paint != null) {
					c.drawRect(left2, top2, right2, bottom2, paint);
				}
			}

		}

	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition,
							   RecyclerView parent) {
		// Only VERTICAL reserves space below each item; every other mode, the grids included,
		// reserves the intrinsic width at the right and nothing below.
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	private int resolveSpanCount(RecyclerView parent) {
		// -1 marks a manager that is neither GridLayoutManager nor StaggeredGridLayoutManager,
		// such as LinearLayoutManager.
		int spanCount = -1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		//check whether it is gridlayoutmanager and staggergridlayoutmanager
		if (layoutManager instanceof GridLayoutManager) {
			spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
		}
		return spanCount;
	}

}
