/*
 * Shows a horizontal strip of 66dp square tiles: first a fixed "follow" tile that opens a topic
 * list screen for a result, then one tile per topic. loadTopics hands two callbacks to an
 * EventDispatcher. The second callback reads the cached topic list into the topics field and then
 * calls sendToHandler on the dispatcher. The first callback renders the stored list through
 * setItems if the list is non-empty. setItems rebuilds every tile inside itemContainer, the single
 * child this scroll view holds.
 */
package com.torleto.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/*
含添加按钮的topic列表
 */
public class CommunityTopicList extends HorizontalScrollView {
    /**
     * Written only by loadTopics and read by getSize and the render callback; setItems takes its
     * own parameter, which shadows this field, so lists passed to setItems directly never change
     * it.
     */
    ArrayList<TopicInfo> topics = null;
    LinearLayout itemContainer;
    IntEventCallback callback = null;
    Context context;

    public CommunityTopicList(Context context) {
        super(context);
        initView(context);
    }
    public CommunityTopicList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);


    }
    public CommunityTopicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // The three-argument constructor has already run initView; the itemContainer null check
        // makes this second call only reassign context.
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // A HorizontalScrollView may hold only one direct child, so the container is created and
        // added exactly once, and all tiles go inside it.
        if (itemContainer == null) {
            topics = new ArrayList<>();
            itemContainer = new LinearLayout(context);
            itemContainer.setOrientation(LinearLayout.HORIZONTAL);

            // The 66dp height matches the tile size used in addFollowItem and addTopicItem, so the
            // strip fits its tiles exactly.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    ScreenAdapter.dpToPxInt(66));
            itemContainer.setLayoutParams(params);
            addView(itemContainer);
        }
    }

    public synchronized void loadTopics() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(
                new EventCallback() {
                    @Override
                    public void onEvent(EventMessage message) {
                        // The list can be null if the cache returns nothing, so both null and
                        // empty lists leave the current tiles unchanged.
                        if (topics != null && topics.size() > 0) {
                            setItems(topics);
                        }
                    }
                },
                new EventCallback() {
                    @Override
                    public void onEvent(EventMessage message) {
                        topics = ListFileCache.loadCommTopicList();

                        message.getDispatcher().sendToHandler();
                    }
                }
        );
        dispatcher.dispatchDeferred();
    }

    public void setItems(List<TopicInfo> topics) {
        // An empty or null list returns before removeAllViews, so tiles from an earlier call stay
        // on screen.
        if(topics== null || topics.size() <= 0){
            return;
        }
        itemContainer.removeAllViews();

        // Re-adding the follow tile after clearing keeps it at the left edge on every rebuild;
        // each topic tile then adds 71dp (66 plus a 5dp margin), so three topics give a strip
        // 279dp wide.
        addFollowItem();

        for (TopicInfo topic : topics){
            addTopicItem(topic);
        }
    }

    private void addFollowItem(){
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_community_topic_item,null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenAdapter.dpToPxInt(66),
                ScreenAdapter.dpToPxInt(66));
        layout.setLayoutParams(params);
        RelativeLayout rl_item = (RelativeLayout) layout.findViewById(R.id.layout_item);
        TextView tv_class_name = (TextView) layout.findViewById(R.id.tv_class_name);
        TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
        RoundImageView iv_image = (RoundImageView) layout.findViewById(R.id.iv_image);
        iv_image.setCornerRadius(5,5,5,5);
        // The follow tile hides the category label that topic tiles fill with "话题", and it has no
        // left margin because it is always first.
        tv_class_name.setVisibility(View.GONE);
        tv_title.setText(UiUtils.getString(R.string.community_first_item_title));
        iv_image.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_fllow_topic_ico));
        rl_item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentFactory.typeIdIntent(2,0L);
                // The cast requires this view to be hosted directly in an Activity context; any
                // other Context throws ClassCastException when the tile is clicked.
                ViewNavigator.getInstance().startViewForResult(ViewType.VCircleTopicList, (Activity) getContext(),intent,179);
            }
        });
        itemContainer.addView(layout);
    }

    /**
     * topic is final so the click listener below can capture it and open the topic this tile was
     * built from.
     */
    private void addTopicItem(final TopicInfo topic){
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_community_topic_item,null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenAdapter.dpToPxInt(66),
                ScreenAdapter.dpToPxInt(66));
        params.leftMargin = ScreenAdapter.dpToPxInt(5);
        layout.setLayoutParams(params);
        RelativeLayout rl_item = (RelativeLayout) layout.findViewById(R.id.layout_item);
        TextView tv_class_name = (TextView) layout.findViewById(R.id.tv_class_name);
        TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
        RoundImageView iv_image = (RoundImageView) layout.findViewById(R.id.iv_image);
        iv_image.setCornerRadius(5,5,5,5);
        tv_title.setText(topic.title);
        tv_class_name.setText("话题");
        // The image is requested at the 66dp tile size in pixels, so the loader fetches a bitmap
        // matching the tile rather than the full source.
        ImageLoaderUtil.loadUserHeaderWithSize(getContext(),iv_image,topic.icoUrl,ScreenAdapter.dpToPxInt(66),ScreenAdapter.dpToPxInt(66));
        rl_item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentFactory.topicWithInfoIntent(topic);
                ViewNavigator.getInstance().startView(ViewType.VCoterieTopicIndex, getContext(),intent);
            }
        });
        itemContainer.addView(layout);
    }

    /**
     * Counts only the list loaded through loadTopics, not the child views, so the follow tile and
     * lists passed straight to setItems are not included.
     */
    public int getSize(){
        return topics==null?0:topics.size();
    }
}
