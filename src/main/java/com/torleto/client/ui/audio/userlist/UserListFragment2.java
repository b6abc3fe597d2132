/*
 * Shows a pull-to-refresh, paged list of users under an ad header and turns taps on its rows into
 * call, voice-clip, greeting or gift actions. Loading runs refreshIfNeeded or a gesture, then
 * prepareLoad, then requestData, then dataListener, then renderResult, which goes to appendPage or
 * replacePage. requestParams, loadMode, nextCursor and loadState carry a load between these steps.
 * Call buttons pass CallJudge checks and TipsDialog screens before startAudioCall or
 * startVideoCall. Voice playback state lives in a few fields that soundClickListener,
 * soundListener and uiHandler share. Lifecycle overrides pause the ad and playback and reload the
 * list after a long stop.
 */
package com.torleto.client.ui.audio.userlist;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.page.PageResult;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.FeedApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.platform.p2pCall.CallManager2;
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
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.SoulMatchLayout;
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
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Views exist only after bindData has inflated the layout, so every view field stays null until
 * then; refreshIfNeeded makes sure bindData runs first.
 */
@SuppressWarnings("ALL")
public class UserListFragment2 extends BaseDialogPresenter {
    @SuppressWarnings("unused")
    public UserListFragment2(BaseActivity activity) {
        // Only passes the host activity up; nothing is inflated or loaded here.
        super(activity);
    }

    /**
     * Assigned in initRecycler and reused by createAdapter and setupLayoutManager, which may swap
     * its layout manager.
     */
    protected RecyclerView recyclerView;
    /**
     * Declared as SquareListHost, but getBaseAdapter casts it to BaseQuickAdapter, so each adapter
     * built in createAdapter must be both.
     */
    protected SquareListHost adapter;

    /**
     * Holds the first two-column grid set in initRecycler; createAdapter installs a new manager on
     * the view without updating this field.
     */
    private GridLayoutManager layoutManager = null;

    // 加载数据的方式
    private PageParamInfo requestParams = new PageParamInfo();
    /**
     * -1 is a full reload, 0 a pull refresh, 1 a load-more; renderResult appends only for 1 and
     * replaces the list otherwise.
     */
    private int loadMode = -1;
    /**
     * Passed to FeedApi.loadRecent as its second argument; only a pull refresh (mode 0) can set it
     * to true.
     */
    boolean isRefresh = false;
    /**
     * Cursor returned with the last page; load-more copies it into requestParams.cursor, while
     * modes -1 and 0 clear it.
     */
    private String nextCursor = null;
    private boolean firstShow = true;
    /**
     * requestData sets 1, a successful result sets 2, and a failed result or resetRequestParam
     * sets 0, which lets refreshIfNeeded start another load.
     */
    public int loadState = 0; // 加载状态 0:未读取 1:读取中 2:已读取
    private long lastLoadTime = 0;     // 上次读取时间

    /**
     * Pull-to-refresh container; its refresh and load-more switches follow whether the adapter
     * holds any rows.
     */
    private ViewPagerSwipeRefreshLayout refreshLayout;
    /**
     * Placeholder shown when the list is empty or loading failed; a click on its type-3 area
     * retries the load.
     */
    protected EmptyDataDuideUser emptyView;
    // 设定数据
    protected PageResult pageResult;
    /**
     * Set at the end of bindData so refreshIfNeeded inflates and wires the views just once.
     */
    boolean initialized = false;
    /**
     * A pull refresh sets isRefresh to the opposite of this flag and then clears it.
     */
    private boolean refreshPending = false;
    /**
     * Stamped by stop and read by resume; 0 means the presenter has not been stopped yet, so no
     * timed reload happens.
     */
    private long pausedAt = 0;

    // 广告模块
    private SoulMatchLayout soulMatchLayout;

    /**
     * Entry point for showing the list: on the first call it binds views if needed, resets the
     * query and shows an empty placeholder, then starts a full load whenever nothing is loading or
     * loaded. Example: a second call while a request runs sees loadState 1 and does nothing; after
     * a failure loadState is 0, so a call retries.
     */
    public void refreshIfNeeded() {
        if (this.firstShow) {
            if (!initialized) {
                bindData(null);
            }
            // Resetting here also sets loadState to 0, which guarantees the load below starts on
            // the first show.
            this.resetRequestParam();
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
        this.firstShow = false;
        // 如果没有数据，则启动读取动作
        if (this.loadState == 0) {
            // Marked busy before the request so a repeated call during the load cannot start a
            // second one.
            this.loadState = 1;
            // Mode -1 zeroes the offset and clears the cursor, so the first page is requested.
            this.prepareLoad(-1);
            this.requestData();
        }
    }

    /**
     * Rebuilds the query for a first page: copies the current user's memberType from ChatCache
     * into requestParams.sex and zeroes offset and lastId.
     */
    void resetRequestParam() {
        UserDetail me = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
        requestParams.sex = me.memberType;
       isRefresh = false;
        lastLoadTime = System.currentTimeMillis();
        this.requestParams.offset = 0;
        this.requestParams.lastId = 0;
        // Leaves the state at "not loaded" so the next refreshIfNeeded call starts a request.
        this.loadState = 0;
    }

    /**
     * Order matters: the layout must be inflated before findView, initRecycler must set
     * recyclerView and emptyView before listeners and the adapter use them, and loadConfig must
     * set viewType before setupAdapter picks an adapter; the data argument is not used.
     */
    @Override
    public void bindData(Object data) {
       inflateLayout(R.layout.widget_refresh_relation);
        initRecycler();
        loadConfig();
        this.bindListeners();
        setupAdapter();
        registerPipeListeners();
        // Set last so a failure in the steps above leaves the presenter to be bound again on the
        // next refreshIfNeeded.
        initialized = true;
    }

    /**
     * Looks up the refresh layout, list and empty view and gives them a default two-column grid
     * look and the empty view's position.
     */
    private void initRecycler() {
        this.refreshLayout = (ViewPagerSwipeRefreshLayout) this.findView(R.id.swipeLayout);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
        this.recyclerView = (RecyclerView) this.findView(R.id.rv_list);
        // Default grid of two columns; createAdapter may replace it with a linear list depending
        // on viewType.
        this.layoutManager = new GridLayoutManager(this.getBaseActivity(), 2);
        // 1dp spacing between cells plus 2dp left and right padding on the list.
        SpacesItemDecoration decoration = new SpacesItemDecoration(ScreenAdapter.dpToPxInt(1));
        this.recyclerView.addItemDecoration(decoration);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setPadding(ScreenAdapter.dpToPxInt(2), 0, ScreenAdapter.dpToPxInt(2), 0);
        this.emptyView = (EmptyDataDuideUser) this.findView(R.id.rv_list_empty_duide);
        // 强制修改setMargins
        RelativeLayout.LayoutParams rly = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pushes the empty view down by 40% of the screen height, e.g. 800 px on a 2000 px tall
        // screen.
        rly.setMargins(0, (int) (ScreenAdapter.screenHeight * 0.4), 0, 0);
        this.emptyView.setLayoutParams(rly);
        this.emptyView.setLinkedView(recyclerView);
        emptyView.clear();
    }

    /**
     * Chooses the adapter in createAdapter: 1, 2, 3, 4 and 6 pick a dedicated single-column
     * adapter, and any other value, including the default 5, picks the two-column
     * NewSocialListAdapter.
     */
    private int viewType = 5;
    private int myLevel = 0;

    /**
     * Reads the list style from ConfigStore.getMaxCount and the current user's memberType; both
     * must be known before setupAdapter.
     */
    private void loadConfig() {
        viewType = ConfigStore.getMaxCount();
        UserDetail me = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
        myLevel = me.memberType;
    }

    /**
     * Retry on the empty view: only a click whose getViewType is 3 restarts a full load, other
     * areas of the view are ignored.
     */
    private void bindListeners() {
        this.emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emptyView.getViewType(v) == 3) {
                    emptyView.clear();
                    // Full reload (mode -1) from the first page; requestData marks the state busy.
                    prepareLoad(-1);
                    UserListFragment2.this.requestData();
                }
            }
        });
    }

    /**
     * Starts a fresh result holder with an empty item list, then either builds and attaches the
     * adapter (first bind) or just refreshes the existing one; the item click listener is set in
     * both cases.
     */
    private void setupAdapter() {
        this.pageResult = new PageResult();
        // The list must exist before createAdapter, because each adapter constructor there
        // receives pageResult.items.
        this.pageResult.items = new ArrayList<>();
        if (this.adapter == null) {
            this.createAdapter();
            this.adapter.setActionListener(adapterEventListener);
            // Load-more is tied to recyclerView, so scrolling to the end calls loadMoreListener.
            this.getBaseAdapter().openLoadAnimation();
            this.getBaseAdapter().setOnLoadMoreListener(this.loadMoreListener, this.recyclerView);
            // The ad header is added before the adapter is attached to the list.
            addSoulHeader();
            this.recyclerView.setAdapter((RecyclerView.Adapter) this.adapter);
        } else {
            this.getBaseAdapter().notifyDataSetChanged();
        }
        this.getBaseAdapter().setOnItemClickListener(itemClickListener);
    }

    /**
     * Returns the adapter as a BaseQuickAdapter, or null before createAdapter has run; callers
     * that can run earlier check adapter first.
     */
    private BaseQuickAdapter getBaseAdapter() {
        if (adapter != null)
            return (BaseQuickAdapter) this.adapter;
        else
            return null;
    }

    /**
     * Builds the adapter for viewType and its layout. Example: viewType 3 adds a top-drawn
     * divider, uses AudioHomeListAdapter and a linear layout; viewType 5 adds no divider, uses
     * NewSocialListAdapter and a two-column grid.
     */
    private void createAdapter() {
        // Divider lines are added for every style except 4 and 5, including unknown values that
        // fall to the default grid.
        if (viewType != 4 && viewType != 5) {
            DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
            decoration.setDrawTop(true);
            this.recyclerView.addItemDecoration(decoration);
        }
        switch (viewType) {
            case 1:
                adapter = new NewUserHomeListAdapter(getBaseActivity(), pageResult.items, false, false);
                setupLayoutManager(1);
                break;
            case 2:
                this.adapter = new PopularityUserHomeListAdapter(getBaseActivity(), pageResult.items, false, false);
                setupLayoutManager(1);
                break;
            case 3:
                this.adapter = new AudioHomeListAdapter(getBaseActivity(), pageResult.items, false, false);
                setupLayoutManager(1);
                break;
            case 4:
                this.adapter = new VideoHomeListAdapter(getBaseActivity(), pageResult.items, false, false);
                setupLayoutManager(1);
                break;
            case 6:
                adapter = new SmallSquareAdapter(getBaseActivity(), pageResult.items, false, false);
                setupLayoutManager(1);
                break;
            // Any value without its own case, 5 included, gets the two-column social grid.
            default:
                adapter = new NewSocialListAdapter(pageResult.items);
                setupLayoutManager(2);
                break;
        }
    }

    /*
     *
     * setup adapter list layout manager (grid or linear)
     * */
    private void setupLayoutManager(int numLines) {
        // 1 installs a vertical LinearLayoutManager; any other value installs a two-column grid
        // with the same spacing and padding as initRecycler.
        if (numLines == 1) {
            LinearLayoutManager manager = new LinearLayoutManager(getBaseActivity());
            this.recyclerView.setLayoutManager(manager);
            DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
            decoration.setDrawTop(true);
        } else {
            GridLayoutManager manager = new GridLayoutManager(getBaseActivity(), 2);
            SpacesItemDecoration decoration = new SpacesItemDecoration(ScreenAdapter.dpToPxInt(1));
            this.recyclerView.addItemDecoration(decoration);
            this.recyclerView.setLayoutManager(manager);
            this.recyclerView.setPadding(ScreenAdapter.dpToPxInt(2), 0, ScreenAdapter.dpToPxInt(2), 0);
        }
    }

    /**
     * Creates the ad header once, asks it to load an ad on each call, and adds it as the adapter's
     * header view.
     */
    private void addSoulHeader() {
        if (this.soulMatchLayout == null)
            this.soulMatchLayout = new SoulMatchLayout(this.getContext());
        this.soulMatchLayout.loadAd();
        this.getBaseAdapter().addHeaderView(soulMatchLayout);
    }

    /*
     * 启动请求
     * */
    private void requestData() {
        // Marks the load as running before dispatch so refreshIfNeeded will not start a parallel
        // one.
        this.loadState = 1;
        // A new dispatcher per request; both callback slots get dataListener, which is why
        // dataListener branches on msg.sticky to tell the request step from the result step.
        EventDispatcher msgLooper = new EventDispatcher();
        msgLooper.setCallbacks(this.dataListener, this.dataListener);
        msgLooper.dispatchDeferred();
    }

    /*
     * 如果出现错误，则支持标志
     * */
    private void showLoadMoreFail() {
        // Guards against failures that arrive before the adapter exists.
        if (this.adapter != null) {
            this.getBaseAdapter().loadMoreFail();
        }
    }

    /*
     * 数据源读取成功后的界面刷新
     * */
    private void renderResult(PageResult pageData) {
        // Load-more (mode 1) appends the page; full reload (-1) and pull refresh (0) replace the
        // list.
        if (this.loadMode == 1) {
            this.appendPage(pageData);
        } else {
            this.replacePage(pageData);
        }
        // With rows present, refresh and load-more gestures are enabled and the placeholder is
        // hidden; with none, gestures are disabled and the placeholder shows a "no users" message
        // and a tap-to-retry hint.
        if (this.adapter.getDataCount() > 0) {
            refreshLayout.setEnableRefresh(true);
            refreshLayout.setEnableLoadMore(true);
            refreshLayout.setEnableAutoLoadMore(true);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setEnableRefresh(false);
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setEnableAutoLoadMore(false);
            emptyView.setMessage(UiUtils.getString(R.string.social_tag_find_user_no));
            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
            emptyView.setDuideType(1, false);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when the list scrolls to its end: if prepareLoad allows it, the next page is requested
     * with the saved cursor; otherwise the adapter is told there is no more data.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            if (prepareLoad(1)) {
                // Set after prepareLoad because mode 1 leaves the cursor alone and only the stored
                // nextCursor points at the next page.
                requestParams.cursor = nextCursor;
                requestData();
            } else {
                getBaseAdapter().loadMoreEnd();
            }
        }
    };

    /**
     * Pull-to-refresh handler: restarts from the first page with no cursor; the refresh spinner is
     * stopped either here or when the result arrives in dataListener.
     */
    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout refreshlayout) {
            if (prepareLoad(0)) {
                // Clearing the cursor matters because mode 0 zeroes only the offset.
                nextCursor = null;
                requestParams.cursor = nextCursor;
                requestData();
            } else {
                refreshLayout.finishRefresh();
            }
        }
    };

    /**
     * Row actions from the adapter: types 2 and 3 run the same gate before a call dialog, type 1
     * is forwarded to soundClickListener, and type 4 greets or sends a gift to a user id.
     */
    TripleArgEventCallback adapterEventListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventType, Object event, Object parent, Object view) {
            switch (eventType) {
                case 2:
                    // The rest runs only when the row passed its UserDetail; the current user
                    // comes from UserProfileDao here, not from ChatCache.
                    if (event instanceof UserDetail) {
                        UserDetail anchor = (UserDetail) event;
                        UserDetail me = UserProfileDao.loadProfileOptional(UserSession.userId.longValue(), true);
                        switch (CallJudge.judgeMeSideStatus(anchor, me)) {
                            // Each ME_NEED_* result shows a TipsDialog (14 to 17) whose event 1
                            // opens the screen that meets the requirement and whose event 2
                            // carries on to check dialog 11 for this user.
                            case ME_NEED_REAL:
                                TipsDialog dialog1 = new TipsDialog(getContext(), 14);
                                dialog1.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:         // 去认证
                                                ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                break;
                                            case 2:
                                                showCheckDialog(11, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog1.show();
                                break;
                            case NEED_HEADURL_NORMAL:
                                TipsDialog dialog2 = new TipsDialog(getContext(), 15);
                                dialog2.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:
                                                ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                break;
                                            case 2:
                                                showCheckDialog(11, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog2.show();
                                break;
                            case ME_NEED_SYSAUTH_LEVEL:
                                TipsDialog dialog3 = new TipsDialog(getContext(), 16);
                                dialog3.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:         // 报名入驻
                                                DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                break;
                                            case 2:
                                                showCheckDialog(11, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog3.show();
                                break;
                            case ME_NEED_CREATE_ALBUM:
                                TipsDialog dialog4 = new TipsDialog(getContext(), 17);
                                dialog4.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:
                                                ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                break;
                                            case 2:
                                                showCheckDialog(11, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog4.show();
                                break;
                            // Nothing to fix on the caller's side, so dialog 11 opens at once.
                            case CALL:
                                showCheckDialog(11, event);
                                break;
                            // Any other status opens dialog 18 instead of 11.
                            default:
                                showCheckDialog(18, event);
                                break;
                        }
                    }
                    break;
                // soundClickListener acts only on its own type 1 and only when the view argument
                // is a View.
                case 1:              // 语音
                    if (soundClickListener != null)
                        soundClickListener.onTripleEvent(1, event, parent, view);
                    break;
                // Same gate as type 2; the follow-up dialogs are 12 on the fix-or-continue paths
                // and 19 for other statuses.
                case 3:
                    if (event instanceof UserDetail) {
                        UserDetail anchor = (UserDetail) event;
                        UserDetail me = UserProfileDao.loadProfileOptional(UserSession.userId.longValue(), true);
                        switch (CallJudge.judgeMeSideStatus(anchor, me)) {
                            case ME_NEED_REAL:
                                TipsDialog dialog1 = new TipsDialog(getContext(), 14);
                                dialog1.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:         // 去认证
                                                ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                break;
                                            case 2:
                                                showCheckDialog(12, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog1.show();
                                break;
                            case NEED_HEADURL_NORMAL:
                                TipsDialog dialog2 = new TipsDialog(getContext(), 15);
                                dialog2.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:
                                                ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                break;
                                            case 2:
                                                showCheckDialog(12, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog2.show();
                                break;
                            case ME_NEED_SYSAUTH_LEVEL:
                                TipsDialog dialog3 = new TipsDialog(getContext(), 16);
                                dialog3.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:         // 报名入驻
                                                DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                break;
                                            case 2:
                                                showCheckDialog(12, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog3.show();
                                break;
                            case ME_NEED_CREATE_ALBUM:
                                TipsDialog dialog4 = new TipsDialog(getContext(), 17);
                                dialog4.setListener(new TripleArgEventCallback() {
                                    @Override
                                    public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
                                        switch (eventType) {
                                            case 1:
                                                ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                break;
                                            case 2:
                                                showCheckDialog(12, anchor);
                                                break;
                                        }
                                    }
                                });
                                dialog4.show();
                                break;
                            case CALL:
                                showCheckDialog(12, event);
                                break;
                            default:
                                showCheckDialog(19, event);
                                break;
                        }
                    }
                    break;
                // Needs a positive Long user id and a true isLoginRequired(); a memberType of 1
                // gets a greeting dialog, other users get a direct gift order once the gift tip
                // has been accepted, or the tip dialog first.
                case 4:
                    if (event instanceof Long) {
                        long uid = (long) event;
                        if (uid > 0) {
                            if (isLoginRequired()) {
                                UserDetail user = ChatCache.getInstance().loadUser(uid, true);
                                if (user.memberType == 1) {
                                    SayHelloDialog dialog = new SayHelloDialog(getContext());
                                    dialog.bindUser(uid);
                                    dialog.show();
                                } else {
                                    // When the tip has not been accepted, showUserTip shows
                                    // TipsDialog 5, whose event 7 in dialogListener sends the
                                    // order.
                                    if (UserTipsPrefs.isUserAccstedGift()) {
                                        OrderLauncher.getInstance().sendOrder(uid, getBaseActivity());
                                    } else {
                                        showUserTip(uid);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sets up requestParams for a load mode and returns false when the load should be skipped.
     * Load-more is refused while pageInfo.enabled is false and at most 5 minutes (300000 ms) have
     * passed since pageInfo.lastTime: 2 minutes (120000 ms) is refused, 6 minutes is allowed.
     * Values other than -1, 0 and 1 return false.
     */
    private boolean prepareLoad(int mod) {
        if (mod == 1 && this.pageResult.pageInfo != null) {
            // 数据没有加载完成
            // 时间没到5分钟，不加载
            if (!this.pageResult.pageInfo.enabled &&
                    System.currentTimeMillis() - this.pageResult.pageInfo.lastTime <= 300000L) {
                return false;
            }
        }
        // Recorded before the switch so renderResult can later tell appending from replacing.
        this.loadMode = mod;
        switch (mod) {
            case 0:
                // A pull refresh is a forced refresh unless refreshPending was set; the flag is
                // consumed either way.
                this.isRefresh = !this.refreshPending;
                this.refreshPending = false;
                this.requestParams.offset = 0;
                break;
            case -1:
                this.isRefresh = false;
                // Full reload: first page with no cursor, so an older load-more cursor cannot leak
                // into the request.
                this.requestParams.offset = 0;
                this.nextCursor = null;
                this.requestParams.cursor = this.nextCursor;
                break;
            case 1:
                this.isRefresh = false;
                // Load-more offset is the number of rows already held, e.g. 20 rows give offset
                // 20.
                this.requestParams.offset = this.getDataCount();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Counts rows in the BaseQuickAdapter data, giving 0 when there is no adapter or the list is
     * null or empty.
     */
    private int getDataCount() {
        if (this.adapter != null) {
            List lst = this.getBaseAdapter().getData();
            if (lst != null && lst.size() > 0) {
                return lst.size();
            }
        }
        return 0;
    }

    /**
     * Handles buttons in the TipsDialogs from showCheckDialog and showUserTip: 5 tries an audio
     * call, 6 a video call, 7 sends a gift order, always to the user id in data1, which must be a
     * non-null Long.
     */
    TripleArgEventCallback dialogListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventType, Object data1, Object data2, Object data3) {
            switch (eventType) {
                case 5: {
                    long userId = (long) data1;
                    if (userId > 0) {
                        UserDetail me = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                        UserDetail anchor = ChatCache.getInstance().loadUser(userId, true);
                        // Without call info for the pair, the audio call starts at once with
                        // paidCall 0; otherwise judgeCallStatus picks the path.
                        if (CallJudge.hasCallInfo(anchor, me)) {
                            switch (CallJudge.judgeCallStatus(anchor, me)) {
                                // CALL starts with paidCall 0 and TA_PAY_CALL with 1; NEED_REAL
                                // asks for certification; NEED_REAL_FRIEND offers certification or
                                // a plain call; other statuses only show a tip.
                                case CALL:
                                    startAudioCall(userId, 0);
                                    break;
                                case NEED_REAL:
                                    showCertifyDialog(R.string.talk_no_real3);
                                    break;
                                case NEED_FRIEND:
                                    DialogHelper.showTipById(getContext(), R.string.talk_sound_need_friend);
                                    break;
                                case NEED_REAL_FRIEND:
                                    showCallAuthDialog(0, userId);
                                    break;
                                case TA_PAY_CALL:
                                    startAudioCall(userId, 1);
                                    break;
                                default:
                                    DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                                    break;
                            }
                        } else {
                            startAudioCall(userId, 0);
                        }
                    }
                    break;
                }
                // Same flow as event 5 but uses judgeVideoCallStatus, the video tip strings and
                // type 1 for showCallAuthDialog.
                case 6: {
                    long userId = (long) data1;
                    if (userId > 0) {
                        UserDetail me = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                        UserDetail anchor = ChatCache.getInstance().loadUser(userId, true);
                        if (CallJudge.hasCallInfo(anchor, me)) {
                            switch (CallJudge.judgeVideoCallStatus(anchor, me)) {
                                case CALL:
                                    startVideoCall(userId, 0);
                                    break;
                                case NEED_REAL:
                                    showCertifyDialog(R.string.talk_no_real3);
                                    break;
                                case NEED_FRIEND:
                                    DialogHelper.showTipById(getContext(), R.string.talk_video_need_friend);
                                    break;
                                case NEED_REAL_FRIEND:
                                    showCallAuthDialog(1, userId);
                                    break;
                                case TA_PAY_CALL:
                                    startVideoCall(userId, 1);
                                    break;
                                default:
                                    DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                                    break;
                            }
                        } else {
                            startVideoCall(userId, 0);
                        }
                    }
                    break;
                }
                // Sends the gift order for a positive user id with no further checks.
                case 7: {
                    long userId = (long) data1;
                    if (userId > 0) {
                        OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                    }
                    break;
                }
            }
        }
    };

    /**
     * Shared playback state: playingKey is the URL of the current clip ("" when none),
     * playDuration its length in milliseconds, and isPlaying turns true on state 100 or when
     * uiHandler shows the playing icon.
     */
    private SoundPlayer soundPlayer = null;
    private boolean isPlaying = false;
    private String playingKey = "";
    private long playDuration = 0;

    /**
     * Toggles a row's voice clip: a tap while playing resets the UI; otherwise the row's views are
     * remembered and the same URL is resumed, or a new URL is played on a newly fetched player.
     */
    TripleArgEventCallback soundClickListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventType, Object eventData, Object parentView, Object childView) {
            // The instanceof test also rules out null; parentView must be the row's UserDetail
            // with a voice entry.
            if (childView != null && childView instanceof View) {
                switch (eventType) {
                    case 1: {             // 点击音频播放/暂停
                        UserDetail user = (UserDetail) parentView;
                        if (isPlaying) {
                            resetPlayer();
                        } else {
                            soundItemView = (View) childView;
                            durationText = (TextView) soundItemView.findViewById(R.id.tv_sound_duration);
                            // Same clip as before: only allows the player to resume instead of
                            // restarting.
                            if (playingKey.equals(user.voice.url)) {
                                SoundPlayer.setAutoResume(true);
                            } else {
                                playDuration = user.voice.duration;
                                playingKey = user.voice.url;
                                // A different clip: the shared player is released, then
                                // initSoundPlayer fetches one and registers soundListener before
                                // play starts.
                                SoundPlayer.releaseInstance();
                                initSoundPlayer();
                                soundPlayer.play(playingKey);
                            }
                            if (!isPlaying) {
                                // Posts message 2 so uiHandler switches this row to the playing
                                // icon.
                                notifyPlaying();
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Player callbacks: progress 100 marks playback as started, progress ticks update the time
     * label, and end or error states reset playback.
     */
    SoundStateListener soundListener = new SoundStateListener() {
        @Override
        public void onStateChanged(final SoundPlayer player, int progress) {
            if (progress == 100) {
                isPlaying = true;
            }
        }

        @Override
        public void onProgress(SoundPlayer player, long remaining) {
            // remaining is in milliseconds, so elapsed seconds are (duration - remaining) / 1000;
            // e.g. 15000 ms with 9000 left gives 6 s.
            long currentTimeSec = (playDuration - remaining) / 1000;
            // Posted to uiHandler, which writes the formatted text into durationText.
            uiHandler.sendMessage(uiHandler.obtainMessage(1, CallStateManager.formatSeconds(currentTimeSec)));
        }

        @Override
        public void onStatusUpdated(final SoundPlayer player, int playState) {
            // States -1, 2 and 4 end playback; clearing playingKey makes the next tap on the same
            // clip start over instead of resuming.
            if (playState == -1 || playState == 2 || playState == 4) {
                resetPlayer();
                playingKey = "";
                playDuration = 0;
            }
        }
    };

    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds this
     * presenter; message 1 sets the time label and message 2 shows the playing icon.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 更新播放剩余时间
                    // Skips updates before a row has been tapped or when the formatted text is
                    // empty.
                    if (durationText != null) {
                        String tt = (String) msg.obj;
                        if (!StringUtils.isEmptySafe(tt))
                            durationText.setText(tt);
                    }
                    break;
                }
                case 2: { // 展示播放状态
                    // Only when a clip is set: marks it playing and swaps the play icon for the
                    // playing icon on the tapped row.
                    if (!StringUtils.isEmptySafe(playingKey)) {
                        isPlaying = true;
                        // 更新界面状态
                        if (soundItemView != null) {
                            View ivSoundPlay = soundItemView.findViewById(R.id.iv_sound_play);
                            ivSoundPlay.setVisibility(View.GONE);
                            View ivSoundPlaying = soundItemView.findViewById(R.id.iv_sound_playing);
                            ivSoundPlaying.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }
            // super is still called, so any handleMessage override or message callback runs after
            // the cases above.
            super.dispatchMessage(msg);
        }
    };

    /**
     * Row view and time label of the last tapped clip; resetPlayer does nothing while either is
     * null.
     */
    private View soundItemView;
    private TextView durationText;

    /**
     * Gift tip TipsDialog type 5 for the user; its buttons go to dialogListener, where event 7
     * sends the order.
     */
    private void showUserTip(long uid) {
        TipsDialog tipsDialog = new TipsDialog(getContext(), 5);
        tipsDialog.setData(uid);
        tipsDialog.setListener(dialogListener);
        tipsDialog.show();
    }

    /**
     * While another call is active the user is asked to confirm before calling; paidCall is passed
     * to CallLauncher unchanged.
     */
    public void  startAudioCall(long userId, int paidCall) {
        if (CallManager2.isInCall()) {
            showCallDialog(CallChatTypeEnum.AUDIO, userId, paidCall);
        } else {
            CallLauncher.startCall(getBaseActivity(), userId, CallChatTypeEnum.AUDIO, paidCall);
        }
    }

    /**
     * Video counterpart of startAudioCall with the same in-call confirmation.
     */
    public void startVideoCall(long userId, int paidCall) {
        if (CallManager2.isInCall()) {
            showCallDialog(CallChatTypeEnum.VIDEO, userId, paidCall);
        } else {
            CallLauncher.startCall(getBaseActivity(), userId, CallChatTypeEnum.VIDEO, paidCall);
        }
    }

    /**
     * Confirmation shown during an active call; only the OK pick starts the new call, and cancel
     * leaves the current call untouched.
     */
    void showCallDialog(final CallChatTypeEnum callType, final long userId, final int paid) {
        final PickDialog dialog = new PickDialog(getContext());
        dialog.disableCancel(false);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.soul_matching_me_talk_hint);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick result, PickDialog dialog, Object paramInt1, Object paramInt2) {
                if (result == DialogPick.ok) {
                    CallLauncher.startCall(getBaseActivity(), userId, callType, paid);
                }
            }
        });
        dialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * Tells the user to verify identity; OK opens the authentication screen, cancel does nothing.
     */
    public void showCertifyDialog(int hintid) {
        PickDialog pickDialog = getConfirmDialog();
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(hintid);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog arg1, Object arg2, Object arg3) {
                if (pick == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        pickDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        pickDialog.show();
    }

    /**
     * Offers verification before calling: OK opens authentication, any other pick starts the call
     * anyway with paidCall 0, audio for type 0 and video for type 1.
     */
    void showCallAuthDialog(final int type, final long userId) {
        PickDialog pickDialog = getConfirmDialog();
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(R.string.talk_no_real);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog arg1, Object arg2, Object arg3) {
                if (pick == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else {
                    switch (type) {
                        case 0:
                            startAudioCall(userId, 0);
                            break;
                        case 1:
                            startVideoCall(userId, 0);
                            break;
                    }
                }
            }
        });
        pickDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        pickDialog.show();
    }

    /**
     * TipsDialog of the given type for the given data; its buttons go to dialogListener (events 5,
     * 6 and 7).
     */
    private void showCheckDialog(int type, Object data) {
        TipsDialog dialog = new TipsDialog(getContext(), type, data, null);
        dialog.setListener(this.dialogListener);
        dialog.show();
    }

    /**
     * Takes the shared player, calls setNearEar(true), and registers soundListener for state,
     * progress and status callbacks.
     */
    private void initSoundPlayer() {
        soundPlayer = SoundPlayer.getInstance();
        soundPlayer.setNearEar(true);
        soundPlayer.addListener(this.soundListener);
    }

    /**
     * Posts message 2 only when a clip URL is set, so an empty key never shows the playing icon.
     */
    private void notifyPlaying() {
        if (!StringUtils.isEmptySafe(playingKey))
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
    }

    /**
     * Returns the row to its idle look: disables auto-resume, clears isPlaying, restores the play
     * icon and shows the full length, e.g. 15000 ms shows 15 s.
     */
    private void resetPlayer() {
        if (soundItemView == null || durationText == null)
            return;
        SoundPlayer.setAutoResume(false);
        isPlaying = false;
        View ivSoundPlay = soundItemView.findViewById(R.id.iv_sound_play);
        ivSoundPlay.setVisibility(View.VISIBLE);

        View ivSoundPlaying = soundItemView.findViewById(R.id.iv_sound_playing);
        ivSoundPlaying.setVisibility(View.GONE);
        long currentTimeSec = playDuration / 1000;
        durationText.setText(CallStateManager.formatSeconds(currentTimeSec));
    }

    /**
     * Runs twice per request: a non-sticky message triggers the network call, and a sticky one
     * carries the result, with first as a Boolean success flag and second as a PageResult or error
     * text.
     */
    private EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                // 读取数据
                requestParams.setCommType();
                EventMessage get_data = FeedApi.loadRecent(requestParams, isRefresh);
                msg.getDispatcher().enqueue(get_data);
                msg.getDispatcher().sendToHandler();
            } else {
                // The refresh spinner stops on both success and failure.
                refreshLayout.finishRefresh();
                // 读数失败
                if (msg.getFirst() != null) {
                    // Failure: loadState 0 lets a later refreshIfNeeded retry; an empty list
                    // disables gestures and shows the error with a retry hint, while a filled list
                    // keeps its rows and shows the error as a tip. The text is second, or a
                    // generic network message when second is null.
                    if (msg.getFirst().equals(false)) {
                        loadState = 0;
                        showLoadMoreFail();
                        if (UserListFragment2.this.adapter == null || UserListFragment2.this.adapter.getDataCount() <= 0) {
                            refreshLayout.setEnableRefresh(false);
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.setEnableAutoLoadMore(false);
                            if (msg.getSecond() == null) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            } else {
                                emptyView.setMessage(msg.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(1, false);
                        } else {
                            DialogHelper.showTip(getBaseActivity(), msg.getSecond() == null
                                    ? UiUtils.getString(R.string.http_network_response)
                                    : msg.getSecond().toString());
                        }
                        // 读数成功
                    } else if (msg.getFirst().equals(true)) {
                        // Success: second must be a PageResult, which renderResult appends or
                        // replaces according to loadMode.
                        loadState = 2;
                        PageResult result = (PageResult) msg.getSecond();
                        renderResult(result);
                    }
                }
            }
        }
    };

    /*
     * 加载后处理回调
     * */
    private synchronized void appendPage(PageResult pageData) {
        // Saves the cursor and pageInfo (which must be non-null) for the next load-more; rows are
        // added only when pageInfo.failures is above 0 and the page has items.
        this.nextCursor = pageData.nextCursor;
        this.pageResult.pageInfo = pageData.pageInfo;
        // 刷新表格
        if (this.pageResult.pageInfo.failures > 0 && pageData.items != null) {
            this.getBaseAdapter().addData(pageData.items);
        }
        // Ends the load-more spinner so the adapter can ask for the next page.
        this.getBaseAdapter().loadMoreComplete();
    }

    /*
     *  加载后处理回调
     * */
    private synchronized void replacePage(PageResult pageData) {
        // Same cursor and pageInfo handling as appendPage, but the held list is cleared first and
        // handed to the adapter again with setNewData.
        this.nextCursor = pageData.nextCursor;
        this.pageResult.pageInfo = pageData.pageInfo;
        // 刷新表格
        this.pageResult.items.clear();
        // With failures at 0 or null items, the list stays empty and renderResult shows the
        // placeholder.
        if (this.pageResult.pageInfo.failures > 0 && pageData.items != null) {
            this.pageResult.items.addAll(pageData.items);
        }
        this.getBaseAdapter().setNewData(this.pageResult.items);
        this.getBaseAdapter().loadMoreComplete();
    }

    /**
     * Opens the tapped user's profile by the ServerTag.open_userInfo route, with an intent built
     * from the row's UserDetail.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            UserDetail obj = (UserDetail) getBaseAdapter().getData().get(position);
            if (obj != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(obj, 0));
            }
        }
    };

    /**
     * Stops the ad header and, if a clip is playing, resets the row, forgets the clip and releases
     * the shared player.
     */
    @Override
    public void pause() {
        super.pause();
        if (this.soulMatchLayout != null)
            this.soulMatchLayout.setAdRunning(false);
        if (isPlaying) { // 关闭播放
            resetPlayer();
            playingKey = "";
            playDuration = 0;
            SoundPlayer.releaseInstance();
        }
    }

    /**
     * Restarts the ad, and when the last stop was more than 30 minutes (1800000 ms) ago, e.g. 31
     * minutes, runs a pull-refresh style reload.
     */
    @Override
    public void resume() {
        super.resume();
        if (this.soulMatchLayout != null)
            this.soulMatchLayout.setAdRunning(true);
        if (pausedAt != 0 && System.currentTimeMillis() - pausedAt > 1800000L) {
            this.prepareLoad(0);
            // Called directly, without the loadState check that refreshIfNeeded makes.
            this.requestData();
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Start of the idle period that resume measures.
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Frees the ad header and the shared gift-order launcher.
        soulMatchLayout.releaseAd();
        OrderLauncher.release();
    }

    /**
     * Subscribes to event ids 194 and 175 and reads the int extra "nofince" (default -1) from
     * Intent payloads: 170 under 194 reloads the ad, 174 under 175 calls loadItems on the ad
     * header.
     */
    private void registerPipeListeners() {
        SubscriptionRegistry subscriber = new SubscriptionRegistry();
        subscriber.subscribe(194, new IdEventCallback() {
            @Override
            public void onEvent(Integer msgId, Object data, Object param) {
                if (data instanceof Intent) {
                    Intent intent = (Intent) data;
                    int finnshid = intent.getIntExtra("nofince", -1);
                    switch (finnshid) {
                        case 170:
                            if (soulMatchLayout != null)
                                soulMatchLayout.loadAd();
                            break;
                    }
                }
            }
        });
        subscriber.subscribe(175, new IdEventCallback() {
            @Override
            public void onEvent(Integer msgId, Object data, Object param) {
                if (data instanceof Intent) {
                    Intent intent = (Intent) data;
                    int finnshid = intent.getIntExtra("nofince", -1);
                    switch (finnshid) {
                        case 174:
                            soulMatchLayout.loadItems();
                            break;
                    }
                }
            }
        });
        // The subscriptions are handed to the base class through registerListener.
        registerListener(subscriber);
    }

}
