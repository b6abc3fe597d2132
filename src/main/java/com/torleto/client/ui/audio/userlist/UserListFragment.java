/*
 * Shows a paged list of user cards inside a pull-to-refresh layout, loads its pages from FeedApi,
 * and turns taps on list-item buttons into greeting, order and audio or video call flows. Views
 * are built lazily: refreshIfNeeded calls bindData on first show, then starts the first-page load
 * through prepareLoad and requestData. The first load, pull-to-refresh, load-more and applyFilter
 * all go through prepareLoad first. prepareLoad sets the shared loadType, offset, cursor and
 * reloading fields, and renderResult later reads loadType to decide whether to append or replace
 * the page. loadState (0 idle or failed, 1 loading, 2 loaded) is shared between the loaders and
 * refreshIfNeeded.
 */
package com.torleto.client.ui.audio.userlist;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.service.FeedApi;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.page.ContentFilter;
import com.torleto.client.model.page.PageResult;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.ui.adapter.social.AudioHomeListAdapter;
import com.torleto.client.ui.adapter.social.NewSocialListAdapter;
import com.torleto.client.ui.adapter.social.NewUserHomeListAdapter;
import com.torleto.client.ui.adapter.social.PopularityUserHomeListAdapter;
import com.torleto.client.ui.adapter.social.SmallSquareAdapter;
import com.torleto.client.ui.adapter.social.SquareListHost;
import com.torleto.client.ui.adapter.social.VideoHomeListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallLauncher;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.client.widget.layout.SpacesItemDecoration;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor only stores the arguments, so refreshLayout, recyclerView, emptyView and the
 * adapter stay null until bindData runs. Any public method that touches them, such as applyFilter
 * with a detected change, needs bindData to have happened first.
 */
public class UserListFragment extends BaseDialogPresenter {

    /**
     * Built once by createAdapter according to args.pageSize. getListAdapter casts it to
     * BaseQuickAdapter, so every adapter chosen there has to be one, or the cast throws.
     */
    protected SquareListHost adapter;
    /**
     * Holds the latest pageInfo and the item list given to the adapter. replacePage clears and
     * refills this same list and passes it back to setNewData.
     */
    protected PageResult listData;
    protected RecyclerView recyclerView;
    protected EmptyDataDuideUser emptyView;
    /**
     * Loaded from AccountManager in initStatus and updated in place by applyFilter. It is sent
     * with a feed request only when args.isAll() and filterApplied are both true; otherwise a null
     * filter goes out.
     */
    MatchCondition filter;
    private ViewPagerSwipeRefreshLayout refreshLayout;
    /**
     * One parameter object is reused by every request. mediaType is fixed in the constructor,
     * while sex, offset, lastId and cursor are rewritten by resetRequestParam, prepareLoad and the
     * refresh and load-more listeners.
     */
    private PageParamInfo requestParam = new PageParamInfo();
    private ContentFilter args;
    private TripleArgEventCallback outerListener;
    /**
     * Type of the last load accepted by prepareLoad: -1 first load, 0 pull-to-refresh, 1 load
     * more. renderResult appends only when it is 1 and replaces the list for every other value.
     */
    private int loadType = -1;
    /**
     * Cursor returned with the last page. The load-more listener copies it into
     * requestParam.cursor, and it is reset to null on refresh and on the first load so paging
     * starts over.
     */
    private String nextCursor = null;
    /**
     * Passed as the last argument of FeedApi.loadFeed and loadRecent. prepareLoad sets it true
     * only for a pull-to-refresh that applyFilter did not trigger.
     */
    boolean reloading = false;
    /**
     * Stays true until the first refreshIfNeeded call. It gates building the views and resetting
     * the request parameters so that both happen once.
     */
    private boolean firstShow = true;
    /**
     * 0 means nothing loaded yet or the last request failed, 1 means a request is in flight, and 2
     * means the last request succeeded. refreshIfNeeded starts a new first-page load only from 0.
     */
    public int loadState = 0;
    boolean initialized = false;
    /**
     * Becomes true when the saved condition has a sex other than -1, or when applyFilter receives
     * a condition that differs from the stored one. It never goes back to false in this class.
     */
    private boolean filterApplied = false;
    /**
     * Set by applyFilter just before autoRefresh so that the refresh it causes runs with reloading
     * false. prepareLoad(0) consumes and clears it.
     */
    private boolean refreshPending = false;
    /**
     * memberType of the signed-in user, captured in initStatus.
     */
    private int myLevel = 0;

    /**
     * requestParam.mediaType comes from args.type once here. Later resets do not touch it, so a
     * presenter keeps one media type for its whole life.
     */
    public UserListFragment(BaseActivity activity, ContentFilter args) {
        super(activity);
        this.args = args;
        requestParam.mediaType = args.type;
    }

    /**
     * On the first call this binds the views if needed and resets the parameters, which forces
     * loadState to 0, so the load branch below always runs the first time. Later calls start a
     * fresh first-page load only if the previous one failed (state 0). A list that is loading (1)
     * or already loaded (2) is left as it is.
     */
    public void refreshIfNeeded() {
        if (firstShow) {
            if (!initialized) {
                bindData(null);
            }
            resetRequestParam();
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
        firstShow = false;
        if (loadState == 0) {
            // 加载第一页数据
            loadState = 1;
            // prepareLoad(-1) sets loadType to -1, zeroes the offset and clears the cursor, so the
            // result replaces the list instead of being appended.
            prepareLoad(-1);
            requestData();
        }
    }

    /**
     * Copies the signed-in user's memberType, read from ChatCache, into requestParam.sex and
     * zeroes offset and lastId. Setting loadState to 0 is what lets the caller start a load right
     * afterwards.
     */
    void resetRequestParam() {
        UserDetail me = ChatCache.getInstance().loadUser(UserSession.userId, true);
        requestParam.sex = me.memberType;
        reloading = false;
        requestParam.offset = 0;
        requestParam.lastId = 0;
        loadState = 0;
    }

    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.widget_refresh_relation);
        initViews();
        initStatus();
        setEmptyClickListener();
        setupAdapter();
        initialized = true;
    }

    private void initViews() {
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(refreshListener);

        recyclerView = (RecyclerView) findView(R.id.rv_list);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
        // Linking the empty view to the list lets the empty view work together with the
        // RecyclerView it covers; the load handlers still switch the visibility of both views
        // explicitly.
        emptyView.setLinkedView(recyclerView);
        emptyView.clear();
    }

    private void initStatus() {
        UserDetail me = ChatCache.getInstance().loadUser(UserSession.userId, true);
        myLevel = me.memberType;
        // A saved condition whose sex is -1 is kept in filter but leaves filterApplied false, so
        // feed requests keep sending a null filter until applyFilter reports a change.
        filter = AccountManager.getMatchCondition(1);
        if (filter != null && filter.getSex() != -1) filterApplied = true;
    }

    private void setEmptyClickListener() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tap whose getViewType returns 3 retries the load. renderResult shows the
                // empty view with setDuideType(3, …) when a request succeeds but returns no items.
                // A tap on any other type does nothing.
                if (emptyView.getViewType(v) == 3) {
                    emptyView.clear();
                    prepareLoad(-1);
                    requestData();
                }
            }
        });
    }

    /**
     * viewType 1 gives a vertical linear list. Any other value gives a two-column grid with 1dp
     * item spacing and 2dp side padding.
     */
    private void setupLayoutManager(int viewType) {
        if (viewType == 1) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
            decoration.setDrawTop(true);
        } else {
            // Two columns, so cards are laid out in rows of two.
            GridLayoutManager manager = new GridLayoutManager(getBaseActivity(), 2);
            SpacesItemDecoration decoration = new SpacesItemDecoration(ScreenAdapter.dpToPxInt(1));
            recyclerView.addItemDecoration(decoration);
            recyclerView.setLayoutManager(manager);
            recyclerView.setPadding(ScreenAdapter.dpToPxInt(2), 0, ScreenAdapter.dpToPxInt(2), 0);
        }
    }


    private void setupAdapter() {
        // A new listData is made on every call. The adapter, however, is created and wired to
        // listeners only the first time; later calls just notify it to redraw. The item click
        // listener is set on every call.
        listData = new PageResult();
        listData.items = new ArrayList<>();
        if (adapter == null) {
            createAdapter();
            adapter.setActionListener(adapterEventListener);
            getListAdapter().openLoadAnimation();
            // Passing recyclerView lets BaseQuickAdapter fire loadMoreListener when the user
            // scrolls near the end of this list.
            getListAdapter().setOnLoadMoreListener(loadMoreListener, recyclerView);
            recyclerView.setAdapter((RecyclerView.Adapter) adapter);
        } else {
            getListAdapter().notifyDataSetChanged();
        }
        getListAdapter().setOnItemClickListener(itemClickListener);
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // The item is read from the adapter's own data at the clicked position and cast to
            // UserDetail. A non-null item opens the user info page through DeepLinkRouter, with 0
            // passed to IntentFactory.entityInfoIntent.
            UserDetail detail = (UserDetail) getListAdapter().getData().get(position);
            if (detail != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(detail, 0));
            }
        }
    };

    /**
     * Keeps a single outer callback, and each call replaces the previous one. Only item event 1 is
     * forwarded to it, with all four arguments unchanged.
     */
    public void registerListener(TripleArgEventCallback callback) {
        outerListener = callback;
    }

    // 列表项中按钮的事件
    TripleArgEventCallback adapterEventListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int what, Object data, Object second, Object third) {
            // Events with what of 0 or less are ignored. Event 1 is forwarded, events 2 and 3 run
            // the same caller-side checks and differ only in the TipsDialog types they continue
            // with, and event 4 expects a Long user id.
            if (what > 0) {
                switch (what) {
                    case 1:
                        if (outerListener != null) outerListener.onTripleEvent(1, data, second, third);
                        break;
                    case 2:
                        if (data instanceof UserDetail) {
                            // judge is the signed-in user's own profile and fUser is the tapped
                            // card's user. judgeMeSideStatus compares the two to decide what the
                            // caller still lacks.
                            UserDetail judge = UserProfileDao.loadProfileOptional(UserSession.userId, true);
                            //判断业务
                            final UserDetail fUser = (UserDetail) data;
                            // Each blocking status (ME_NEED_REAL, NEED_HEADURL_NORMAL,
                            // ME_NEED_SYSAUTH_LEVEL, ME_NEED_CREATE_ALBUM) opens a TipsDialog of
                            // type 14, 15, 16 or 17. Its button 1 navigates to the screen that
                            // meets the requirement, and its button 2 goes on to the type 11 check
                            // dialog anyway. CALL goes to type 11 directly, and any other status
                            // uses type 18.
                            switch (CallJudge.judgeMeSideStatus(fUser, judge)) {
                                case ME_NEED_REAL: {
                                    TipsDialog dialog = new TipsDialog(getContext(), 14);
                                    // Inside this listener the parameters what and data shadow the
                                    // outer ones. That is why the final fUser is captured for the
                                    // continuation instead of data.
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(11, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case NEED_HEADURL_NORMAL: {
                                    //没头像
                                    TipsDialog dialog = new TipsDialog(getContext(), 15);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(11, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case ME_NEED_SYSAUTH_LEVEL: {
                                    TipsDialog dialog = new TipsDialog(getContext(), 16);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(11, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case ME_NEED_CREATE_ALBUM: {
                                    TipsDialog dialog = new TipsDialog(getContext(), 17);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(11, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case CALL:
                                    // Unlike the blocking cases, the continuation here passes the
                                    // outer data object, which is the same UserDetail as fUser.
                                    showCheckDialog(11, data);
                                    break;
                                default:
                                    showCheckDialog(18, data);
                                    break;
                            }
                        }
                        break;
                    case 3:
                        if (data instanceof UserDetail) {
                            UserDetail judge = UserProfileDao.loadProfileOptional(UserSession.userId, true);
                            //判断业务
                            final UserDetail fUser = (UserDetail) data;
                            // Same decision table as event 2, but every continuation opens check
                            // dialog type 12, and the fallback for other statuses is type 19.
                            switch (CallJudge.judgeMeSideStatus(fUser, judge)) {
                                case ME_NEED_REAL: {
                                    TipsDialog dialog = new TipsDialog(getContext(), 14);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(12, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case NEED_HEADURL_NORMAL: {
                                    //没头像
                                    TipsDialog dialog = new TipsDialog(getContext(), 15);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(12, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case ME_NEED_SYSAUTH_LEVEL: {
                                    TipsDialog dialog = new TipsDialog(getContext(), 16);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(12, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case ME_NEED_CREATE_ALBUM: {
                                    TipsDialog dialog = new TipsDialog(getContext(), 17);
                                    dialog.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int what, Object data, Object second, Object third) {
                                            switch (what) {
                                                case 1:
                                                    ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                    break;
                                                case 2:
                                                    showCheckDialog(12, fUser);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                                break;
                                case CALL:
                                    showCheckDialog(12, data);
                                    break;
                                default:
                                    showCheckDialog(19, data);
                                    break;
                            }
                        }
                        break;
                    case 4:
                        if (data instanceof Long) {
                            // Ids of 0 or less are ignored. When isLoginRequired() returns false,
                            // the event stops here before any user data is loaded.
                            long userId = (long) data;
                            if (userId > 0) {
                                if (!isLoginRequired()) {
                                    return;
                                }
                                UserDetail s = ChatCache.getInstance().loadUser(userId, true);
                                // A target whose memberType is 1 gets the say-hello dialog. For
                                // any other target, if UserTipsPrefs.isUserAccstedGift() is true
                                // an order is sent straight away; otherwise the call dialog opens
                                // with the user id.
                                if (s.memberType == 1) {
                                    //弹出打招呼窗口
                                    SayHelloDialog dlg = new SayHelloDialog(getContext());
                                    dlg.bindUser(userId);
                                    dlg.show();
                                } else {
                                    if (UserTipsPrefs.isUserAccstedGift()) {
                                        OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                                    } else {
                                        showCallDialog(userId);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    //动态对话框入口
    private void showCheckDialog(int type, Object data) {
        // type selects the TipsDialog variant and data is handed to it. Whatever the user picks
        // comes back through dialogListener, which acts only on what values 5, 6 and 7.
        TipsDialog dialog = new TipsDialog(getContext(), type, data, null);
        dialog.setListener(dialogListener);
        dialog.show();
    }

    private void showCallDialog(long userId) {
        // Type 5 dialog carrying the user id. dialogListener expects its picks to arrive with that
        // id as the data object.
        TipsDialog exchangeSoundDialog = new TipsDialog(getContext(), 5);
        exchangeSoundDialog.setData(userId);
        exchangeSoundDialog.setListener(dialogListener);
        exchangeSoundDialog.show();
    }

    //取消 只要不是呼叫就不处理
    TripleArgEventCallback dialogListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int what, Object data, Object second, Object third) {
            // For what 5, 6 and 7, data must be a boxed Long user id, because the cast to long
            // throws for anything else. Ids of 0 or less are ignored, and any other what value
            // does nothing.
            switch (what) {
                case 5: {
                    //开始发起语音
                    long userId = (long) (data);
                    if (userId > 0) {
                        UserDetail judge = ChatCache.getInstance().loadUser(UserSession.userId, true);
                        UserDetail target = ChatCache.getInstance().loadUser(userId, true);
                        // When hasCallInfo is false, no status check is made and the audio call
                        // starts in mode 0.
                        if (CallJudge.hasCallInfo(target, judge)) {
                            // Mapping used: CALL starts in mode 0 and TA_PAY_CALL in mode 1.
                            // NEED_REAL shows the authentication prompt and NEED_FRIEND a tip.
                            // NEED_REAL_FRIEND offers authentication or calling anyway (type 0,
                            // audio), and any other status shows the no-line tip.
                            switch (CallJudge.judgeCallStatus(target, judge)) {
                                case CALL: {
                                    //开始发起语音
                                    startAudioCall(userId, 0);
                                }
                                break;
                                case NEED_REAL:
                                    showAuthDialog(R.string.talk_no_real3);
                                    break;
                                case NEED_FRIEND: {
                                    DialogHelper.showTipById(getContext(), R.string.talk_sound_need_friend);
                                }
                                break;
                                case NEED_REAL_FRIEND: {
                                    showPermissionDialog(0, userId);
                                }
                                break;
                                case TA_PAY_CALL: {
                                    startAudioCall(userId, 1);
                                }
                                break;
                                default: {
                                    DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                                }
                            }
                        } else {
                            startAudioCall(userId, 0);
                        }
                    }
                }
                break;
                case 6: {
                    //开始发起视频
                    long userId = (long) (data);
                    if (userId > 0) {
                        UserDetail judge = ChatCache.getInstance().loadUser(UserSession.userId, true);
                        UserDetail target = ChatCache.getInstance().loadUser(userId, true);
                        if (CallJudge.hasCallInfo(target, judge)) {
                            // Same table as audio but judged by judgeVideoCallStatus with video
                            // tips. NEED_REAL_FRIEND passes type 1 so that declining
                            // authentication starts a video call.
                            switch (CallJudge.judgeVideoCallStatus(target, judge)) {
                                case CALL: {
                                    startVideoCall(userId, 0);
                                }
                                break;
                                case NEED_REAL: {
                                    showAuthDialog(R.string.talk_no_real3);
                                }
                                break;
                                case NEED_FRIEND: {
                                    DialogHelper.showTipById(getContext(), R.string.talk_video_need_friend);
                                }
                                break;
                                case NEED_REAL_FRIEND: {
                                    showPermissionDialog(1, userId);
                                }
                                break;
                                case TA_PAY_CALL: {
                                    startVideoCall(userId, 1);
                                }
                                break;
                                default: {
                                    DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                                }
                            }
                        } else {
                            startVideoCall(userId, 0);
                        }
                    }
                }
                break;
                case 7: {
                    long userId = (long) (data);
                    if (userId > 0) {
                        // Sends an order for the picked user to OrderLauncher with the current
                        // activity.
                        OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                    }
                }
                break;
            }
        }
    };

    private void createAdapter() {
        // args.pageSize selects the card style, not a page length. Every value except 4 and 5 gets
        // a top-drawn divider, including unknown values, which fall to the grid layout as well;
        // for example pageSize 7 gets a grid with dividers.
        if ((args.pageSize != 4) && (args.pageSize != 5)) {
            DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
            decoration.setDrawTop(true);
            recyclerView.addItemDecoration(decoration);
        }
        switch (args.pageSize) {
            case 1: {
                // The video flag reaches the adapter only when ChannelVersionGate.isNotShieldedA()
                // is true; otherwise false is passed whatever args.isVideo() says. The same rule
                // holds for cases 2, 3, 4 and 6.
                adapter = new NewUserHomeListAdapter(getBaseActivity(), listData.items, ChannelVersionGate.isNotShieldedA() ? args.isVideo() : false, args.isVoice());
                setupLayoutManager(1);
            }
            break;
            case 2:
                adapter = new PopularityUserHomeListAdapter(getBaseActivity(), listData.items, ChannelVersionGate.isNotShieldedA() ? args.isVideo() : false, args.isVoice());
                setupLayoutManager(1);
                break;
            case 3:
                adapter = new AudioHomeListAdapter(getBaseActivity(), listData.items, ChannelVersionGate.isNotShieldedA() ? args.isVideo() : false, args.isVoice());
                setupLayoutManager(1);
                break;
            case 4:
                adapter = new VideoHomeListAdapter(getBaseActivity(), listData.items, ChannelVersionGate.isNotShieldedA() ? args.isVideo() : false, args.isVoice());
                setupLayoutManager(1);
                break;
            case 5: {
                // This adapter takes only the item list, without the activity or the video and
                // voice flags, and is paired with the two-column grid.
                adapter = new NewSocialListAdapter(listData.items);
                setupLayoutManager(2);
            }
            break;
            case 6:
                adapter = new SmallSquareAdapter(getBaseActivity(), listData.items, ChannelVersionGate.isNotShieldedA() ? args.isVideo() : false, args.isVoice());
                setupLayoutManager(1);
                break;
            default: {
                adapter = new NewSocialListAdapter(listData.items);
                setupLayoutManager(2);
            }
            break;
        }
    }

    /**
     * Returns null until createAdapter has run. Listeners and page renderers call methods on the
     * result without a null check, so they depend on bindData having set up the adapter.
     */
    private BaseQuickAdapter getListAdapter() {
        if (adapter != null) {
            return (BaseQuickAdapter) adapter;
        }
        return null;
    }

    private void requestData() {
        // Set here as well as in refreshIfNeeded, so every load path, including load-more, refresh
        // and filter changes, marks the request as in flight.
        loadState = 1;
        EventDispatcher dispatcher = new EventDispatcher();
        // A new dispatcher is made for each request, with requestCallback in both callback slots.
        // The same callback therefore sees both the outgoing and the result message and tells them
        // apart by the sticky flag.
        dispatcher.setCallbacks(requestCallback, requestCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback requestCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage request) {
            // Non-sticky phase: build the HTTP request and hand it back to the dispatcher. For
            // lists where args.isAll() is true, the feed is filtered only once filterApplied is
            // set; for all other lists loadRecent is used and the filter is never sent.
            if (!request.sticky) {
                EventMessage http = null;
                if (args.isAll()) {
                    if (filterApplied) {
                        http = FeedApi.loadFeed(requestParam, filter, reloading);
                    } else {
                        http = FeedApi.loadFeed(requestParam, null, reloading);
                    }
                } else {
                    http = FeedApi.loadRecent(requestParam, reloading);
                }
                request.getDispatcher().enqueue(http);
                request.getDispatcher().sendToHandler();
                return;
            }
            // Reached with the result. The refresh spinner is stopped first, whatever kind of load
            // this was, so a failed pull-to-refresh does not leave it spinning.
            refreshLayout.finishRefresh();
            if (request.getFirst() != null) {
                // On failure loadState returns to 0 so that refreshIfNeeded can retry, and
                // load-more is marked failed. With no items the error goes into the empty view
                // (type 1) and the list is hidden; with items the list stays and a tip shows
                // instead. The server text in getSecond is used when present, otherwise the
                // default network message.
                if (request.getFirst().equals(false)) {
                    //失败
                    loadState = 0;
                    showLoadMoreFail();
                    if (adapter == null || adapter.getDataCount() <= 0) {
                        if (request.getSecond() == null) {
                            emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                        } else {
                            emptyView.setMessage(request.getSecond().toString());
                        }
                        emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                        emptyView.setDuideType(1, false);
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        if (request.getSecond() == null) {
                            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.http_network_response));
                        } else {
                            DialogHelper.showTip(getBaseActivity(), request.getSecond().toString());
                        }
                    }
                } else if (request.getFirst().equals(true)) {
                    //成功
                    loadState = 2;
                    PageResult obj = (PageResult) request.getSecond();
                    renderResult(obj);
                }
            }
        }
    };

    //列表需要加载
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // prepareLoad(1) refuses when the last page said enabled is false and its lastTime is
            // at most 5 minutes old. In that case the adapter is told there is no more data
            // instead of sending a request.
            if (prepareLoad(1)) {
                //进行加载
                requestParam.cursor = nextCursor;
                requestData();
            } else {
                getListAdapter().loadMoreEnd();
            }
        }
    };

    private void showLoadMoreFail() {
        // The adapter check keeps a failure that arrives before an adapter exists from reaching
        // getListAdapter, which would return null.
        if (adapter != null)
            getListAdapter().loadMoreFail();
    }

    private void renderResult(PageResult obj) {
        // Only load-more (loadType 1) appends. First loads, refreshes and filter reloads all
        // replace the list.
        if (loadType == 1) {
            appendPage(obj);
        } else {
            replacePage(obj);
        }
        if (adapter.getDataCount() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // A successful empty response shows the no-users message with type 3. That type is
            // what the empty view's click listener treats as a retry tap.
            emptyView.setMessage(UiUtils.getString(R.string.social_tag_find_user_no));
            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setDuideType(3, false);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private synchronized void appendPage(PageResult obj) {
        // obj.pageInfo is read without a null check, so the server result must always carry one.
        // Items are added only when count is positive and the list is present; loadMoreComplete
        // runs in every case to end the footer spinner.
        nextCursor = obj.nextCursor;
        listData.pageInfo = obj.pageInfo;
        if (listData.pageInfo.count > 0) {
            if (obj.items != null) {
                getListAdapter().addData(obj.items);
            }
        }
        getListAdapter().loadMoreComplete();
    }

    private synchronized void replacePage(PageResult obj) {
        nextCursor = obj.nextCursor;
        listData.pageInfo = obj.pageInfo;
        // The list is cleared before the count check, so a page with count 0 leaves the adapter
        // empty. For example a refresh returning count 0 and ten items still shows nothing.
        listData.items.clear();
        if (listData.pageInfo.count > 0) {
            if (obj.items != null) {
                listData.items.addAll(obj.items);
            }
        }
        // setNewData 重设列表数据并刷新
        getListAdapter().setNewData(listData.items);
        getListAdapter().loadMoreComplete();
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout layout) {
            // Starts from the first page again by dropping the saved cursor before requesting.
            if (prepareLoad(0)) {
                //进行加载
                nextCursor = null;
                requestParam.cursor = nextCursor;
                requestData();
            } else {
                refreshLayout.finishRefresh();
            }
        }
    };

    private boolean prepareLoad(int type) {
        if (type == 1) {
            //判断上次加载的结果 分页加载
            if (listData.pageInfo != null && (!listData.pageInfo.enabled) && (System.currentTimeMillis() - listData.pageInfo.lastTime <= 1000 * 60 * 5)) {
                //分页加载 不需要重新走http请求
                return false;
            }
        }
        // Assigned before the switch, so even an unknown type that returns false below has already
        // overwritten loadType.
        this.loadType = type;
        switch (type) {
            case 0: // 下拉刷新
                // A refresh started by applyFilter has refreshPending true, so it runs with
                // reloading false and clears the flag. A swipe by the user runs with reloading
                // true.
                reloading = !refreshPending;
                refreshPending = false;
                requestParam.offset = 0;
                break;
            case 1: // 上拉加载更多
                reloading = false;
                // The offset is the number of items already shown; for example 20 cards give
                // offset 20 for the next page.
                requestParam.offset = getDataCount();
                break;
            case -1: // 第一次加载
                reloading = false;
                requestParam.offset = 0;
                // The first load clears both the saved cursor and the one in requestParam, so no
                // stale paging position is sent.
                nextCursor = null;
                requestParam.cursor = nextCursor;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns 0 when there is no adapter or its data list is null or empty, so the load-more
     * offset then starts from the beginning.
     */
    private int getDataCount() {
        if (adapter != null) {
            final List data = getListAdapter().getData();
            if (data != null && data.size() > 0) {
                return data.size();
            }
        }
        return 0;
    }

    /**
     * A null condition is ignored. The first condition given when none is stored is simply
     * adopted, without a reload and without setting filterApplied. A different condition is copied
     * into the stored object and reloads the list, while an equal one is copied without a reload.
     */
    public void applyFilter(MatchCondition filter, boolean refresh) {
        if (filter != null) {
            if (this.filter == null) {
                this.filter = filter;
            } else if (this.filter.differsFrom(filter)) {
                filterApplied = true;
                this.filter.copyFrom(filter);
                if (refresh) {
                    // With refresh true, the reload runs through autoRefresh and refreshListener,
                    // with reloading false because refreshPending is set. Otherwise a first-page
                    // load starts straight away without the spinner.
                    refreshPending = refresh;
                    refreshLayout.autoRefresh();
                } else {
                    prepareLoad(-1);
                    requestData();
                }
            } else {
                this.filter.copyFrom(filter);
            }
        }
    }

    public String getSourceKey() {
        if (args != null) {
            // Returns the label of the arguments this list was built with.
            return args.label;
        }
        return "";
    }

    public boolean isCompact() {
        if (args != null)
            return args.hasMore;
        return false;
    }

    // 已在通话中时需先弹窗确认再拨打
    public void startAudioCall(long memberId, int boy) {
        // boy is passed unchanged to CallLauncher. dialogListener passes 1 for TA_PAY_CALL and 0
        // in every other case.
        if (CallManager2.isInCall()) {
            startCall(CallChatTypeEnum.AUDIO, memberId, boy);
        } else {
            CallLauncher.startCall(getBaseActivity(), memberId, CallChatTypeEnum.AUDIO, boy);
        }
    }

    public void startVideoCall(long memberId, int boy) {
        if (CallManager2.isInCall()) {
            startCall(CallChatTypeEnum.VIDEO, memberId, boy);
        } else {
            CallLauncher.startCall(getBaseActivity(), memberId, CallChatTypeEnum.VIDEO, boy);
        }
    }

    void startCall(CallChatTypeEnum callMode, long memberId, int boy) {
        // Confirmation shown when a call is already active. Only the OK pick places the new call;
        // cancelling only closes the dialog.
        PickDialog dialog = new PickDialog(getContext());
        // Because the dialog is set not to close on a pick, closing it after a choice is left to
        // PickDialog's own handling of setCancelable and its buttons.
        dialog.setCloseOnPick(false);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.soul_matching_me_talk_hint);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick which, PickDialog listener, Object data, Object extra) {
                if (which == DialogPick.ok) {
                    // 开启对话视频 或者语音
                    CallLauncher.startCall(getBaseActivity(), memberId, callMode, boy);
                }
            }
        });
        dialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        dialog.show();
    }


    /**
     * OK opens the authentication screen. Any other pick, on the button labelled talk_ok, calls
     * anyway in mode 0: audio for type 0, video for type 1, and nothing for other types.
     */
    void showPermissionDialog(final int type, final long userId) {
        PickDialog confirmDialog = getConfirmDialog();
        confirmDialog.setTitle(R.string.diao_title_string);
        confirmDialog.setMessageRes(R.string.talk_no_real);
        confirmDialog.setCancelable(true);
        confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick which, PickDialog listener, Object data, Object extra) {
                if (which == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else {
                    switch (type) {
                        case 0: {
                            //语音
                            startAudioCall(userId, 0);
                        }
                        break;
                        case 1: {
                            //视频
                            startVideoCall(userId, 0);
                        }
                    }
                }
            }
        });
        confirmDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        confirmDialog.show();
    }


    /**
     * id is the message resource shown in the dialog. Only OK acts, by opening the authentication
     * screen; the other button just cancels.
     */
    public void showAuthDialog(int id) {
        PickDialog confirmDialog = getConfirmDialog();
        confirmDialog.setTitle(R.string.diao_title_string);
        confirmDialog.setMessageRes(id);
        confirmDialog.setCancelable(true);
        confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick which, PickDialog listener, Object data, Object extra) {
                if (which == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        confirmDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        confirmDialog.show();
    }

    @Override
    public void destroy() {
        // The base class is torn down first, then the shared OrderLauncher instance is released.
        super.destroy();
        OrderLauncher.release();
    }
}
