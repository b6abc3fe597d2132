/*
 * A side index bar for a list. An LLCIv strip draws the rows, and a gesture detector maps touch y
 * to a letter using itemOffset and letterCount, which that strip computes. Selection updates a
 * floating popup and calls letterListener.onTripleEvent with a code: 0 for a letter, 2 for the
 * star, -1 when the bar is released, 1 for a tapped candidate, 3 for the popup letter. The popup
 * hides 2 seconds after release through hideRunnable. contentHeight comes from layout and is
 * shared with the strip.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.graphics.DrawableColors;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.tools.UiUtils;

public class ListLetterChangeView extends FrameLayout {
    LLCIv letterImage;
    TextView floatingText;
    View popupView = null;
    View letterBarView = null;
    LinearLayout letterNameLayout = null;
    ScrollView letterScrollView = null;
    protected int contentHeight = 0;
    protected int itemOffset = 0;
    public boolean letterEnabled = false;
    public boolean favorite = false;
    /**
     * Passed unchanged to the listener with the candidate-tap codes 1 and 3.
     */
    int pinyinPosition = -1;
    int pinyinIndex = 0;
    /**
     * '%' is never a selectable row, so after a reset the next selection always fires.
     */
    char currentLetter = '%';
    TripleArgEventCallback letterListener;
    /**
     * Overwritten by the strip's buildCache with 27, or 28 with the star row.
     */
    int letterCount = 27;
    public boolean scrollable = true;
    private boolean layoutMeasured = false;
    GestureDetector gestureDetector;
    Context context;
    public ListLetterChangeView(Context context)
    {
        super(context);
        this.context = context;
        initView();
    }

    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_select_letter, this, true);
        popupView = findViewById(R.id.widgetview_scoll_show_layout);
        popupView.setVisibility(View.INVISIBLE);
        letterBarView = findViewById(R.id.widgetview_scoll_letter_layout);
        if (ScreenAdapter.screenHeight <800)
            letterBarView.setPadding(0, 0, 0, 0);
        floatingText = popupView.findViewById(R.id.widgetview_scoll_lettertext);
        letterImage = (LLCIv)letterBarView.findViewById(R.id.widgetview_scoll_list);
        // Gives the strip access to contentHeight, favorite, itemOffset and letterCount.
        letterImage.owner = this;
        letterBarView.setOnTouchListener(letterTouchListener);
        letterBarView.setLongClickable(true);

        gestureDetector = new GestureDetector(new LetterGestureListener());

        initLetterViews();
    }

    void initLetterViews ()
    {
        View.OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A press cancels any pending hide and reports the tapped text: code 3 for the
                // popup letter, 1 for a candidate.
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    popupView.removeCallbacks(hideRunnable);

                    if(letterListener!=null)
                    {
                        if(v.getId()==R.id.widgetview_scoll_lettertext)//点击当前显示列表的article显示框
                            letterListener.onTripleEvent(3,((TextView) v).getText().toString(),pinyinPosition,null);
                        else
                            letterListener.onTripleEvent(1, ((TextView) v).getText().toString(), pinyinPosition, null);
                    }

                }
                else if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP)
                {
                    // Release or cancel schedules the popup to hide again in 2 seconds.
                    popupView.postDelayed(hideRunnable, 2000);
                }

                // Returning false keeps the default touch handling, such as the pressed-state
                // background.
                return false;
            }
        };

        letterNameLayout = (LinearLayout)popupView.findViewById(R.id.widgetview_scoll_letter_name);

        letterScrollView = (ScrollView)popupView.findViewById(R.id.widgetview_scoll_letter_scroll);
        letterNameLayout.removeAllViews();
        // Fifteen fixed candidate slots, with ids 0 to 14, all hidden until setPinyTextList fills
        // them.
        for(int i = 0; i < 15; i++)
        {
            TextView tView = new TextView(this.context);
            tView.setId(i);
            tView.setOnTouchListener(listener);
            tView.setLongClickable(true);
            tView.setText(String.valueOf(i));
            tView.setGravity(Gravity.CENTER);
            tView.setBackgroundDrawable(DrawableColors.createStateDrawable(UiUtils.getDrawable(com.torleto.jtycore.R.drawable.transparent), UiUtils.getDrawable(R.drawable.listitem_bg_sel)));
            tView.setTextSize(20);
            tView.setTextColor(0xff666666);
            tView.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenAdapter.dpToPxInt(50), ScreenAdapter.dpToPxInt(50));
            letterNameLayout.addView(tView, lp);
        }

        floatingText.setOnTouchListener(listener);
        floatingText.setLongClickable(true);
    }

    public void setPinyTextList(OrderedMap<Integer, String> orderMap)
    {
        // A null or empty map hides the popup; otherwise each of the 15 slots either shows the map
        // value at the same index or is hidden when that value is null.
        if(orderMap!=null&&orderMap.size()>0)
        {
            popupView.setVisibility(View.VISIBLE);
            int orderMapCount = 15;
            for(int i = 0; i < orderMapCount; i++)
            {
                if(orderMap.getValueAt(i)!=null)
                {
                    letterNameLayout.getChildAt(i).setVisibility(View.VISIBLE);
                    ((TextView) letterNameLayout.getChildAt(i)).setText(orderMap.getValueAt(i));
                }
                else
                    letterNameLayout.getChildAt(i).setVisibility(View.GONE);
            }
            // Candidates start from the top each time the list is replaced.
            letterScrollView.scrollTo(0, 0);
        }
        else
        {
            popupView.setVisibility(View.INVISIBLE);
        }
    }

    public void setPinyLetterPostion(int pos)
    {
        pinyinPosition = pos;
    }

    public void setListViewScrollChanage(char c)
    {
        // The same letter twice in a row changes nothing.
        if(currentLetter==c)
            return;

        currentLetter =c;
        floatingText.setText(String.valueOf(c));
        if(popupView.getVisibility()==View.INVISIBLE)
            popupView.setVisibility(View.VISIBLE);

        setFoucsImageLocation(c);
    }

    public void setListViewScrollState(boolean b)
    {
        scheduleHide(b, true);
    }

    /**
     * With b true, the strip returns to live drawing and the popup is hidden after 2 seconds, or
     * at once when animate is false; with b false, only the pending hide is cancelled, so the
     * popup stays up.
     */
    public void scheduleHide(boolean b, boolean animate)
    {
        if(b)
        {
            letterImage.useCachedBitmap=false;
            popupView.removeCallbacks(hideRunnable);
            if(animate)
                popupView.postDelayed(hideRunnable,2000);
            else
                popupView.setVisibility(View.INVISIBLE);
        }
        else
        {
            popupView.removeCallbacks(hideRunnable);
        }
    }


    public void setFavState(boolean b)
    {
        favorite = b;
    }


    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            popupView.setVisibility(View.INVISIBLE);
        }
    };

    float lastY = 0;

    OnTouchListener letterTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Release is handled here and consumed; every other event goes to the gesture
            // detector.
            if(event.getAction()==MotionEvent.ACTION_UP)
            {
                hideLetterBar(true);
                return true;
            }
            return gestureDetector.onTouchEvent(event);
        }
    };

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {


        super.onLayout(changed,left,top,right,bottom);

        updateContentHeight(top);
    }

    private void updateContentHeight (int top) {
        // A changed height forces a new read; a height of 0 leaves the flag false, so the next
        // layout tries again.
        if (this.getHeight() != this.contentHeight) {
            this.layoutMeasured = false;
        }

        if (!this.layoutMeasured) {
            this.contentHeight = this.getHeight();
            if (this.contentHeight <= 0) {
                return;
            }

            this.layoutMeasured = true;
        }

    }


    private void hideLetterBar(boolean ani)
    {
        // Resets the selection, restores the idle background and live drawing, schedules the popup
        // hide and sends code -1.
        currentLetter = '%';

        letterImage.setBackgroundResource(R.drawable.widget_change_letter);
        letterImage.useCachedBitmap=false;
        popupView.removeCallbacks(hideRunnable);
        if(ani)
            popupView.postDelayed(hideRunnable, 2000);
        else
            popupView.setVisibility(View.INVISIBLE);

        if(letterListener!=null)
            letterListener.onTripleEvent(-1, null, null, null);
    }


    void setFoucsImageLocation(char letter)
    {
        letterImage.focusLetter =letter;
        letterImage.invalidate();
    }

    private class LetterGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            letterImage.setBackgroundResource(R.drawable.widget_change_letter_s);
            // While touched, the strip draws its cached copy, so no focus block shows during the
            // drag.
            letterImage.useCachedBitmap=true;
            selectLetter((int) e.getY());
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            hideLetterBar(true);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            hideLetterBar(true);
            super.onLongPress(e);


        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Moves outside the strip's height are ignored.
            if(e2.getY()<0||e2.getY()>=contentHeight)
                return false;
            selectLetter((int) e2.getY());
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            hideLetterBar(true);
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            hideLetterBar(true);
            return false;
        }


        void selectLetter(int y){
            if(letterListener==null)
                return;
            // Rows start one offset down. For example, itemOffset 50 and y = 130 give (130-50)/50
            // = 1, which is 'B' without the star row. Integer division truncates toward zero, so y
            // = 20 gives -30/50 = 0, the first row. A zero offset divides by 1 instead.
            int pos =(y-itemOffset)/(itemOffset==0?1:itemOffset);
            if(pos<0||pos>=letterCount)
                return;

            // The star row sends code 2 and hides the popup; currentLetter is left unchanged.
            if(pos==0&&favorite) {
                if(letterListener!=null)
                    letterListener.onTripleEvent(2,'*',null,null);
                setFoucsImageLocation('*');
                popupView.setVisibility(View.INVISIBLE);
                return;
            }

            char letter;
            if(pos==letterCount-1)
                letter = '#';
            else {
                // With the star row, row 1 maps to 'A' (1+64); without it, row 0 does. The last
                // row is always '#'.
                letter = (char) (pos + (favorite?64:65));
            }

            if(currentLetter==letter)
                return;

            currentLetter = letter;
            floatingText.setText(String.valueOf(letter));
            if(popupView.getVisibility()==View.INVISIBLE)
                popupView.setVisibility(View.VISIBLE);
            if(letterListener!=null)
                letterListener.onTripleEvent(0,String.valueOf(letter),null,null);

            setFoucsImageLocation(letter);
        }
    }

}
