/*
 * Builds a tab icon for the face picker's category bar. When built with a group, it shows that
 * group's icon; when built with only a resource id, it acts as an add tab showing that icon.
 * Default groups use a bundled drawable, and other groups load their icon from the group summary
 * through the image loader.
 */
package com.torleto.client.widget.face;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceGroup;
import com.torleto.client.tools.face.FaceType;

public class FaceCategoryTab extends RelativeLayout {
    private FaceGroup category = null;
    private ImageView iconView;
    private int defaultIconRes = R.drawable.face_category_tab_add;

    public FaceCategoryTab(Context context, int addTabIconRes) {
        super(context);

        // Must be set before initViews, which reads defaultIconRes when there is no category.
        this.defaultIconRes = addTabIconRes;

        initViews(context);
    }

    public FaceCategoryTab(Context context, FaceGroup category) {
        super(context);
        this.category = category;
        initViews(context);
    }

    /**
     * Requires a tab built with a category; the add-tab constructor leaves category null.
     */
    public String getFaceCategoryKey() {
        return this.category.getKey();
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_face_category_tab, this);

        this.iconView = (ImageView) findViewById(R.id.iv_add_icon);
        if(this.category == null) {
            this.iconView.setImageResource(this.defaultIconRes);
        }
        else {
            if (this.category.isDefault()) {
                iconView.setImageResource(this.category.getIconResId());
            }
            else {
                ImageLoaderUtil.loadUrlWithSize(context, iconView, this.category.getSummary(), 0, 0);
            }
        }
    }

    /**
     * Add tabs have no category, so they report zero items here and FaceType.NONE below.
     */
    public int getFaceItemCount() {
        return this.category == null ? 0 : this.category.getCount();
    }

    public FaceType getFaceType() {
        return this.category == null ? FaceType.NONE : this.category.faceType;
    }
}
