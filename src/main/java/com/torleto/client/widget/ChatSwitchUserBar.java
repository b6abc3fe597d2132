/*
 * Shows a badge counting the conversations in ChatCache.remarkMap other than the one set by
 * setIds. It also sizes a scroll strip and a compact badge to fit that many 48dp avatars.
 * updateBadge reads the count and shows the badge with either an AnimationDrawable background,
 * restarted through a posted task, or a static drawable. On zero it hides the badge and can slide
 * the panel out. The adapter draws one row per remarkMap entry and hides the row for the current
 * conversation, so the adapter and getCountAndCheck depend on the same map and ids. panelShown and
 * hideListener together decide whether the slide-out ends with the panel gone.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.comment.CallProgress;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.AppLogs;

/**
 * 聊天界面的切换条
 */
public class ChatSwitchUserBar extends LinearLayout{
    public Context context;
    private LinearLayout countBadge;
    private TextView countText;
    private LinearLayout compactBadge;
    private HorizontalScrollView scrollView;
    RelativeLayout panel;
    private SwitchUserAdapter adapter;
    /**
     * These three ids identify the current conversation; getCountAndCheck checks them in the order
     * private, group, channel, and the adapter compares them against each entry.
     */
    private long privateId = 0;
    private long groupId = 0;
    private long channelId = 0;
    /**
     * When set, it replaces the static badge background while the count is above zero.
     */
    private AnimationDrawable backgroundAnimation = null;
    public IntEventCallback listener = null;

    public ChatSwitchUserBar(Context context){
        super(context);
        this.context = context;
    }

    public ChatSwitchUserBar(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    /**
     * Hides the panel only if panelShown is still false when the slide-out finishes, so a panel
     * reopened during the animation stays visible.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener(){
        @Override
        public void onAnimationStart(Animation animation){}

        @Override
        public void onAnimationEnd(Animation animation){
            if(!panelShown){
                panel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation){}
    };

    /**
     * Cleared by hideWithAnimation before the slide-out starts, which is what lets hideListener
     * hide the panel.
     */
    boolean panelShown = false;

    public void setIds(long privateId, long groupId, long channelId){
        this.privateId = privateId;
        this.groupId = groupId;
        this.channelId = channelId;
    }

    /**
     * Any exception thrown by the refresh is ignored.
     */
    public void refresh(){
        try{
            if(this.adapter != null)
                this.adapter.notifyDataSetChanged();
        }
        catch(Exception ex){
        }
    }

    private int getCountAndCheck(){
        int num = this.adapter.getCount();

        if(num > 0){
            String key = null;

            // The first positive id wins, with type 1 for private, 2 for group and 0 for channel;
            // if all three are zero or less the key stays null.
            if(privateId > 0){
                key = CallStateManager.buildKey(1, privateId);
            }
            else if(groupId > 0){
                key = CallStateManager.buildKey(2, groupId);
            }
            else if(channelId > 0){
                key = CallStateManager.buildKey(0, channelId);
            }
            // The current conversation's own entry is not counted. Example: three entries, one of
            // them the open private chat, give 2. The clamp keeps the result at zero or above.
            if(ChatCache.getInstance().remarkMap.containsKey(key)){
                num--;
                if(num < 0){
                    num = 0;
                }
            }
        }
        return num;
    }

    /**
     * Returns a width in pixels: 10dp plus 48dp per avatar, or zero when there is nothing to show.
     * The non-compact strip is capped at five avatars and the compact badge is not. Example: 7
     * entries give 10 + 5 × 48 = 250dp for the strip and 10 + 7 × 48 = 346dp for the compact
     * badge.
     */
    int calcBadgeWidth(boolean isCompactState){
        int num = getCountAndCheck();

        if(num <= 0){
            return 0;
        }
        
        if (!isCompactState && num > 5) {
        	num = 5;
        }
        return ScreenAdapter.dpToPxInt(10) + num * ScreenAdapter.dpToPxInt(48);
    }

    public void updateBadge(){
        this.updateBadge(true);
    }

    /**
     * Nothing happens until countText has been set. hide matters only when the count is zero, and
     * then true also slides the panel out.
     */
    public void updateBadge(boolean hide){
        if(this.countText != null){
            int count = getCountAndCheck();
            this.countText
                .setText(String
                    .valueOf(count));
            if(count > 0){
                this.countBadge
                    .setVisibility(View.VISIBLE);

                if(backgroundAnimation != null){
                    this.countBadge
                        .setBackgroundDrawable(backgroundAnimation);
                    // Posted to the badge's queue, so the frame animation starts after the new
                    // background is in place and the badge is attached, not within this call.
                    this.countBadge
                        .post(startAnimationTask);
                }
                else{
                    this.countBadge
                        .setBackgroundResource(R.drawable.widget_chat_miss_switch_bar_bg);
                }

                // Both widths are written straight into the existing layout params.
                this.scrollView.getLayoutParams().width =
                    calcBadgeWidth(false);

                this.compactBadge.getLayoutParams().width =
                    calcBadgeWidth(true);
            }
            else{
                if(hide){
                    hideWithAnimation();
                }

                // Stops the frame animation before the background is swapped back to the static
                // shape.
                if(backgroundAnimation != null){
                    if(backgroundAnimation.isRunning()){
                        backgroundAnimation.stop();
                    }
                }
                this.countBadge
                    .setBackgroundResource(R.drawable.shape_msg_number_bg);
                this.countBadge
                    .setVisibility(View.GONE);
            }
        }
    }

    /**
     * AnimationDrawable.start does nothing while the animation is already running, so stopping
     * first makes each post restart it from the first frame.
     */
    Runnable startAnimationTask = new Runnable(){
        public void run(){
            if(backgroundAnimation != null){
                if(backgroundAnimation.isRunning()){
                    backgroundAnimation.stop();
                }
                backgroundAnimation.start();
            }
        }
    };

    void hideWithAnimation(){
        // Runs only when the panel is both visible and marked shown; clearing any earlier
        // animation first keeps it from competing with the slide-out.
        if(this.panel.getVisibility() == View.VISIBLE && panelShown){
            panelShown = false;
            this.panel.setAnimation(null);
            Animation animation =
                UiUtils.startViewAnimation(context, this.panel, com.torleto.jtycore.R.anim.push_left_out);
            if(animation != null){
                animation.setAnimationListener(hideListener);
            }
            else{
                // With no animation returned, hideListener will never be called, so the panel is
                // hidden at once.
                this.panel.setVisibility(View.GONE);
            }
        }
    }

    class SwitchUserAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private Context context;
        ViewHolder holder;
        ChatSwitchUserBar owner;

        private class ViewHolder{
        	public CircleImageView headerImage; //用户头像
            public TextView numText; //信息条数
        }

        @Override
        public Object getItem(int position){
            return this.getItemAt(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        /**
         * Counts every remarkMap entry, including the current conversation. getView hides that
         * row, and getCountAndCheck subtracts it for the badge.
         */
        @Override
        public int getCount(){
            return ChatCache
                .getInstance().remarkMap.size();
        }

        /**
         * Returns null for positions outside the map, and getView then returns convertView
         * unchanged.
         */
        public CallProgress getItemAt(int position){
            if(getCount() > 0 && position >= 0 && position < ChatCache
                .getInstance().remarkMap.size()){
                return ChatCache
                    .getInstance().remarkMap.getValueAt(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            CallProgress item = (CallProgress)this
                .getItemAt(position);

            if(item == null){
                return convertView;
            }

            // A fresh row is inflated and its two child views are cached in its tag; a recycled
            // row reuses the cached views.
            if(convertView == null){
                if((inflater == null)){
                    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                // 获取adapter_item布局
                convertView = inflater.inflate(R.layout.widget_chat_miss_switchbar_item, null, false);
                holder = new ViewHolder();
                holder.headerImage = (CircleImageView)convertView.findViewById(R.id.widget_list_header);
                holder.numText = (TextView)convertView.findViewById(R.id.widget_list_num);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            // The per-row count is hidden in every row.
            holder.numText.setVisibility(View.GONE);

            try{
                // Only entries whose retryCount is not 1 and whose connectTime and duration are
                // both zero or less get an avatar, looked up by startTime; other recycled rows
                // keep the image they last showed. If getUser returns null, the exception is
                // logged and the image is left as it was.
                if(item.retryCount != 1 &&
                    item.connectTime <= 0 && item.duration <= 0){

                    UserDetail user = ChatCache
                        .getInstance().getUser(
                        item.startTime);
                    if(!user.isEnabled()){
                        ImageLoaderUtil.loadWithType(this.owner.context, 1, (ImageView)holder.headerImage, user.nickname);
                    }
                    else{
                        holder.headerImage.setImageResource(R.drawable.bg_user_default_header);
                    }
                }
            }
            catch(Exception ex){
                AppLogs.logException(ex);
            }

            // Hides the row of the current conversation. That is a private entry whose connectTime
            // equals privateId, a group entry whose duration equals groupId, or, when no private
            // chat is set, an entry with neither field positive whose startTime equals channelId.
            // Example: with privateId 0 and channelId 42, an entry with connectTime 0, duration 0
            // and startTime 42 is hidden.
            if((item.connectTime > 0 && item.connectTime == this.owner.privateId) ||
                (item.duration > 0 && item.duration == this.owner.groupId) || 
                (item.connectTime <= 0 && item.duration <= 0 && this.owner.privateId <= 0
            	  && this.owner.channelId > 0 && this.owner.channelId == item.startTime)) {
            	convertView.setVisibility(View.GONE);
            }
            else{
                convertView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
