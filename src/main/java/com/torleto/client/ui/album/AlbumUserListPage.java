/*
 * Shows a paged list of the users linked to one album item, either by gratuity or by gift, sorted
 * one of three ways, and opens a user's profile on tap. The caller sets the album id, tab type and
 * list type, then bindData (called directly or through ensureLoaded) builds the query and starts
 * the first load. Each request runs through requestCallback: its non-sticky pass builds the
 * RecordApi call from tabType and queues it, and its sticky pass reads the result and hands it to
 * onDataLoaded. Before every request, prepareLoad writes the offset and lastId cursor onto the
 * shared query. The hasMore flag from the last page decides whether load-more may run.
 */
package com.torleto.client.ui.album;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.asset.Catalog;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.param.PhotoParamInfo;
import com.torleto.client.service.RecordApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.user.AlbumUserListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class AlbumUserListPage extends BaseDialogPresenter {
    private EmptyDataDuideUser emptyView = null;//空视图界面

    private RecyclerView recyclerView;
    private AlbumUserListAdapter adapter = null;

    private int tabType = 0; //列表类型，打赏用户还是礼物用户列表
    private int listType = 0;//用户排行类型
    private long albumId = 0;//作品id
    /**
     * Taken from the last page's owner.enabled; once it is false, prepareLoad refuses load-more.
     */
    private boolean hasMore = true;
    /**
     * Set when tabType matches no request, so requestCallback stops without queueing anything.
     */
    private boolean finished = false;
    private String title = "";

    /**
     * Shared by every request: bindData fixes id, action and sort once, and prepareLoad rewrites
     * load type, offset and lastId before each request.
     */
    protected PhotoParamInfo query = new PhotoParamInfo();
    /**
     * Guards ensureLoaded, so the layout is inflated and the first load sent only once.
     */
    private boolean loaded = false;

    private EventCallback requestCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage eventMessage) {
            if(!eventMessage.sticky) {
                // The request is built before the finished check: for an unknown tabType,
                // createRequestEvent itself sets finished and closes the activity, so this pass
                // returns without queueing a null request.
                EventMessage msg = createRequestEvent();
                if (finished) { //结束了，就完成
                    return;
                }
                eventMessage.getDispatcher().enqueue(msg);
                eventMessage.getDispatcher().sendToHandler();
            } else {
                if (eventMessage.getFirst() != null) { //不为null
                    // A false first value means the request failed. If rows are already shown,
                    // only a tip appears. Otherwise the empty view shows the returned error, or
                    // the generic network text when none came back, plus a retry hint.
                    if (eventMessage.getFirst().equals(false)) {
                        if(adapter != null && adapter.getDataCount() > 0) {
                            DialogHelper.showTip(getBaseActivity(), eventMessage.getSecond() == null
                                    ? UiUtils.getString(R.string.http_network_response)
                                    : eventMessage.getSecond().toString());
                        }else {
                            if (eventMessage.getSecond() == null) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            } else {
                                emptyView.setMessage(eventMessage.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);

                            emptyView.setDuideType(1, false);
                        }
                    } else {
                        if (eventMessage.getFirst().equals(true)) {
                            Catalog results = (Catalog) eventMessage.getSecond();
                            // The adapter is created on the first successful result and wired with
                            // item clicks and load-more before it is attached; later results reuse
                            // it.
                            if (adapter == null) {
                                adapter = new AlbumUserListAdapter(getBaseActivity(), null);
                                adapter.setMode(tabType);
                                adapter.setOnItemClickListener(itemClickListener);

                                adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);

                                recyclerView.setAdapter(adapter);
                            }
                            // The load type stored by prepareLoad tells onDataLoaded whether to
                            // replace, prepend or append.
                            onDataLoaded(query.getLoadType(), results);
                        }
                    }
                }
            }
        }
    };

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // prepareLoad(1) fails when the last page reported no more data or when no rows are
            // loaded yet; paging is then ended instead of sending a request.
            if(prepareLoad(1)) {
                requestData();
            } else {
                adapter.loadMoreEnd(true);
            }
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            ItemDetail item = (ItemDetail) adapter.getItem(position);
            if (item != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
                        IntentFactory.idIndexIntent(item.uid, 0));
            }
        }
    };

    public AlbumUserListPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // Set first, so ensureLoaded never rebinds, even when the checks below close the activity.
        loaded = true;

        inflateLayout(R.layout.widget_album_user_list);

        query.id = albumId;
        // Tab 1 sets the gratuity action and tab 2 the gift action; any other tab leaves the
        // action unset and fails the check below.
        switch (tabType) {
            case 1:
                query.setGratuityAction();
                title = UiUtils.getString(R.string.album_userlist_tab_gratuity);
                break;
            case 2:
                query.setGiftAction();
                title = UiUtils.getString(R.string.album_userlist_tab_gift);
                break;
        }
        // List types 1 to 3 pass through as the same sort value; other values leave the sort
        // unset.
        switch (listType) {
            case 1:
                query.setSort(1);
                break;
            case 2:
                query.setSort(2);
                break;
            case 3:
                query.setSort(3);
                break;
        }

        // Only album ids above 0, tab types 1 or 2 and list types 1 to 3 get a list; for example,
        // tabType 3 shows the error tip and finishes the activity.
        if(query.getId() > 0 && tabType > 0 && tabType <= 2 && listType > 0 && listType <= 3) {
            initViews();

            showList();
        }else {
            DialogHelper.showTipById(getBaseActivity(),
                    R.string.work_userlist_error);
            getBaseActivity().finish();
        }
    }

    /**
     * 设置作品id
     * @param albumId
     */
    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /**
     * 设置tab类型
     * @param tabType
     */
    public void setTabType(int tabType) {
        this.tabType = tabType;
    }

    /**
     * 设置列表类型
     * @param listType
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * Call this after the three setters: the first call binds and loads, and later calls do
     * nothing.
     */
    public void ensureLoaded() {
        if(!loaded) {
            bindData(null);
        }
    }

    private void initViews() {
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_user_list_duide);
        recyclerView = (RecyclerView) findView(R.id.rv_user_list);

        LinearLayoutManager linearLayout = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(linearLayout);

        DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
        decoration.setDrawTop(true);
        recyclerView.addItemDecoration(decoration);
        emptyView.setLinkedView(recyclerView);
        emptyView.clear();
        // Tapping the empty view retries with the query as it stands, so a failed load-more
        // repeats the same offset and lastId.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptyView.clear();

                requestData();
            }
        });
    }

    private void showList(){
        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);

        // A load type of -1 resets offset and lastId, so the first request asks for the top of the
        // list.
        prepareLoad(-1);
        requestData();
    }

    /**
     * Returns 0 while no adapter exists yet, so prepareLoad can run before the first result
     * arrives.
     */
    private int getItemCount() {
        if(adapter != null) {
            List<ItemDetail> list = adapter.getData();
            if (list != null && list.size() > 0) {
                return list.size();
            }
        }
        return 0;
    }

    /**
     * 请求网络数据
     */
    private void requestData() {
        // Each request gets a new dispatcher, with requestCallback as both its non-sticky and its
        // sticky callback.
        EventDispatcher dispatchEvent = new EventDispatcher();
        dispatchEvent.setCallbacks(requestCallback, requestCallback);
        dispatchEvent.dispatchDeferred();
    }

    /**
     * For a tab type other than 1 or 2, this returns null and closes the activity; the finished
     * flag then stops requestCallback.
     */
    private EventMessage createRequestEvent() {
        EventMessage result = null;
        switch (tabType){
            case 1: //打赏用户列表
                result = RecordApi.fetchGiftList(query);
                break;
            case 2: //礼物用户列表
                result = RecordApi.fetchRecordList(query);
                break;
            default:
                finished = true;
                getBaseActivity().finish();
                break;
        }
        return result;
    }

    /**
     * 获取数据后，并更新UI
     * load_flag: -1 重新加载，0 插入到前面，其他追加到后面
     * @param paper
     */
    private synchronized void onDataLoaded(final int load_flag, final Catalog paper) { //catalog
        // A null page or null owner skips straight to loadMoreEnd and is treated as an empty last
        // page.
        if(paper != null && paper.owner != null) { //有数据
            hasMore = paper.owner.enabled;
            //加入列表中，并更新
            if(paper.owner.failures > 0 && paper.entries != null && paper.entries.size() > 0) {
                if (load_flag == -1) {
                    adapter.setNewData(paper.entries);
                } else if (load_flag == 0) {
                    adapter.addData(0, paper.entries);
                } else {
                    adapter.addData(paper.entries);
                }
            }
            // When owner.enabled is true, more pages exist, so paging stays open and the method
            // returns early; otherwise it falls through to loadMoreEnd.
            if(paper.owner.enabled) {
                adapter.loadMoreComplete();
                updateEmptyView();

                return;
            }
        }

        adapter.loadMoreEnd();

        updateEmptyView();
    }

    void updateEmptyView() {
        // With no rows, the empty view gets the empty-list message, type 3 and no second line.
        if(adapter.getDataCount() > 0) { //有数据
            emptyView.setVisibility(View.GONE);
        }else {
            emptyView.setMessage(UiUtils.formatString(R.string.work_userlist_empty));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * The last row's createdAt becomes the lastId cursor for the next page; this returns null when
     * the list is empty.
     */
    public ItemDetail getLastItem() {
        int count = getItemCount();
        if (count > 0) {
            return (ItemDetail) adapter.getItem(count-1);
        }

        return null;
    }

    /**
     * 在请求数据前准备
     * @param load_flag
     */
    private boolean prepareLoad(final int load_flag) { //加载数据
        // Load-more is refused once the last page reported no more data.
        if(load_flag == 1 && !hasMore) {
            return false;
        }

        query.setLoadType(load_flag);
        if(load_flag == -1) {
            query.offset = 0;
            query.lastId = 0;
        } else if(load_flag == 1){
            // The cursor is the number of rows held plus the last row's createdAt; with 20 rows,
            // offset becomes 20 and lastId becomes the createdAt of the 20th row.
            query.offset = getItemCount();
            query.lastId = 0;
            if(query.offset > 0) {
                ItemDetail item = getLastItem();
                if (item != null) {
                    query.lastId = item.createdAt;
                }
            }else{
                // Load-more with no rows yet returns false, because the first page has to come
                // from a -1 reload.
                return false;
            }
        }else{
            return false;
        }

        return true;
    }

}
