/*
 * Shows a paged feed of Stats items in a RecyclerView. Pages come from DataService.loadRecords in
 * three modes: a full first load, a pull-to-refresh that adds newer rows at the top, and a
 * load-more that adds older rows at the end. Each load first calls prepareRequest to set the
 * paging fields on requestParam, then startRequest, whose dispatcher runs dataListener to fetch
 * the page and then handles the result in its sticky branch, updating the adapter and the empty
 * view. The requestTime stamp lets a reset drop stale results, and refreshState keeps repeated
 * loadData calls from restarting a finished load. Row callbacks drive sound playback state and the
 * praise and collection toggles, whose outcomes come back as uiHandler messages, and a
 * subscription to bus id 189 can trigger a reload.
 */
package com.torleto.client.ui.dynamic.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.storage.TagInfoStore;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.feed.StatsPage;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.PushTypeParamInfo;
import com.torleto.client.service.DataService;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.ui.adapter.dynamic.DynamicListAdapter;
import com.torleto.client.ui.comment.ItemMenu;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class DynamicPaperListPage extends BaseUiView {

    protected RecyclerView recyclerView;
    protected DynamicListAdapter adapter;
    protected EmptyDataDuideUser emptyView;
    /**
     * Holds the last page info and the item list given to the adapter; its info drives the
     * load-more throttle and the request version.
     */
    protected StatsPage dynamicPage;
    /**
     * Copied into requestParam as both type and action; prependData also compares it with
     * "UserDynamic" to decide whether an unchanged refresh may be skipped.
     */
    private String sourceTag = "";

    // -1 = initial load, 0 = pull to refresh, 1 = load more
    private int loadType = -1;
    // 0 = idle, 1 = loading, 2 = completed
    public int refreshState = 0;
    /**
     * Stamp set by resetRequest; dataListener compares it before and after a fetch and discards
     * the page when the two differ.
     */
    private long requestTime = 0;
    /**
     * Only read by loadData: while false, the first loadData call builds the layout through
     * bindData(null).
     */
    boolean hasLoaded = false;
    /**
     * Passed to DataService.loadRecords; prepareRequest sets it true only for pull-to-refresh
     * (load type 0).
     */
    boolean isRefreshing = false;
    /**
     * Receives event 1 from the scroll listener that addScrollListener attaches.
     */
    IntEventCallback listener2;
    /**
     * Shared by every request; prepareRequest rewrites offset and lastId before each start, so it
     * holds only the values of the latest load.
     */
    protected PageParamInfo requestParam = new PageParamInfo();
    /**
     * Row of the item tied to playback, set in itemCallback case 1 and used by uiHandler and
     * restoreItemView together with durationView.
     */
    private View itemView;
    private TextView durationView;
    protected ViewPagerSwipeRefreshLayout refreshLayout;
    /**
     * True until the first loadData call; reloadData does nothing while it is set.
     */
    private boolean firstLoad = true;
    /**
     * Kept so that initRecyclerView can pass it on to an empty view created after setDynamicHeight
     * was called.
     */
    private int dynamicHeight = 0;
    /**
     * Read and cleared by the load-more listener, and cleared by replaceAllData.
     */
    private boolean loadMorePending = false;
    /**
     * Set by uiHandler message 2 and cleared by restoreItemView; itemCallback case 1 uses it to
     * tell stopping the same clip from switching to another one.
     */
    private boolean playingSound = false;
    /**
     * Filled from UserSettingsDao.isFlag7() during bindData.
     */
    boolean featureEnabled = true;
    /**
     * URL of the first reward of the item being played; playingDuration holds that reward's
     * duration, which restoreItemView divides by 1000 for the label.
     */
    private String playingUrl = "";
    private long playingDuration = 0;

    /**
     * The tag serves as both request type and action, so each instance loads the list named by its
     * tag.
     */
    public DynamicPaperListPage(BaseActivity activity, String sourceTag) {
        super(activity);

        this.sourceTag = sourceTag;
        requestParam.type = sourceTag;
        requestParam.setAction(sourceTag);
    }

    /**
     * Receives playback commands from itemCallback case 1: event 1 with the Stats to start, and
     * event 2 to stop the clip already playing.
     */
    TripleArgEventCallback callback = null;
    public void setPlayCallback(TripleArgEventCallback callback) {
        this.callback = callback;
    }

    /**
     * The first call builds the view if needed, stamps a new requestTime so anything in flight is
     * dropped, and clears and shows the empty view while loading. Later calls start a load only
     * when refreshState is 0, meaning idle or after a failure. For example, once a load has
     * succeeded refreshState is 2 and a second call does nothing.
     */
    public void loadData() {
        if (firstLoad) {
            if (!hasLoaded) {
                bindData(null);
            }
            resetRequest();
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
        firstLoad = false;
        if (refreshState == 0) {
            refreshState = 1;
            prepareRequest(-1);
            startRequest();
        }
    }

    /**
     * Changing requestTime invalidates any fetch that captured the old value, and refreshState 0
     * lets loadData start again.
     */
    void resetRequest() {
        requestTime = System.currentTimeMillis();
        requestParam.offset = 0;
        requestParam.lastId = 0;
        refreshState = 0;
    }

    /**
     * Order matters: initRecyclerView creates recyclerView and emptyView, and the click listener
     * and initAdapter use both right after.
     */
    @Override
    public void bindData(Object obj) {
        inflateLayout(R.layout.widget_recycler_view);
        initRecyclerView();
        initFeatureFlag();
        setEmptyClickListener();
        initAdapter();
        registerPipingListener();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findView(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
        emptyView.setLinkedView(recyclerView);
        // Applies the height stored earlier by setDynamicHeight, if any.
        emptyView.setDynamicHeight(dynamicHeight);
        emptyView.clear();
    }

    private void initFeatureFlag() {
        featureEnabled = UserSettingsDao.isFlag7();
    }

    /**
     * Reloads the first page only when emptyView.getViewType reports 3 for the clicked view; any
     * other value ignores the click.
     */
    private void setEmptyClickListener() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emptyView.getViewType(v) == 3) {
                    emptyView.clear();
                    prepareRequest(-1);
                    startRequest();
                }
            }
        });
    }

    /**
     * A new StatsPage and item list are made on each bind. The adapter is created only once and
     * gets that list at creation; on a later bind the existing adapter keeps its current data
     * until replaceAllData passes dynamicPage.items to it through setNewData. The listeners are
     * attached again in both cases.
     */
    private void initAdapter() {
        dynamicPage = new StatsPage();
        dynamicPage.items = new ArrayList();
        if (adapter == null) {
            adapter = new DynamicListAdapter(0, dynamicPage.items, false);
            adapter.openLoadAnimation();
            // Load-more is tied to recyclerView, so initRecyclerView must have run first.
            adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        adapter.setListener(itemCallback);
        adapter.setOnItemClickListener(itemClickListener);
    }

    /**
     * Dispatches row actions by type: 3 plays or orders for the item, 4 toggles collection, 2
     * opens the post menu and 1 starts or stops the item's sound clip. Types 3 and 4 go on only
     * when isLoginRequired() returns true.
     */
    TripleArgEventCallback itemCallback = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int type, Object obj1, Object obj2, Object obj3) {
            switch (type) {
                case 3:
                    int position = (Integer) obj1;
                    if (!isLoginRequired()) {
                        break;
                    }
                    Stats stats = adapter.getItem(position);
                    if (stats != null) {
                        playAudio(stats);
                    }
                    break;
                case 4:
                    position = (Integer) obj1;
                    if (!isLoginRequired()) {
                        break;
                    }
                    stats = adapter.getItem(position);
                    if (stats != null) {
                        toggleCollection(stats, position);
                    }
                    break;
                case 2:
                    position = (Integer) obj1;
                    View view = (View) obj2;
                    // The anchor view is tagged with the row position before the menu is shown.
                    view.setTag(position);
                    stats = adapter.getItem(position);
                    if (stats != null) {
                        getMenuDialog().showPostMenu(view, stats, true);
                    }
                    break;
                case 1:
                    // Tapping the clip already playing (same URL as its first reward) sends stop
                    // event 2 and resets the row. Tapping another clip first resets the old row,
                    // then records the new row, label, duration and URL. If playingSound is now
                    // false, it shows progress and asks the callback to start with event 1.
                    Stats obj = (Stats) obj2;
                    if (playingSound) {
                        if (playingUrl.equals(obj.rewards.get(0).url)) {
                            if (null != callback) {
                                callback.onTripleEvent(2, null, null, null);
                            }
                            restoreItemView();
                            break;
                        } else {
                            restoreItemView();
                        }
                    }
                    itemView = (View) obj3;
                    durationView = (TextView) itemView.findViewById(R.id.tv_sound_duration);
                    playingDuration = obj.rewards.get(0).duration;
                    playingUrl = obj.rewards.get(0).url;
                    if (!playingSound) {
                        sendShowProgress();
                        if (callback != null) {
                            callback.onTripleEvent(1, obj, null, null);
                        }
                    }
                    break;
            }
        }
    };

    private ItemMenu menuDialog = null;

    /**
     * Creates the menu on first use and wires its results to menuCallback; later calls reuse the
     * same menu.
     */
    public ItemMenu getMenuDialog() {
        if (menuDialog == null) {
            new ItemMenu();
            menuDialog = ItemMenu.create(getBaseActivity());
            menuDialog.setListener(menuCallback);
        }
        return menuDialog;
    }

    /**
     * Menu results: 999006 with obj1 equal to -1 removes the row at position obj2, and 999008
     * toggles praise for the Stats in obj1 at position obj2, but only when isLoginRequired()
     * returns true.
     */
    TripleArgEventCallback menuCallback = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int type, Object obj1, Object obj2, Object obj3) {
            switch (type) {
                case 999006:
                    Integer ret = (Integer) obj1;
                    if (ret.intValue() == -1) {//删除界面
                        int position = (Integer) obj2;
                        removeItemAt(position);
                    }
                    break;
                case 999008:
                    if (obj1 instanceof Stats) {
                        Stats stats = (Stats) obj1;
                        int position = (Integer) obj2;
                        if (!isLoginRequired()) {
                            return;
                        }
                        if (stats != null) {
                            togglePraise(position, stats);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Opens the detail view with the item's createTime as id, plus the item itself and its
     * position.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapt, View view, int position) {
            Stats stats = (Stats) adapter.getData().get(position);
            if (stats != null) {
                ViewNavigator.getInstance().startView(ViewType.ADynamicPaperDetail, getBaseActivity(), IntentFactory.idItemPositionIntent(stats.createTime, stats, position));
            }
        }
    };

    /**
     * prepareRequest(1) refuses while the server reported no further items within the last five
     * minutes; loadMoreEnd then stops the adapter from asking.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            if (!loadMorePending) {
                if (prepareRequest(1)) {
                    startRequest();
                } else {
                    adapter.loadMoreEnd();
                }
            } else {
                loadMorePending = false;
                if (prepareRequest(1)) {
                    startRequest();
                } else {
                    adapter.loadMoreEnd();
                }
            }
        }
    };

    /**
     * A refresh that cannot be prepared still calls finishRefresh, so the pull indicator is
     * closed.
     */
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout refresh) {
            if (prepareRequest(0)) {
                startRequest();
            } else if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
        }
    };

    /**
     * Pull-to-refresh works only after this call; dataListener closes this layout after each
     * result.
     */
    public void setRefreshLayout(ViewPagerSwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
        this.refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Returns false when nothing should be requested. Load-more (1) is refused while the last page
     * info is not enabled and its lastTime is at most 300000 ms old: 200000 ms ago blocks, 400000
     * ms ago allows. Otherwise the mode goes into loadType, the version is taken from the last
     * page's limit, and offset/lastId are set to 0/0 for a first load, 0/first row's endTime for a
     * refresh, and row count/last row's endTime for load-more. Any other mode returns false.
     */
    private boolean prepareRequest(int range) {
        if (range == 1) {
            // skip load-more when nothing more is available and the last load is recent
            if (dynamicPage.info != null && !dynamicPage.info.enabled && (System.currentTimeMillis() - dynamicPage.info.lastTime <= 300000L)) {
                return false;
            }
        }
        loadType = range;

        if (dynamicPage != null && dynamicPage.info != null) {
            requestParam.setVersion(dynamicPage.info.limit);
        }
        switch (loadType) {
            case -1:
                isRefreshing = false;
                requestParam.offset = 0;
                requestParam.lastId = 0;
                break;
            case 0:
                isRefreshing = true;
                requestParam.offset = 0;
                requestParam.lastId = getCursorTime(loadType);
                break;
            case 1:
                isRefreshing = false;
                requestParam.offset = getItemCount();
                requestParam.lastId = getCursorTime(loadType);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The cursor is the endTime of the first row for a refresh and of the last row for load-more;
     * it is 0 when that row is missing or for any other mode.
     */
    private long getCursorTime(int loadType) {
        if (loadType == 0) {
            Stats stats = getFirstItem();
            if (stats != null) {
                return stats.endTime;
            }
        } else if (loadType == 1) {
            Stats stats = getLastItem();
            if (stats != null) {
                return stats.endTime;
            }
        }
        return 0;
    }

    public Stats getFirstItem() {
        if (getItemCount() >= 0) {
            return adapter.getItem(0);
        }
        return null;
    }

    public Stats getLastItem() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            return adapter.getItem(itemCount - 1);
        }
        return null;
    }

    /**
     * Returns 0 when there is no adapter or its data is null or empty, so a load-more offset then
     * starts at 0.
     */
    private int getItemCount() {
        if (adapter != null) {
            List<Stats> items = adapter.getData();
            if (items != null && items.size() > 0) {
                return items.size();
            }
        }
        return 0;
    }

    /**
     * The same listener is given for both dispatcher callbacks; it tells the fetch call from the
     * result call by msg.sticky. refreshState 1 marks the load as running.
     */
    private void startRequest() {
        refreshState = 1;
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(dataListener, dataListener);
        dispatcher.dispatchDeferred();
    }


    private void showLoadMoreFail() {
        if (adapter != null) {
            adapter.loadMoreFail();
        }
    }

    /**
     * Non-sticky call: captures requestTime, fetches with requestParam and drops the result if
     * resetRequest ran in the meantime; otherwise it queues the result and posts it back for the
     * sticky branch. Sticky branch: getFirst false means failure, and true carries a StatsPage in
     * getSecond. finishRefresh runs after either outcome.
     */
    private EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                long requestTemp = requestTime;
                EventMessage eventMsg = DataService.loadRecords(requestParam, isRefreshing);
                // drop the result if the request was reset meanwhile
                if (requestTemp != requestTime) {
                    return;
                }
                msg.getDispatcher().enqueue(eventMsg);
                msg.getDispatcher().sendToHandler();
            } else {
                if (msg.getFirst() != null) {
                    if (msg.getFirst().equals(false)) {
                        // Back to idle so a retry can start. With rows on screen the error goes to
                        // a tip; with none it is written into the empty view with a retry hint.
                        // The generic network message is used when no text came back.
                        refreshState = 0;
                        showLoadMoreFail();
                        if (adapter != null && adapter.getDynamicCount() > 0) {
                            if (msg.getSecond() == null) {
                                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.http_network_response));
                            } else {
                                DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                            }
                        } else {
                            if (msg.getSecond() == null) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            } else {
                                emptyView.setMessage(msg.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(1, false);
                        }
                    } else if (msg.getFirst().equals(true)) {
                        // Marks the load as complete, so loadData will not start another one.
                        refreshState = 2;
                        StatsPage page = (StatsPage) msg.getSecond();
                        handleResult(page);
                    }
                }
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
        }
    };

    /**
     * For load-more, page items whose createTime matches a row already shown are removed first.
     * Each shown row removes at most one match, and breaking right after remove stops the inner
     * loop from going on over the changed list. For example, shown 5 and 6 with page 6 and 7
     * leaves 7. Then mode 0 adds at the top, 1 adds at the end and -1 replaces the list, and
     * getDynamicCount decides whether the empty view is hidden or shows the empty message.
     */
    private void handleResult(StatsPage page) {
        //防止多次加载去除多余数据
        if (loadType > 0 && page.size() > 0 && adapter != null && adapter.getDynamicCount() > 0) {
            for (Stats stats : adapter.getData()) {//当前界面数据中的集合
                for (Stats status : page.items) {//页面返回数据
                    if (status.createTime == stats.createTime) {//找到之后去除
                        page.items.remove(status);
                        break;
                    }
                }
            }
        }
        if (loadType == 0) {
            prependData(page);
        } else if (loadType == 1) {
            appendData(page);
        } else {
            replaceAllData(page);
        }
        if (adapter.getDynamicCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setMessage(R.string.user_dynamic_paper_empty);
            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * For the "UserDynamic" source, a refresh whose limit equals the stored one, with sort 0 and
     * rows present, adds nothing and only ends the load state. Otherwise the new info is stored
     * and the page's items go to the top when its count is not negative.
     */
    private synchronized void prependData(StatsPage page) {
        if (sourceTag.equals("UserDynamic")) {
            if (dynamicPage.info != null && page.info.limit == dynamicPage.info.limit && requestParam.getSort() == 0) {
                if (adapter.getDynamicCount() > 0) {
                    adapter.loadMoreComplete();
                    return;
                }
            }
        }
        dynamicPage.info = page.info;
        if ((dynamicPage.info.count >= 0) && (page.items != null)) {
            adapter.addData(0, page.items);
        }
        adapter.loadMoreComplete();
    }

    /**
     * The list restarts when the stored limit is positive, the new page's count is 0 or less and
     * its limit differs. In the normal case the page info is stored and items are appended only
     * when the count is positive; load-more is finished in either case.
     */
    private synchronized void appendData(StatsPage page) {
        // the list changed on the server side: start over
        if ((dynamicPage.info.limit > 0) && (page.info.count <= 0) && (page.info.limit != dynamicPage.info.limit)) {
            // Resetting changes requestTime, so any load still in flight is dropped when it
            // returns. The paging fields go back to offset 0 and cursor 0, the adapter is
            // refilled from dynamicPage.items, and the first page is loaded again.
            resetRequest();
            prepareRequest(-1);
            adapter.replaceData(dynamicPage.items);
            startRequest();
            return;
        }
        dynamicPage.info = page.info;
        if ((dynamicPage.info.count > 0) && (page.items != null)) {
            adapter.addData(page.items);
        }
        adapter.loadMoreComplete();
    }

    /**
     * Clears and refills the shared list, then passes it to the adapter with setNewData; a
     * negative count leaves the list empty.
     */
    private synchronized void replaceAllData(StatsPage page) {
        dynamicPage.info = page.info;
        dynamicPage.items.clear();
        if ((dynamicPage.info.count >= 0) && (page.items != null)) {
            dynamicPage.items.addAll(page.items);
        }
        adapter.setNewData(dynamicPage.items);
        loadMorePending = false;
        adapter.loadMoreComplete();
    }

    /**
     * Message codes: 2 shows the progress bar for the playing row (only when a URL is recorded), 1
     * sets the duration text, 4 and 3 report toggleCollection's success or error, and 9, 10 and 8
     * report togglePraise's select, unselect and failure. Codes 4 and 10 also post an Intent with
     * "nofince" 169 to bus id 189. This page's own 189 subscriber reacts only to 168, so these
     * posts do not reload it.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (!StringUtils.isEmptySafe(playingUrl)) {
                        playingSound = true;
                        itemView.findViewById(R.id.dynamic_item).setVisibility(View.GONE);
                        itemView.findViewById(R.id.dynamic_item_progressbar).setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (durationView != null) {
                        String dur = (String) msg.obj;
                        if (dur != null) {
                            durationView.setText(dur);
                        }
                    }
                    break;
                case 4:
                    ContentTypeParam param = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(189, intent);
                    adapter.notifyDataSetChanged();
                    break;
                case 9:
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_success);
                    break;
                case 8:
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_fail);
                    break;
                case 10:
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_cancel_success);
                    int position = (Integer) msg.obj;
                    intent = new Intent();
                    intent.putExtra("nofince", 169);
                    intent.putExtra("position", position);
                    EventBus.getDefault().postTo(189, intent);
                    break;
                case 3:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * Called by the TipsDialog opened in playAudio; event 7 sends an order for the id in obj1 when
     * that id is positive.
     */
    TripleArgEventCallback audioCallback = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int type, Object obj1, Object obj2, Object obj3) {
            switch (type) {
                case 7:
                    long targetId = (Long) obj1;
                    if (targetId > 0) {
                        OrderLauncher.getInstance().sendOrder(targetId, getBaseActivity());
                    }
                    break;
            }
        }
    };


    /**
     * Nothing is shown when no URL is recorded.
     */
    private void sendShowProgress() {
        if (!StringUtils.isEmptySafe(playingUrl)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
        }
    }

    /**
     * Needs both the row and its label; when either is missing nothing changes, playingSound
     * included. Example: playingDuration 65000 becomes 65 seconds for formatSeconds.
     */
    private void restoreItemView() {
        if (itemView != null && durationView != null) {
            playingSound = false;
            itemView.findViewById(R.id.dynamic_item).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.dynamic_item_progressbar).setVisibility(View.GONE);
            long seconds = playingDuration / 1000;
            durationView.setText(CallStateManager.formatSeconds(seconds));
        }
    }

    /**
     * The value is formatted as seconds and applied through uiHandler message 1.
     */
    public void showPlayTime(long duration) {
        uiHandler.sendMessage(uiHandler.obtainMessage(1, CallStateManager.formatSeconds(duration)));
    }

    /**
     * Target type 1 opens a greeting dialog for updateTime. Otherwise, with a positive updateTime,
     * the order is sent at once when UserTipsPrefs.isUserAccstedGift() is true, or else a
     * TipsDialog in mode 5 asks first and audioCallback sends the order. Zero or negative
     * updateTime does nothing.
     */
    public void playAudio(Stats stats) {
        if (stats.target.type == 1) {
            SayHelloDialog helloDialog = new SayHelloDialog(getContext());
            helloDialog.bindUser(stats.updateTime);
            helloDialog.show();
        } else if (stats.updateTime > 0) {
            if (UserTipsPrefs.isUserAccstedGift()) {
                OrderLauncher.getInstance().sendOrder(stats.updateTime, getBaseActivity());
            } else {
                TipsDialog confirmDialog = new TipsDialog(getContext(), 5);
                confirmDialog.setData(stats.updateTime);
                confirmDialog.setListener(audioCallback);
                confirmDialog.show();
            }
        }
    }

    /**
     * Runs in a deferred dispatch. It reads the current praise flag and count from the value store
     * and submits the opposite flag. On success it moves the count by one without going below zero
     * (0 unselected stays 0), then writes the count to the Stats, TagInfoStore and the value
     * store. The result is reported through uiHandler message 9, 10 (with the position) or 8.
     */
    private void togglePraise(final int position, final Stats stats) {
        if (stats == null)
            return;
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                boolean isPraise = BasicStores.getValueStore().isLocked(stats.createTime);
                int praiseCount = BasicStores.getValueStore().getLevel(stats.createTime, stats.rank);

                final PushTypeParamInfo requestParam = new PushTypeParamInfo();
                requestParam.markUserDynamic();
                requestParam.setId(stats.createTime);
                requestParam.setSelected(!isPraise);
                EventMessage eventMsg = UserApi.submitPushType(requestParam);
                if ((boolean) eventMsg.getFirst()) {
                    if (stats != null) {
                        if (requestParam.getSelected()) {
                            praiseCount++;
                        } else {
                            if (praiseCount > 0) {
                                praiseCount--;
                            }
                        }
                        stats.rank = praiseCount;
                        TagInfoStore.setInt4(stats.createTime, praiseCount);
                        BasicStores.getValueStore().setLevel(stats.createTime, praiseCount, false);
                        BasicStores.getValueStore().setLocked(stats.createTime, requestParam.getSelected());
                    }
                    if (requestParam.getSelected()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(9));
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(10, position));
                    }
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(8, eventMsg.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    /**
     * Reads the stored entry (second argument true), seeding its count from the Stats when it is
     * not positive, then asks DataService.adjustCount for the opposite of its active flag. Success
     * copies the count back to the Stats and sends message 4 with the param and the position in
     * arg1; failure sends 3 with the error text.
     */
    private void toggleCollection(final Stats stats, final int position) {
        if (stats == null)
            return;
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                ItemSettings settings = BasicStores.getValueStore().getEntry(stats.createTime, true);
                if (settings.count <= 0) {
                    settings.count = stats.count;
                }

                ContentTypeParam param = new ContentTypeParam();
                param.setId(stats.createTime);
                param.setPaper();
                param.count = settings.count;
                param.setSelected(!settings.active);
                EventMessage eventMsg = DataService.adjustCount(param);
                if ((Boolean) eventMsg.getFirst()) {
                    stats.count = settings.count;
                    Message message = uiHandler.obtainMessage(4, param);
                    message.arg1 = position;
                    uiHandler.sendMessage(message);
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(3, eventMsg.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    /**
     * Redraws the rows without reloading any data.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the first page again without resetting requestTime.
     */
    public void reloadData() {
        // a page never shown has no list to reload yet (it loads when first shown)
        if (firstLoad) {
            return;
        }
        prepareRequest(-1);
        startRequest();
    }


    /**
     * Removes the row from the adapter data and redraws the whole list.
     */
    public void removeItemAt(int position) {
        adapter.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * A bus message on id 189 whose Intent carries "nofince" 168 reloads the first page; the
     * registry is handed to registerListener.
     */
    private void registerPipingListener() {
        SubscriptionRegistry register = new SubscriptionRegistry();
        register.subscribe(189, new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object arg1, Object arg2) {
                if (arg1 instanceof Intent) {
                    if (((Intent) arg1).getIntExtra("nofince", -1) == 168) {
                        prepareRequest(-1);
                        startRequest();
                    }
                }
            }
        });
        registerListener(register);
    }

    public void resetPlayback() {
        restoreItemView();
    }

    /**
     * Handler message 2 changes the row only when a URL is recorded.
     */
    public void onPlayStarted() {
        uiHandler.sendMessage(uiHandler.obtainMessage(2));
    }

    /**
     * Resets the playing row before pausing, so its progress bar is not left showing.
     */
    @Override
    public void pause() {
        if (playingSound) {
            restoreItemView();
        }
        super.pause();
    }

    /**
     * Stored for a later initRecyclerView, and applied at once when the empty view already exists.
     */
    public void setDynamicHeight(int dynamicHeight) {
        this.dynamicHeight = dynamicHeight;
        if (emptyView != null) {
            emptyView.setDynamicHeight(dynamicHeight);
        }
    }

    public void setListener(IntEventCallback listener) {
        this.listener2 = listener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Needs bindData first, because recyclerView is created there. Event 1 fires on every scroll
     * callback in which the list cannot scroll further up.
     */
    public void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // notify once the list is scrolled back to the top
                if (DynamicPaperListPage.this.listener2 != null && !DynamicPaperListPage.this.recyclerView.canScrollVertically(-1)) {

                    DynamicPaperListPage.this.listener2.onIntEvent(1, null);
                }
            }
        });
    }

    /**
     * OrderLauncher is released after the base cleanup has run.
     */
    @Override
    public void destroy() {
        super.destroy();
        OrderLauncher.release();
    }

}
