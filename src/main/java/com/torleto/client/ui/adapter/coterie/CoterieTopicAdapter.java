/*
 * Binds topics to rows that show the icon, title, summary and follower count. Each row then gets a
 * follow button or a selection mark, depending on the view type given to the constructor. Type 1
 * hides the follow button and marks the row whose id equals selectedId. Type 2 shows the button in
 * its followed or unfollowed style. Taps on the follow button are delivered through
 * BaseQuickAdapter's child-click mechanism.
 */
package com.torleto.client.ui.adapter.coterie;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class CoterieTopicAdapter extends BaseQuickAdapter<TopicInfo, BaseViewHolder> {

    /**
     * The same list reference handed to the base adapter; getTopicCount counts it.
     */
    private List<TopicInfo> topics;
    /**
     * Id of the topic marked in type-1 rows, 0 by default. setSelectedId does not refresh the
     * rows, so the mark moves only after the adapter is notified.
     */
    private long selectedId = 0;
    private int viewType = 2;
    /**
     * When true, every type-2 row is drawn as already followed, whatever the store says.
     */
    private boolean showFollow = true;

    @Override
    protected void convert(BaseViewHolder helper, TopicInfo item) {
        TopicInfo topic = item;
        bindTopic(helper, topic);
    }

    public CoterieTopicAdapter(@Nullable List<TopicInfo> data, int type) {
        super(R.layout.adapter_topic_listitem, data);
        viewType = type;
        topics = data;
    }

    public void setShowFollow(boolean showFollow) {
        this.showFollow = showFollow;
    }

    protected void bindTopic(BaseViewHolder helper, TopicInfo topic) {

        bindTopicInfo(helper, topic);
        addClickListeners(helper);

        TextView btnFollow = (TextView) helper.getView(R.id.tv_follow);
        if (viewType == 1) {
            btnFollow.setVisibility(View.GONE);
            helper.getView(R.id.iv_selected).setVisibility(topic.id == selectedId ? View.VISIBLE : View.GONE);
        }
        else if (viewType == 2){
            btnFollow.setVisibility(View.VISIBLE);
            // If showFollow is false, a logged-in user (id above 0) gets the state from the timer
            // store for this topic id, while a logged-out user sees unfollowed. For example,
            // showFollow false with userId 0 gives the pink follow button.
            final boolean isFollow = showFollow ? true : (UserSession.userId > 0 ? StoreHolder.getTimerStore().isEnabled(topic.id) : false);
            setFollowState(helper, isFollow);
        }
    }

    private void bindTopicInfo(BaseViewHolder helper, TopicInfo topic) {

        ImageView topicNewIcon = helper.getView(R.id.iv_topic_item_ico);

        ImageLoaderUtil.loadUrl(mContext, topicNewIcon, topic.icoUrl);

        helper.setText(R.id.tv_classify_name, topic.title);
        // A null or empty resume is replaced by the none string after the summary prefix.
        helper.setText(R.id.tv_classify_content, UiUtils.getString(R.string.summary) +
                (topic.resume == null || topic.resume.isEmpty() ? mContext.getString(R.string.none) : topic.resume));
        helper.setText(R.id.tv_classify_follow, topic.followNum + UiUtils.getString(R.string.user_follow));
    }

    private void addClickListeners(BaseViewHolder viewHolder) {
        viewHolder.addOnClickListener(R.id.tv_follow);
    }

    private void setFollowState(BaseViewHolder helper, boolean isSub) {
        TextView btnFollow = helper.getView(R.id.tv_follow);

        if (!isSub) {
            btnFollow.setText(UiUtils.getString(R.string.public_follow));
            btnFollow.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            btnFollow.setBackground(UiUtils.getDrawable(R.drawable.follow_shape));
        } else {
            btnFollow.setText(UiUtils.getString(R.string.public_follow_had));
            btnFollow.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            btnFollow.setBackground(UiUtils.getDrawable(R.drawable.follow_had_shape));
        }
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    public int getTopicCount() {
        return topics == null ? 0 : topics.size();
    }
}
