/*
 * Shows the users on one privacy list, chosen by the "type" intent extra, and lets the user remove
 * an entry with a long press. bindData inflates the layout, finds the views, sets the query
 * parameters from the type, sends the first request and then attaches listeners. Each request runs
 * on a new EventDispatcher whose callback calls UserApi.fetchCoterieMembers and hands the list to
 * onUserListLoaded. queryParams, hasMoreData and isHeadLoad carry the paging state between
 * prepareLoadPage and that handler. Removal calls UserApi.updateRelationByTag and updates the rows
 * through messageHandler.
 */
package com.torleto.client.ui.safety;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.WorkUserListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.ListSelectDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 隐私用户列表
 */
public class PrivacyUserListView extends BaseDialogPresenter {

    private TextView titleText;
    protected ViewPagerSwipeRefreshLayout refreshLayout;
    protected EmptyDataDuideUser emptyView;  // 空数据提示
    private RecyclerView userRecyclerView;

    private WorkUserListAdapter userAdapter = null;

    /**
     * Starts true so the first page request is allowed; onUserListLoaded sets it from
     * pageInfo.enabled, and prepareLoadPage(1) refuses to page once it is false.
     */
    private boolean hasMoreData = true;
    //查询参数
    protected PageParamInfo queryParams = null;
    /**
     * Describes the relation a removal clears: initParams marks it for the list type, and
     * showItemMenu sets selected to false before each update call.
     */
    FollowStatusParamInfo updateParams = null;
    private boolean pendingLoad = true;
    private int adapterState = 0; //recycleView状态  0：空 2：有数据
    boolean pendingFlag = false;
    /**
     * Passed to fetchCoterieMembers with every request; prepareLoadPage sets it true only for load
     * type 0.
     */
    boolean isHeadLoad = false;

    /**
     * The same listener is registered as both callbacks of each dispatcher. A non-sticky event
     * runs the fetch and queues its result through the dispatcher. A sticky event reads getFirst
     * as a success flag and getSecond as either the ChatListInfo or an error text, and a null
     * first value is ignored.
     */
    private EventCallback userListEventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                EventMessage result = fetchCoterieMembersResult();
                event.getDispatcher().enqueue(result);
                event.getDispatcher().sendToHandler();
            } else {
                if (event.getFirst() != null) {
                    if (event.getFirst().equals(false)) {
                        // On failure with rows already shown, only a tip appears and the rows
                        // stay. With no rows, the empty view shows the error text, or the default
                        // network message when there is none, plus the retry hint.
                        if (userAdapter != null && userAdapter.getDataCount() > 0) {
                            DialogHelper.showTip(getBaseActivity(), event.getSecond() == null
                                    ? UiUtils.getString(R.string.http_network_response) : event.getSecond().toString());
                        } else {
                            if (event.getSecond() == null) {
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            } else {
                                emptyView.setMessage(event.getSecond().toString());
                            }
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(1, false);
                        }
                    } else if (event.getFirst().equals(true)) {
                        ChatListInfo listInfo = (ChatListInfo) event.getSecond();
                        // The adapter is created on the first successful result, so userAdapter
                        // stays null until then; here it is wired to the click, long-click and
                        // load-more listeners and attached once.
                        if (userAdapter == null) {
                            userAdapter = new WorkUserListAdapter(getBaseActivity(), null, false);
                            userAdapter.setOnItemClickListener(itemClickListener);
                            userAdapter.setOnItemLongClickListener(itemLongClickListener);
                            userAdapter.setOnLoadMoreListener(loadMoreListener, userRecyclerView);
                            userRecyclerView.setAdapter(userAdapter);
                            adapterState = 2;
                        }
                        // The load type is the one stored in queryParams by the last
                        // prepareLoadPage call before this request.
                        onUserListLoaded(queryParams.getLoadType(), listInfo);
                    }
                }
            }
        }
    };

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        // 翻页
        @Override
        public void onLoadMoreRequested() {
            // prepareLoadPage(1) returns false once hasMoreData is false or no rows are shown;
            // load-more is then ended and no request is sent.
            boolean validPage = prepareLoadPage(1);
            if (validPage) {
                requestUserList();
            } else {
                userAdapter.loadMoreEnd(true);
            }
        }
    };

    public PrivacyUserListView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // A failed checkPermission(1) asks the hosting activity to finish.
        if (!this.checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_setting_privacy);

        // initViews must run before initParams, because initParams sets titleText and uses
        // emptyView before it sends the first request.
        initViews();
        initParams();
        bindListeners();
    }

    private void initViews() {
        titleText = (TextView) findView(R.id.bar_title_text);
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        // Paging comes from the adapter's load-more listener, so the refresh layout handles only
        // pull-to-refresh.
        refreshLayout.setEnableLoadMore(false);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_user_list_duide);
        userRecyclerView = (RecyclerView) findView(R.id.rv_user_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        userRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseActivity(), 1);
        dividerItemDecoration.setDrawTop(true);
        userRecyclerView.addItemDecoration(dividerItemDecoration);
        emptyView.setLinkedView(userRecyclerView);
        // bindListeners sets another click listener on this same view.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUserList();
            }
        });
    }

    private void initParams() {
        // A missing extra gives -1, and fetchCoterieMembersResult finishes the activity for any
        // type not above 0. Only types 1 to 4 set an action, an update mark and a title.
        listType = getBaseActivity().getIntent().getIntExtra("type", -1);
        updateParams = new FollowStatusParamInfo();
        queryParams = new PageParamInfo();

        switch (listType) {
            case 1: // 黑名单
                queryParams.setAction("black");
                updateParams.markBlack();
                titleText.setText(getResources2().getString(R.string.privacy_blacklist));
                break;
            case 2:  // 禁止看我的动态
                queryParams.setAction("dynamicMe");
                updateParams.markDynamicMe();
                titleText.setText(getResources2().getString(R.string.privacy_ta_nolook_me_dynamic));
                break;
            case 3: // 不看Ta的动态
                queryParams.setAction("dynamic");
                updateParams.markDynamic();
                titleText.setText(getResources2().getString(R.string.privacy_nolook_ta_dynamic));
                break;
            case 4: // 免打扰
                queryParams.setAction("disturb");
                updateParams.markDisturb();
                titleText.setText(getResources2().getString(R.string.privacy_no_disturb));
                break;
        }

        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);
        // Resets offset and lastId to 0 so the first request starts at the top, and load type -1
        // makes its result replace the rows.
        prepareLoadPage(-1);
        requestUserList();
    }

    private void bindListeners() {
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.bar_title_action_back) {
                    getBaseActivity().finish();
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(backListener);
        refreshLayout.setOnRefreshListener(refreshListener);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only when getViewType reports 3, the type that the no-user state passes
                // to setDuideType; the failure state uses type 1.
                int type = emptyView.getViewType(view);
                if (type == 3) {
                    emptyView.clear();
                    prepareLoadPage(-1);
                    requestUserList();
                }
            }
        });
    }

    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        //下拉刷新
        @Override
        public void onRefresh(RefreshLayout refreshlayout) {
            // This resets to the first page and reloads, replacing the shown rows.
            prepareLoadPage(-1);
            requestUserList();
            // finishRefresh is called right after the request is queued, not from the result
            // handler.
            refreshLayout.finishRefresh();
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // A position with no item is ignored; otherwise the item's sender opens in the user
            // info screen through DeepLinkRouter.
            ChatItem sender = (ChatItem) adapter.getItem(position);
            if (sender != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(sender.sender, 0));
            }
        }
    };


    private BaseQuickAdapter.OnItemLongClickListener itemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            // Passes the row's sender to the removal menu; returning true marks the long press as
            // handled.
            UserProfile userProfile = ((ChatItem) userAdapter.getItem(position)).sender;
            showItemMenu(position, userProfile);
            return true;
        }
    };

    /**
     * Built as a field with the no-argument Handler constructor, so it is bound to the Looper of
     * the thread that constructs this view. The removal callback posts here so that row and dialog
     * changes run on that thread. Message 1 carries error text and message 2 the position of the
     * row to remove.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 2:  //成功
                    int position = (Integer) msg.obj;
                    // The position is the one captured when the menu was opened.
                    userAdapter.remove(position);
                    userAdapter.notifyDataSetChanged();
                    DialogHelper.showTip(getBaseActivity(), getBaseActivity().getResources().getString(R.string.delete_success));
                    // Same empty-state handling as refreshEmptyState.
                    if (userAdapter.getDataCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setMessage( UiUtils.getString(R.string.privacy_no_user));
                        emptyView.setMessage2(0);
                        emptyView.setDuideType(3, false);
                    }
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    private int listType;

    /**
     * Each request builds its own dispatcher with userListEventListener as both callbacks.
     */
    private void requestUserList() {
        EventDispatcher dispatch = new EventDispatcher();
        dispatch.setCallbacks(userListEventListener, userListEventListener);
        dispatch.dispatchDeferred();
    }

    private EventMessage fetchCoterieMembersResult() {
        // A type of 0 or less, including the -1 used for a missing extra, closes the activity and
        // returns null instead of making a request.
        if (listType > 0) {
            return UserApi.fetchCoterieMembers(queryParams, isHeadLoad);
        } else {
            getBaseActivity().finish();
            return null;
        }
    }

    /**
     * Hides the empty view when rows exist. Otherwise it sets the no-user message with type 3, the
     * type the empty view's click handler reloads on, and makes the view visible.
     */
    void refreshEmptyState() {
        if (userAdapter.getDataCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setMessage( UiUtils.getString(R.string.privacy_no_user));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * Load type -1 replaces the data, even with an empty page, 0 prepends and anything else
     * appends. For those, a page with no items leaves the data unchanged but still updates
     * hasMoreData. A null result or hasMore false ends load-more.
     */
    private synchronized void onUserListLoaded(int loadType, ChatListInfo listInfo) {
        if (listInfo != null && listInfo.pageInfo != null) {
            // Updated before the rows change, from the same flag that picks loadMoreComplete or
            // loadMoreEnd below.
            hasMoreData = listInfo.pageInfo.enabled;
            if (loadType == -1) {
                userAdapter.setNewData(listInfo.items);
            } else if (listInfo.pageInfo.count > 0 && listInfo.items != null && listInfo.items.size() > 0) {
                if (loadType == 0) {
                    userAdapter.addData(0, listInfo.items);
                } else {
                    userAdapter.addData(listInfo.items);
                }
            }

            if (listInfo.pageInfo.enabled) {
                userAdapter.loadMoreComplete();
                // Both exits call refreshEmptyState, which needs userAdapter; the success branch
                // of the event listener creates it before calling this method.
                refreshEmptyState();
                return;
            }
        }

        userAdapter.loadMoreEnd();
        refreshEmptyState();
    }

    /**
     * Sets queryParams for the given load type and returns whether a request should be sent: -1
     * resets to the start, 1 asks for the page after the shown rows, and unknown types return
     * false.
     */
    private boolean prepareLoadPage(int loadType) {
        // Checked before anything is changed, so a refused page request leaves queryParams and
        // isHeadLoad as they were.
        if (loadType == 1 && !hasMoreData) {
            return false;
        }

        queryParams.setLoadType(loadType);
        switch (loadType) {
            case 0: //下拉
                isHeadLoad = true;
                queryParams.offset = 0;
                if (queryParams.offset > 0) {
                    ChatItem bbsInfo = (ChatItem) userAdapter.getItem(0);
                    if (bbsInfo != null) {
                        queryParams.lastId = bbsInfo.id;
                    }
                } else {
                    return false;
                }
                break;
            case -1: //重置
                isHeadLoad = false;
                queryParams.offset = 0;
                queryParams.lastId = 0L;
                break;
            case 1: //翻页
                isHeadLoad = false;
                // With 20 rows, offset becomes 20 and lastId becomes the id of the item at index
                // 19; with no rows the method returns false.
                queryParams.offset = getUserCount();
                queryParams.lastId = 0L;
                if (queryParams.offset > 0) {
                    int count = getUserCount();
                    if (count > 0) {
                        ChatItem bbsInfo = (ChatItem) userAdapter.getItem(count - 1);
                        if (bbsInfo != null) {
                            queryParams.lastId = bbsInfo.id;
                        }
                    }
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private int getUserCount() {
        // Returns 0 before the first successful load, while userAdapter is still null, and for an
        // empty data list.
        if (userAdapter != null) {
            List<ChatItem> list = userAdapter.getData();
            if (list != null && list.size() > 0) {
                return list.size();
            }
        }
        return 0;
    }

    private void showItemMenu(final int position, UserProfile sender) {
        // Offers a single delete option; the user is stored as the dialog tag and read back in the
        // operate callback.
        ArrayList<DialogButton> menus = new ArrayList<>(2);
        menus.add(new DialogButton(1, R.string.menu_del));
        ListSelectDialog dialog = new ListSelectDialog(getBaseActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTag(sender);
        dialog.setItemsWithOption(menus, true);
        dialog.setOperateListener(new ListSelectDialog.OnOperateListener() {
            @Override
            public void onOperate(int buttonId, ListSelectDialog listSelectDialog, Object param1, Object Param2) {
                final UserProfile target = (UserProfile) listSelectDialog.getTag();
                if (buttonId == 1) {
                    loadingDialog();
                    // updateParams is shared, so selected is set to false before each call; the
                    // target's timestamp, as a string, is the tag passed to updateRelationByTag.
                    updateParams.selected = false;
                    // 删除关系
                    EventDispatcher dispatch = new EventDispatcher();
                    dispatch.setCallback(new EventCallback() {
                        @Override
                        public void onEvent(EventMessage event) {
                            EventMessage result = UserApi.updateRelationByTag(String.valueOf(target.timestamp), updateParams);
                            loadingDialog.dismiss();
                            // Results go to messageHandler instead of changing the adapter here:
                            // message 2 with the row position on success, message 1 with the error
                            // text otherwise.
                            if ((Boolean) result.getFirst() == true) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(2, position)); //删除UI
                            } else {
                                messageHandler.sendMessage(messageHandler.obtainMessage(1, result.getSecond()));
                            }
                        }
                    });
                    dispatch.dispatchDeferred();
                }
            }
        });
        dialog.show();
    }

    private ToastBuilder loadingDialog;

    /**
     * The loading toast is created once and reused for every removal; the removal callback
     * dismisses it.
     */
    private void loadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(this.getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.showForSeconds(0);
    }
}
