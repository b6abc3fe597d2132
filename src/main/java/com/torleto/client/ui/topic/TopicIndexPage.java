/*
 * Shows a topic's home screen: a header with the topic's title, optional resume line, icon and
 * follow button, a strip of hot users, a pinned item list, and a three-tab pager of item lists
 * named "comm", "new" and "fine". bindData runs setup in a fixed order: it resolves the topic from
 * intent extras, finds the views, binds the first topic info and follow state, wires the
 * listeners, subscribes to event channel 173, and then loads a snapshot in the background while
 * building the pagers. Follow toggles also run in a deferred dispatcher callback, and their
 * results go back through the handler. The fields topic and topicId are shared by all these steps,
 * and topic is replaced once the snapshot arrives.
 */
package com.torleto.client.ui.topic;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.callback.AppBarStateChangeListener;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.ItemDetailList;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.user.BaseProfile;
import com.torleto.client.service.DataLoader;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.ReportMenus;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.RoundImageView;
import com.torleto.client.widget.UserHeaderOverlyList;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.WorkSetTopDataListLayout;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题主页面
 *
 */

public class TopicIndexPage extends BaseDialogPresenter {
    /**
     * Starts as the topic read from the intent, or a stub built from extras, and is replaced by
     * the loaded ItemDetailList in bindItemDetailList.
     */
    private TopicInfo topic;
    private ImageView publishButton;
    private TextView hotUserHeader;
    AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private UserHeaderOverlyList hotUserList;
    private WorkSetTopDataListLayout topPaperList;
    private TabLayout tabLayout;
    private ImageView arrowDown;
    protected ViewPagerSwipeRefreshLayout swipeRefreshLayout;
    private TextView followButton;
    private TextView topicResumeView;
    private TextView topicSubResumeView;
    private RoundImageView topicIcon;

    /**
     * Stays null until initPagers builds the three lists, so onPageSelected uses it to tell
     * whether the pagers exist yet.
     */
    private List<ViewGroup> pageViews;
    AppBarStateChangeListener appBarListener;
    /**
     * All three lists are created together in initPagers. The null checks elsewhere cover a page
     * that finished early and never built them.
     */
    private TopicPaperListFragment commList, newList, fineList;
    private TabCardPaperAdapter pagerAdapter;
    /**
     * After loadIntentData returns true this is always positive. A value of 0 or less makes the
     * page show an error tip and finish.
     */
    long topicId = 0;

    public TopicIndexPage(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object model) {
        // The layout is inflated before the intent check because initViews looks up views in it.
        // When the check fails, nothing else is bound.
        inflateLayout(R.layout.view_topic_index);
        if (loadIntentData()) {
            initViews();
            bindTopicInfo(topic);
            // Without a positive userId the button always shows the unfollowed state, whatever the
            // local store holds.
            if (UserSession.userId > 0) {
                updateFollowButton(StoreHolder.getTimerStore().isEnabled(topicId));
            } else {
                updateFollowButton(false);
            }
            bindListeners();
            registerPipingEvents();
            // This runs last because initPagers uses pagerAdapter from initViews, and the snapshot
            // result writes into views already found.
            initData();
        }
    }

    /**
     * The "info" JSON extra is tried first. If it is missing, empty or fails to parse, the "id"
     * long extra is used and a stub topic is filled from "title" and "remark". Example: no "info"
     * and id=42 gives a stub with id 42; no "info" and no "id" gives 0, so a tip is shown, the
     * activity finishes and false is returned.
     */
    private boolean loadIntentData() {
        String jsonData = getIntent2().getStringExtra("info");
        if (!TextUtils.isEmpty(jsonData)) {
            topic = JsonUtils.parseObject(jsonData, TopicInfo.class);
            if (topic != null) {
                topicId = topic.id;
            }
        }
        // A parsed topic whose id is 0 keeps topicId at 0 and fails the check below, because the
        // "id" extra is only read when parsing gave no object.
        if (topic == null) {
            topicId = getIntent2().getLongExtra("id", 0);
        }
        if (topicId <= 0) {
            DialogHelper.showTipById(getBaseActivity(), R.string.coterie_topic_error);
            getBaseActivity().finish();
            return false;
        }
        if (topic == null) {
            topic = new TopicInfo();
            topic.id = topicId;
            topic.title = getIntent2().getStringExtra("title");
            topic.resume = getIntent2().getStringExtra("remark");
        }
        return true;
    }

    private void initViews() {
        publishButton = findView(R.id.publish_buttom_ico);
        hotUserHeader = findView(R.id.ll_hot_user_list_header);

        appBarLayout = findView(R.id.index_header_layout);

        viewPager = findView(R.id.fine_push_sub_viewpager);
        hotUserList = findView(R.id.ll_hot_user_list);
        topPaperList = (WorkSetTopDataListLayout) findView(R.id.ll_settop_paper_list);
        hotUserList.setPhysicsImageSize(45);
        hotUserList.setPhysicSpace(-8);
        hotUserList.setMaxCount(8);
        tabLayout = findView(R.id.list_bar_tabs);
        // The tabs are linked to the pager here, and the adapter is set a few lines below.
        tabLayout.setupWithViewPager(viewPager);

        arrowDown = findView(R.id.btn_arrow_down);
        swipeRefreshLayout = findView(R.id.swipeLayout);
        followButton = findView(R.id.tv_follow);
        topicResumeView = findView(R.id.tv_topic_resume);
        topicSubResumeView = findView(R.id.tv_topic_sub_resume);
        topicIcon = findView(R.id.iv_topic_icon);
        topicIcon.setCornerRadius(5, 5, 5, 5);

        // The adapter is sized for three pages. initPagers fills them in the order comm, new,
        // fine, which matches positions 0, 1 and 2 in onPageSelected.
        pagerAdapter = new TabCardPaperAdapter(getBaseActivity(), 3);
        viewPager.setAdapter(pagerAdapter);
        ScreenAdapter.adjustTabLayout(tabLayout);
    }

    /**
     * This builds the pages only on the first call, when pageViews is null. Only then does flag
     * become true, so the first page is shown and given the swipe refresh layout. Later calls do
     * nothing.
     */
    private void initPagers() {
        boolean flag = false;
        if (pageViews == null) {
            flag = true;
            commList = new TopicPaperListFragment(getBaseActivity(), "comm", 0);
            commList.setParamId(topicId);
            commList.setHeaderView(appBarLayout);

            newList = new TopicPaperListFragment(getBaseActivity(), "new", 0);
            newList.setParamId(topicId);
            newList.setHeaderView(appBarLayout);

            fineList = new TopicPaperListFragment(getBaseActivity(), "fine", 0);
            fineList.setParamId(topicId);
            fineList.setHeaderView(appBarLayout);

            pageViews = new ArrayList<>();
            pageViews.add(commList.getContainer());
            pageViews.add(newList.getContainer());
            pageViews.add(fineList.getContainer());
            pagerAdapter.setViews(pageViews);
        }
        // 只有在topicId不为零的时候, 才显示列表.
        if (topicId > 0 && flag) {
            commList.onVisible();
            viewPager.setCurrentItem(0);
            commList.setRefreshLayout(swipeRefreshLayout);
        }
    }

    /**
     * IDLE is ignored. EXPANDED hides the arrow and gives each list the app bar as its header
     * again. Any other state shows the arrow and resets each list's dynamic height to 0.
     */
    private void onAppBarStateChanged(AppBarStateChangeListener.State state) {
        if (state == AppBarStateChangeListener.State.IDLE) {
            return;
        } else if (state == AppBarStateChangeListener.State.EXPANDED) {
            arrowDown.setVisibility(View.GONE);
            if (commList != null)
                commList.setHeaderView(appBarLayout);
            if (newList != null)
                newList.setHeaderView(appBarLayout);
            if (fineList != null)
                fineList.setHeaderView(appBarLayout);
        } else {
            arrowDown.setVisibility(View.VISIBLE);
            if (commList != null) {
                commList.setDynamicHeight(0);
            }
            if (newList != null)
                newList.setDynamicHeight(0);
            if (fineList != null)
                fineList.setDynamicHeight(0);
        }
    }

    private void bindListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_topic_icon: {
                        onTopicIconClick();
                    }
                    break;
                    case R.id.publish_buttom_ico: {
                        Intent intent = IntentFactory.groupIntent(topic);
                        ViewNavigator.getInstance().startView(ViewType.ACoterieContribute, getBaseActivity(), intent);
                    }
                    break;
                    case R.id.ll_hot_user_list_header: {
                        Intent intent = IntentFactory.topicWithInfoIntent(topic);
                        ViewNavigator.getInstance().startView(ViewType.VCoterieTopicHotUser, getBaseActivity(), intent);
                    }
                    break;
                    case R.id.bar_title_action_more: {
                        ReportMenus.showReportMenuForObject(getBaseActivity(), v, topic);
                    }
                    break;
                    case R.id.btn_arrow_down:
                        // The arrow toggles the header. If the bar is fully expanded it collapses,
                        // and otherwise it expands, animated. appBarListener is assigned later in
                        // this method, before any click can arrive.
                        appBarLayout.setExpanded(appBarListener.getState() != AppBarStateChangeListener.State.EXPANDED, true);
                        break;
                    case R.id.bar_title_action_share:
                        ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, topic);
                        break;
                    case R.id.bar_title_action_back: {
                        getBaseActivity().finish();
                    }
                    break;
                    case R.id.tv_follow:
                        // The follow request is sent only when isLoginRequired() returns true.
                        if (isLoginRequired()) {
                            requestFollow(topicId);
                        }
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_share).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_more).setOnClickListener(clickListener);
        publishButton.setOnClickListener(clickListener);
        hotUserHeader.setOnClickListener(clickListener);
        arrowDown.setOnClickListener(clickListener);
        followButton.setOnClickListener(clickListener);
        topicIcon.setOnClickListener(clickListener);
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        // Whichever list becomes visible is told so and takes over the single shared
        // swipeRefreshLayout. Before initPagers has run, selections are ignored.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                if (pageViews != null) {
                    switch (position) {
                        case 0:
                            commList.onVisible();
                            commList.setRefreshLayout(swipeRefreshLayout);
                            break;
                        case 1:
                            newList.onVisible();
                            newList.setRefreshLayout(swipeRefreshLayout);
                            break;
                        case 2:
                            fineList.onVisible();
                            fineList.setRefreshLayout(swipeRefreshLayout);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        appBarListener = new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                onAppBarStateChanged(state);
            }
        };
        appBarLayout.addOnOffsetChangedListener(appBarListener);

        // Code 0 opens the hot-user page for this topic. Code 1 with a BaseProfile payload opens
        // that user's info through the deep-link router. Other codes do nothing.
        hotUserList.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int what, Object obj) {
                if (what == 0) {
                    Intent intent = IntentFactory.topicWithInfoIntent(topic);
                    ViewNavigator.getInstance().startView(ViewType.VCoterieTopicHotUser, getBaseActivity(), intent);
                }
                if (what == 1) {
                    if (obj != null && obj instanceof BaseProfile) {
                        Intent intent = IntentFactory.entityInfoIntent((BaseProfile) obj, 0);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, intent);
                    }
                }

            }
        });
        // Only code 1 with an ItemDetail payload is handled. It opens that item's detail page,
        // passing the id and the item itself.
        topPaperList.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int what, Object obj) {
                // 板报
                if (what == 1) {
                    if (obj != null && obj instanceof ItemDetail) {
                        ItemDetail itemDetail = (ItemDetail) obj;
                        //点击出去看详情
                        Intent intent = IntentFactory.idDetailIntent(itemDetail.id, itemDetail);
                        ViewNavigator.getInstance().startView(ViewType.ATopicPaperDetail, getBaseActivity(), intent);
                    }

                }

            }
        });
    }

    // 关注 or 取消关注
    private void requestFollow(final long id) {
        // The callback runs when the dispatcher fires its deferred dispatch. It reads the local
        // entry for id, asks for the opposite of its enabled flag, and sends the result to the
        // handler. Example: enabled=false gives selected=true, a follow request; on success the
        // handler shows follow_success and the followed button.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage event) {
                FlagEntry flagEntry = StoreHolder.getTimerStore().getEntry(id, true);
                BaseStatusParamInfo param = new BaseStatusParamInfo();
                param.setId(id);
                param.setSelected(!flagEntry.enabled);
                param.count = flagEntry.value;
                EventMessage result = DataLoader.updateCounter(param);
                // getFirst() is cast to Boolean for the success flag. On failure getSecond()
                // carries the text shown in the tip.
                if ((Boolean) result.getFirst()) {
                    if (flagEntry.value > 0) {
                        if (param.getSelected())
                            flagEntry.value++;
                        else if (flagEntry.value > 0)
                            flagEntry.value--;
                    }
                    // Message 1 carries the param so the handler knows which state to show.
                    Message msg = handler.obtainMessage(1, param);
                    handler.sendMessage(msg);
                } else {
                    handler.sendMessage(handler.obtainMessage(0, result.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    @SuppressWarnings("deprecation")
    private void updateFollowButton(boolean t) {
        if (t) {
            followButton.setText(UiUtils.getString(R.string.public_follow_had));
            followButton.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            followButton.setBackground(UiUtils.getDrawable(R.drawable.follow_had_shape));
        } else {
            followButton.setText(UiUtils.getString(R.string.public_follow));
            followButton.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            followButton.setBackground(UiUtils.getDrawable(R.drawable.follow_shape));
        }
    }

    private void onTopicIconClick() {
    }

    /**
     * Message 0 shows the failure text, and message 1 shows the follow or unfollow tip, updates
     * the button and broadcasts on channel 173. That broadcast carries "nofince" 168, while
     * pipingListener reacts only to 169, so this page's own broadcast does not mark it for a list
     * refresh.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {

                case 0: // 失败
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 1: // 板块 关注
                    BaseStatusParamInfo param = (BaseStatusParamInfo) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ?
                            R.string.follow_success : R.string.unfollow_success);
                    updateFollowButton(param.getSelected());
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(173, intent);
                    break;
            }

            // The base dispatch still runs after the switch, so any other handling of the message
            // is kept.
            super.dispatchMessage(msg);
        }
    };

    /**
     * The same callback serves both passes. A non-sticky event loads the snapshot for topicId and
     * queues it to the dispatcher's handler. A sticky event carries the result: a null first value
     * does nothing, false shows the error text, and true binds the ItemDetailList.
     */
    private EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage result) {
            if (!result.sticky) {
                EventMessage event = DataLoader.loadSnapshot(topicId);
                result.getDispatcher().enqueue(event);
                result.getDispatcher().sendToHandler();
            } else {
                if (result.getFirst() == null)
                    return;
                if (result.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), result.getSecond().toString());
                } else if (result.getFirst().equals(true)) {
                    bindItemDetailList((ItemDetailList) result.getSecond());
                }
            }
        }
    };

    private void initData() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(dataListener, dataListener);
        dispatcher.dispatchDeferred();
        // The pagers are built right away without waiting for the snapshot, since the lists need
        // only topicId.
        initPagers();
    }

    /**
     * The loaded detail becomes the page's topic, so later follow, share and navigation actions
     * use the fuller object. Each section is cleared before it is refilled, so a second load does
     * not duplicate entries. An empty or null list hides its section.
     */
    private void bindItemDetailList(ItemDetailList detail) {
        topic = detail;
        bindTopicInfo(detail);

        if (detail.prices != null && detail.prices.size() > 0) {
            hotUserList.removeAllViews();
            hotUserList.addUserInfos(detail.prices, true);
            findView(R.id.ll_hot_user_list_header_layout).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.ll_hot_user_list_header_layout).setVisibility(View.GONE);
        }

        if (detail.details != null && detail.details.size() > 0) {
            topPaperList.removeAllViews();
            topPaperList.addItems(detail.details);
            topPaperList.setVisibility(View.VISIBLE);
        } else {
            topPaperList.setVisibility(View.GONE);
        }

        if (UserSession.userId > 0) {
            // An isFollow value of 1 forces the followed state. Any other value falls back to the
            // local follow flag.
            updateFollowButton(detail.isFollow != 1 ? StoreHolder.getTimerStore().isEnabled(topicId) : true);
        } else {
            updateFollowButton(false);
        }
    }

    /**
     * The resume line is hidden when it is null or empty. Both callers pass the object that the
     * topic field holds at that moment, so the icon URL read from the field matches the text.
     */
    private void bindTopicInfo(TopicInfo topic) {
        FaceHelper.setDefaultText(topicResumeView, topic.title);
        if (topic.resume == null || topic.resume.isEmpty()) {
            topicSubResumeView.setVisibility(View.GONE);
        } else {
            FaceHelper.setDefaultText(topicSubResumeView, topic.resume);
            topicSubResumeView.setVisibility(View.VISIBLE);
        }

        ImageLoaderUtil.loadUrl(getBaseActivity(), topicIcon, this.topic.icoUrl);
    }

    private void registerPipingEvents() {

        // The subscription is handed to registerListener, so channel 173 events reach
        // pipingListener.
        SubscriptionRegistry subscription = new SubscriptionRegistry();
        subscription.subscribe(173, pipingListener);
        registerListener(subscription);

    }

    /**
     * The topic parameter here is the channel id and shadows the TopicInfo field. Only an Intent
     * payload whose "nofince" extra is 169 sets attached; a missing extra gives -1 and is ignored.
     */
    IdEventCallback pipingListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer topic, Object obj, Object extra) {
            if (obj instanceof Intent) {
                Intent intent = (Intent) obj;
                int type = intent.getIntExtra("nofince", -1);
                if (type == 169) {
                    attached = true;
                }
            }
        }
    };

    @Override
    public void resume() {
        super.resume();
        // The flag is cleared before refreshing, so several events received before one resume lead
        // to a single refresh of the built lists.
        if (attached) {
            attached = false;
            if (commList != null)
                commList.refreshAdapter();
            if (newList != null)
                newList.refreshAdapter();
            if (fineList != null)
                fineList.refreshAdapter();
        }
    }

    @Override
    public void destroy() {
        // The lists are destroyed after the base class. The null checks cover a page whose intent
        // check failed before any list was made.
        super.destroy();
        if (fineList != null) {
            fineList.destroy();
        }
        if (newList != null) {
            newList.destroy();
        }
        if (commList != null) {
            commList.destroy();
        }
    }
}
