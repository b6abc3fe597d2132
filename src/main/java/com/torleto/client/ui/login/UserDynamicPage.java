/*
 * Shows one user's list of dynamic posts in a RecyclerView and lets the viewer act on each row.
 * Loading goes through requestPage, which sets loadType and the paging fields of requestParams,
 * and then loadData. The dispatcher's non-sticky pass fetches from DataService and the sticky pass
 * merges the page in onDataLoaded: -1 replaces the list, 0 inserts at the top and 1 appends.
 * Praise, collection and audio work finish by posting message codes to uiHandler, which updates
 * the views. bindData must run before any load, and setRefreshLayout must be called before the
 * first load completes, because every completed load calls refreshLayout.finishRefresh.
 */
package com.torleto.client.ui.login;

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
import com.torleto.client.constant.UserSession;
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
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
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
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

// 用户动态列表页
public class UserDynamicPage extends BaseUiView {

    /**
     * Id of the profile being shown. It is compared with UserSession.userId to choose own-profile
     * mode for the adapter and for the empty-list messages.
     */
    private long userId = 0;

    /**
     * Created on first use by getActionHelper, with dynamicListener attached.
     */
    private ItemMenu actionHelper;

    protected EmptyDataDuideUser emptyView;
    protected RecyclerView recyclerView;
    protected DynamicListAdapter adapter;
    /**
     * Injected through setRefreshLayout rather than found in the layout. loadCallback calls
     * finishRefresh on it after every completed load, so it must be set before the first response
     * arrives.
     */
    protected ViewPagerSwipeRefreshLayout refreshLayout;


    /**
     * Cleared by replaceData and by loadMoreListener; the listener issues the same load-more
     * request whether it is set or not.
     */
    private boolean skipLoadMore = false;
    /**
     * True until refreshIfNeeded first runs. That first call also binds the view if needed, resets
     * paging and shows the empty placeholder.
     */
    private boolean firstLoad = true;

    /**
     * 0 means idle or failed, 1 means a request is in flight, 2 means the last load succeeded.
     * refreshIfNeeded starts a load only from 0, so after a success, later calls do nothing until
     * resetRequestState runs.
     */
    public int loadState = 0;
    /**
     * Mode of the current request, as last passed to requestPage: -1 full reload, 0
     * pull-to-refresh, 1 load-more. onDataLoaded reads it to decide how to merge the response.
     */
    private int loadType = -1;
    /**
     * Its items list is the list the adapter displays. Its info is replaced by the info of each
     * merged page and is read by requestPage for the list version and the load-more gate.
     */
    protected StatsPage dynamicData;
    /**
     * Stamped with the current time by resetRequestState. loadCallback records it before the
     * blocking fetch and drops the response if it has changed in the meantime.
     */
    private long requestToken = 0;
    /**
     * One parameter object reused by every list request. The id is fixed in the constructor;
     * offset, lastId and page are rewritten by requestPage and resetRequestState.
     */
    protected PageParamInfo requestParams = new PageParamInfo();


    private boolean initialized = false;
    /**
     * True only for pull-to-refresh requests, and passed to DataService.loadRecords as its second
     * argument.
     */
    boolean refreshing = false;


    /**
     * A single player shared by all rows, so only one clip's state (itemView, audioUrl,
     * audioDuration) is tracked at a time.
     */
    SoundPlayer audioPlayer = null;
    /**
     * Set when MSG_AUDIO_READY is handled and cleared by stopAudio. While it is true, tapping any
     * row's audio stops playback instead of starting a new clip.
     */
    private boolean itemPlaying = false;
    /**
     * Row view of the clip being played. Its content view and progress bar are swapped, so it must
     * be set before stopAudio runs.
     */
    private View itemView;

    boolean autoPlay = true;

    /**
     * Length of the current clip in the same unit as the millis passed to onProgress; it is
     * divided by 1000 for the seconds shown.
     */
    private long audioDuration = 0;
    /**
     * First the reward's url, then replaced by the player's local path once the player reports
     * state 100.
     */
    private String audioUrl = null;

    private TextView durationText;

    /**
     * Only stores the id and creates the player. The view is not inflated until bindData.
     */
    public UserDynamicPage(BaseActivity activity, long user) {
        super(activity);

        userId = user;
        // The request is keyed by the profile's user id.
        requestParams.id = userId;

        audioPlayer = SoundPlayer.create(getBaseActivity());
    }

    /**
     * The argument is ignored. initRecyclerView must run before initAdapter and initEmptyView,
     * since both use recyclerView and emptyView, which it finds.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.widget_scroll_recycle_view);


        initRecyclerView();

        initAudio();

        initAdapter();
        initEmptyView();

        registerPipeEvents();

        initialized = true;
    }


    /**
     * Returns 0 when the adapter or its data is null or empty; otherwise returns the adapter's row
     * count, header-free as getData sees it.
     */
    private int getDataCount() {
        int count = 0;

        // 先判断 adapter data info 和 info size是否为空
        if (adapter != null) {
            List<Stats> items = adapter.getData();
            if (items != null && items.size() > 0) {
                count = items.size();
            }
        }

        return count;
    }

    // 获取第一条的数据
    public Stats getFirstItem() {
        // Used by getPageCursor for pull-to-refresh: refresh results are inserted in front of this
        // row, and its endTime becomes the cursor.
        return getDataCount() >= 0 ? adapter.getItem(0) : null;
    }

    // 获取最后的数据info
    public Stats getLastItem() {
        // Returns null when the list is empty; the row's endTime is the load-more cursor.
        return getDataCount() > 0 ? adapter.getItem(getDataCount() - 1) : null;
    }

    // 重置请求状态 和 页pageid
    void resetRequestState() {
        // A new token makes any in-flight response be ignored. Zeroing offset, lastId and page
        // restarts paging, and loadState 0 lets refreshIfNeeded start a load again.
        requestToken = System.currentTimeMillis();
        requestParams.offset = 0;
        requestParams.lastId = 0;
        requestParams.page = 0;


        loadState = 0;
    }

    // 刷新
    public void refreshIfNeeded() {
        if (firstLoad) {
            if (!initialized) {
                bindData(null);
            }
            resetRequestState();

            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }

        firstLoad = false;

        if (loadState == 0) {
            // Marked as loading here before requestPage so that a second call made during setup
            // cannot start a duplicate load.
            loadState = 1;
            requestPage(-1);
            loadData();
        }
    }

    public void notifyDataChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    // 初始化RecycleView
    private void initRecyclerView() {
        // Fixed size is declared because rows change in content, not in the RecyclerView's own
        // bounds.
        recyclerView = findView(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        recyclerView.setHasFixedSize(true);

        // 初始化开始提示空布局
        emptyView = findView(R.id.rv_list_empty_duide);
        emptyView.setLinkedView(recyclerView);
        // dynamicHeight may still be 0 here. setDynamicHeight and setHeaderView push later values
        // once emptyView exists.
        emptyView.setDynamicHeight(dynamicHeight);
        emptyView.clear();
    }

    private void initAudio() {
        // The stored flag is applied through setNearEar on the shared player.
        autoPlay = UserSettingsDao.isFlag7();
        audioPlayer.setNearEar(autoPlay);
        audioPlayer.addListener(audioListener);
    }

    public void setRefreshLayout(ViewPagerSwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
        this.refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Each call builds a fresh StatsPage with an empty list. The first call hands that list to the
     * adapter, which displays it directly. The third argument is true only on the viewer's own
     * profile.
     */
    private void initAdapter() {
        dynamicData = new StatsPage();
        dynamicData.items = new ArrayList<>();
        if (adapter == null) {
            adapter = new DynamicListAdapter(0, dynamicData.items, userId == UserSession.userId);
            adapter.openLoadAnimation();
            // Load-more is bound to recyclerView, so initRecyclerView must already have run.
            adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        adapter.setListener(adapterListener);
        // 设置条目单击事件监听
        adapter.setOnItemClickListener(itemClickListener);
    }

    // 条目单击打开动态详情
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        // Opens the detail view, using the row's createTime as its id, the row object and the
        // clicked position.
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            Stats data = (Stats) (UserDynamicPage.this.adapter.getData().get(position));
            if (data != null) {
                ViewNavigator.getInstance().startView(ViewType.ADynamicPaperDetail,
                        getBaseActivity(), IntentFactory.idItemPositionIntent(data.createTime, data, position));
            }
        }


    };

    // 空布局点击重新加载
    private void initEmptyView() {
        // A tap on the placeholder retries with whatever loadType and params the last requestPage
        // left in place.
        emptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                emptyView.clear();
                loadData();
            }

        });
    }


    // 判断是否能请求页
    private boolean requestPage(int request) {
        // Prepares requestParams for one of three modes and returns false when the request should
        // not be sent. Load-more example: with 20 rows shown, offset becomes 20 and lastId becomes
        // the endTime of row 19.
        if (request == 1) {
            // Load-more is refused when info.enabled (more pages) is false and fewer than 5 * 60 * 1000 =
            // 300000 ms have passed since info.lastTime. The caller then ends load-more.
            if (dynamicData.info != null &&
                    (!dynamicData.info.enabled && (System.currentTimeMillis() - dynamicData.info.lastTime) <= 5 * 60 * 1000))
                return false;
        }
        // Stored before the switch, because getPageCursor below reads the new mode.
        loadType = request;
        // Once a page has arrived, its list version (info.limit) goes with the
        // next request.
        if (dynamicData != null && dynamicData.info != null)
            requestParams.setVersion(dynamicData.info.limit);

        switch (request) {
            case -1:
                refreshing = false;
                // A full reload starts from the beginning with no cursor.
                requestParams.offset = 0;
                requestParams.lastId = 0;
                break;
            case 0: //refresh
                refreshing = true;
                requestParams.offset = 0;
                // Refresh keeps offset 0 but passes the first row's endTime as the cursor.
                requestParams.lastId = getPageCursor(loadType);
                break;
            case 1://loadmore
                refreshing = false;
                requestParams.offset = getDataCount();
                requestParams.lastId = getPageCursor(loadType);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Merges a page according to loadType, then shows or hides the empty view.
     */
    private void onDataLoaded(StatsPage statsPage) {

        // 去掉列表中已有的动态
        if (loadType > 0 && statsPage.size() > 0 && adapter != null && adapter.getDynamicCount() > 0) {
            for (Stats item : adapter.getData()) {
                for (Stats item1 : statsPage.items) {
                    if (item1.createTime == item.createTime) {
                        statsPage.items.remove(item1);
                        break;
                    }
                }
            }
        }

        if (loadType == 0)
            applyRefreshData(statsPage);
        else if (loadType == 1)
            appendData(statsPage);
        else
            replaceData(statsPage);

        updateEmptyView();
    }

    /**
     * Inserts refreshed items at position 0.
     */
    private synchronized void applyRefreshData(StatsPage statsPage) {

        // A refresh that returns the same list version, on page 0 with a non-empty list, adds
        // nothing and only finishes the loading state.
        if (dynamicData.info != null && statsPage.info.limit == dynamicData.info.limit && requestParams.getPage() == 0 && adapter.getDynamicCount() > 0) {
            adapter.loadMoreComplete();
            return;
        }
        dynamicData.info = statsPage.info;

        // Items are inserted even when count is 0, since the check is count >= 0.
        if (dynamicData.info.count >= 0 && statsPage.items != null) {
            adapter.addData(0, statsPage.items);
        }

        adapter.loadMoreComplete();
    }


    // 添加数据
    private synchronized void appendData(StatsPage statsPage) {
        // Unlike refresh and replace, items are added only when info.count is positive.
        dynamicData.info = statsPage.info;

        // 需要更新的条数大于0 且非空 则数据添加
        if (dynamicData.info.count > 0 && statsPage.items != null) {
            adapter.addData(statsPage.items);
        }

        adapter.loadMoreComplete();
    }


    // 替换全部数据
    private synchronized void replaceData(StatsPage statsPage) {
        // Clears the shared list in place, then passes that same list to setNewData, so
        // dynamicData.items stays the adapter's list.
        dynamicData.info = statsPage.info;
        dynamicData.items.clear();
        if (dynamicData.info.count >= 0 && statsPage.items != null) {
            dynamicData.items.addAll(statsPage.items);
        }
        adapter.setNewData(dynamicData.items);

        skipLoadMore = false;
        adapter.loadMoreComplete();
    }

    // 加载刷新数据
    private void loadData() {
        // Both roles of the dispatcher get loadCallback, which tells them apart by the sticky
        // flag.
        loadState = 1;

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loadCallback, loadCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback loadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage d) {
            if (!d.sticky) {
                // Recorded before the blocking fetch so that a reset during the fetch can be
                // detected afterwards.
                long token = requestToken;

                requestParams.setAction("user");
                // The action is set on every call because requestParams is shared and reused.
                EventMessage d1 = DataService.loadRecords(requestParams, refreshing);
                if (token != requestToken)
                    return;

                // The response is queued and sent on, and comes back to this callback as its
                // sticky pass.
                d.getDispatcher().enqueue(d1);
                d.getDispatcher().sendToHandler();
            } else {
                // getFirst is the success flag. getSecond is the error text on failure or the
                // StatsPage on success.
                if (d.getFirst() != null) {
                    if (d.getFirst().equals(false)) {
                        // Returning to 0 lets refreshIfNeeded and the other loaders try again.
                        loadState = 0;
                        showLoadFail();
                        // With rows on screen the error appears as a tip. Otherwise it goes into
                        // the empty view with a retry hint and guide type 1.
                        if (adapter != null && adapter.getDynamicCount() > 0) {
                            DialogHelper.showTip(getBaseActivity(), d.getSecond() == null
                                    ? UiUtils.getString(R.string.http_network_response) : d.getSecond().toString());
                        } else {
                            // 无错误信息时显示网络提示
                            if (d.getSecond() == null)
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            else
                                emptyView.setMessage(d.getSecond().toString());

                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(1, false);
                        }
                    } else if (d.getFirst().equals(true)) {
                        // Success is recorded before merging, so refreshIfNeeded will not reload
                        // on later calls.
                        loadState = 2;

                        StatsPage statsPage = (StatsPage) d.getSecond();
                        onDataLoaded(statsPage);
                    }
                }
                // Runs for every sticky pass, including ones with no flag, so the pull-to-refresh
                // spinner always stops.
                refreshLayout.finishRefresh();
            }
        }

    };


    private void showLoadFail() {
        if (adapter != null)
            adapter.loadMoreFail();
    }

    // 点赞、评论、语音播放等操作
    TripleArgEventCallback adapterListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int a, Object o, Object o1, Object o2) {
            switch (a) {
                case 2:
                    int postion = ((Integer) o).intValue();
                    View view = (View) o1;
                    // The anchor view carries the position in its tag for the menu that opens from
                    // it.
                    view.setTag(postion);
                    Stats data = adapter.getItem(postion);
                    if (data != null) {
                        getActionHelper().showDynamicMenu(view, data);
                    }
                    break;
                case 4://like
                    int position = ((Integer) o).intValue();
                    // The action goes ahead only when isLoginRequired returns true.
                    if (!isLoginRequired())
                        return;

                    Stats item2 = adapter.getItem(position);
                    if (item2 != null) {
                        togglePraise(item2, position);
                    }
                    break;
                case 1:
                    // When a clip is playing, any audio tap stops it, even from a different row,
                    // and no new clip starts.
                    if (itemPlaying && audioPlayer != null)
                        stopAudio();
                    else {

                        Stats data1 = (Stats) o1;
                        itemView = (View) o2;
                        durationText = itemView.findViewById(R.id.tv_sound_duration);

                        // Only the first reward's clip is played; its duration and url feed the
                        // progress text and the player.
                        audioDuration = data1.rewards.get(0).duration;
                        audioUrl = data1.rewards.get(0).url;
                        if (!itemPlaying && audioPlayer != null)
                            playAudio();
                    }
                    break;
                case 3:
                    int position1 = ((Integer) o).intValue();
                    if (!isLoginRequired())
                        return;

                    Stats data1 = adapter.getItem(position1);
                    if (data1 != null) {
                        handleItemClick(data1);
                    }
                    break;
            }
        }
    };

    /**
     * Created once, with the menu result listener attached.
     */
    public ItemMenu getActionHelper() {
        if (actionHelper == null) {
            // The newly constructed object is discarded; the instance kept comes from
            // ItemMenu.create.
            new ItemMenu();
            actionHelper = ItemMenu.create(getBaseActivity());
            actionHelper.setListener(dynamicListener);
        }
        return actionHelper;
    }

    // 打招呼、付费
    public void handleItemClick(Stats data) {
        if (data.target.type == 1) {
            SayHelloDialog dialog = new SayHelloDialog(getContext());
            dialog.bindUser(data.updateTime);
            dialog.show();
        } else if (data.updateTime > 0) {
            if (UserTipsPrefs.isUserAccstedGift())
                OrderLauncher.getInstance().sendOrder(data.updateTime, getBaseActivity());
            else {
                TipsDialog dlg = new TipsDialog(getContext(), 5);
                dlg.setData(data.updateTime);
                dlg.setListener(dialogResultListener);
                dlg.show();
            }
        }
    }

    // 条目菜单操作监听
    TripleArgEventCallback dynamicListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int a, Object o, Object o1, Object o2) {
            switch (a) {
                case 999008:
                    if (o instanceof Stats) {
                        Stats stats = (Stats) o;
                        if (!isLoginRequired())
                            return;
                        if (stats != null) {
                            toggleCollection(stats);
                        }
                    }
                    break;
                case 999006:
                    int result = ((Integer) o).intValue();
                    if (result == -1) {
                        int pos = ((Integer) o1).intValue();
                        removeItem(pos);
                    }
                    break;
                case 999007:
                    if (o != null) {
                        boolean isOpen = ((Boolean) o).booleanValue();
                        if (isOpen) {
                            requestPage(-1);
                            loadData();
                        } else {
                            // Route state for the VIP page: type 2, hasVip set and an explanatory
                            // text. It is opened without a sender.
                            ShareRouter.ShareState state = ShareRouter.getState(true);
                            state.context = getContext();
                            state.type = 2;
                            state.hasVip = true;
                            state.extra = UiUtils.getString(R.string.neet_user_dynamic_set_up);
                            ShareRouter.openVip(null, state);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Only code 7 is handled; it carries a Long id, and an order is sent only when that id is
     * positive.
     */
    TripleArgEventCallback dialogResultListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int a, Object o, Object o1, Object o2) {
            switch (a) {
                case 7:   // 赠送礼物
                    long userId =((Long)o).longValue();
                    if ( userId>0) {
                        OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                    }
                    break;
            }
        }
    };
    // 设置收藏与取消,保存数据更新UI
    private void toggleCollection(final Stats data) {
        if (data == null)
            return;

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage d) {
                boolean up = BasicStores.getValueStore().isLocked(data.createTime);
                // Example: rank 3 and not locked means selected is sent as true and the rank
                // becomes 4. Locked with rank 0 sends false and the rank stays 0.
                int rank = BasicStores.getValueStore().getLevel(data.createTime, data.rank);

                PushTypeParamInfo request = new PushTypeParamInfo();
                request.markUserDynamic();
                request.setId(data.createTime);
                request.setSelected(!up);

                EventMessage d1 = UserApi.submitPushType(request);
                // The first value of the response is cast straight to Boolean as the success flag.
                if (((Boolean) d1.getFirst()).booleanValue()) {
                    if (data != null) {
                        if (request.getSelected())
                            rank++;
                        else {
                            if (rank > 0)
                                rank--;
                        }
                        data.rank = rank;
                        TagInfoStore.setInt4(data.createTime, rank);
                        BasicStores.getValueStore().setLevel(data.createTime, rank, false);

                        BasicStores.getValueStore().setLocked(data.createTime, request.getSelected());
                    }
                    // The chosen state travels to uiHandler so it can pick the success or cancel
                    // tip.
                    Message message = uiHandler.obtainMessage(MSG_COLLCECTION_SUCCESS, Boolean.valueOf(request.getSelected()));
                    uiHandler.sendMessage(message);
                } else {
                    // 通知操作失败
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COLLCECTION_FAIL, d1.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    // 设置点赞与取消,保存数据更新UI
    private void togglePraise(final Stats param, int itemPosition) {
        if (param == null)
            return;

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage d) {
                ItemSettings setting = BasicStores.getValueStore().getEntry(param.createTime, true);
                // A stored count of 0 or less is seeded from the row's own count before it is
                // sent.
                if (setting.count <= 0)
                    setting.count = param.count;

                ContentTypeParam request = new ContentTypeParam();
                request.setId(param.createTime);
                request.setPaper();
                request.count = setting.count;
                request.setSelected(!setting.active);

                EventMessage d1 = DataService.adjustCount(request);
                if (((Boolean) d1.getFirst()).booleanValue()) {
                    // On success the row takes the count from the stored entry, so the list shows
                    // that value after the handler refreshes it.
                    param.count = setting.count;
                    Message message = uiHandler.obtainMessage(MSG_PRAISE_SUCESS, request);
                    // The row position travels in arg1 so that uiHandler receives it with the
                    // result.
                    message.arg1 = itemPosition;
                    uiHandler.sendMessage(message);
                } else {
                    // 通知操作失败
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PRAISE_FAIL, d1.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    /**
     * Only starts the player. The row switches to its playing look later, when state 100 leads to
     * MSG_AUDIO_READY.
     */
    private void playAudio() {
        if (!StringUtils.isEmptySafe(audioUrl))
            audioPlayer.play(audioUrl);
    }

    /**
     * Restores the row's content view and hides its progress bar. itemView must already be set by
     * an audio tap.
     */
    private void stopAudio() {
        audioPlayer.stop();
        itemPlaying = false;
        itemView.findViewById(R.id.dynamic_item).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.dynamic_item_progressbar).setVisibility(View.GONE);
    }

    // 删除指定下标
    private void removeItem(int position) {
        // Rebinds all rows after removal and then rechecks whether the empty view is needed.
        adapter.remove(position);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Uses the adapter's dynamic count, not getDataCount, to decide whether the list is empty.
        if (adapter.getDynamicCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            if (userId == UserSession.userId)
                emptyView.setMessage(R.string.user_info_dynamic_empty_me);
            else
                emptyView.setMessage(R.string.user_info_dynamic_empty);
            emptyView.setMessage2(0);
            // Guide type 3 with the own-profile or other-user message. The second line of text is
            // cleared with 0.
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * Refresh uses the first row's endTime and load-more the last row's. A full reload (-1), or no
     * row, gives 0.
     */
    private long getPageCursor(int loadType) {
        if (loadType == 0) {
            Stats dynamic = getFirstItem();
            if (dynamic != null)
                return dynamic.endTime;
        } else if (loadType == 1) {
            Stats dynamic = getLastItem();
            if (dynamic != null)
                return dynamic.endTime;
        }
        return 0;
    }

    /**
     * Height passed to the empty view, taken from setDynamicHeight or from a header's measured
     * height.
     */
    private int dynamicHeight = 0;


    public void setDynamicHeight(int height) {
        dynamicHeight = height;
        if (emptyView != null)
            emptyView.setDynamicHeight(dynamicHeight);
    }

    // headerView 的高度
    public void setHeaderView(View mMyHeaderView) {
        // A null header gives 0, and a header not yet laid out reports a height of 0 as well.
        if (mMyHeaderView == null)
            dynamicHeight = 0;
        else
            dynamicHeight = mMyHeaderView.getHeight();

        if (emptyView != null)
            emptyView.setDynamicHeight(dynamicHeight);
    }

    /**
     * When requestPage refuses, loadMoreEnd(true) ends paging for the adapter.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {

        @Override
        public void onLoadMoreRequested() {

            if (!skipLoadMore) {
                if (requestPage(1)) {
                    loadData();
                } else {
                    adapter.loadMoreEnd(true);
                }
            } else {
                skipLoadMore = false;
                if (requestPage(1)) {
                    loadData();
                } else {
                    adapter.loadMoreEnd(true);
                }
            }
        }
    };

    // 下拉刷新
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        @Override
        public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout layout) {
            // Switches to refresh mode with the first row's cursor and then loads.
            if (requestPage(0)) {
                loadData();
            } else {
                refreshLayout.finishRefresh();
            }
        }

    };

    SoundStateListener audioListener = new SoundStateListener() {

        @Override
        public void onStateChanged(SoundPlayer player, int state) {
            // Once state 100 arrives, the player's local path replaces the remote url, and the
            // row's playing look is applied on the handler thread.
            if (state == 100) {
                audioUrl = player.getLocalPath();
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_AUDIO_READY));
            }
        }

        @Override
        public void onProgress(SoundPlayer player, long millis) {
            if (uiHandler != null) {
                // Remaining seconds. For example, audioDuration 15000 with progress 4000 gives 11,
                // which formatSeconds turns into display text.
                long value = (audioDuration - millis) / 1000;
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_AUDIO_PROGRESS, CallStateManager.formatSeconds(value)));
            }
        }

        @Override
        public void onStatusUpdated(SoundPlayer player, int status) {
            // For statuses -1, 2 or 4, playback ends and the row shows the full duration again.
            if (status == -1 || status == 2 || status == 4) {
                stopAudio();

                long value = audioDuration / 1000;
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_AUDIO_PROGRESS, CallStateManager.formatSeconds(value)));
            }
        }
    };

    /**
     * What codes shared between the background callbacks and uiHandler; each one tells the handler
     * how to read obj and arg1.
     */
    private final static int MSG_PRAISE_FAIL = 0;
    private final static int MSG_PRAISE_SUCESS = 1;
    private final static int MSG_AUDIO_PROGRESS = 2;
    private final static int MSG_AUDIO_READY = 3;
    private final static int MSG_COLLCECTION_FAIL = 4;
    private final static int MSG_COLLCECTION_SUCCESS = 5;


    /**
     * Handler() binds to the looper of the thread that constructs the page. All view changes
     * requested from the dispatcher and player callbacks are applied here.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRAISE_FAIL:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case MSG_PRAISE_SUCESS: {
                    ContentTypeParam request = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(),
                            request.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);

                    // The position is read, but every row is refreshed.
                    int position = msg.arg1;
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent();
                    // Broadcasts value 169 on channel 189. This page's own subscriber reloads only
                    // for 168, so it ignores its own broadcast.
                    intent.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(189, intent);
                }
                break;
                case MSG_COLLCECTION_FAIL:
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_fail);
                    break;
                case MSG_COLLCECTION_SUCCESS:
                    boolean isLike = ((Boolean) msg.obj).booleanValue();
                    DialogHelper.showTipById(getBaseActivity(),
                            isLike ? R.string.collection_success : R.string.collection_cancel_success);

                    Intent intent1 = new Intent();
                    intent1.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(189, intent1);
                    break;
                case MSG_AUDIO_PROGRESS:
                    String str = (String) msg.obj;
                    // durationText comes from the last audio tap; progress text is written only
                    // when the formatted value is present.
                    if (str != null)
                        durationText.setText(str);
                    break;
                case MSG_AUDIO_READY:
                    // The row switches to its playing look only when a path is present, and
                    // itemPlaying then blocks new clips until stopAudio.
                    if (!StringUtils.isEmptySafe(audioUrl)) {
                        itemPlaying = true;
                        itemView.findViewById(R.id.dynamic_item).setVisibility(View.GONE);
                        itemView.findViewById(R.id.dynamic_item_progressbar).setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // The message is passed on to the base handler after the local handling.
            super.dispatchMessage(msg);
        }
    };


    /**
     * Listens on channel 189, and a "nofince" extra of 168 triggers a full reload. The registry is
     * handed to the base class through registerListener.
     */
    private void registerPipeEvents() {
        SubscriptionRegistry register = new SubscriptionRegistry();
        register.subscribe(189, new IdEventCallback() {
            @Override
            public void onEvent(Integer a, Object o, Object o1) {
                if (o instanceof Intent) {
                    Intent intent = (Intent) o;
                    int type = intent.getIntExtra("nofince", -1);
                    if (type == 168) {
                        requestPage(-1);
                        loadData();
                    }
                }
            }
        });
        registerListener(register);
    }

    @Override
    public void pause() {
        if (audioPlayer != null && itemPlaying)
            stopAudio();
        super.pause();
    }

    @Override
    public void destroy() {
        // Releases the player and the shared order launcher before the base class tears down.
        if (audioPlayer != null)
            audioPlayer.destroy();

        OrderLauncher.release();

        super.destroy();
    }
}
