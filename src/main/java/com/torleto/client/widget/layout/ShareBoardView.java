/*
 * Shows the share targets from ShareHelper.getShareTargets in a grid. The constructors inflate
 * nothing; setBindActivity stores the activity, then inflates the board layout into this view,
 * wires the grid and attaches a ShareBoardAdapter, so the grid exists only after that call. The
 * adapter builds one cell per ShareResult, with its message as the label and its code as the
 * icon's drawable resource id.
 */
package com.torleto.client.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.Share.ShareResult;
import com.torleto.client.tools.ShareHelper;

import java.util.ArrayList;

public class ShareBoardView extends LinearLayout {
    private Activity activity;
    private GridView gridView;
    private Object data;
    private ShareBoardAdapter adapter;

    public ShareBoardView( Context context, AttributeSet attrs ) {
        super(context, attrs);

    }

    public ShareBoardView( Context context ) {
        super(context);

    }

    public void setBindActivity( Activity activity ) {
        this.activity = activity;
        setupGrid();
    }

    void setupGrid() {
        // Uses the bound activity, so it runs only after setBindActivity has stored it.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_share_board, this, true);

        gridView = (GridView) findViewById(R.id.widget_share_board_list);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

            }
        });

        adapter = new ShareBoardAdapter(activity, ShareHelper.getShareTargets());
        gridView.setAdapter(adapter);

    }

    /**
     * Null is ignored and keeps whatever data was stored before.
     */
    public void setData( Object data ) {
        if ( data == null )
            return;
        this.data = data;
    }

    static class ShareBoardAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        ArrayList<ShareResult> items = null;

        @Override
        public Object getItem( int position ) {
            return getItemAt(position);
        }

        public ShareBoardAdapter( Context context, ArrayList<ShareResult> results ) {
            this.items = results;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if ( items == null )
                return 0;
            return items.size();
        }

        public ShareResult getItemAt( int index ) {
            // Negative or out-of-range indexes give null instead of throwing.
            if ( items == null || index < 0 || items.size() <= index )
                return null;
            return items.get(index);
        }

        @Override
        public long getItemId( int position ) {
            // Every item reports id 0, so ids do not tell cells apart.
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            ShareResult result = getItemAt(position);
            if ( result == null )
                return null;

            // A new cell is inflated on every call; convertView is not reused.
            View gridView = inflater.inflate(R.layout.adapter_share_board_item, null);

            LinearLayout campusLayout = (LinearLayout) gridView.findViewById(R.id.widget_grid_item_layout);

            TextView textView = (TextView) gridView.findViewById(R.id.widget_grid_item_text);
            ImageView imageView = (ImageView) gridView.findViewById(R.id.widget_grid_item_img);


            // The cell's position is stored as the tag of its inner layout.
            campusLayout.setTag(position);

            textView.setText(result.message);
            imageView.setBackgroundResource(result.code);

            return gridView;
        }

    }

}
