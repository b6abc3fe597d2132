/*
 * Builds a vertical face keyboard in code: a ViewPager of fixed height above a horizontal row of
 * fixed-width category tabs. The first tab is the default face group, and each sticker group from
 * FaceManager that FaceHelper can resolve gets a tab after it. A tab click stores the category key
 * and index in the shared EmotionViewPagerAdapter and sets that adapter on the pager again, so the
 * pages are built for that category. The static sizes tell page builders how many cells a page
 * holds.
 */
package com.torleto.client.widget.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.torleto.client.tools.face.FaceGroup;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.uiBase.ScreenAdapter;

/**
 * The face keyboard: pages of faces (or stickers) above a row of category tabs. Picking a face
 * types it into the attached edit text; the delete cell removes one face.
 */
public class EmojiFaceLayout extends LinearLayout {
    private static final int DEFAULT_COLUMNS = 7, DEFAULT_ROWS = 3;
    private static final int STICKER_COLUMNS = 4, STICKER_ROWS = 2;

    private EmojiEditText attachEditText;
    private FaceSelectListener faceSelectListener;
    private ViewPager pager;
    private EmotionViewPagerAdapter adapter;
    private LinearLayout tabs;
    private int itemBg = 0;

    public EmojiFaceLayout(Context context) {
        super(context);
        init(context);
    }

    public EmojiFaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public static int getDefaultFaceColums() {
        return DEFAULT_COLUMNS;
    }

    public static int getDefaultFaceRows() {
        return DEFAULT_ROWS;
    }

    /** Faces on one page; the page's last cell is the delete key. */
    public static int getDefaultPerPage() {
        // 7 columns by 3 rows make 21 cells; one of them is the delete key, so 20 faces fit on a
        // page.
        return DEFAULT_COLUMNS * DEFAULT_ROWS - 1;
    }

    public static int getStickerFaceColums() {
        return STICKER_COLUMNS;
    }

    public static int getStickerFaceRows() {
        return STICKER_ROWS;
    }

    /**
     * Sticker pages have no delete cell, so all 4 x 2 = 8 cells hold stickers.
     */
    public static int getStickerPerPage() {
        return STICKER_COLUMNS * STICKER_ROWS;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenAdapter.dpToPxInt(180)));
        tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        addView(tabs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenAdapter.dpToPxInt(40)));
        adapter = new EmotionViewPagerAdapter(this);
        FaceGroup defaultGroup = FaceHelper.getFaceGroup(FaceType.DefaultFace, 0);
        addTab(context, new FaceCategoryTab(context, defaultGroup), defaultGroup.getKey(), 0);
        // A tab's index is the group's list position plus one, so a group that FaceHelper cannot
        // resolve gets no tab and its index goes unused.
        for (int i = 0; i < FaceManager.getInstance().getGroups().size(); i++) {
            StickerGroup group = FaceManager.getInstance().getGroups().get(i);
            FaceGroup stickers = FaceHelper.getFaceGroupByKey(group.getKey());
            if (stickers != null) {
                addTab(context, new FaceCategoryTab(context, stickers), group.getKey(), i + 1);
            }
        }
        selectCategory(defaultGroup.getKey(), 0);
    }

    private void addTab(Context context, FaceCategoryTab tab, final String key, final int index) {
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(key, index);
            }
        });
        tabs.addView(tab, new LayoutParams(ScreenAdapter.dpToPxInt(56), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void selectCategory(String key, int index) {
        adapter.categoryIndex = index;
        // Setting the same adapter on the pager again makes it drop its pages and build them again
        // for the new category.
        adapter.setCategory(key);
        pager.setAdapter(adapter);
    }

    public void setAttachEditText(EmojiEditText editText) {
        attachEditText = editText;
    }

    public EmojiEditText getAttachEditText() {
        return attachEditText;
    }

    public FaceSelectListener getFaceSelectListener() {
        return faceSelectListener;
    }

    /** The background of the category tabs. */
    public void setItemBg(int resId) {
        itemBg = resId;
        // Only tabs already added are changed; all tabs are created in init, before this can be
        // called.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setBackgroundResource(itemBg);
        }
    }

    public int getLayoutWidth() {
        // Before the first layout the width is 0, so the screen width is returned instead.
        return getWidth() > 0 ? getWidth() : ScreenAdapter.screenWidth;
    }

    public int getLayoutHeight() {
        // Before layout this returns 220dp, which is the 180dp pager plus the 40dp tab row.
        return getHeight() > 0 ? getHeight() : ScreenAdapter.dpToPxInt(220);
    }
}
