/*
 * Shows a list of relation records for the signed-in user. requestData runs dataListener through
 * an EventDispatcher: its non-sticky pass calls UserApi.fetchUserAccount with the user id,
 * pageOffset and a type of 1 or 0 taken from relationType, and its sticky pass handles the reply.
 * Each successful reply builds a new GuardRankListAdapter from the returned MoneyRecord list, so
 * the rows are replaced rather than appended. pageOffset is shared state that prepareLoad sets
 * before a request: 0 for a first load, or the current row count for a further page.
 */
package com.torleto.client.ui.guardrelation;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.cp.MoneyRecord;
import com.torleto.client.model.param.StatParam;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.GuardRankListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

import java.util.List;

public class RelationListPage extends BaseUiView {
    protected EmptyDataDuideUser emptyView;
    private RecyclerView recyclerView;
    private GuardRankListAdapter adapter = null;
    private int relationType;//关系类型
    /**
     * Read by prepareLoad: a further page is refused while this is false.
     */
    private boolean hasMore = true; //more pages or not
    /**
     * Sent as the request offset; prepareLoad sets it before each request.
     */
    protected int pageOffset = 0;
    private boolean firstLoad = true;//第一次显示
    private int state = 0;
    boolean loaded = false;
    private boolean unusedFlag = true;
    /**
     * Passed to the list adapter as its display flag.
     */
    private boolean showRank = true;

    /**
     * 关系列表界面
     * @param type 关系类型
     * @param show 传给列表适配器的显示标识
     */
    public RelationListPage(SuperActivity activity, int type, boolean show) {
        super(activity);
        relationType = type;
        showRank = show;
    }
    @Override
    public void bindData(Object obj) {
        // Views must be bound before loadFirst, which writes to the empty view and starts the
        // request.
        this.inflateLayout(R.layout.widger_relation);
        bindViews();
        loadFirst();
        setListeners();
    }

    //初始化控件
    private void bindViews() {
        emptyView = findView(R.id.rv_user_list_duide);
        recyclerView = findView(R.id.rv_user_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        emptyView.setLinkedView(recyclerView);
        // Replaced by the listener installed in setListeners, which bindData calls after
        // loadFirst.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }
    //第一次加载
    private void loadFirst(){
        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);
        // Resets pageOffset to 0 so the first request starts at the beginning.
        prepareLoad(-1);
        requestData();
    }
    //点击失败后重试的监听
    private void setListeners() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only when the empty view reports type 3, reloading from offset 0.
                if (emptyView.getViewType(v) == 3) {
                    emptyView.clear();
                    prepareLoad(-1);
                    requestData();
                }
            }
        });
    }
    //请求数据
    private void requestData(){
        EventDispatcher edr = new EventDispatcher();
        edr.setCallbacks(dataListener, dataListener);
        edr.dispatchDeferred();
    }
    //收到服务器相应的处理,更新界面
    private EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage em) {
            if (!em.sticky) {
                //调用网络
                StatParam param = new StatParam();
                param.userId=UserSession.userId;
                param.offset=pageOffset;
                EventMessage nem;
                // relationType 1 sends type 1, and any other value sends type 0; both use the same
                // API call.
                if ( relationType==1 ){
                    param.type=1;
                    nem = UserApi.fetchUserAccount(param);
                }else {
                    param.type=0;
                    nem = UserApi.fetchUserAccount(param);
                }
                em.getDispatcher().enqueue(nem);
                em.getDispatcher().sendToHandler();
            } else {
                if (em.getFirst() != null){
                    if (em.getFirst().equals(false)){//联网失败
                        // When rows are already shown, a failure becomes a tip and the list is
                        // kept; otherwise the empty view shows the server message or a generic
                        // network text.
                        if ( adapter!=null && adapter.getRankCount()>0 ){
                            DialogHelper.showTip(getBaseActivity(),em.getSecond()==null
                                    ? UiUtils.getString(R.string.http_network_response) : em.getSecond().toString());
                        }else {
                            if (em.getSecond()==null){
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            }else {
                                emptyView.setMessage(em.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(10, false);
                        }
                    }else if (em.getFirst().equals(true)){
                        List<MoneyRecord> data = (List<MoneyRecord>) em.getSecond();
                        // A new adapter is built on every success, so the previous rows and
                        // listeners are discarded.
                        adapter = new GuardRankListAdapter(getContext(),data,false,showRank);
                        adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
                        adapter.setOnItemClickListener(itemClickListener);
                        recyclerView.setAdapter(adapter);
                        adapter.loadMoreEnd();
                        updateEmptyState();
                    }
                }
            }
        }
    };
    //加载更多
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // Requests another page only when prepareLoad accepts way 1; otherwise load-more is
            // ended.
            if ( prepareLoad(1) ) {
                requestData();
            } else {
                adapter.loadMoreEnd(true);
            }
        }
    };
    //根据数据更新空白提示
    void updateEmptyState() {
        // With no rows the empty view gets the no-user text and type 3, so a tap on it retries the
        // load.
        if (adapter.getRankCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setMessage(UiUtils.getString(R.string.privacy_no_user));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }
    //recyclerView点击跳转
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            MoneyRecord record = (MoneyRecord) adapter.getItem(position);
            if (null != record) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(record.target, 0));
            }
        }
    };
    public void onVisible() {
        if (firstLoad) {
            if (!loaded) {
                bindData(null);
            }
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
        firstLoad = false;
        if (state == 0) {
            state = 1;
        }
    }
    //checks the low boundary and prepare the pagination info
    private boolean prepareLoad(int way) {
        // Way 1 sets the offset to the current row count, so 20 rows give offset 20; with no rows,
        // or when hasMore is false, it returns false and nothing is requested.
        if ( way==1 && !hasMore ) {
            return false;
        } else {
            switch (way) {
                case 1: {
                    pageOffset = countItems();
                    if (pageOffset < 1) {
                        return false;
                    }
                    break;
                }
                case -1:
                    pageOffset = 0;
                    break;
                default:
                    return false;
            }
        }
        return true;
    }
    /**
     * Returns 0 when there is no adapter or its data is null or empty.
     */
    private int countItems() {
        if (adapter != null) {
            List<MoneyRecord> items = adapter.getData();
            if (null != items && items.size() > 0) {
                return items.size();
            }
        }
        return 0;
    }
}
