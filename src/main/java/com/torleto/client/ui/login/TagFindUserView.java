/*
 * Shows a paged list of users for one tag, taking the tag id and name from the intent. loadData
 * hands one dispatcher to eventCallback in both callback slots. The non-sticky call runs
 * FeedApi.loadFeedById and enqueues its result; the sticky call stops the refresh spinner and
 * updates the list or the empty view. prepareParams sets pageParam for either a refresh (-1) or an
 * append after the last item (1). The filter dialog's condition, pull-to-refresh, scrolling to the
 * end and the empty view's retry all lead back to loadData.
 */
package com.torleto.client.ui.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.service.FeedApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.WorkUserListAdapter;
import com.torleto.client.ui.comment.SelectDialog;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
 * 选择用户列表视图
 */
public class TagFindUserView extends BaseUiView{

    protected EmptyDataDuideUser emptyView;

    private RecyclerView recyclerView;
    private ViewPagerSwipeRefreshLayout refreshLayout;
    private WorkUserListAdapter adapter = null;
    /**
     * Created in initData before the first load. Every request reads it, and showUsers uses its
     * load type to choose between replacing and appending.
     */
    protected PageParamInfo pageParam = null;
    /**
     * Stays null until a condition is picked in the filter dialog. It is then sent with every
     * request.
     */
    private MatchCondition matchCondition = null;
    /**
     * Follows the pageInfo.enabled flag of the last response. When false, prepareParams refuses
     * appends.
     */
    private boolean hasMore = true;
    private int listState = 0;
    /**
     * Sent to loadFeedById. Pull-to-refresh sets it to true after prepareParams, because
     * prepareParams clears it.
     */
    private boolean refreshing = false;
    private SelectDialog selectDialog;

    private TextView tagNameView;
    private ImageView arrowView;
    private long tagId;
    private String tagName;

    public TagFindUserView(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object dataObj) {
        inflateLayout(R.layout.view_tag_find_user);
        // When the "tid" extra is absent this is -1, and loadData then only stops the refresh
        // spinner.
        tagId = getIntent2().getLongExtra("tid" , -1L);
        tagName = getIntent2().getStringExtra("tagName");
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        tagNameView = (TextView) findView(R.id.tv_tag_name);
        arrowView = (ImageView) findView(R.id.btn_arrow_down);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_user_list_duide);

        recyclerView = (RecyclerView) findView(R.id.rv_user_list);
        LinearLayoutManager manager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(manager);
        DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
        decoration.setDrawTop(true);
        recyclerView.addItemDecoration(decoration);
        emptyView.setLinkedView(recyclerView);

        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
    }

    private void initData() {
        tagNameView.setText(UiUtils.formatString(R.string.personality_tag_find_user_hint, tagName));
        pageParam = new PageParamInfo();

        // The empty view stays visible while the first page loads. refreshEmptyView hides it once
        // rows exist.
        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);
        prepareParams(-1);
        loadData();
    }

    private void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.btn_arrow_down) {
                    if (selectDialog == null) {
                        // The dialog is built once and reused. Its choices come back through
                        // matchCallback.
                        selectDialog = new SelectDialog(getBaseActivity(), 3);
                        selectDialog.setListener(matchCallback);
                        selectDialog.show();
                    } else {
                        selectDialog.show();
                    }
                } else if (id == R.id.bar_title_action_back) {
                    getBaseActivity().finish();

                }  else if (id == R.id.rv_user_list_duide) {
                    int viewType = emptyView.getViewType(view);
                    // Only an empty view of type 3 starts a new full load.
                    if (viewType == 3) {
                        emptyView.clear();
                        prepareParams(-1);
                        loadData();
                    }
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        arrowView.setOnClickListener(clickListener);
        emptyView.setOnClickListener(clickListener);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout layout) {
                // prepareParams(-1) resets the offset and clears refreshing, so refreshing has to
                // be set to true after it.
                prepareParams(-1);
                refreshing = true;
                loadData();
            }
        });
    }

    /**
     * 更新分页参数信息
     * @param loadType 加载类型：-1 刷新；1 末条之后
     * @return true 表示需要请求数据
     */
    private boolean prepareParams(int loadType) {
        // With 20 rows loaded, an append sets offset 20 and lastId to the id of the row at index
        // 19. An empty list gives offset 0 and returns false. A load type other than -1 or 1 also
        // returns false.
        if(loadType == 1 && !hasMore) {
            return false;
        }
        pageParam.setLoadType(loadType);
        switch(loadType) {
            case -1:
                pageParam.offset = 0;
                pageParam.lastId = 0;
                refreshing = false;
                break;
            case 1:
                int count = getDataSize();
                pageParam.offset = count;
                pageParam.lastId = 0;
                refreshing = false;
                if(pageParam.offset <= 0) {
                    return false;
                }else if(count > 0 && adapter!=null) {
                    ChatItem item = (ChatItem) adapter.getItem(count-1);
                    if(item != null) {
                        pageParam.lastId = item.id;
                    }
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns 0 when there is no adapter yet or its data is null or empty.
     */
    private int getDataSize() {
        if(adapter != null) {
            List<ChatItem> dataList = adapter.getData();
            if (dataList != null && dataList.size() > 0) {
                return dataList.size();
            }
        }
        return 0;
    }

    /**
     * 请求数据
     */
    private void loadData() {
        if(tagId == -1) {
            refreshLayout.finishRefresh();
            return;
        }

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(eventCallback, eventCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback eventCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // The non-sticky call makes the request and sends the result back through the same
            // dispatcher, and that result arrives as the sticky call.
            if(!event.sticky) {
                EventMessage result = FeedApi.loadFeedById(tagId, pageParam, matchCondition, refreshing);
                event.getDispatcher().enqueue(result);
                event.getDispatcher().sendToHandler();
            }else {
                // The spinner stops first. A null first value changes nothing else.
                refreshLayout.finishRefresh();
                // 服务器响应
                if(event.getFirst() != null) {
                    // A failure with rows already on screen shows a tip and marks the load-more as
                    // failed. A failure with no rows shows the server's message, or the network
                    // message when none was given, in the empty view as type 10.
                    if(event.getFirst().equals(false)) {
                        if(adapter != null && adapter.getDataCount() > 0){
                            Object second = event.getSecond();
                            DialogHelper.showTip(getBaseActivity(), second == null
                                    ? UiUtils.getString(R.string.http_network_response) : second.toString());
                            adapter.loadMoreFail();
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            if(event.getSecond() == null) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            }else {
                                emptyView.setMessage(event.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(10, false);
                        }
                    }else if(event.getFirst().equals(true)){
                        final ChatListInfo resp = (ChatListInfo) event.getSecond();
                        // The adapter is created on the first successful response, so showUsers
                        // and refreshEmptyView can rely on it being non-null.
                        if(adapter == null) {
                            adapter = new WorkUserListAdapter(getBaseActivity(), null, false);
                            adapter.setOnItemClickListener(itemClickListener);
                            adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
                            recyclerView.setAdapter(adapter);
                            listState = 2;
                        }
                        // Uses the load type stored by the last prepareParams call, so a refresh
                        // replaces the list and an append adds to it.
                        showUsers(pageParam.getLoadType(), resp);
                    }
                }
            }
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            ChatItem item = (ChatItem) adapter.getItem(position);
            if(item != null) {
                // Opens the profile of the row's sender.
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(item.sender, 0));
            }
        }
    };

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // 加载更多
            if (prepareParams(1)) {
                loadData();
            }else {
                adapter.loadMoreEnd(true);
            }
        }
    };

    TripleArgEventCallback matchCallback = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int event, Object obj, Object obj2, Object obj3) {
            // Only event 3 applies a new condition. autoRefresh shows the spinner and reloads
            // through the refresh listener, which resets paging again.
            if (event == 3) {
                matchCondition = (MatchCondition) obj;
                prepareParams(-1);
                refreshLayout.autoRefresh();
            }
        }
    };

    /**
     * Rows are added only when the page reports a positive count and a non-empty list. A refresh
     * replaces the list, load type 0 inserts at the top, and any other type appends. An empty page
     * on a refresh replaces the list with the response's items. A response without pageInfo ends
     * paging and leaves hasMore unchanged.
     */
    private synchronized void showUsers(int loadType, final ChatListInfo resp) {
        if(resp != null && resp.pageInfo != null) {
            hasMore = resp.pageInfo.enabled;
            if(resp.pageInfo.count> 0 && resp.items != null && resp.items.size() > 0) {
                if (loadType == -1) {
                    adapter.setNewData(resp.items);
                }else if(loadType == 0) {
                    adapter.addData(0, resp.items);
                }else {
                    adapter.addData(resp.items);
                }
            }else if(loadType == -1) {
                adapter.setNewData(resp.items);
            }

            // Marks the footer as ended when the server reports no more pages, and otherwise ready
            // for the next load.
            if (!resp.pageInfo.enabled) {
                adapter.loadMoreEnd();
            } else {
                adapter.loadMoreComplete();
            }
        } else {
            adapter.loadMoreEnd();
        }
        refreshEmptyView();
    }

    void refreshEmptyView() {
        // Called only after showUsers, so the adapter exists here. No rows shows the "no users"
        // message as empty-view type 3, which the retry tap reloads.
        if(adapter.getDataCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setMessage(UiUtils.getString(R.string.social_tag_find_user_no));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
