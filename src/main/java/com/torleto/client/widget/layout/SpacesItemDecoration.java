/*
 * Adds fixed gaps around RecyclerView items. Left, right and bottom apply to every item. The top
 * gap follows the first rule that is set: all items, items from a given adapter position onward,
 * or by default every item except position 0.
 */
package com.torleto.client.widget.layout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager or LinearLayoutManager items space
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration{

    /**
     * Pixel values used as given, with no dp conversion.
     */
    int left = 0,
            right = 0,
            top = 0,
            bottom = 0;
    boolean hasTopFromPosition = false, topForAll = false;
    int topFromPosition = 0;

    public SpacesItemDecoration(  ){
        super();
    }

    public SpacesItemDecoration( int space ){
        this.left =
                this.right =
                this.top = this.bottom = space;
    }

    public SpacesItemDecoration( int left, int right, int top, int bottom ){
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public void setTopOffset( int offset ) {
        this.top = offset;
    }

    public void setTopOffsetFromPosition( int position ) {
        this.hasTopFromPosition = true;
        this.topFromPosition = position;
    }

    public void setTopOffsetForAll( boolean forAll ) {
        this.topForAll = forAll;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;

        // topForAll takes precedence over the position rule.
        if ( this.topForAll )
            outRect.top = top;

        else if ( this.hasTopFromPosition ) {
            if ( parent.getChildAdapterPosition(view) >= this.topFromPosition )
                outRect.top = top;

        } else {  // top = 0 for first view
            // Example with space 8: item 0 gets top 0 and item 1 gets top 8. A view with no
            // adapter position (-1) is not 0, so it gets the gap.
            if ( parent.getChildAdapterPosition(view) != 0 )
                outRect.top = top;
        }
    }
}
