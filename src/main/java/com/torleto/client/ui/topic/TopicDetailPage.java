/*
 * Shows a read-only summary of one topic passed as JSON in the topic_info extra: icon, title,
 * follower count, a today count, summary text and a row of user headers. All binding happens in
 * the constructor, so bindData does nothing.
 */
package com.torleto.client.ui.topic;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.item.entity.ItemDetailList;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.UserHeaderOverlyList;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.UiUtils;

public class TopicDetailPage extends BaseDialogPresenter {
    private UserHeaderOverlyList thinkerList = null;
    private ItemDetailList topicInfo;

    private ImageView iconView = null;
    private TextView titleView = null;
    private TextView summaryView = null;
    private TextView followTotalView = null;
    private TextView todayView = null;

    public TopicDetailPage(BaseActivity activity) {
        super(activity);
        // Views must be inflated before bindTopicInfo fills them.
        initViews();
        bindTopicInfo();
        bindBackButton();
    }

    @Override
    public void bindData(Object dataObject) {

    }

    private void initViews(){
        inflateLayout(R.layout.view_topic_detail_info);
        thinkerList = (UserHeaderOverlyList) findView(R.id.ll_thinker_list);
        iconView = (ImageView) findView(androidx.loader.R.id.icon);
        titleView = (TextView) findView(R.id.topic_title);
        summaryView = (TextView) findView(R.id.tv_summary_text);
        followTotalView = (TextView) findView(R.id.topic_follow_total);
        todayView = (TextView) findView(R.id.topic_other_today);
    }

    private void bindTopicInfo(){
        Intent intent = getIntent2();
        String param = intent.getStringExtra("topic_info");
        // The parsed object supplies every shown field; a summary that is null or empty is shown
        // as the none string.
        topicInfo = JsonUtils.parseObject(param, ItemDetailList.class);
        registerListener(topicInfo);
        ImageLoaderUtil.loadWithType(getBaseActivity(), 1, iconView, topicInfo.icoUrl);
        titleView.setText(topicInfo.title);
        followTotalView.setText(UiUtils.getString(R.string.follow_num) + topicInfo.followNum);
        // The today count is always written as 0; it isn't read from the parsed topic.
        todayView.setText(UiUtils.getString(R.string.today_follow_num) + 0);
        if(topicInfo.resume == null || topicInfo.resume.isEmpty()){
            summaryView.setText(UiUtils.getString(R.string.none));
        }else{
            summaryView.setText(topicInfo.resume);
        }
    }

    /**
     * Replaces the header list's children with the users in prices, removing old views first so
     * entries don't pile up; nothing changes when topicInfo or prices is null.
     */
    private void registerListener(ItemDetailList topicInfo) {
        if (topicInfo != null) {
            if (topicInfo.prices != null) {
                thinkerList.removeAllViews();
                thinkerList.addUserInfos(topicInfo.prices, true);
            }
        }
    }

    /**
     * Only the back button is wired here; it finishes the hosting activity.
     */
    private void bindBackButton(){
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id == R.id.bar_title_action_back){
                    getBaseActivity().finish();
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(ocl);
    }
}
