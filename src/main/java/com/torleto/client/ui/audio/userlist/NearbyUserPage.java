/*
 * Lists nearby users, with pull-to-refresh, paged load-more and an empty view that shows error,
 * no-user and permission states. Every load first sets requestParam through prepareRequest, then
 * requestData checks the stored location. When the location is usable it starts a deferred
 * EventDispatcher. responseListener handles both phases: a non-sticky message runs
 * FeedApi.loadFeedPage and enqueues its result, and a sticky one carries the outcome, with a
 * success flag first and a list or error text second. Results go to applyUserList, which picks
 * replace, prepend or append from the load type.
 */
package com.torleto.client.ui.audio.userlist;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.service.FeedApi;
import com.torleto.client.platform.location.DistanceUtils;
import com.torleto.client.platform.location.LocationTracker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.social.NearbyUserHomeListAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;

/**
 * 附近用户集合页面
 *
 */
public class NearbyUserPage extends BaseUiView {

    /**
     * Created on the first successful response, so code that runs before then must check for null.
     */
    private NearbyUserHomeListAdapter adapter = null;

    /**
     * Set once bindData has built the views; loadIfNeeded uses it to avoid inflating twice.
     */
    boolean viewReady = false;
    /**
     * Passed to loadFeedPage. Pull-to-refresh sets it from isCacheValid, and prepareRequest clears
     * it.
     */
    boolean refreshFlag = false;

    protected ViewPagerSwipeRefreshLayout refreshLayout;
    protected EmptyDataDuideUser emptyView;
    private RecyclerView recyclerView;

    /**
     * Starts from the stored account filter for kind 2 and is replaced through setUserFilter.
     */
    MatchCondition userFilter;

    /**
     * Copied from pageInfo.enabled of each response; when false, load-more is refused before any
     * request is built.
     */
    private boolean hasMore = true;
    /**
     * Shared by every request, so a new load overwrites the load type, offset and lastId of the
     * previous one.
     */
    protected PageParamInfo requestParam = null;

    private boolean firstLoad = true;
    private int loadState = 0;  // 0, not loaded; 1, loading; 2, loaded;

    public NearbyUserPage(BaseActivity activity) {
        super(activity);
    }

    /**
     * The views must exist before initData touches emptyView and before the listeners refer to
     * them.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.widget_refresh_relation);

        initViews();
        initData();
        setEmptyClickListener();
        registerPipeListener();

        viewReady = true;
    }

    private void initViews() {
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        emptyView=(EmptyDataDuideUser) findView( R.id.rv_list_empty_duide);
        recyclerView=(RecyclerView) findView( R.id.rv_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getBaseActivity(), 1);
        itemDecoration.setDrawTop(true);
        recyclerView.addItemDecoration(itemDecoration);

        // Links the empty view to the list it covers.
        emptyView.setLinkedView(recyclerView);
    }

    /**
     * The empty view is cleared and shown until the first result decides what to display.
     */
    private void initData() {
        userFilter = AccountManager.getAccountFilter(2);
        requestParam = new PageParamInfo();
        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);
    }

    private void setEmptyClickListener() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only view type 3 acts as a retry, reloading from the start.
                int viewType = emptyView.getViewType(v);
                if (viewType == 3) {
                    emptyView.clear();
                    prepareRequest(-1);
                    requestData();
                }
            }
        });
    }

    /**
     * Returns true only when a stored location exists, neither error code equals 200.0, and it is
     * at most 360000 ms (six minutes) old. In every other case the refresh spinner is stopped so
     * it does not hang without a request. A timestamp of 0 is never treated as stale.
     */
    private boolean checkCache() {
        ActionResult result = LocationTable.loadLocation();
        if (result != null) {
            // This case shows the no-user state without requesting a new location.
            if (result.getErrorCodeA() == 200.0 || result.getErrorCodeB() == 200.0) {
                emptyView.setMessage(UiUtils.getString(R.string.social_nearby_no_user));
                emptyView.setMessage2(0);
                emptyView.setDuideType(3, false);
                emptyView.setVisibility(View.VISIBLE);
                refreshLayout.finishRefresh();
                return false;
            }
            // For example, a fix taken 400000 ms ago asks LocationTracker for a new one and skips
            // this request.
            if (result.getTimestamp() != 0 && (System.currentTimeMillis() - result.getTimestamp()) > 360000) {
                LocationTracker.getInstance().requestLocation();
                refreshLayout.finishRefresh();
                return false;
            }
            return true;
        } else {
            LocationTracker.getInstance().requestLocation();
            refreshLayout.finishRefresh();
            return false;
        }
    }

    /**
     * No request is sent when checkCache fails, so the caller relies on the location update or a
     * later retry to load again.
     */
    private void requestData() {
        boolean validCache = checkCache();
        if (validCache) {
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.setCallbacks(responseListener, responseListener);
            dispatcher.dispatchDeferred();
        }
    }

    /**
     * Must only run after the adapter exists; applyUserList is its only caller.
     */
    void updateEmptyView() {
        if (adapter.getUserCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setMessage(UiUtils.getString(R.string.social_nearby_no_user));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by setUserFilter when it forces a refresh, and consumed once by the next
     * pull-to-refresh.
     */
    private boolean isCacheValid = false;
    private EventCallback responseListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            // The non-sticky phase does the fetch and hands its result back through the same
            // dispatcher, which then arrives in the sticky branch.
            if (!message.sticky) {
                EventMessage msg = FeedApi.loadFeedPage(requestParam, userFilter, refreshFlag);
                message.getDispatcher().enqueue(msg);
                message.getDispatcher().sendToHandler();
            } else {
                refreshLayout.finishRefresh();
                if (null != message.getFirst()) {
                    // On failure, a list that already has rows keeps them and gets a tip; an empty
                    // list shows the error text with the retry type.
                    if (message.getFirst().equals(false)) {
                        if (null != adapter && adapter.getUserCount() > 0) {
                            DialogHelper.showTip(getBaseActivity(), null == message.getSecond()
                                    ? UiUtils.getString(R.string.http_network_response)
                                    : message.getSecond().toString());
                        } else {
                            if (null == message.getSecond()) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            } else {
                                emptyView.setMessage(message.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(10, false);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // Any distance mode other than 1 overrides the message above with the
                        // no-permission state.
                        if (DistanceUtils.getMode() != 1) {
                            emptyView.setMessage(R.string.social_nearby_no_jurisdiction);
                            emptyView.setDuideType(3, false);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else if (message.getFirst().equals(true)) {
                        ChatListInfo list = (ChatListInfo) message.getSecond();
                        // The first successful response creates the adapter and its listeners, and
                        // marks the page as loaded.
                        if (adapter == null) {
                            adapter = new NearbyUserHomeListAdapter(getBaseActivity(), null);
                            adapter.setOnItemClickListener(itemClickListener);
                            adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
                            recyclerView.setAdapter(adapter);
                            loadState = 2;
                        }
                        // The load type is read from requestParam, which assumes no other request
                        // has changed it since this one was prepared.
                        applyUserList(requestParam.getLoadType(), list);
                    }
                }
            }
        }
    };

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // prepareRequest refuses when the last response reported no more, or when the list is
            // empty.
            boolean more = prepareRequest(1);
            if (more) {
                requestData();
            } else {
                adapter.loadMoreEnd(true);
            }
        }
    };

    /**
     * 下拉刷新监听
     */
    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout refreshLayout) {
            // A normal pull sends refreshFlag true. After setUserFilter with a dirty cache it
            // sends false, and the flag is reset for the next pull.
            refreshFlag = !isCacheValid;
            isCacheValid = false;
            // Same reset of requestParam as prepareRequest(-1), but refreshFlag is kept as set
            // above.
            requestParam.setLoadType(-1);
            requestParam.offset = 0;
            requestData();
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Opens the profile of the sender of the tapped row.
            ChatItem item = (ChatItem) adapter.getItem(position);
            if (item != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(item.sender, 0));
            }
        }
    };

    /**
     * Rows are only added when pageInfo.failures is above zero and the page has items: type -1
     * replaces the list, 0 prepends and any other type appends. Otherwise only a reload (type -1)
     * replaces the list with whatever data.items holds.
     */
    private synchronized void applyUserList(int type, ChatListInfo data) {
        if (data != null && data.pageInfo != null) {
            hasMore = data.pageInfo.enabled;

            if (data.pageInfo.failures > 0 && data.items != null && data.items.size() > 0) {
                if (type == -1) {
                    adapter.setNewData(data.items);
                } else if (type == 0) {
                    adapter.addData(0, data.items);
                } else {
                    adapter.addData(data.items);
                }
            } else {
                if (type == -1) {
                    adapter.setNewData(data.items);
                }
            }

            // When pageInfo.enabled is true, load-more stays open. A false value, a null response
            // or a null pageInfo ends it.
            if (data.pageInfo.enabled) {
                adapter.loadMoreComplete();
                updateEmptyView();
                return;
            }
        }

        adapter.loadMoreEnd();
        updateEmptyView();
    }

    /**
     * The first call builds the views if needed and clears the empty view. The fetch runs only
     * while loadState is 0; afterwards this method sends nothing and reloads come from refresh,
     * retry or filter changes.
     */
    public void loadIfNeeded() {
        if (firstLoad) {
            if (!viewReady) {
                bindData(null);
            }
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }

        firstLoad = false;
        if (loadState == 0) {
            loadState = 1;
            prepareRequest(-1);
            requestData();
        }
    }

    /**
     * Returns whether a request should be sent. Type -1 resets paging to the start and type 1
     * pages forward; 0 and unknown types return false. The load type is stored before the switch,
     * even when false is returned.
     */
    private boolean prepareRequest(int type) {
        if (type == 1 && !hasMore) {
            return false;
        }
        int idx = getListCount();
        long minId = 0;

        this.requestParam.setLoadType(type);
        switch (type) {
            case -1:
                refreshFlag = false;
                requestParam.offset = 0;
                requestParam.lastId = 0;
                break;

            // Paging needs an existing adapter with rows. For example, 20 rows give offset 20 and
            // lastId equal to the id of row 19.
            case 1:
                refreshFlag = false;
                requestParam.offset = getListCount();
                requestParam.lastId = 0;
                if (requestParam.offset <= 0) {
                    return false;
                }

                if (adapter == null) {
                    return false;
                }
                if (idx > 0) {
                    ChatItem item = (ChatItem) adapter.getItem(idx - 1);
                    if (item != null) {
                        minId = item.id;
                        requestParam.lastId = minId;
                    }
                }
                break;

            case 0:
                return false;

            default:
                return false;
        }

        return true;
    }

    /**
     * Returns 0 for a missing adapter, a null data list or an empty one.
     */
    private int getListCount() {
        if (adapter != null) {
            List<ChatItem> chatItems = adapter.getData();
            if (chatItems != null && chatItems.size() > 0) {
                return chatItems.size();
            }
        }
        return 0;
    }

    /**
     * A null filter is ignored. With cacheDirty true the reload goes through autoRefresh, so the
     * refresh listener clears isCacheValid and sends refreshFlag false; otherwise it is sent
     * straight away.
     */
    public void setUserFilter(MatchCondition userFilter, boolean cacheDirty) {
        if (null != userFilter) {
            this.userFilter = userFilter;
            prepareRequest(-1);

            if (cacheDirty) {
                this.isCacheValid = cacheDirty;
                refreshLayout.autoRefresh();
            } else {
                requestData();
            }
        }
    }

    /**
     * Listens on pipe 190 for an Intent: "nofince" 168 reloads from the start and 170 shows the
     * no-permission state. Other values, and a missing extra read as -1, are ignored.
     */
    private void registerPipeListener() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe( 190, new IdEventCallback() {
            @Override
            public void onEvent(Integer pipeId, Object param1, Object param2) {
                if (param1 instanceof Intent) {
                    Intent intent = (Intent) param1;
                    int nofince = intent.getIntExtra("nofince", -1);
                    if (nofince == 168) {
                        emptyView.clear();
                        prepareRequest(-1);
                        requestData();
                    } else if (nofince == 170) {
                        emptyView.setMessage(UiUtils.getString(R.string.social_nearby_no_jurisdiction));
                        emptyView.setMessage2(0);
                        emptyView.setDuideType(3, false);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The registry is handed to the base view, which holds it from here on.
        super.registerListener(registry);
    }
}
