/*
 * Shows a paged, pull-to-refresh list of papers for one category inside a host activity. bindData
 * builds the RecyclerView, adapter, empty view and bus subscription, and lazyLoad starts the first
 * fetch. Each fetch first calls prepareRequest, which stores a loadMode (-1 full reload, 0 refresh
 * at the top, 1 load more) and fills requestParam. requestData then runs dataCallback through an
 * EventDispatcher: its non-sticky call loads the data and queues it, and its sticky call handles
 * the result. On success handlePageData routes the page to prependPage, appendPage or replacePage,
 * which all share pageData and the adapter.
 */
package com.torleto.client.ui.topic;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.model.item.ItemPage;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.PaperListItem;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.adapter.coterie.TopicPaperListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

//帖子列表
public class TopicPaperListPage extends BaseUiView {
    protected RecyclerView recyclerView;
    protected TopicPaperListAdapter adapter;
    protected EmptyDataDuideUser emptyView;
    protected ItemPage pageData;
    protected ViewPagerSwipeRefreshLayout refreshLayout;
    /**
     * Sent as the request action and also checked against "hot", "new", "CotericePaper", "user"
     * and "follow" to choose the cursor and version rules.
     */
    private String category = "";

    /**
     * Last mode accepted by prepareRequest; handlePageData reads it to decide whether a page is
     * prepended, appended or replaces the list.
     */
    private int loadMode = -1;
    protected PageParamInfo requestParam = new PageParamInfo();

    private boolean loadMorePending = false;
    /**
     * Only the first lazyLoad call binds the view if needed, resets paging and shows the empty
     * placeholder.
     */
    private boolean firstLoad = true;
    /**
     * 0 means idle or failed, 1 means a request is running, and 2 means the last request
     * succeeded; lazyLoad starts a request only while it is 0.
     */
    public int pageState = 0;
    /**
     * Stamp set by resetPaging; dataCallback compares it before and after loading to drop results
     * fetched with offsets that a reset has since invalidated.
     */
    private long lastRequestTime = 0;

    boolean initialized = false;
    /**
     * True only in loadMode 0, and passed as-is to DataLoader.loadItems.
     */
    boolean refreshing = false;

    public TopicPaperListPage(BaseActivity baseActivity, String category) {
        super(baseActivity);

        this.category = category;
        this.requestParam.setAction(this.category);
    }

    /**
     * Gives the adapter's item count, or 0 when the adapter or its data list is null.
     */
    private int getDataCount() {
        if (adapter != null) {
            List<ItemDetail> detail = adapter.getData();
            return (detail != null && detail.size() > 0) ? detail.size() : 0;
        }
        return 0;
    }

    /**
     * getCursor reads updateAt from this item when refreshing at the top and checks it for null.
     */
    public PaperListItem getFirstItem() {
        int count = getDataCount();
        if (count >= 0) {
            return (PaperListItem) adapter.getItem(0);
        }
        return null;
    }

    /**
     * Returns null on an empty list; otherwise getCursor uses its updateAt as the load-more
     * cursor.
     */
    public PaperListItem getLastItem() {
        int count = getDataCount();
        if (count > 0) {
            return (PaperListItem) adapter.getItem(getDataCount() - 1);
        }
        return null;
    }

    /**
     * Stamping lastRequestTime here is what makes a request already in flight discard its result
     * once it returns.
     */
    void resetPaging() {
        this.lastRequestTime = System.currentTimeMillis();

        this.requestParam.offset = 0;
        this.requestParam.lastId = 0;
        this.requestParam.page = 0;

        this.pageState = 0;
    }

    IntEventCallback eventListener;

    /**
     * On the first call it binds the view if bindData has not run yet, resets paging and shows the
     * empty placeholder. A full reload then starts only while pageState is 0, so calls made while
     * a request runs, or after a success, do nothing.
     */
    public void lazyLoad() {
        if (firstLoad) {
            if (!initialized) {
                bindData(null);
            }

            resetPaging();

            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }

        firstLoad = false;
        if (pageState == 0) {
            pageState = 1;
            this.prepareRequest(-1);
            this.requestData();
        }
    }

    public void refreshAdapter() {
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    //region UI初始化
    @Override
    public void bindData(Object data) {
        //布局
        this.inflateLayout(R.layout.widget_recycler_view);
        // recyclerView and emptyView must exist first, because initAdapter attaches the adapter
        // and load-more listener to recyclerView and initEmptyClick uses emptyView.
        this.initRecyclerView();
        this.initAdapter();
        this.initEmptyClick();
        this.registerPipeEvents();

        // Lets lazyLoad skip bindData when the host has already bound the view.
        this.initialized = true;
    }

    private void initRecyclerView() {
        this.recyclerView = (RecyclerView) this.findView(R.id.rv_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getBaseActivity()));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.getBaseActivity(), 1));

        this.emptyView = (EmptyDataDuideUser) this.findView(R.id.rv_list_empty_duide);
        this.emptyView.setLinkedView(this.recyclerView);
        // A height passed to setDynamicHeight before binding is applied here.
        this.emptyView.setDynamicHeight(dynamicHeight);
        this.emptyView.clear();
    }

    /**
     * Needs to be called before any response arrives, because dataCallback calls
     * refreshLayout.finishRefresh without a null check.
     */
    public void setRefreshLayout(ViewPagerSwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
        this.refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void initAdapter() {
        // This list is what the adapter is built on; replacePage later clears and refills this
        // same list and passes it to setNewData.
        pageData = new ItemPage();
        pageData.items = new ArrayList<ItemDetail>();

        // On a rebind the existing adapter is kept with its data and load-more listener, and only
        // the click listeners are attached again.
        if (adapter == null) {
            adapter = new TopicPaperListAdapter(pageData.items, 0);
            adapter.openLoadAnimation();
            adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        adapter.setOnItemChildClickListener(itemChildClickListener);
        adapter.setOnItemClickListener(itemClickListener);

    }

    private void initEmptyClick() {
        this.emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retries with whatever requestParam the last prepareRequest left, without
                // resetting paging.
                TopicPaperListPage.this.emptyView.clear();
                TopicPaperListPage.this.requestData();
            }
        });
    }
    //endregion

    private boolean prepareRequest(int loadMode) {
        // Load more is refused when the last info has paging disabled and is at most 300 000 ms
        // old. For example, info from 120 000 ms ago returns false, and the load-more listener
        // then shows the end state instead of requesting.
        if (loadMode == 1
                && pageData.info != null
                && !pageData.info.enabled
                && System.currentTimeMillis() - pageData.info.lastTime <= 300 * 1000)
            return false;

        this.loadMode = loadMode;

        // Sends the limit from the last response as the version; prependPage and appendPage
        // compare later limits against it to detect a changed list.
        if (pageData != null && pageData.info != null)
            requestParam.setVersion(pageData.info.limit);

        // Mode -1 starts at offset 0 with no cursor, and mode 0 keeps offset 0 but takes the first
        // item's cursor. Mode 1 uses the item count as the offset, so 20 shown items give offset
        // 20, plus the last item's cursor. Any other mode returns false after loadMode has already
        // been overwritten.
        switch (this.loadMode) {
            case -1:
                this.refreshing = false;
                this.requestParam.offset = 0;
                this.requestParam.lastId = 0;
                break;
            case 0:
                this.refreshing = true;
                this.requestParam.offset = 0;
                this.requestParam.lastId = getCursor(this.loadMode);
                break;
            case 1:
                this.refreshing = false;
                this.requestParam.offset = getDataCount();
                this.requestParam.lastId = getCursor(this.loadMode);
                break;
            default:
                return false;
        }

        return true;
    }

    private void handlePageData(ItemPage data) {
        // Only for load more when both sides have items: each shown item removes at most one
        // incoming item with the same id, so a page that overlaps the list adds no repeats.
        if (this.loadMode > 0 && data.size() > 0 && adapter != null && adapter.getPaperCount() > 0) {
            for (ItemDetail itemDetail : adapter.getData()) {
                for (ItemDetail itemDetail2 : data.items) {
                    if (itemDetail2.id == itemDetail.id) {
                        data.items.remove(itemDetail2);
                        break;
                    }
                }
            }
        }
        // Mode -1, and any mode other than 0 or 1, replaces the whole list.
        if (this.loadMode == 0) {
            this.prependPage(data);
        } else if (this.loadMode == 1) {
            this.appendPage(data);
        } else {
            this.replacePage(data);
        }
        // The empty view is chosen from the count after merging, so a page that was filtered down
        // to nothing still shows the empty message when the list is empty.
        if (adapter.getPaperCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setMessage(R.string.user_follow_topic_paper_empty);
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * With no stored info there is nothing to compare a refresh against, so it falls back to a
     * full reload from offset 0.
     */
    private synchronized void prependPage(ItemPage data) {
        if (this.pageData == null || this.pageData.info == null) {
            this.resetPaging();
            this.prepareRequest(-1);
            this.requestData();
            return;
        }

        // For hot and new, a limit that differs from the stored one means the server list changed.
        // The new page then replaces everything if it has items, and otherwise paging restarts
        // with a fresh request.
        if ((category.equals("hot")
                || category.equals("new"))
                && pageData.info.limit > 0
                && data.info.limit != this.pageData.info.limit) {

            this.requestParam.setVersion(data.info.limit);

            if (data.info.count > 0 && data.items != null) {
                this.replacePage(data);
            } else {
                // 目录变化，重置分页参数，重新加载
                this.resetPaging();
                this.prepareRequest(-1);
                this.requestData();
            }
            return;

        } else if ((category.equals("hot")
                || category.equals("new"))
                && data.info.limit == this.pageData.info.limit
                && requestParam.getPage() == 0
                && adapter.getPaperCount() > 0) {
            // downwards refresh, reach column top end, just stop access server
            adapter.loadMoreComplete();
            return;
        } else if (category.equals("CotericePaper")
                && data.info.limit == this.pageData.info.limit
                && requestParam.getPage() == 0
                && adapter.getPaperCount() > 0) {
            // downwards refresh, reach column top end, just stop access server
            adapter.loadMoreComplete();
            return;
        }

        // In every other case the new info is kept and the items are inserted at position 0, above
        // the shown ones; a count of 0 is still accepted here.
        pageData.info = data.info;
        if (pageData.info.count >= 0 && data.items != null)
            adapter.addData(0, data.items);

        adapter.loadMoreComplete();
    }

    /**
     * For hot and new, an empty page whose limit differs means the list changed. Paging is reset
     * and loadMode set to -1, but no request is sent; the adapter gets pageData.items again and
     * load-more is closed.
     */
    private synchronized void appendPage(ItemPage data) {
        if ((category.equals("hot")
                || category.equals("new"))
                && pageData.info.limit > 0 &&
                data.info.count <= 0
                && data.info.limit != pageData.info.limit) {
            // 目录变化，重置分页参数
            this.resetPaging();
            this.prepareRequest(-1);
            adapter.replaceData(pageData.items);
            adapter.loadMoreComplete();
            return;
        }
        pageData.info = data.info;
        // Unlike the prepend and replace paths, a count of 0 adds nothing here.
        if (pageData.info.count > 0 && data.items != null) {
            adapter.addData(data.items);
        }

        adapter.loadMoreComplete();
    }

    /**
     * Clears and refills the shared pageData.items and hands that same list to the adapter, so
     * pageData and the adapter hold the same items.
     */
    private synchronized void replacePage(ItemPage data) {
        pageData.info = data.info;
        this.pageData.items.clear();
        if (pageData.info.count >= 0 && data.items != null) {
            this.pageData.items.addAll(data.items);
        }
        adapter.setNewData(pageData.items);
        this.loadMorePending = false;
        adapter.loadMoreComplete();
    }

    /**
     * The fresh dispatcher gets dataCallback in both callback slots, so loading and result
     * handling both run through that one callback.
     */
    private void requestData() {

        this.pageState = 1;

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(this.dataCallback, this.dataCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback dataCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage d) {
            // The non-sticky call does the load and queues its result. sendToHandler delivers that
            // result back to this callback, where the sticky branch below handles it.
            if (!d.sticky) {
                // This snapshot is taken before the load so that a resetPaging that happens during
                // the load can be detected afterwards.
                long requestCount = lastRequestTime;
                EventMessage data = DataLoader.loadItems(requestParam, refreshing);

                // 请求期间分页已重置，丢弃结果
                if (requestCount != lastRequestTime) {
                    return;
                }
                d.getDispatcher().enqueue(data);
                d.getDispatcher().sendToHandler();

            } else {
                if (d.getFirst() != null) {
                    // A false first value is a failure. pageState goes back to 0 so lazyLoad may
                    // retry, and load-more is marked failed. The message is shown as a tip when
                    // items are listed and in the empty view otherwise, and a null message falls
                    // back to the network error text.
                    if (d.getFirst().equals(false)) {
                        pageState = 0;
                        onLoadFailed();

                        if (adapter != null && adapter.getPaperCount() > 0)
                            DialogHelper.showTip(getBaseActivity(), d.getSecond() == null
                                    ? UiUtils.getString(R.string.http_network_response)
                                    : d.getSecond().toString());
                        else {
                            if (d.getSecond() == null) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            } else {
                                emptyView.setMessage(d.getSecond().toString());
                            }

                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(1, false);
                        }
                    } else if (d.getFirst().equals(true)) {
                        // On success pageState becomes 2 and the page is merged according to the
                        // loadMode set by prepareRequest.
                        pageState = 2;
                        ItemPage data = (ItemPage) d.getSecond();

                        handlePageData(data);
                    }
                }

                // Runs for both outcomes, so the pull-to-refresh indicator stops either way.
                refreshLayout.finishRefresh();
            }
        }
    };

    private void onLoadFailed() {
        if (adapter != null) {
            adapter.loadMoreFail();
        }
    }

    // 点赞
    BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
            // Taps on the like icon or the like count both praise; when isLoginRequired returns
            // false nothing happens.
            int element = view.getId();
            switch (element) {

                case R.id.iv_like: // 赞
                case R.id.tv_like:
                    if (!isLoginRequired())
                        return;
                    final PaperListItem item = (PaperListItem) TopicPaperListPage.this.adapter.getItem(position);
                    if (item != null)
                        praise(item, position);
                    break;
            }
        }
    };

    /**
     * Receives praise results posted from the callback in praise. what 0 carries an error text to
     * show, and what 1 carries the ContentTypeParam that was sent.
     */
    Handler handler12 = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 1:
                    ContentTypeParam param = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);

                    Intent data = new Intent();
                    // Posts id 173 with extra 169; this page's own subscription reloads only on
                    // 170, so this post does not make it reload.
                    data.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(173, data);

                    int rpos = msg.arg1;
                    // Redraws the whole list so that the praiseNum set in praise becomes visible.
                    adapter.notifyDataSetChanged();

                    break;
            }
            // The base Handler dispatch still runs after the switch.
            super.dispatchMessage(msg);
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Opens the detail view for the tapped item, passing both its id and the item itself.
            ItemDetail itemDetail = (ItemDetail) TopicPaperListPage.this.adapter.getData().get(position);
            if (itemDetail != null) {
                Intent idDetailIntent = IntentFactory.idDetailIntent(itemDetail.id, itemDetail);

                ViewNavigator.getInstance().startView(ViewType.ATopicPaperDetail, getBaseActivity(), idDetailIntent);
            }
        }
    };

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // Either way the pending flag ends up false and the next page is requested by
            // prepareRequest(1); when that returns false, the end-of-list state is shown instead.
            if (!TopicPaperListPage.this.loadMorePending) {
                if (prepareRequest(1))
                    requestData();
                else
                    adapter.loadMoreEnd();
            } else {
                TopicPaperListPage.this.loadMorePending = false;
                if (prepareRequest(1))
                    requestData();
                else
                    adapter.loadMoreEnd();
            }

        }

    };

    /**
     * The callback first reads the item's stored settings and seeds their count from praiseNum
     * when it is 0 or below. It then asks DataLoader.adjustCount to set the like to the opposite
     * of the stored active flag.
     */
    private void praise(final PaperListItem item, final int position) {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage d) {
                ItemSettings itemSettings = StoreHolder.getLevelStore().getEntry(item.id, true);
                if (itemSettings.count <= 0)
                    itemSettings.count = item.praiseNum;

                ContentTypeParam param = new ContentTypeParam();
                param.setId(item.id);
                param.setPaper();
                param.count = itemSettings.count;
                param.setSelected(!itemSettings.active);

                EventMessage data = DataLoader.adjustCount(param);

                // On success praiseNum takes whatever count the settings then hold, and the
                // position travels in arg1; on failure the error text goes to handler12 with what
                // 0.
                if ((boolean) data.getFirst()) {
                    item.praiseNum = itemSettings.count;
                    Message message = handler12.obtainMessage(1, param);
                    message.arg1 = position; //保存位置
                    handler12.sendMessage(message);
                } else {
                    handler12.sendMessage(handler12.obtainMessage(0, data.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        @Override
        public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {

            // When prepareRequest refuses, no callback will stop the indicator, so it is stopped
            // here.
            if (prepareRequest(0))
                requestData();
            else
                refreshLayout.finishRefresh();
        }
    };

    /**
     * Only CotericePaper, user and follow page by time: a refresh uses the first item's updateAt
     * and load more uses the last item's. An empty list, or any other category, gives 0, the same
     * value a full reload sends.
     */
    private long getCursor(int loadmode) {
        switch (category) {
            case "CotericePaper":
            case "user":
            case "follow":
                if (loadmode == 0) {
                    PaperListItem first = this.getFirstItem();
                    if (first != null) {
                        return first.updateAt;
                    }
                } else if (loadmode == 1) {
                    PaperListItem last = this.getLastItem();
                    if (last != null) {
                        return last.updateAt;
                    }
                }
                break;
            case "new":
            case "hot":
                return 0;
            default:
                return 0;
        }
        return 0;
    }

    private int dynamicHeight = 0;

    /**
     * Safe to call before bindData: the value is stored and initRecyclerView applies it later.
     */
    public void setDynamicHeight(int dynamicHeight) {
        this.dynamicHeight = dynamicHeight;
        if (this.emptyView != null)
            this.emptyView.setDynamicHeight(dynamicHeight);
    }

    /**
     * Subscribes to bus id 173. An Intent whose nofince extra is 170 starts a full reload that
     * sets offset and lastId to 0 but leaves page and lastRequestTime as they are. Other values
     * and params that are not an Intent are ignored.
     */
    private void registerPipeEvents() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(173, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object param, Object sender) {
                Intent data = null;
                if (param instanceof Intent)
                    data = (Intent) param;

                if (data == null) {
                    return;
                }

                switch (data.getIntExtra("nofince", -1)) {
                    case 170:
                        TopicPaperListPage.this.prepareRequest(-1);
                        TopicPaperListPage.this.requestData();
                        break;
                }
            }
        });

        // The base view takes the registry through registerListener.
        super.registerListener(registry);
    }

    /**
     * The callback stored here is only used by the scroll listener below.
     */
    public void setEventListener(IntEventCallback callback) {
        this.eventListener = callback;
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Needs bindData first because it uses recyclerView. After any scroll that leaves the list
     * unable to scroll further up, eventListener receives event 1.
     */
    public void addScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (eventListener != null && !TopicPaperListPage.this.recyclerView.canScrollVertically(-1)) {
                    {
                        eventListener.onIntEvent(1, null);
                    }
                }
            }
        });
    }
}
