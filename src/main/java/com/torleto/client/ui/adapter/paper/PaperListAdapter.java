/*
 * Renders FeedItem articles: convert casts each item, and bindArticle fills the text and counters,
 * registers click targets, sets the title flags and loads the cover image, in that order. Like and
 * comment state come from the counter store in MixedStores, keyed by the article id and given the
 * item's own counts. Taps on the like icon and its count go through the adapter's child-click
 * mechanism to whatever listener the host registers.
 */
package com.torleto.client.ui.adapter.paper;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.model.article.FeedItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.widget.PaperTitleFlagList;
import com.torleto.platform.libs.DateUtils;

public class PaperListAdapter extends BaseQuickAdapter {

    private String listType;

    /**
     * Protected, so only subclasses or same-package code create it; it passes 0 as the layout id
     * to the base adapter.
     */
    protected PaperListAdapter() {
        super(0);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindArticle(helper, (FeedItem)item);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    protected void bindArticle(BaseViewHolder holder, FeedItem item) {
        // A null item fails the instanceof test and leaves the row unbound.
        if (!(item instanceof FeedItem)) {
            return;
        }

        FeedItem article = (FeedItem) item;

        bindContent(holder, article);
        bindClickListeners(holder);
        bindFlags(holder, article);

        ImageView iv_article_image = holder.getView(R.id.iv_article_image);
        ImageLoaderUtil.loadFinePushImage(mContext, iv_article_image, article.coverUrl);
    }

    private void bindClickListeners(BaseViewHolder holder) {
        // Registering both ids lets a tap on either the icon or the count reach the host's
        // child-click listener.
        holder.addOnClickListener(R.id.iv_like);
        holder.addOnClickListener(R.id.tv_like);
    }

    private void bindContent(BaseViewHolder holder, FeedItem item) {

        holder.setImageResource(R.id.iv_vote, MixedStores.getCounterStore().checkRemote(item.id) ? R.drawable.ico_discuss_press : R.drawable.ico_discuss_normal);
        holder.setImageResource(R.id.iv_like, MixedStores.getCounterStore().isActive(item.id) ? R.drawable.ico_want_press : R.drawable.ico_want_normal);
        // setGone with false hides the video-play overlay for every row.
        holder.setGone(R.id.iv_article_video_play, false);

        FaceHelper.setDefaultText((TextView) holder.getView(R.id.tv_article_list_title), item.title);
        FaceHelper.setDefaultText((TextView) holder.getView(R.id.tv_article_list_sub_title), item.resume);

        // createAt is turned into a relative time string by DateUtils.formatRelativeSeconds.
        holder.setText(R.id.tv_date_time, DateUtils.formatRelativeSeconds(item.createAt));
        // The counts shown come from the counter store, which receives the article id together
        // with the item's thinkNum or commentNum.
        holder.setText(R.id.tv_like, String.valueOf(MixedStores.getCounterStore().getCount(item.id, item.thinkNum)));
        holder.setText(R.id.tv_vote, String.valueOf(MixedStores.getCounterStore().queryRemote(item.id, item.commentNum)));
    }

    private void bindFlags(BaseViewHolder holder, FeedItem item) {
        PaperTitleFlagList flags = (PaperTitleFlagList) holder.getView(R.id.tv_article_list_title_flag);
        // Clearing all flags first keeps a recycled row from showing flags left over from its
        // previous article.
        flags.hide();

        // The recommended flag is suppressed only when listType is "comm"; putting the constant
        // first keeps the test working when listType is null.
        if (!"comm".equals(this.listType)) {
            if (item.isRecomm == 1) {
                flags.showRecommFlag();
            }
        }
        if (item.isTop == 1) {
            flags.showTopFlag();
        }

        if (item.isFine == 1) {
            flags.showFindFlag();
        }
    }

}
