/*
 * Shows one paged list of users, chosen by listType, fetched through UserApi.fetchCoterieMembers
 * into a RecyclerView with an empty-state view for errors, retries and VIP prompts. bindData must
 * run first, because it creates the views and the request parameters and starts the first load;
 * lazyLoad calls it at most once. Each load goes through loadListener: its non-sticky pass
 * performs the request, and its sticky pass applies the result. prepareParams and the refresh
 * listener store the offset, anchor id and load type in param, and showUsers later reads the load
 * type to replace, prepend or append rows. On the follow list a long press opens a menu whose
 * unfollow action is confirmed in a dialog and sent through followListener.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.WorkUserListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.ItemMenu;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

import java.util.List;

/**
 * 好友、粉丝、喜欢
 */

public class RelationUserFragment extends BaseDialogPresenter{
    /**
     * Set only by bindRefreshLayout, and the 183-notice handler in registerEvents calls
     * finishRefresh on it.
     */
    protected ViewPagerSwipeRefreshLayout refreshLayout;
    protected EmptyDataDuideUser emptyView;
    private RecyclerView recyclerView;

    /**
     * 列表类型：0 follow，1 fans，2 praiseMe，3 praiseTa，4 lookMe，5 lookTa
     */
    private int listType = -1;
    private WorkUserListAdapter adapter = null;
    /**
     * Copied from pageInfo.enabled of the last result. While it is false, prepareParams(1) refuses
     * further pages.
     */
    private boolean hasMore = true;
    /**
     * Shared request state: action, load type, offset and anchor id. loadListener reads the load
     * type when the response arrives, not when the request was sent.
     */
    protected PageParamInfo param = null;
    /**
     * Lets lazyLoad do its setup only on its first call.
     */
    private boolean needReload = true;
    /**
     * Goes from 0 to 1 in lazyLoad and to 2 once loadListener has built the adapter.
     */
    private int loadState = 0; //0 未初始化，1开始lazyLoad，2完成adapter创建
    boolean loaded = false;
    /**
     * Passed to the fetch. The refresh listener sets it to true, and prepareParams resets it to
     * false for later loads.
     */
    boolean refreshing = false;
    /**
     * For listType 4, decides what a type-3 tap on the empty view does: true opens the VIP page,
     * false reloads. The failure branch of loadListener sets it.
     */
    private boolean vipTipShown = true;
    /**
     * Passed to the adapter. For listType 4 it also makes every row tap open the VIP page instead
     * of the profile.
     */
    private boolean vipOnly = false;

    /**
     * Same as the three-argument constructor with vipOnly false.
     */
    public RelationUserFragment(SuperActivity activity, int listType) {
        super(activity);
        this.listType = listType;
        this.vipOnly = false;
    }

    public RelationUserFragment(SuperActivity activity, int listType, boolean vipOnly){
        super(activity);
        this.listType = listType;
        this.vipOnly = vipOnly;
    }

    /**
     * Order matters: initViews finds the emptyView and recyclerView that the later steps use, and
     * initParams already starts the first request. The data argument is not read.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(com.raldedor.packet.R.layout.widger_relation);

        initViews();

        initParams();

        bindEmptyClick();

        registerEvents();
    }

    private void initViews(){
        emptyView = (EmptyDataDuideUser)findView(com.raldedor.packet.R.id.rv_user_list_duide);
        recyclerView = (RecyclerView)findView(com.raldedor.packet.R.id.rv_user_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseActivity(),
                1);
        dividerItemDecoration.setDrawTop(true);
        recyclerView.addItemDecoration(dividerItemDecoration);


        emptyView.setLinkedView(recyclerView);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    private void initParams(){
        param = new PageParamInfo();
        // Maps listType to the server action. An unknown type finishes the host activity, but the
        // rest of this method still runs without any setAction call.
        switch (listType){
            case 0:
                param.setAction("follow");
                break;
            case 1:
                param.setAction("fans");
                break;
            case 2:
                param.setAction("praiseMe");
                break;
            case 3:
                param.setAction("praiseTa");
                break;
            case 4:
                param.setAction("lookMe");
                break;
            case 5:
                param.setAction("lookTa");
                break;
            default:
                getBaseActivity().finish();
                break;
        }

        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);

        // Starts from the first page: offset 0, anchor 0, and load type -1, so showUsers replaces
        // the list.
        prepareParams(-1);
        loadData();
    }

    private void bindEmptyClick(){
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a view type of 3 reacts here; taps of any other type are ignored by this
                // listener.
                int viewType = emptyView.getViewType(view);
                if(viewType==3){
                    //如果是vip列表，则跳转VIP
                    if(listType==4 && vipTipShown) {
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_vip, IntentFactory.typeTargetIntent(1, false));
                    }  else {
                        emptyView.clear();
                        prepareParams(-1);
                        loadData();
                    }
                }
            }
        });
    }

    private void loadData(){
        // A fresh dispatcher is made for each load. loadListener serves both callbacks, and the
        // request itself runs in its non-sticky pass.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loadListener, loadListener);
        dispatcher.dispatchDeferred();
    }


    private EventCallback loadListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage dataEvent) {
            // Non-sticky pass: fetches with the current param and refreshing flag, then queues the
            // response on the same dispatcher so that the sticky pass receives it.
            if(!dataEvent.sticky){
                //请求数据
                EventMessage outData = UserApi.fetchCoterieMembers(param, refreshing);
                EventDispatcher event = dataEvent.getDispatcher();
                event.enqueue(outData);
                event.sendToHandler();
            } else {
                // First is the success flag; a null flag leaves the list and the empty view
                // untouched.
                if(dataEvent.getFirst()!=null){
                    if(dataEvent.getFirst().equals(false)){
                        // When rows are already shown, a failure only raises a tip and keeps the
                        // list; otherwise the empty view explains the failure.
                        if(adapter!=null && adapter.getDataCount()>0){
                            DialogHelper.showTip(getBaseActivity(), dataEvent.getSecond() == null
                                    ? UiUtils.getString(com.raldedor.packet.R.string.http_network_response) : dataEvent.getSecond().toString());
                        } else {
                            if(listType==4) {
                                // On list 4, a non-null third value turns the empty view into an
                                // open-VIP prompt (type 3); otherwise it becomes a retry prompt
                                // (type 10).
                                if(dataEvent.getThird()!=null){
                                    //开通
                                    emptyView.setMessage2(R.string.dialog_open_member_vip);
                                    emptyView.setDuideType(3, false);
                                    vipTipShown = true;
                                } else {//重新加载
                                    emptyView.setMessage2(R.string.dialog_tautology_click);
                                    emptyView.setDuideType(10, false);
                                    vipTipShown = false;
                                }

                                if(dataEvent.getSecond()==null) {
                                    emptyView.setMessage(UiUtils.getString(com.raldedor.packet.R.string.http_network_response));
                                } else {
                                    emptyView.setMessage(dataEvent.getSecond().toString());
                                }
                            } else {
                                if(dataEvent.getSecond()==null) {
                                    emptyView.setMessage(UiUtils.getString(com.raldedor.packet.R.string.http_network_response));
                                } else {
                                    emptyView.setMessage(dataEvent.getSecond().toString());
                                }
                                emptyView.setMessage2(R.string.dialog_tautology_click);
                                emptyView.setDuideType(10, false);
                            }
                        }
                    } else if(dataEvent.getFirst().equals(true)){
                        // Second holds the page. The adapter is built only on the first success,
                        // so its listeners and the RecyclerView binding are set once.
                        ChatListInfo result = (ChatListInfo)dataEvent.getSecond();
                        if(adapter==null){
                            adapter = new WorkUserListAdapter(getBaseActivity(), null, vipOnly);
                            adapter.setOnItemClickListener(itemClickListener);
                            adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);

                            // Only the follow list gets the long-press unfollow menu.
                            if(listType==0) {
                                adapter.setOnItemLongClickListener(itemLongClickListener);
                            }

                            recyclerView.setAdapter(adapter);
                            loadState = 2;
                        }

                        // Uses the load type stored in param at this moment: -1 replaces the rows,
                        // 0 prepends and 1 appends.
                        showUsers(param.getLoadType(), result);
                    }
                }
            }
        }
    };

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // prepareParams(1) fails when hasMore is false or no rows are loaded; paging then
            // stops with the end footer hidden.
            if(prepareParams(1)) {
                loadData();
            } else {
                adapter.loadMoreEnd(true);
            }
        }
    };

    /**
     * Applies one page to the adapter according to refreshType and syncs hasMore and the load-more
     * footer. Example: with 20 rows shown, refreshType 1 and 10 new items give 30 rows with the
     * new ones last; refreshType 0 puts them first; -1 replaces the 20. Prepends and appends are
     * skipped when count is 0 or items is empty. A null result or pageInfo leaves the rows and
     * hasMore as they are and ends paging.
     */
    private synchronized void showUsers(int refreshType, ChatListInfo result){
        if(result!=null && result.pageInfo !=null){
            hasMore = result.pageInfo.enabled;
            if(refreshType== -1){
                adapter.setNewData(result.items);
            } else if(result.pageInfo.count>0 &&
                    result.items!=null &&
                    result.items.size()>0){
                if(refreshType==0){
                    adapter.addData(0, result.items);
                } else {
                    adapter.addData(result.items);
                }
            }

            // More pages remain, so this load-more round finishes and paging stays on.
            if(result.pageInfo.enabled){
                adapter.loadMoreComplete();
                refreshEmptyView();
                return;
            }
        }

        // Reached for the last page and for a null result or pageInfo.
        adapter.loadMoreEnd();
        refreshEmptyView();
    }

    /**
     * Needs a non-null adapter; it runs only from showUsers, after loadListener has built one. An
     * empty list shows the no-users message as a type-3 view with message2 set to 0.
     */
    void refreshEmptyView(){
        if(adapter.getDataCount()>0){
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setMessage(UiUtils.getString(com.raldedor.packet.R.string.privacy_no_user));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }

    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        @Override
        public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
            // Pull-to-refresh starts at offset 0, anchored on the current first row, and passes
            // refreshing=true to the fetch. It does not call prepareParams; the refresh type is
            // set to 0 so the result goes to the top.
            refreshing = true;
            param.setLoadType(0);
            param.offset = 0;
            if(adapter != null) {
                ChatItem chatItem0 = (ChatItem) adapter.getItem(0);
                if (chatItem0 != null) {
                    param.lastId = chatItem0.id;
                }
            }
            loadData();
            // Called as soon as loadData returns, not from loadListener when the response arrives.
            refreshLayout.finishRefresh();
        }
    };

    /**
     * Must be called before a 183 notice arrives, because the handler in registerEvents calls
     * finishRefresh on this layout.
     */
    public void bindRefreshLayout(ViewPagerSwipeRefreshLayout refreshLayout){
        this.refreshLayout = refreshLayout;
        refreshLayout.setOnRefreshListener(refreshListener);
    }


    private ItemMenu userMenuHelper = null;
    TripleArgEventCallback actionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int actId, Object first, Object second, Object third) {
            // Handles actions from the user menu: 1 opens the sender's profile, 2 asks to unfollow
            // the sender, and other ids are ignored. The instanceof checks already reject null.
            switch (actId){
                case 1:{
                    if(first!=null && first instanceof ChatItem) {
                        ChatItem senderInfo = (ChatItem)first;
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(senderInfo.sender, 0));
                    }
                }
                break;
                case 2:{
                    if(first!=null && first instanceof ChatItem) {
                        ChatItem cancelFollowUser = (ChatItem) first;
                        showUnfollowDialog(cancelFollowUser.sender.userId);
                    }
                }
                break;
            }
        }
    };

    /**
     * Builds the menu on first use and wires it to actionListener, so menu picks reach the switch
     * above.
     */
    public ItemMenu getUserMenuHelper(){
        if(userMenuHelper==null){
            new ItemMenu();
            userMenuHelper = ItemMenu.create(getBaseActivity());
            userMenuHelper.setListener(actionListener);
        }
        return userMenuHelper;
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final BaseQuickAdapter adapter, View view, int position) {
            //由于没开通vip，点击查看会员数据，跳转VIP
            if(listType==4 && vipOnly) {
                DeepLinkRouter.navigate(getContext(), ServerTag.open_vip, IntentFactory.typeTargetIntent(1, false));
                return;
            }
            // A position with no item is ignored.
            ChatItem chatItem = (ChatItem)adapter.getItem(position);
            if(chatItem!=null)
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(chatItem.sender, 0));
        }
    };

    BaseQuickAdapter.OnItemLongClickListener itemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            // Reads the row from this presenter's adapter rather than from the callback argument;
            // the menu passes picks to actionListener.
            ChatItem chatItem = (ChatItem)RelationUserFragment.this.adapter.getItem(position);
            getUserMenuHelper().showFollowMenu(view, chatItem);

            // Returning true consumes the press, so no item click follows.
            return true;
        }
    };

    /**
     * Only the first call does work: it runs bindData unless loaded is set, then clears and shows
     * the empty view. Later calls change nothing, because needReload is false and loadState is
     * already nonzero.
     */
    public void lazyLoad() {
        if(needReload) {
            if(!loaded) {
                bindData(null);
            }
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
        needReload = false;

        if(loadState==0){
            loadState = 1;
        }
    }

    /**
     * The last loaded row, used as the anchor for the next page; null when nothing is loaded.
     */
    public ChatItem getLastUser(){
        int len = getDataCount();
        if(len>0){
            return (ChatItem) adapter.getItem(len-1);
        }
        return null;
    }


    /**
     * Sets offset and lastId for the next request and returns false when there is nothing to
     * request. Type 1 continues from the loaded rows: with 20 rows, offset is 20 and lastId is
     * the id of the 20th row. Type -1 starts over at offset 0 and anchor 0. The refresh type is
     * stored before the switch, so it changes even when false is returned.
     */
    private boolean prepareParams(int loadType){

        // With no more pages, returns before touching refreshing or the load type.
        if(loadType==1 && !hasMore) return false;
        refreshing = false;

        param.setLoadType(loadType);
        switch (loadType){
            case 1:
                param.offset = getDataCount();
                param.lastId = 0;
                // There are no rows to continue from; the load type is already 1 and the anchor is
                // 0.
                if (param.offset <= 0) return false;

                ChatItem chatItem = getLastUser();
                if(chatItem!=null) {
                    param.lastId = chatItem.id;
                }
                break;
            case -1:
                param.offset = 0;
                param.lastId = 0;
                break;
            // Any other type, including the refresh type 0, is rejected after being stored.
            default:
                return false;
        }

        return true;
    }


    /**
     * Returns zero when the adapter is gone or holds no list, so paging and getLastUser treat that
     * case as empty.
     */
    private int getDataCount(){
        int inited = 0;
        if(adapter!=null){
            List<ChatItem> itemList = adapter.getData();
            if(itemList!=null && itemList.size()>0)
                inited = itemList.size();
        }

        return inited;
    }

    /**
     * 取消关注
     */
    void showUnfollowDialog(final long userId){
        PickDialog queryDialog = getConfirmDialog();

        queryDialog.setMessageRes(com.raldedor.packet.R.string.relationuser_no_follow_hint);
        queryDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick picked, PickDialog dialogh, Object first, Object second) {
                // Any pick other than ok does nothing.
                if(picked== DialogPick.ok){
                    // Request body: the target id with selected false, marked as a follow change.
                    FollowStatusParamInfo statusParamInfo = new FollowStatusParamInfo();
                    statusParamInfo.setId(userId);
                    statusParamInfo.setSelected(false);
                    statusParamInfo.markFollow();

                    EventMessage data = new EventMessage();
                    data.setSecond(statusParamInfo);
                    EventDispatcher dispatcher = new EventDispatcher();
                    // The body travels in the deferred message, so followListener's non-sticky
                    // pass can read it from second.
                    dispatcher.enqueueDeferred(data);
                    dispatcher.setCallbacks(followListener, followListener);
                    dispatcher.dispatchDeferred();
                }
            }
        });
        queryDialog.setPickOnCancel(true);
        queryDialog.show();

    }

    EventCallback followListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage dataEvent) {
            if(!dataEvent.sticky){
                // Messages without a FollowStatusParamInfo in second are dropped without a
                // request.
                if(dataEvent.getSecond() instanceof FollowStatusParamInfo) {
                    EventMessage outData = UserApi.followUser((FollowStatusParamInfo)dataEvent.getSecond());
                    EventDispatcher event = dataEvent.getDispatcher();
                    event.enqueue(outData);
                    event.sendToHandler();
                }
            } else {
                // First is cast straight to Boolean, so the response must carry a non-null flag;
                // on failure, second supplies the tip text.
                if((Boolean)dataEvent.getFirst()){
                    DialogHelper.showTip(getBaseActivity(), UiUtils.getString(com.raldedor.packet.R.string.unfollow_success));
                } else {
                    DialogHelper.showTip(getBaseActivity(), dataEvent.getSecond().toString());
                }
            }
        }
    };


    private void registerEvents() {
        SubscriptionRegistry registry = new SubscriptionRegistry();

        // Reacts only when the payload is an Intent whose nofince extra is 183; a missing extra
        // reads as -1 and is ignored. On a match it reloads from the first page.
        registry.subscribe(184, new IdEventCallback() {
            @Override
            public void onEvent(Integer actionId, Object object, Object obj) {
                //收到类型 183 的通知时重新加载列表
                if(object instanceof Intent && ((Intent) object).getIntExtra("nofince", -1) == 183){
                    prepareParams(-1);
                    loadData();

                    refreshLayout.finishRefresh();
                }
            }
        });
        super.registerListener(registry);
    }

    @Override
    public void destroy(){
        // Drops the adapter after the base teardown; getDataCount then reports 0.
        super.destroy();
        adapter = null;
    }
}
