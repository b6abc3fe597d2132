/*
 * A screen section made of an ad banner and a grid of SoulMatchItemLayout tiles. loadItems reads
 * an id list from ConfigStore, drops an odd last id, and builds rows of two tiles, each tile typed
 * by one id. The ad methods pass loading, pausing and releasing on to the banner.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.client.storage.ConfigStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoulMatchLayout extends LinearLayout {
    private AdBannerLayout adBanner;
    private LinearLayout contentLayout;
    public SoulMatchLayout(Context context) {
        super(context);
        initViews();
    }

    public SoulMatchLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SoulMatchLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(R.layout.layout_soul_match,this);
        adBanner = (AdBannerLayout) view.findViewById(R.id.ad_layout);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        //加入view
        loadItems();
    }

    /**
     * 从配置中读取
     * 1--灵魂匹配，2--认识男豆，3--认识女豆，4--认识新豆
     * 5--排行榜,6--任务中心,7--百宝袋
     */
    public synchronized void loadItems(){
        //从配置中读取
        Integer[] itmes = ConfigStore.getIdList();
        if (itmes != null && itmes.length > 0) {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
            // the code below removes from it.
            List<Integer> is = new ArrayList<>(Arrays.asList(itmes));

            // Keeps an even count so every row gets two tiles. For example, [1,5,6] becomes [1,5],
            // one row, and [7] becomes empty, which clears the content and adds no rows.
            if(is.size()%2==1) {//奇数
                is.remove(is.size()-1);
            }

            contentLayout.removeAllViews();
            // One params object is shared by all tiles; weight 1 on both tiles in a horizontal row
            // splits the width between them.
            final LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            while (is.size() > 0) {
                SoulMatchItemLayout sm1 = new SoulMatchItemLayout(this.getContext());
                // Ids are taken from the front in pairs, so list order sets the tile order, left
                // then right.
                sm1.setType(is.remove(0));
                sm1.setLayoutParams(layoutParams);
                SoulMatchItemLayout sm2 = new SoulMatchItemLayout(getContext());
                sm2.setType(is.remove(0));
                sm2.setLayoutParams(layoutParams);


                addRow(sm1,sm2);
            }
        }
    }

    private void addRow(SoulMatchItemLayout layout,SoulMatchItemLayout layout2){
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rowLayout.addView(layout);
        rowLayout.addView(layout2);
        contentLayout.addView(rowLayout);
    }

    /*加载广告*/
    public void loadAd(){
        // The result of adding the web banner is passed on as the last argument when the second
        // banner is added.
        boolean firstBannerExists = this.adBanner.addWebBanner(10);
        adBanner.addBannerView(11, true, firstBannerExists);
    }
    /**
     * true resumes the banners and false pauses them.
     */
    public void setAdRunning(boolean running) {
        if (running) {
            adBanner.resumeBanners();
        }
        else {
            adBanner.pauseBanners();
        }
    }

    /** 释放 广告资源 */
    public void releaseAd(){
        // Only the web banner is destroyed here.
        if (adBanner!=null){
            adBanner.destroyWebBanner();
        }
    }

}
