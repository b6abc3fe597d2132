/*
 * Supplies the pages of a face picker pager, where each page is a centred grid showing one slice
 * of the current category, either built-in faces or stickers. setCategory must run before pages
 * are built, because it looks up the group and fixes the page count. instantiateItem then tags
 * each grid with its page number, and the click listeners multiply that tag by the per-page size
 * to find the tapped item. Face taps go to the layout's select listener and then to the attached
 * edit text, while sticker taps go only to the select listener.
 */
package com.torleto.client.widget.face;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.tools.face.FaceGroup;
import com.torleto.client.tools.face.FaceHelper;

import java.util.List;

public class EmotionViewPagerAdapter extends PagerAdapter {
    /**
     * Number of pages for the current category; it stays 0 until setCategory finds a group.
     */
    int pageCount = 0;
    int categoryIndex = 0;
    String categoryKey = null;
    FaceGroup category = null;

    EmojiFaceLayout faceLayout = null;

    public EmotionViewPagerAdapter(EmojiFaceLayout faceLayout) {
        this.faceLayout = faceLayout;
    }

    /**
     * Looks up the group for the key and derives the page count by rounding up; if the lookup
     * returns null, category becomes null and pageCount keeps its previous value.
     */
    public void setCategory(String categoryKey) {
        this.categoryKey = categoryKey;
        this.category = FaceHelper.getFaceGroupByKey(this.categoryKey);

        if(this.category != null) {
            // The float cast keeps the fraction so ceil can round up a partial last page; with,
            // say, 45 faces and 20 per page this gives ceil(2.25) = 3, where integer division
            // would give 2 and drop the last five faces.
            this.pageCount = (int)Math.ceil((float)this.category.getCount() / EmojiFaceLayout.getDefaultPerPage());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports at least one page so the pager never has zero pages; with no category that page
        // is the empty frame from instantiateItem.
        return pageCount == 0 ? 1 : pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the frame itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    //    此方法用来实例化页卡
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        RelativeLayout groupFrame = new RelativeLayout(context);
        groupFrame.setGravity(Gravity.CENTER);
        // With no category, an empty centred frame is added so the pager still has a view for this
        // position.
        if (category == null) {
            container.addView(groupFrame);
            return groupFrame;
        }
        //        创建一个GirdView
        GridView gv = new GridView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        gv.setLayoutParams(lp);
        gv.setGravity(Gravity.CENTER);
        // The page number is stored on the grid so the click listeners can turn a cell position
        // into an absolute item index.
        gv.setTag(position);
        // A default index of 0 selects the built-in face grid; any other value shows the sticker
        // grid for the group at categoryIndex - 1.
        if (category.getDefaultIndex() == 0) {
            gv.setOnItemClickListener(faceClickListener);
            // Each page starts at its position times the per-page count, so page 2 with 20 per
            // page starts at face 40.
            gv.setAdapter(new FaceGridAdapter(category, faceLayout, position * EmojiFaceLayout.getDefaultPerPage()));
            gv.setNumColumns(EmojiFaceLayout.getDefaultFaceColums());
        } else {
            StickerGroup group = FaceManager.getInstance().getGroup(FaceManager.getInstance().getGroups().get(categoryIndex - 1).getKey());
            gv.setOnItemClickListener(stickerClickListener);
            gv.setAdapter(new StickerGridAdapter(context, group, faceLayout.getLayoutWidth(), faceLayout.getLayoutHeight(), position * EmojiFaceLayout.getStickerPerPage()));
            gv.setNumColumns(EmojiFaceLayout.getStickerFaceColums());
        }

        groupFrame.addView(gv);
        container.addView(groupFrame);

        return groupFrame;
    }

    //   删除页卡
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the frame that instantiateItem added for this position.
        container.removeView((View) object);
    }

    public AdapterView.OnItemClickListener faceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts the cell to an absolute face index using the page tag; page 1, cell 3 with
            // 20 per page gives 23.
            int index = (int)parent.getTag() * EmojiFaceLayout.getDefaultPerPage() + position;
            int count = category.getCount();

            // The cell after a page's faces is the delete key: either the fixed slot at position
            // perPage, or, on the last page, the extra cell at index == count that FaceGridAdapter
            // adds.
            if (position == EmojiFaceLayout.getDefaultPerPage() || index >= count) {
                if (faceLayout.getFaceSelectListener() != null) {
                    faceLayout.getFaceSelectListener().onFaceSelected(category.getKey(), "/DEL");
                }

                // The select listener is told first, then the attached edit text applies the
                // delete.
                dispatchFaceInput("/DEL");
            }
            else {
                String faceName = category.getName(index);
                // Empty names are not reported to the select listener, but they are still passed
                // on to the edit text.
                if(!TextUtils.isEmpty(faceName) && faceLayout.getFaceSelectListener() != null) {
                    faceLayout.getFaceSelectListener().onFaceSelected(category.getKey(), faceName);
                }

                dispatchFaceInput(faceName);
            }
        }
    };

    public AdapterView.OnItemClickListener stickerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<StickerItem> stickers = FaceManager.getInstance().getGroups().get(categoryIndex - 1).getStickers();
            // Absolute sticker index; taps past the end of the list are ignored.
            int index = position + (int)parent.getTag() * EmojiFaceLayout.getStickerPerPage();
            if (index >= stickers.size()){
                return;
            }
            if (faceLayout.getFaceSelectListener() != null) {
                StickerItem sticker = stickers.get(index);
                StickerGroup group = FaceManager.getInstance().getGroup(sticker.getGroupKey());
                // Taps on stickers whose group is not registered with FaceManager are dropped.
                if(group == null) {
                    return;
                }
                faceLayout.getFaceSelectListener().onStickerSelected(sticker.getGroupKey(), sticker.getFaceName(), FaceManager.getInstance().resolveFacePath(sticker.getGroupKey(), sticker.getFaceName()));
            }
        }
    };

    /**
     * Does nothing without an attached edit text; "/DEL" removes a face, and any other text is
     * inserted with the current group's face type.
     */
    private void dispatchFaceInput(String faceText) {
        if (faceLayout.getAttachEditText() == null) {
            return;
        }

        if(faceText.equals("/DEL")) {
            faceLayout.getAttachEditText().deleteFace();
        }
        else {
            faceLayout.getAttachEditText().insertFace(category.faceType, faceText);
        }
    }
}
