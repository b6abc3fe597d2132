/*
 * Shows up to maxCount topics as vertical rows, with cache keyed by topic id so the same topic is
 * never shown twice. Each row carries its topic id as a view tag. A click or long click on a row
 * looks up that topic in cache and reports it with event code 1. A click on the empty container
 * itself has no tag and reports code 0 with null. Rows and cache are cleared together through the
 * removeAllViews override.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/*
群组话题列表, 支持长按
 */
public class CoterieTopicListView  extends LinearLayout {
    Context context;
    LayoutParams itemParams;

    private int maxCount = 5;

    /**
     * Holds the same topics, in the same order, as the child rows; addTopic checks it for size
     * limits and duplicates, and the click handlers look topics up in it.
     */
    OrderedMap<Long, TopicInfo> cache = null;
    IntEventCallback clickListener = null;
    IntEventCallback longClickListener = null;
    LayoutInflater inflater = null;
    /**
     * Only makes the heart icon visible; when false the icon keeps whatever visibility the row
     * layout gives it.
     */
    boolean showLikeIcon = true;

    public boolean showState = false;

    public CoterieTopicListView(Context context) {
        super(context);
        init(context);
    }

    public CoterieTopicListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // The three-argument constructor has already run init, so init runs twice; the second run
        // replaces cache with a fresh empty map before any rows exist.
        init(context);
    }
    public CoterieTopicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        this.context = context;

        cache = new OrderedMap<>(maxCount);

        // Resolves to View's OnClickListener overload, not the IntEventCallback overload below;
        // the container has no tag, so tapping it reports code 0 with null.
        setOnClickListener(itemClickHandler);

        itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, 0, 0);
    }

    private void setItem(TopicInfo topic){
        if(inflater == null){
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Inflated with no parent; the shared itemParams are applied at addView so each row fills
        // the width and wraps its height.
        View v = inflater.inflate(R.layout.widget_coterie_topic_listitem, null);
        // 以话题id作为tag, 点击时据此取回话题
        v.setTag(R.id.image_loader_id, topic.id);

        TextView tv_title = (TextView) v.findViewById(R.id.tv_classify_name);
        TextView tv_subtext = (TextView) v.findViewById(R.id.tv_classify_content);
        TextView tv_user_count = (TextView) v.findViewById(R.id.tv_classify_follow);
        ImageView iv_heart = (ImageView) v.findViewById(R.id.widget_label_tv_linke);
        CircleImageView iv_image = (CircleImageView) v.findViewById(R.id.iv_topic_item_ico);
        TextView tv_state = (TextView) v.findViewById(R.id.tv_state);

        if(showLikeIcon){
            iv_heart.setVisibility(VISIBLE);
        }
        ImageLoaderUtil.loadUrl(context,iv_image,topic.icoUrl);
        tv_title.setText(topic.title);
        tv_subtext.setText(UiUtils.getString(R.string.summary) +
                (topic.resume==null || topic.resume.isEmpty()? context.getString(R.string.none) : topic.resume));
        tv_user_count.setText(topic.followNum + UiUtils.getString(R.string.user_follow));
        // A status of 0 is the only case that shows the state label.
        if (topic.status == 0) {
            tv_state.setVisibility(VISIBLE);
        }else{
            tv_state.setVisibility(GONE);
        }
        addView(v, itemParams);

        v.setOnClickListener(itemClickHandler);
        v.setOnLongClickListener(itemLongClickHandler);
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        // Values below 1 are raised to 1; for example 0 or -3 both become 1.
        this.maxCount = maxCount <=1?1:maxCount;
    }

    /**
     * Clearing cache with the rows keeps addTopic's duplicate and size checks in sync with what is
     * on screen.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        cache.clear();
    }

    public void setTopics(ArrayList<TopicInfo> topics){
        this.removeAllViews();

        if(topics != null && topics.size() > 0){
            // Example: 8 topics with maxCount 5 show only the first five.
            int size = topics.size() > getMaxCount() ? getMaxCount() : topics.size();

            for(int i=0; i<size; i++){
                addTopic(topics.get(i));
            }
        }
    }

    public void addTopic(TopicInfo topic) {
        // Because the check is "greater than", direct calls can add one row beyond maxCount: with
        // maxCount 5, the call made at size 5 passes and the call at size 6 returns.
        if(cache.size() > maxCount){
            return;
        }

        // A repeated id is ignored, so the first topic added with that id stays on screen.
        if(cache.containsKey(topic.id)){
            return;
        }

        // An empty cache means this is the first row, so any children not added through addTopic
        // are cleared first.
        if(cache.size() <= 0){
            this.removeAllViews();
        }

        cache.putReplaced(topic.id, topic);

        setItem(topic);
    }

    /**
     * Field initializers run before the constructor body, so both handlers exist when init and
     * setItem register them.
     */
    OnClickListener itemClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != v.getTag(R.id.image_loader_id)) {
                if(clickListener != null){
                    clickListener.onIntEvent(1, cache.get((Long) v.getTag(R.id.image_loader_id)));
                }
            }else{
                if(clickListener != null){
                    clickListener.onIntEvent(0, null);
                }
            }
        }
    };

    OnLongClickListener itemLongClickHandler = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (null != v.getTag(R.id.image_loader_id)) {
                if(longClickListener != null){
                    longClickListener.onIntEvent(1, cache.get((Long) v.getTag(R.id.image_loader_id)));
                }
            }else{
                if(longClickListener != null){
                    longClickListener.onIntEvent(0, null);
                }
            }
            // A handled long press consumes the event, so the click listener does not also fire on
            // release.
            return longClickListener != null;
        }
    };

    /**
     * These overloads take IntEventCallback and replace the listener, which receives code 1 and
     * the topic for a row, or code 0 and null for the container.
     */
    public void setOnClickListener(IntEventCallback listener){
        clickListener = listener;
    }

    public void setOnLongClickListener(IntEventCallback listener){
        longClickListener = listener;
    }
}
