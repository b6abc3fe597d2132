/*
 * Shows a paged, load-more list of CP users below a header with the signed-in user's avatar and an
 * open/online button. bindData inflates the layout, finds the views, builds the request parameters
 * and the adapter, reads the user's own card state and subscribes to a broadcast; reload then
 * clears the list and starts a deferred load. loadCallback runs the feed request in one phase and
 * handles its result in the other, and handleResult either replaces or appends rows depending on
 * the type chosen by prepareLoad. Row actions from the adapter lead to follow, chat, praise,
 * profile, greeting and order flows. Background results reach the screen as tips and list
 * refreshes posted through handler22. Rows are looked up by adapter position in cpListData.items,
 * the list the adapter was built from.
 */
package com.torleto.client.ui.audio.userlist;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.cp.CpInfo;
import com.torleto.client.model.page.PageResult;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.TokenParamInfo;
import com.torleto.client.model.user.BaseProfile;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.ui.adapter.social.CpInfoAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallLauncher;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.CpInfoRecyclerView;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * cp的卡包
 */

public class CpCardPage extends BaseDialogPresenter {
    /**
     * Only hands the activity to the base presenter. Views are not inflated until bindData runs,
     * which the first reload triggers.
     */
    public CpCardPage(BaseActivity baseActivity) {
        super(baseActivity);
    }

    /**
     * Starts true so the first reload does the work. reload clears it, and forceRefresh sets it
     * again.
     */
    private boolean needRefresh = true;//是否需要重新加载
    /**
     * refreshUserCard returns early while this is false, because the views it touches are only
     * found in bindData.
     */
    boolean viewInflated = false;// 是否已绑定视图,有,数据列表显示
    /**
     * True when the privilege status is 1. The open button then goes straight to applyCpCard,
     * updateCallback uses it to pick the level to send, and it flips after a successful status
     * change.
     */
    boolean isOnline = false;// 是否已成为CP
    /**
     * True when the privilege status is neither 1 nor 2. With isOnline false it makes the open
     * button show the open-card dialog instead of applyCpCard.
     */
    boolean needOpenCard = true;//没有CP,是否需要打开CP
    /**
     * Holds the page info from the last response and the item list created in initAdapter. Click
     * handlers index into its items with the adapter position they receive.
     */
    protected PageResult cpListData;
    protected PageParamInfo requestParams = null;
    /**
     * Filter passed to loadCpFeed. It stays null until onCpUpdated receives a non-null condition.
     */
    MatchCondition cpSelection;
    /**
     * Cursor from the last response. It is copied into requestParams.cursor only before a
     * load-more request.
     */
    private String nextPageKey = null;
    /**
     * Set by prepareLoad. handleResult appends only when it is 1 and replaces the list otherwise.
     */
    private int loadType = -1;// 是否刷新请求
    /**
     * True only for loadType 0 and passed straight to loadCpFeed.
     */
    boolean isRefreshRequest = false;
    /**
     * Holds a Boolean that is set true before a follow request and false when the request ends, so
     * a tap during a running follow returns early.
     */
    Object followInProgress = false;// 关注请求是否进行中
    private CpInfoRecyclerView recyclerView;
    private CpInfoAdapter adapter;
    private ImageView openButton;
    private CircleImageView userHeader;
    private TipsBubbleLayout tipsBubble;// 提示气泡
    private AdBannerLayout adBannerLayout;//综合广告

    /**
     * Own cached profile, loaded by refreshUserCard. applyCpCard and showOpenCardDialog read its
     * privilege, so they expect refreshUserCard to have run while logged in; the open button is
     * only visible in that case.
     */
    UserDetail myInfo = null;

    // 卡片页,加载数据
    public void reload() {
        // Does work only while needRefresh is true. The flag is always cleared at the end, so
        // repeated calls do nothing until forceRefresh sets it again.
        if (needRefresh) {
            // 首次进入数据
            if (!viewInflated) {
                // The first call builds the whole view through bindData. The null argument is not
                // read there.
                bindData(null);

            }

            // 如果不是第一次加载数据,就重置刷新
            if (adapter != null) {
                // When rows already exist, the list is scrolled to the top and its child views and
                // state are cleared before the new request, so a refresh starts from the first
                // row.
                if (adapter.getData().size() > 0) {
                    recyclerView.scrollToPosition(0);
                    recyclerView.removeAllViews();//删除页面所有的view
                    recyclerView.reset();
                }
            }
            // Type 0 is never rejected by prepareLoad, so its result is not checked. It marks a
            // refresh and resets the offset to 0.
            prepareLoad(0);
            // Results arrive later in loadCallback.
            loadData();
        }
        needRefresh = false;
    }

    @Override
    public void bindData(Object data) {
        // bindViews must come before bindClickListeners and initAdapter, which attach to
        // userHeader, openButton and recyclerView. viewInflated must be true before
        // refreshUserCard, or that method returns without doing anything.
        inflateLayout(R.layout.widget_get_along_cp);
        bindViews();
        initParams();
        bindClickListeners();//绑定点击事件
        initAdapter();
        viewInflated = true;
        refreshUserCard();
        /**注册广播*/
        registerPipeListener();
    }

    /**关闭时间*/
    private long lastPauseTime = 0;
    //列表索引
    private int selectedIndex = -1;

    /**
     * 绑定视图
     */
    private void bindViews() {
        userHeader = findView(R.id.iv_user_header);
        openButton = findView(R.id.iv_btn_open);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setGreyItem(true);
        //文案提示气泡布局
        tipsBubble = findView(R.id.tips_buble);
        tipsBubble.setIsLRShow(true);
        tipsBubble.setAnimType(2);
        tipsBubble.setTextSize(12);
        tipsBubble.setTextColor(R.color.DCPinkColor);
        // The bubble is only configured here. refreshUserCard decides whether to show it, based on
        // the stored tip flag.
        tipsBubble.setTextContent(UiUtils.getString(R.string.card_tips_bubble_hint));
        tipsBubble.setBgColor(R.color.DCCellTextColor);

        adBannerLayout = findView(R.id.wb_ad_layout);
        // Both banners are added again when the broadcast handled in registerPipeListener arrives.
        adBannerLayout.addWebBanner(18);// 网络广告
        adBannerLayout.addBanner(19, false);// 本地广告
    }

    /**初始化参数*/
    private void initParams() {
        // prepareLoad overwrites the offset before every load, and onLoadMoreRequested sets the
        // cursor.
        requestParams = new PageParamInfo();
        requestParams.offset = 0;// 初始化偏移为0
    }

    /**
     * 刷新用户卡片
     */
    public void refreshUserCard() {
        // Guards against running before bindData has found the views.
        if (!viewInflated) {
            return;
        }
        // Logged-out users see neither the avatar nor the open button, and the bubble is hidden.
        if (UserSession.isLoggedIn()) {
            myInfo = ChatCache.getInstance().loadUser(UserSession.userId,true);

            //加载cp头像
            myInfo.privilege = UserProfileDao.loadRank();
            // The avatar uses the privilege's cover URL when there is one. A null privilege and an
            // empty URL both fall back to the nickname-based image from loadWithType.
            if (null != myInfo.privilege ) {
                if (!StringUtils.isEmptySafe(myInfo.privilege.coverUrl)) {
                    ImageLoaderUtil.loadSpecialWithRadius(getBaseActivity(),1,userHeader,myInfo.privilege.coverUrl,0);
                } else {
                    ImageLoaderUtil.loadWithType((Context) getBaseActivity(),2,(ImageView) userHeader,(Object) myInfo.nickname);
                }
            } else {
                ImageLoaderUtil.loadWithType((Context) getBaseActivity(),2,(ImageView) userHeader,(Object) myInfo.nickname);
            }

            //根据是否已成为cp从新设置图标
            if (null != myInfo.privilege && 1 == myInfo.privilege.status) {
                //是CP
                openButton.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_online));
                // status 1 means online. 2 means opened but offline. Any other value, or no
                // privilege, means the card still has to be opened.
                isOnline = true;
                // Online: a tap on the open button goes straight to applyCpCard, which turns the
                // card off.
                needOpenCard = false;
            } else if (null != myInfo.privilege && 2 == myInfo.privilege.status) {
                //不是CP,但开通了CP
                openButton.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_offline));
                isOnline = false;
                // Opened but offline: a tap also goes to applyCpCard, which then turns the card
                // on.
                needOpenCard = false;
            } else {
                //不是CP,未开通CP
                openButton.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_offline));
                isOnline = false;
                // Not opened: a tap shows the open-card dialog instead.
                needOpenCard = true;
            }

            //视图显示
            openButton.setVisibility(View.VISIBLE);
            userHeader.setVisibility(View.VISIBLE);
            //需要时显示气泡
            if (UserTipsPrefs.isCpOpenTipsBubble()) {
                // Shown while the stored tip flag is set. The first tap on the open button clears
                // that flag.
                tipsBubble.showWithArrow(3);
            }
        } else {
            //视图显示
            openButton.setVisibility(View.GONE);
            userHeader.setVisibility(View.GONE);
            tipsBubble.hide();
        }
    }

    /**
     * 绑定点击监听事件
     */
    private void bindClickListeners() {
        // One listener serves both the avatar and the open button and branches on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_btn_open:
                        // Hides the bubble and stores the flag as false, so later refreshUserCard
                        // calls no longer show it.
                        if (UserTipsPrefs.isCpOpenTipsBubble()) {
                            tipsBubble.hide();
                            UserTipsPrefs.setCpOpenTipsBubble(false);
                        }
                        // Example: status 2 gives isOnline false and needOpenCard false, so the
                        // tap reaches applyCpCard; with no privilege, needOpenCard is true and the
                        // dialog opens.
                        if (isOnline) {
                            applyCpCard();
                        } else {
                            if (needOpenCard) {
                                showOpenCardDialog();
                            } else {
                                applyCpCard();
                            }
                        }
                        break;
                    case R.id.iv_user_header:
                        // Same target as the ok button of the open-card dialog.
                        ViewNavigator.getInstance().startView(ViewType.VMyCard, getBaseActivity(), null);
                        break;
                }
            }
        };
        userHeader.setOnClickListener(listener);
        openButton.setOnClickListener(listener);
    }

    /**
     * 设置加载类型和偏移, 返回是否需要请求
     * -1 首次, 0 刷新, 1 翻页
     */
    private boolean prepareLoad(int loadType) {
        // A load-more request is skipped when paging is disabled and the page info time is within
        // 300000 ms. Example: lastTime 1,000,000 and now 1,200,000 gives 200,000, so it returns
        // false; after 300,000 ms it falls through and requests anyway. The check runs before
        // loadType changes.
        if (loadType == 1 && cpListData.pageInfo != null && !cpListData.pageInfo.enabled) {
            //不能翻页
            // 如果没有超过5分钟, 就不请求直接返回
            if (System.currentTimeMillis() - cpListData.pageInfo.lastTime <= 300000) {
                return false;
            }
        }
        //设置 loadType
        this.loadType = loadType;
        //设置 isRefreshRequest 和 offset
        switch (loadType) {
            case -1:
                this.isRefreshRequest = false;
                this.requestParams.offset = 0;
                break;
            case 0:
                this.isRefreshRequest = true;
                this.requestParams.offset = 0;
                break;
            case 1:
                this.isRefreshRequest = false;
                // The next page starts at the current row count. For example, 20 rows give offset
                // 20. getCurrentCount counts every adapter row, including any footer rows added
                // with userId 0 or -2.
                this.requestParams.offset = getCurrentCount();
                break;
            default:
                // Any other type returns false without touching the refresh flag or the offset,
                // although loadType has already been overwritten.
                return false;
        }
        return true;
    }

    /**
     * 得到当前的数量
     */
    private int getCurrentCount() {
        // Returns 0 when the adapter is not built yet or its data is null or empty.
        if (adapter != null) {
            List<UserDetail> data = adapter.getData();
            if (data != null && data.size() > 0) {
                return data.size();
            }
        }
        return 0;
    }

    /**
     * 初始化列表的适配器
     */
    private void initAdapter() {
        // A new PageResult with an empty list is created on each call. The adapter is built from
        // that list only the first time; later calls just notify it.
        cpListData = new PageResult();
        cpListData.items = new ArrayList<>();
        if (adapter == null) {
            adapter = new CpInfoAdapter(getBaseActivity(), cpListData.items);
            // Row actions go to itemClickListener, and scrolling to the end triggers
            // loadMoreListener on recyclerView.
            adapter.registerListener(itemClickListener);
            adapter.setOnLoadMoreListener(loadMoreListener,recyclerView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 下拉滑动翻页监听
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // When prepareLoad accepts the page, the saved cursor is sent with it. When it
            // refuses, load-more ends.
            if (prepareLoad(1)) {
                requestParams.cursor = nextPageKey;
                loadData();
            } else {
                // A row with userId 0 marks the end of the list. It is added only when the last
                // page reported a positive count, so an empty list gets no footer.
                UserDetail footerObj = new UserDetail();
                footerObj.userId = 0;// 0标识已加载完
                if (cpListData.pageInfo.count > 0) {
                    adapter.addData(footerObj);
                }
                //提示没有更多
                adapter.loadMoreEnd(true);
            }
        }
    };

    /**
     * 加载数据
     */
    private void loadData() {
        // A new dispatcher is used for each load. The same callback serves both phases and tells
        // them apart by the message's sticky flag.
        EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallbacks(loadCallback, loadCallback);
        eventDispatcher.dispatchDeferred();
    }

    /**
     * 从服务器请求数据,得到查询结果
     */
    private EventCallback loadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage initialMessage) {
            // Non-sticky phase: requests the feed with the current params, filter and refresh
            // flag, then queues the result on the same dispatcher and sends it on for the sticky
            // phase.
            if (!initialMessage.sticky) {
                //子线程
                EventMessage eventMessage = com.torleto.client.service.FeedApi.loadCpFeed(requestParams, cpSelection, isRefreshRequest);
                initialMessage.getDispatcher().enqueue(eventMessage);
                initialMessage.getDispatcher().sendToHandler();
            } else {
                //主线程
                if (initialMessage.getFirst() != null) {
                    // The first value of the result decides the outcome. false means the second
                    // value is an error text shown as a tip, true means it is a PageResult, and
                    // any other non-null value shows the generic load_fail tip. A null first value
                    // does nothing.
                    if (initialMessage.getFirst().equals(false)) {
                        handler22.sendMessage(handler22.obtainMessage(0, initialMessage.getSecond().toString()));
                        if (adapter != null) {
                            // The error handling depends on the row count. One row ends load-more,
                            // more than one marks load-more as failed, and zero adds an error row
                            // with userId -2 that carries the message, then ends load-more.
                            if (adapter.getData().size() == 1) {
                                //首页无数据
                                adapter.loadMoreEnd(true);
                            } else if (adapter.getData().size() > 1) {
                                // 有数据了
                                //第N页请求异常
                                adapter.loadMoreFail();
                            } else {
                                UserDetail footerObj = new UserDetail();
                                footerObj.userId = -2; // 显示异常模板
                                footerObj.name = initialMessage.getSecond().toString();
                                adapter.addData(footerObj);
                                adapter.loadMoreEnd(true);
                            }
                        }
                    } else if (initialMessage.getFirst().equals(true)) {
                        PageResult pageResult = (PageResult)initialMessage.getSecond();
                        handleResult(pageResult);
                    } else {
                        // Same row-count handling as the false branch, but with the generic
                        // failure text.
                        handler22.sendMessage(handler22.obtainMessage(0, UiUtils.getString(R.string.load_fail)));
                        if (adapter != null) {
                            if (adapter.getData().size() == 1) {
                                //首页无数据
                                adapter.loadMoreEnd(true);
                            } else if (adapter.getData().size() > 1) {
                                // 有数据了
                                //第N页请求异常
                                adapter.loadMoreFail();
                            } else {
                                UserDetail footerObj = new UserDetail();
                                footerObj.userId = -2; // 显示异常模板
                                footerObj.name = UiUtils.getString(R.string.load_fail);
                                adapter.addData(footerObj);
                                adapter.loadMoreEnd(true);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * 处理加载的结果
     */
    private void handleResult(PageResult pageResult) {
        // Only page loads (type 1) append. Refresh (0) and first load (-1) replace the list.
        if (loadType == 1) {
            appendResult(pageResult);
        } else {
            replaceResult(pageResult);
        }
    }

    /**
     * 有数据的时候追加数据
     */
    private synchronized void appendResult(PageResult pageResult) {
        //nextPageKey 记录下一页的key
        nextPageKey = pageResult.nextCursor;
        //保存page info
        cpListData.pageInfo = pageResult.pageInfo;
        // Page info is saved first. Rows are added only when the reported count is positive and
        // items are present, and loadMoreComplete runs either way.
        if (cpListData.pageInfo.count > 0 && pageResult.items != null) {
            //保存获取的更多数据,其实就是将listData 直接 add 了数据
            adapter.addData(pageResult.items);
        }
        //在这里控制加载完成
        adapter.loadMoreComplete();
    }

    /**
     * 替换数据
     */
    private synchronized void replaceResult(PageResult pageResult) {
        //nextPageKey 记录下一页的key
        nextPageKey = pageResult.nextCursor;
        //保存page info
        cpListData.pageInfo = pageResult.pageInfo;
        //清除原有数据
        cpListData.items.clear();
        // The shared list is cleared and refilled, then handed back to the adapter through
        // setNewData. Example: a count of 0 leaves it empty, so no rows show.
        if (cpListData.pageInfo.count > 0 && pageResult.items != null) {
            //保存获取的更多数据
            cpListData.items.addAll(pageResult.items);
        }
        adapter.setNewData(cpListData.items);
        adapter.loadMoreComplete();
    }

    /**
     * CP列表业务监听
     */
    TripleArgEventCallback itemClickListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
            // Event ids from the adapter, with arg1 as the row index: 1 follow, 2 chat, 3 praise,
            // 4 refresh, 5 profile, 6 greeting or order.
            switch (eventId) {
                case 1:
                    //关注
                    int followIndex = (int) arg1;
                    followItem(followIndex);
                    break;
                case 2:
                    int chatIndex = (int) arg1;
                    //聊天
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_chat,
                            IntentFactory.uidWithEmptyNameIntent(cpListData.items.get(chatIndex).userId));
                    break;
                case 3:
                    //点赞
                    int praiseIndex = (int) arg1;
                    praiseItem(praiseIndex);
                    break;
                case 4:
                    // Reloads the whole list from offset 0.
                    forceRefresh();
                    break;
                case 5:
                    int index = (int) arg1;
                    BaseProfile item = cpListData.items.get(index);
                    // 显示用户信息视图
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
                            IntentFactory.entityInfoIntent(item, 0));
                    break;
                case 6:
                    // Acts only when isLoginRequired returns true. It stores selectedIndex, which
                    // callButtonListener and showRealNameDialog read later.
                    if (isLoginRequired()) {
                        selectedIndex = (int) arg1;
                        BaseProfile profile = cpListData.items.get(selectedIndex);
                        UserDetail temp = ChatCache.getInstance().loadUser(cpListData.items.get(selectedIndex).userId,true);
                        // memberType 1 opens the say-hello dialog. Otherwise the stored gift flag
                        // chooses between ordering directly and the select dialog. Each path
                        // receives the cached user's timestamp field.
                        if (temp.memberType == 1) {
                            SayHelloDialog sayHelloDialog = new SayHelloDialog(getContext());
                            sayHelloDialog.bindUser(temp.timestamp);
                            sayHelloDialog.show();
                        } else {
                            if (UserTipsPrefs.isUserAccstedGift()) {
                                // 显示指引
                                OrderLauncher.getInstance().sendOrder(temp.timestamp,getBaseActivity());
                            } else {
                                showSelectDialog(temp.timestamp);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 关注
     */
    private void followItem(final int index) {
        //如果是相同的uid就直接返回
        if (cpListData.items.get(index).userId == UserSession.userId) {
            // A tap on the user's own row does nothing.
            return;
        }
        //检查是否登录，否则需要登录
        if (!isLoginRequired()) {
            // Stops when isLoginRequired returns false.
            return;
        }
        // Checks and sets the in-progress flag together, returning while an earlier follow is
        // still running.
        synchronized (followInProgress) {
            if ((boolean) followInProgress) {
                //不允许重复请求
                return;
            }
            // 设置请求标志
            followInProgress = true;
        }
        //内存中加载用户
        UserDetail temp = ChatCache.getInstance().loadUser(cpListData.items.get(index).userId,true);
        //已关注则直接返回
        if (temp.relation != null && temp.relation.flag2) {
            // The cached relation already shows a follow, so the flag is released and no request
            // is sent.
            followInProgress = false;
            return;
        }
        // 调用关注方法
        EventDispatcher eventDispatcher = new EventDispatcher();
        // The dispatched task sends the follow request. On success it marks the row's relation as
        // followed and posts what 1; on failure it posts the error text as what 0. It clears the
        // flag in both cases.
        eventDispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage eventMessage) {
                FollowStatusParamInfo paramInfo = new FollowStatusParamInfo();
                paramInfo.setId(cpListData.items.get(index).userId);
                paramInfo.setSelected(true);
                paramInfo.markFollow();
                //调用服务器关注 子线程
                eventMessage = UserApi.followUser(paramInfo);
                if ((Boolean) eventMessage.getFirst()) {
                    //更新缓存
                    if (cpListData.items.get(index).relation != null) {
                        cpListData.items.get(index).relation.flag2 = true;
                    } else {
                        // A row without a relation gets a new FollowState so flag2 can be set.
                        cpListData.items.get(index).relation = new FollowState();
                        cpListData.items.get(index).relation.flag2 = true;
                    }
                    //handler22 更新 UI  主线程
                    Message msg = handler22.obtainMessage(1, paramInfo);
                    handler22.sendMessage(msg);
                } else {
                    //失败提示
                    handler22.sendMessage(handler22.obtainMessage(0, eventMessage.getSecond().toString()));
                }
                // 清除请求标志
                followInProgress = false;
            }
        });
        // 执行后台操作
        eventDispatcher.dispatchDeferred();
    }

    /**
     * 执行点赞操作
     *
     * @param index
     */
    private void praiseItem(final int index) {
        // 点赞本人时,显示我的赞过
        if (cpListData.items.get(index).userId == UserSession.userId) {
            //打开我的赞过
            ViewNavigator.getInstance().startView(ViewType.VUserPraise, getBaseActivity(), null);
            // Praising one's own row opens the user's praise list instead.
            return;
        }
        if (!isLoginRequired()) {
            return;
        }
        // 从缓存内获取点赞
        final ItemSettings settings = StoreRegistry.getOverlayStore().getEntry(cpListData.items.get(index).userId, true);
        // 如果已经点赞,直接忽略
        if (settings.active) {
            return;
        }
        EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage eventMessage) {
                final UserDetail temp = ChatCache.getInstance().loadUser(cpListData.items.get(index).userId,true);
                // 没有缓存的赞数时取用户的赞数
                if (settings.count <= 0) {
                    settings.count = temp.follows;
                }
                //调用点赞后台操作，调用服务器点赞 子线程
                BaseStatusParamInfo paramInfo = new BaseStatusParamInfo();
                paramInfo.setId(cpListData.items.get(index).userId);
                paramInfo.count = settings.count;
                // The early return on settings.active means this sends true, asking the server to
                // add the praise.
                paramInfo.setSelected(!settings.active);
                eventMessage = UserApi.markNotification(paramInfo);
                if ((Boolean) eventMessage.getFirst()) {
                    //点赞成功,更新赞
                    settings.active = true;
                    settings.count = paramInfo.count;
                    cpListData.items.get(index).follows = settings.count;
                    UserProfileDao.updateInt4(cpListData.items.get(index).userId, settings.count);
                    //更新UI  主线程
                    Message msg = handler22.obtainMessage(2, paramInfo);
                    handler22.sendMessage(msg);
                } else {
                    //失败提示
                    handler22.sendMessage(handler22.obtainMessage(0, eventMessage.getSecond().toString()));
                }
            }
        });
        // 执行后操作
        eventDispatcher.dispatchDeferred();
    }

    /**
     * 功能选择弹窗
     */
    private void showSelectDialog(long userId) {
        // Only event 7 from this dialog acts, and only for a positive uid. Any other event, or a
        // uid of 0 or less, does nothing.
        TipsDialog tipsDialog = new TipsDialog(getContext(), 5);
        tipsDialog.setData(userId);
        tipsDialog.setListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                switch (eventId) {
                    case 7:// 下单
                        long uid = (long) arg1;
                        if (uid > 0) {
                            OrderLauncher.getInstance().sendOrder(uid,getBaseActivity());
                        }
                        break;
                }
            }
        });
        tipsDialog.show();
    }

    /**
     * 申请CP权限
     */
    private void applyCpCard() {
        //检查CP权限状态
        if (myInfo.privilege == null
                || myInfo.privilege.examineStatus == 0
                || myInfo.privilege.examineStatus == 2) {
            // A null privilege or examineStatus 0 or 2 leads to the dialog. Any other
            // examineStatus toggles the card status on the server.
            if (myInfo.privilege == null) {
                myInfo.privilege = new CpInfo();
            }
            // Marking examineStatus 2 makes showOpenCardDialog pick the second hint text and the "go
            // look" button. A null privilege is replaced first so the dialog can read it.
            myInfo.privilege.examineStatus = 2;
            //显示开通卡包的提示
            showOpenCardDialog();
        } else {
            // The loading toast is shown before the request, and updateCallback dismisses it in
            // its sticky phase.
            showLoading();
            //开通 或 关闭 操作
            EventDispatcher eventDispatcher = new EventDispatcher();
            // Same two-phase callback pattern as loadData.
            eventDispatcher.setCallbacks(updateCallback, updateCallback);
            eventDispatcher.dispatchDeferred();
        }
    }

    /**显示加载框*/
    ToastBuilder loadingDialog = null;
    private void showLoading() {
        // Built once and reused for later requests.
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.showForSeconds(0);
    }

    /**显示开通卡片提示框*/
    void showOpenCardDialog() {
        String text;
        int btnText;
        // examineStatus 2 selects the hint2 text and the "go look" button. Any other value, or a
        // null privilege, selects the open-service text.
        if (myInfo.privilege != null && 2==myInfo.privilege.examineStatus) {
            text = UiUtils.getString(R.string.card_open_card_hint2);
            btnText = R.string.chating_item_follow_gotolook;
        } else {
            text = UiUtils.getString(R.string.card_open_card_hint);
            btnText = R.string.wallter_user_open_service_empty2;
        }
        //弹窗提示框，弹出支付界面
        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessage(text);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dlg, Object tag, Object userParam) {
                if (pick == DialogPick.ok) {
                    //打开购买权限页
                    ViewNavigator.getInstance().startView(ViewType.VMyCard, getBaseActivity(), null);
                }
            }
        });
        // The ok text is the one chosen above by examineStatus.
        dialog.setButtonTextRes(btnText, R.string.dialog_cancel);
        dialog.show();
    }

    /**更新CP状态事件总线业务回调*/
    private EventCallback updateCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage initialMessage) {
            if (!initialMessage.sticky) {
                //调用开通或关闭功能
                TokenParamInfo tokenParamInfo = new TokenParamInfo();
                tokenParamInfo.setType(3);
                // The status sent is the opposite of the current one. When online, 2 turns it off,
                // and when offline, 1 turns it on. These match the status values read in
                // refreshUserCard.
                tokenParamInfo.setLevel(isOnline ? 2 : 1);
                //后台请求更新cp状态
                EventMessage eventMessage = com.torleto.client.service.FeedApi.updateCpStatus(tokenParamInfo);
                //子线程，更新CP状态
                initialMessage.getDispatcher().enqueue(eventMessage);
                initialMessage.getDispatcher().sendToHandler();
            } else {
                //主线程
                loadingDialog.dismiss();
                // After the loader closes: false shows update_fail; true shows update_ok and flips
                // isOnline and the button icon; a null result leaves the state unchanged.
                // needOpenCard is not changed here.
                if (initialMessage.getFirst() != null) {
                    if (initialMessage.getFirst().equals(false)) {
                        //提示失败信息
                        handler22.sendMessage(handler22.obtainMessage(0, getResources2().getString(R.string.update_fail)));
                    } else if (initialMessage.getFirst().equals(true)) {
                        //更新成功,处理按钮事件
                        handler22.sendMessage(handler22.obtainMessage(0, getResources2().getString(R.string.update_ok)));
                        //更新图标
                        if (isOnline) {
                            openButton.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_offline));
                            isOnline = false;
                        } else {
                            openButton.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_online));
                            isOnline = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * 发起呼叫选择弹窗
     */
    IntEventCallback callButtonListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int eventId, Object arg) {
            // arg picks the call: 0 for audio and 1 for video; other values do nothing. The user's
            // own profile is loaded for CallJudge, and the target is the row stored in
            // selectedIndex.
            int callType = (int) arg;

            //判断自己
            final UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId,true);
            switch (callType) {
                case 0:
                    //判断对方
                    if (CallJudge.hasCallInfo(cpListData.items.get(selectedIndex), user)) {
                        switch (CallJudge.judgeCallStatus(cpListData.items.get(selectedIndex), user)) {
                            case CALL:// 可以呼叫
                                callAudio(cpListData.items.get(selectedIndex).userId, 0);
                                break;
                            case NEED_FRIEND:// 需要好友关系
                                DialogHelper.showTipById(getContext(), R.string.talk_sound_need_friend);
                                break;
                            case NEED_REAL:// 需要实名
                                showAuthDialog(R.string.talk_no_real3);
                                break;
                            case TA_PAY_CALL:// 可以呼叫, 但对方可能收费
                                callAudio(cpListData.items.get(selectedIndex).userId, 1);
                                break;
                            default:// 不可呼叫
                                DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                                break;
                            // Its place after default does not matter: a Java switch matches by
                            // label, so only unmatched statuses reach default.
                            case NEED_REAL_FRIEND:// 即需要实名, 又需要加好友
                                showRealNameDialog(callType);
                                break;
                        }
                    } else {
                        callAudio(cpListData.items.get(selectedIndex).userId, 0);
                    }
                    break;
                case 1:
                    // Same decision for video, using judgeVideoCallStatus and the video tip texts.
                    if (CallJudge.hasCallInfo(cpListData.items.get(selectedIndex), user)) {
                        switch (CallJudge.judgeVideoCallStatus(cpListData.items.get(selectedIndex), user)) {
                            case CALL:// 可以呼叫
                                callVideo(cpListData.items.get(selectedIndex).userId, 0);
                                break;
                            case NEED_FRIEND:// 需要好友关系
                                DialogHelper.showTipById(getContext(), R.string.talk_video_need_friend);
                                break;
                            case NEED_REAL:// 需要实名
                                showAuthDialog(R.string.talk_no_real3);
                                break;
                            case TA_PAY_CALL:// 可以呼叫, 但对方可能收费
                                callVideo(cpListData.items.get(selectedIndex).userId, 1);
                                break;
                            default:// 不可呼叫
                                DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                                break;
                            case NEED_REAL_FRIEND:// 既需要实名,又需要加好友
                                showRealNameDialog(callType);
                                break;
                        }
                    } else {
                        callVideo(cpListData.items.get(selectedIndex).userId, 0);
                    }
                    break;
            }
        }
    };

    /**
     * 执行异步呼叫
     *
     * @param uid
     * @param callType
     */
    public void callAudio(long uid, int callType) {
        // During an active call the user must confirm before a new one starts. Otherwise the call
        // starts at once, and callType is passed on as the pay type.
        if (CallManager2.isInCall()) {
            showCallConfirm(uid, CallChatTypeEnum.AUDIO, callType);
        } else {
            CallLauncher.startCall(getBaseActivity(), uid, CallChatTypeEnum.AUDIO, callType);
        }
    }

    public void callVideo(long uid, int callType) {
        if (CallManager2.isInCall()) {
            showCallConfirm(uid, CallChatTypeEnum.VIDEO, callType);
        } else {
            CallLauncher.startCall(getBaseActivity(), uid, CallChatTypeEnum.VIDEO, callType);
        }
    }

    /**
     * ok starts the call with the same uid, chat type and pay type; cancel does nothing.
     */
    void showCallConfirm(final long uid, final CallChatTypeEnum callType, final int payType) {
        PickDialog dialog = new PickDialog(getContext());
        dialog.disableCancel(false);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.soul_matching_me_talk_hint);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dlg, Object tag, Object userParam) {
                if (pick == DialogPick.ok) {
                    CallLauncher.startCall(getBaseActivity(), uid, callType, payType);
                }
            }
        });
        dialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * ok opens real-name authentication. Cancel calls the selected row directly with pay type 0,
     * by audio or video according to callType.
     */
    void showRealNameDialog(final int callType) {
        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.talk_no_real);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dlg, Object tag, Object userParam) {
                if (pick == DialogPick.ok) {// ok 去实名认证
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else { // cancel, 直接呼叫
                    switch (callType) {
                        case 0:
                            callAudio(cpListData.items.get(selectedIndex).userId, 0);
                            break;
                        case 1:
                            callVideo(cpListData.items.get(selectedIndex).userId, 0);
                            break;
                    }
                }
            }
        });
        // The cancel button is labelled with the talk_ok text because it goes on with the call.
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        dialog.show();
    }

    /**
     * ok opens authentication; cancel does nothing.
     */
    void showAuthDialog(int stringRes) {
        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(stringRes);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dlg, Object tag, Object userParam) {
                if (pick == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * A null filter is ignored. The first non-null filter creates cpSelection from a copy and
     * refreshes. Later filters refresh only when differsFrom reports a change, so the same filter
     * sent twice is ignored the second time.
     */
    public void onCpUpdated(MatchCondition newFilter) {
        if (newFilter != null) { // 广播通知有数据过来的时候进行初始化操作
            if (cpSelection != null &&
                    cpSelection.differsFrom(newFilter)) {
                requestParams.offset = 0;
                cpSelection.copyFrom(newFilter);
                forceRefresh();
            } else if (cpSelection == null) {
                requestParams.offset = 0;
                cpSelection = new MatchCondition();
                cpSelection.copyFrom(newFilter);
                forceRefresh();
            }
        }
    }

    /**
     * Setting the flag makes reload take its full path: it clears the list and requests from
     * offset 0.
     */
    public void forceRefresh() {
        needRefresh = true;
        reload(); //重新执行实际加载操作
    }

    @Override
    public void resume() {
        super.resume();
        // lastPauseTime stays 0 until the first stop, so resuming before any stop never refreshes.
        // Example: stopped at t and resumed at t + 1,900,000 ms is past the 1,800,000 ms limit, so
        // the list reloads.
        if (lastPauseTime != 0) {
            final long current = System.currentTimeMillis();
            // 超过30分钟重新加载
            if ((current - lastPauseTime) > 1800000L) {
                forceRefresh();
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Read by resume to measure how long the page was stopped.
        lastPauseTime = System.currentTimeMillis();
    }

    // 注册广播
    private void registerPipeListener() {
        // Reacts to event 194 only when arg0 is an Intent whose int extra "nofince" is 170; it
        // then adds both banners again.
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(194, new IdEventCallback() {

            @Override
            public void onEvent(Integer id, Object arg0, Object arg1) {
                if (arg0 instanceof Intent) {
                    if (((Intent) arg0).getIntExtra("nofince", -1) == 170) {
                        // 更换广告
                        if (null != adBannerLayout) {
                            adBannerLayout.addWebBanner(18);
                            adBannerLayout.addBanner(19, false);// 本地广告
                        }
                    }
                }
            }
        });
        // The registry is handed to the base presenter, which holds the subscription.
        super.registerListener(registry);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Destroys the web banner and calls OrderLauncher.release when the page is destroyed.
        if(adBannerLayout != null){
            // 销毁网络广告
            adBannerLayout.destroyWebBanner();
        }
        //销毁下单服务
        OrderLauncher.release();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this presenter. Background tasks post here to show tips and refresh the list. what 0
     * shows obj as text, 1 reports a follow and 2 reports a praise.
     */
    Handler handler22 = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //提示
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 1:
                    BaseStatusParamInfo backObj = (BaseStatusParamInfo) msg.obj;
                    // getSelected chooses between the follow and unfollow texts. followItem always
                    // sets it true.
                    DialogHelper.showTipById(getBaseActivity(), backObj.getSelected() ? R.string.follow_success : R.string.unfollow_success);
                    adapter.notifyDataSetChanged();//刷新列表详情
                    break;
                case 2:
                    backObj = (BaseStatusParamInfo) msg.obj;
                    // praiseItem only sends after its early return for an active entry, so
                    // getSelected is true here and the praise-success text shows.
                    DialogHelper.showTipById(getBaseActivity(), backObj.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);
                    adapter.notifyDataSetChanged();//刷新列表详情
                    break;
            }
            // Passes the message on to the default Handler handling after the switch.
            super.dispatchMessage(msg);
        }
    };
}
