/*
 * Drives a ViewPager that cycles through text entries without end: a non-empty list reports a huge
 * page count, and each page maps back onto the list by remainder. Each page renders the entry's
 * name through FaceHelper with a shared LinkTagHandler, which colors server tags and forwards tag
 * taps to the callback. Tapping a page opens the entry's hint as a deep link. The color, marquee
 * and centering setters affect only pages built after they are called.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.raldedor.packet.R;
import com.torleto.client.model.BaseParam;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.widget.MarqueeTextView;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TextGalleryViewAdpager extends PagerAdapter {

    private Context context;
    private int textColor;
    /**
     * Owned by the adapter and never replaced, so setItems copies into it and it is never null.
     */
    private List<BaseParam> items = new ArrayList<>();
    private boolean marquee = false;
    private boolean centered = false;

    public TextGalleryViewAdpager(Context context, ServerTagCallback callback) {
        this.context = context;
        textColor = UiUtils.getColor(R.color.area_child_link_color);
        // Field initializers run before this body, so tagContext is always null here and a handler
        // is built for each new adapter.
        if(tagContext == null){
            tagContext = new LinkTagHandler(context);
            tagContext.setTagColor(ServerTag.NONE, UiUtils.getColor(com.torleto.jtycore.R.color.Violet));
            tagContext.setTagColor(ServerTag.appInside_openGift, UiUtils.getColor(com.torleto.jtycore.R.color.Violet));
            tagContext.setTagColor(ServerTag.appInside_openUserReportTalkVoide, UiUtils.getColor(com.torleto.jtycore.R.color.Violet));
            if( callback != null){
                tagContext.setListener(callback);
            }
        }
    }

    /**
     * Passing null throws from addAll; the old entries are dropped before copying.
     */
    public void setItems(List<BaseParam> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE pages let the user keep swiping; an empty list reports 0, so
        // instantiateItem, which divides by the size, is not reached with nothing to show.
        return (items == null || items.size() <= 0) ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Maps the virtual page onto a real entry: with 3 items, page 7 shows entry 1.
        position = position % items.size();
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (centered) {
            // setGravity replaces the vertical centering set above instead of adding to it.
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (marquee) {
            MarqueeTextView tv = new MarqueeTextView(context);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextColor(textColor);
            bindText(tv, items.get(position).name);
            tv.setTextSize(12);
            layout.addView(tv);
        } else {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextColor(textColor);
            bindText(tv, items.get(position).name);
            tv.setTextSize(12);
            layout.addView(tv);
        }

        // Captured per page, so each click routes with its own entry's hint; pages with an empty
        // hint ignore taps.
        final String hint = items.get(position).hint;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StringUtils.isEmptySafe(hint)){
                    DeepLinkRouter.handleLinkFull(context, TextTagHelper.buildBaseUrl(hint), true, true, null);
                }
            }
        });

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setMarquee(boolean marquee) {
        this.marquee = marquee;
    }

    private void bindText(TextView view, String text) {
        FaceHelper.setFaceTextByGroup(null, view, text, getFaceConfig(FaceType.DefaultFace), tagContext );
    }

    public void setCentered() {
        this.centered = true;
    }

    // 服务器链接
    private LinkTagHandler tagContext = null;
    FaceImageGetter faceConfig = null;

    FaceImageGetter getFaceConfig(FaceType faceType) {
        if( faceConfig == null ){
            faceConfig = new FaceImageGetter(false);
        }
        // The size is applied again on every call, and the same getter instance is shared by all
        // pages.
        faceConfig.setLargeSize(25,  25);
        return faceConfig;
    }
}
