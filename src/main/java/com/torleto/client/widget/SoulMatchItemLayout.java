/*
 * One tile of the match grid. Its type picks which of seven button layouts is visible and where a
 * tap navigates. Nothing is inflated by the constructors; setType stores the type and then
 * inflates, looks up and wires the views. A type-1 tile also subscribes to event 195 to refresh
 * its title. It replays its heart animations each time its window becomes visible.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

//匹配浮层
public class SoulMatchItemLayout extends RelativeLayout {
    private RelativeLayout layoutBtn1;//灵魂匹配
    private RelativeLayout layoutBtn2;//认识男豆
    private RelativeLayout layoutBtn3;//认识女豆
    private RelativeLayout layoutBtn4;//认识新豆
    private RelativeLayout layoutBtn5;//排行榜
    private RelativeLayout layoutBtn6;//任务中心
    private RelativeLayout layoutBtn7;//百宝袋
    private ImageView blueHeatView;
    private ImageView redHeatView;
    private TextView titleHintView;
    private TextView rankHintView;
    private Animation redHeatAnim = null;
    private Animation blueHeatAnim = null;
    /**
     * Null until registerReceiver runs; the null check in initViews keeps one subscription per
     * instance.
     */
    protected SubscriptionRegistry receiver = null;

    /**
     * Stays 0 until setType; until then no views are inflated and the view fields are null.
     */
    private int type;//1--灵魂匹配，2--认识男豆，3--认识女豆，4--认识新豆,5--排行榜,6--任务中心,7--百宝袋

    public SoulMatchItemLayout(Context context) {
        // The constructors only build the base RelativeLayout; setType must be called before any
        // view is used.
        super(context,null);
    }

    public SoulMatchItemLayout(Context context, AttributeSet attrs) {
        super(context,attrs,0);
    }

    public SoulMatchItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** 初始化视图 */
    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(R.layout.layout_soul_match_item, this);
        layoutBtn1 = (RelativeLayout) view.findViewById(R.id.layout_btn_1);
        layoutBtn2 = (RelativeLayout) view.findViewById(R.id.layout_btn_2);
        layoutBtn3 = (RelativeLayout) view.findViewById(R.id.layout_btn_3);
        layoutBtn4 = (RelativeLayout) view.findViewById(R.id.layout_btn_4);
        layoutBtn5 = (RelativeLayout) view.findViewById(R.id.layout_btn_5);
        layoutBtn6 = (RelativeLayout) view.findViewById(R.id.layout_btn_6);
        layoutBtn7 = (RelativeLayout) view.findViewById(R.id.layout_btn_7);

        blueHeatView = (ImageView) view.findViewById(R.id.iv_blue_heat);
        redHeatView = (ImageView) view.findViewById(R.id.iv_red_heat);
        titleHintView = (TextView) view.findViewById(R.id.tv_title_hint);
        rankHintView = (TextView) view.findViewById(R.id.tv_rank_hint);

        // Both steps read the type stored by setType, so they must run after it is assigned.
        updateVisibility();
        setClickListeners();

        //注册广播
        if (this.type == 1 && receiver == null) {
            registerReceiver();
        }
    }
    /** 更新视图可见性 */
    private void updateVisibility(){
        //灵魂匹配标题
        if (this.type == 1) {
            // For type 1 the title is filled from a string resource formatted with no arguments,
            // after loading the current user by UserSession.userId.
            if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 1) {
                titleHintView.setText(UiUtils.formatString(R.string.soul_match_title2, new Object[]{}));
            } else {
                titleHintView.setText(UiUtils.formatString(R.string.soul_match_title2, new Object[]{}));
            }
        }
        //排行榜标题
        if (this.type == 5){
            if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 1) {
                rankHintView.setText(UiUtils.formatString(R.string.rank_item_tip, new Object[]{}));
            } else {
                rankHintView.setText(UiUtils.formatString(R.string.rank_item_tip, new Object[]{}));
            }
        }

        // For types 1–7 exactly one button is shown; any other value hides all seven.
        layoutBtn1.setVisibility(this.type == 1 ? View.VISIBLE : View.GONE);
        layoutBtn2.setVisibility(this.type == 2 ? View.VISIBLE : View.GONE);
        layoutBtn3.setVisibility(this.type == 3 ? View.VISIBLE : View.GONE);
        layoutBtn4.setVisibility(this.type == 4 ? View.VISIBLE : View.GONE);
        layoutBtn5.setVisibility(this.type == 5 ? View.VISIBLE : View.GONE);
        layoutBtn6.setVisibility(this.type == 6 ? View.VISIBLE : View.GONE);
        layoutBtn7.setVisibility(this.type == 7 ? View.VISIBLE : View.GONE);
    }
    /** 设置点击事件 */
    private void setClickListeners(){
        // Buttons 2–4 open the same view and differ only in the flag 1, 2 or 3 passed in the
        // intent.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                switch (viewId){
                    case R.id.layout_btn_1:
                        //跳转灵魂匹配
                        ViewNavigator.getInstance().startView(ViewType.VSoulMatch,getContext(),null);
                        break;
                    case R.id.layout_btn_2:
                        //跳转认识男豆
                        ViewNavigator.getInstance().startView(ViewType.VDouTaRecommend,getContext(),IntentFactory.typeFlagIntent(1));
                        break;
                    case R.id.layout_btn_3:
                        //跳转认识女豆
                        ViewNavigator.getInstance().startView(ViewType.VDouTaRecommend,getContext(),IntentFactory.typeFlagIntent(2));
                        break;
                    case R.id.layout_btn_4:
                        //跳转认识新豆
                        ViewNavigator.getInstance().startView(ViewType.VDouTaRecommend,getContext(),IntentFactory.typeFlagIntent(3));
                        break;
                    case R.id.layout_btn_5://跳转排行榜
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_main_rank, null);
                        break;
                    case R.id.layout_btn_6:
                        //跳转任务中心
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_task_center, null);
                        break;
                    case R.id.layout_btn_7:
                        //跳转百宝袋
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_gmc, null);
                        break;
                }
            }
        };

        layoutBtn1.setOnClickListener(listener);
        layoutBtn2.setOnClickListener(listener);
        layoutBtn3.setOnClickListener(listener);
        layoutBtn4.setOnClickListener(listener);
        layoutBtn5.setOnClickListener(listener);
        layoutBtn6.setOnClickListener(listener);
        layoutBtn7.setOnClickListener(listener);
    }

    /**
     * Must be the first call after construction; each call inflates the layout into this view
     * again and rewires it.
     */
    public void setType(int type) {
        this.type = type;
        initViews();
    }

    /**
     * Acts only for type 1, and returns early when the heart views have not been found yet, for
     * example when the window becomes visible before setType.
     */
    public void startHeatAnim() {
        if (this.type == 1) {
            if (redHeatView == null || blueHeatView == null) return;
            //红心 抖 的动画
            redHeatAnim = AnimationUtils.loadAnimation(getContext(), com.torleto.jtycore.R.anim.anim_zoom);
            redHeatView.setAnimation(redHeatAnim);
            //蓝心 抖 的动画
            blueHeatAnim = AnimationUtils.loadAnimation(getContext(), com.torleto.jtycore.R.anim.anim_zoom);
            //延迟一段时间再开始
            blueHeatAnim.setStartTime(250);
            blueHeatView.setAnimation(blueHeatAnim);
        }
    }

    /**
     * 系统回调
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Each time the window becomes visible, fresh animations are loaded and attached; other
        // visibility values do nothing.
        if (visibility == View.VISIBLE) {
            startHeatAnim();
        }
    }

    /**
     * Only type-1 tiles reach this. It subscribes a callback to id 195, then registers the
     * receiver with the default bus.
     */
    private void registerReceiver() {
        receiver = new SubscriptionRegistry();
        //广播事件响应接收器
        receiver.subscribe(195, new IdEventCallback() {
            @Override
            public void onEvent(Integer eventType, Object obj, Object token) {
                int nofince = -1;
                // Only Intent payloads are read. The "nofince" extra picks the action, and the
                // default of -1 matches no case.
                if (obj instanceof Intent) {
                    nofince = ((Intent) obj).getIntExtra("nofince", -1);
                    switch (nofince) {
                        case 170:
                            //事件:开始匹配
                            titleHintView.setText(UiUtils.getString(R.string.soul_matching));
                            break;
                        case 171:
                            //事件:灵魂匹配标题刷新
                            if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 1) {
                                titleHintView.setText(UiUtils.formatString(R.string.soul_match_title2, new Object[]{}));
                            } else {
                                titleHintView.setText(UiUtils.formatString(R.string.soul_match_title2, new Object[]{}));
                            }
                            break;
                    }
                }
            }
        });
        EventBus.getDefault().register(receiver);
    }
}
