/*
 * Shows a paged list of topics with pull-to-refresh, load-more, an empty or guide view, and
 * follow/unfollow buttons. Call setParams before bindData or loadIfNeeded, because both read
 * listParams. loadIfNeeded binds the layout lazily and starts the first request; later requests
 * come from the refresh layout, the adapter's load-more hook or a tap on the empty view.
 * requestPage puts the sort mode and cursor into requestParams. requestTopics then runs
 * DataLoader.loadPagedList through an EventDispatcher, and handleResult merges the response
 * according to the stored sort. loadState and lastRequestTime are shared across these steps to
 * decide when to load and when to drop a stale response.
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
import com.torleto.client.service.DataLoader;
import com.torleto.client.callback.ModelCallback;
import com.torleto.client.callback.ResultCallback;
import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.model.item.ItemSet;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.coterie.CoterieTopicAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class TopicListPage extends BaseUiView {
    protected RecyclerView topicList;
    protected EmptyDataDuideUser emptyView;
    protected ViewPagerSwipeRefreshLayout refreshLayout;

    protected CoterieTopicAdapter topicAdapter;
    /**
     * items is the same list instance handed to the adapter in initAdapter; info keeps the last
     * response's paging data (count, enabled, lastTime, limit).
     */
    public ItemSet topicData = null;
    /**
     * Its type selects the request action, the follow button and the empty-view messages (type 1
     * gets the follow guide); its id becomes the request id on first load.
     */
    public ItemEntry listParams = null;
    protected PageParamInfo requestParams = new PageParamInfo();
    private boolean loadMoreReset = false;
    private boolean firstLoad = true;
    /**
     * 0 means nothing loaded or the last load failed, 1 means a request is running, and 2 means
     * the last request succeeded; loadIfNeeded only starts a request at 0.
     */
    public int loadState = 0;
    /**
     * Set by resetPaging; a background load compares its captured copy against this to detect a
     * reset made while it ran.
     */
    private long lastRequestTime = 0;
    private long coterieId = 0;
    boolean isRefresh = false;
    /**
     * 1 sends item clicks to topicClickListener; 2 opens the topic page and shows follow buttons
     * for type-1 lists; other values ignore item clicks.
     */
    private int listType = 2;
    boolean inited = false;
    /**
     * Set true only after a failed load left the list empty; a tap on the empty view's type-3 area
     * then retries instead of opening topic creation.
     */
    boolean showFollowHint = false;
    public TopicListPage(BaseActivity activity, int listType) {
        super(activity);
        this.listType = listType;
    }

    /**
     * The argument is ignored. Views must be found before initAdapter attaches the adapter to
     * topicList, and inited stops loadIfNeeded from inflating a second time.
     */
    @Override
    public void bindData(Object bindData) {
        inflateLayout(R.layout.circle_topic_list);
        initViews();
        initAdapter();
        bindListeners();
        inited = true;
    }

    private void initViews() {
        topicList = (RecyclerView) findView(R.id.topic_list);
        topicList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        topicList.addItemDecoration(new DividerItemDecoration(getBaseActivity(), 1));

        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.circleTopicRefreshLayout);
        // Hides topic creation for user and comm lists; this takes effect only if setParams ran
        // before binding.
        if (listParams != null && (listParams.type == 1 || listParams.type == 2))
            findView(R.id.tv_createTopic).setVisibility(View.GONE);
        emptyView = (EmptyDataDuideUser) findView(R.id.topic_list_load);
        emptyView.setLinkedView(refreshLayout);
    }


    /**
     * The adapter is created on topicData.items, so setNewList's in-place edits of that list are
     * what the adapter shows.
     */
    private void initAdapter() {
        topicData = new ItemSet();
        topicData.items = new ArrayList<>();
        if (topicAdapter == null) {
            topicAdapter = new CoterieTopicAdapter(topicData.items, listType);
            topicAdapter.setSelectedId(coterieId);
            if (listType == 2) {
                // listParams must already be set at this point when listType is 2.
                topicAdapter.setShowFollow(listParams.type == 1);
            }
            topicAdapter.openLoadAnimation();
            topicAdapter.setOnLoadMoreListener(loadMoreListener, topicList);
            topicList.setAdapter(topicAdapter);
        } else {
            topicAdapter.notifyDataSetChanged();
        }
        topicAdapter.setOnItemChildClickListener(followClickListener);
        topicAdapter.setOnItemClickListener(itemClickListener);
    }

    /**
     * Passes the list's id and name to the create-topic view; needs listParams.
     */
    public  void openCreateTopic(){
        Intent intent = IntentFactory.idNameIntent(listParams.id, listParams.name);
        ViewNavigator.getInstance().startView(ViewType.VCreateTopic, getBaseActivity(), intent);

    }
    private void bindListeners() {
        refreshLayout.setOnRefreshListener(refreshListener);
        findView(R.id.tv_createTopic).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openCreateTopic();
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A duide type of 2 is the follow guide, and taps on it do nothing. On the type-3
                // area the tap retries after a failure or opens creation; any other area clears
                // the view and reloads with the current params.
                int viewType = emptyView.getViewType(v);
                if(emptyView.getDuideType()==2)
                    return;
                if (viewType==3) {
                    if (showFollowHint) {
                        // Sort -1 sends the response to setNewList, which replaces the whole list.
                        requestPage(-1);
                        requestTopics();
                    } else
                        openCreateTopic();
                } else {
                    emptyView.clear();
                    requestTopics();
                }
            }
        });
    }

    public void setParams(ItemEntry queryParam) {
        this.listParams = queryParam;
        // A type outside 0..2 leaves the previously set action unchanged.
        switch (listParams.type) {
            case 0:
                requestParams.setAction("coterie");
                break;
            case 1:
                requestParams.setAction("user");
                break;
            case 2:
                requestParams.setAction("comm");
                break;
        }
    }

    /**
     * An empty list or a missing adapter gives 0, and so does a single topic; 5 topics give 4.
     */
    private int getLastPosition() {
        if (topicAdapter == null || topicAdapter.getTopicCount() <= 0)
            return 0;
        return topicAdapter.getTopicCount() - 1;
    }

    public TopicInfo getFirstItem() {
        // getLastPosition is never negative, so this always asks the adapter for item 0.
        if (getLastPosition() >= 0)
            return topicAdapter.getItem(0);
        return null;
    }

    /**
     * With 5 topics this returns item 3; with 0 or 1 topic it returns null, and the next-page
     * cursor becomes 0.
     */
    public TopicInfo getItemBeforeLast() {
        if (getLastPosition() > 0)
            return topicAdapter.getItem(getLastPosition() - 1);
        return null;
    }

    /**
     * Changing lastRequestTime makes any load still running discard its response; loadState 0 lets
     * loadIfNeeded request again.
     */
    void resetPaging() {
        lastRequestTime = System.currentTimeMillis();
        requestParams.offset = 0;
        requestParams.lastId = 0;
        requestParams.page = 0;
        loadState = 0;
    }

    /**
     * Can be called repeatedly, since it binds only once and copies listParams.id only on the
     * first call. After a success (loadState 2) or while a request runs (1), it does not reload.
     */
    public void loadIfNeeded() {
        if (!inited)
            bindData(null);
        if (firstLoad) {
            requestParams.id = listParams.id;
            resetPaging();
        }
        firstLoad = false;
        if (loadState == 0) {
            loadState = 1;
            // With type -1, requestPage always returns true, so its result is not checked.
            requestPage(-1);
            requestTopics();
        }
    }

    /**
     * For a type-1 list with no topics this shows the follow guide with duide type 2, which makes
     * the empty view ignore taps.
     */
    public void updateEmptyView() {
        if (topicAdapter==null)
            return;
        if (loadState==2)
            topicAdapter.notifyDataSetChanged();
        emptyView.setVisibility(topicAdapter.getTopicCount() > 0 ? View.GONE : View.VISIBLE);
        if (listParams.type == 1&&topicAdapter.getTopicCount()<=0) {
            showFollowHint = false;
            emptyView.setMessage(R.string.duide_user_follow_topic);
            emptyView.setMessage2(0);
            emptyView.setDuideType(2,false);
        }
    }

    // type: -1 initial load, 0 pull to refresh, 1 next page
    private boolean requestPage(int type ) {
        // Returning false means no request should be made. For example, a next-page call with
        // info.enabled false and lastTime two minutes ago returns false, and the load-more
        // listener then ends loading.
        if (type == 1 && topicData.info != null && !topicData.info.enabled) {
            // paging is skipped for five minutes after the last update
            if (System.currentTimeMillis() - topicData.info.lastTime <= 300000L)
                return false;
        }
        // handleResult reads this sort back when the response arrives, to choose between
        // replacing, appending or starting a new list.
        requestParams.setSort(type);
        // The page version returned by the last response is sent back with the next request.
        if (topicData != null && topicData.info != null) {
            requestParams.setVersion(topicData.info.limit);
        }
        switch (type) {
            case -1:
                isRefresh = false;
                requestParams.offset = 0;
                requestParams.lastId = 0;
                break;
            case 0:
                isRefresh = true;
                requestParams.offset = 0;
                // The refresh cursor is the first item's updateAt, or 0 when the list is empty.
                requestParams.lastId = getCursorTime(type);
                break;
            case 1:
                isRefresh = false;
                // With 20 topics the offset is 19, and lastId is item 18's updateAt.
                requestParams.offset = getLastPosition();
                requestParams.lastId = getCursorTime(type);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Sort 0 replaces, 1 appends, and -1 starts a new list. The empty view then follows only the
     * size of this response's items.
     */
    private void handleResult(ItemSet result) {
        if (requestParams.getSort() == 0) {
            replaceList(result);
        } else if (requestParams.getSort() == 1) {
            appendList(result);
        } else
            setNewList(result);
        if (result.items != null  && result.items.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * A refresh with count > 0 swaps in the new items; otherwise load-more is marked as ended.
     */
    private synchronized void replaceList(ItemSet loadResult) {
        topicData.info = loadResult.info;

        if (topicData.info.count > 0
                && loadResult.info != null) {
            topicAdapter.replaceData(loadResult.items);
            topicAdapter.loadMoreComplete();
        } else {
            topicAdapter.loadMoreEnd(true);
        }
    }

    /**
     * A page with count 0 or null items marks load-more as ended instead of adding anything.
     */
    private synchronized void appendList(ItemSet loadResult) {
        topicData.info = loadResult.info;

        if (topicData.info.count > 0
                && loadResult.items != null) {
            topicAdapter.addData(loadResult.items);
            topicAdapter.loadMoreComplete();
        } else {
            topicAdapter.loadMoreEnd(true);
        }
    }

    /**
     * Empties and refills the shared list in place before giving it to the adapter. An empty
     * result shows duide type 3 with showFollowHint false, so a tap on the type-3 area opens topic
     * creation.
     */
    private synchronized void setNewList(ItemSet loadResult) {
        topicData.info = loadResult.info;
        topicData.items.clear();

        if (topicData.info.count > 0
                && loadResult.items != null) {
            topicData.items.addAll(loadResult.items);
            topicAdapter.setNewData(topicData.items);
            loadMoreReset = false;
            topicAdapter.loadMoreComplete();
        } else {
            topicAdapter.loadMoreEnd(true);
            topicAdapter.notifyDataSetChanged();
        }
        if (topicAdapter.getTopicCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            if (listParams.type == 1) {
                showFollowHint = false;
                emptyView.setMessage(R.string.duide_user_follow_topic);
                emptyView.setMessage2(0);
                emptyView.setDuideType(3,false);
            } else {
                showFollowHint = false;
                emptyView.setMessage(R.string.coterie_topic_empty);
                emptyView.setMessage2(R.string.coterie_topic_empty_go);
                emptyView.setDuideType(3,false);
            }
        }
    }

    /**
     * The same callback serves both the background stage and the result stage of the new
     * dispatcher.
     */
    private void requestTopics() {
        loadState = 1;
        emptyView.clear();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(responseListener, responseListener);
        dispatcher.dispatchDeferred();
    }
    // Called first in the background to load the page, then again with the loaded result.
    private EventCallback responseListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // A non-sticky event is the background stage, which loads with the current
            // requestParams and isRefresh.
            if (!event.sticky) {
                // The stamp is captured before the blocking load, so a resetPaging during the load
                // can be detected afterwards.
                final long curLastRequestTime = lastRequestTime;
                EventMessage responseMsg = DataLoader.loadPagedList(requestParams, isRefresh);
                // a reset during the request makes this response stale
                if (curLastRequestTime != lastRequestTime)
                    return;
                event.getDispatcher().enqueue(responseMsg);
                event.getDispatcher().sendToHandler();
                return;
            }
            if (event.getFirst() != null)
            {
                // On failure, loadState returns to 0 so loadIfNeeded can retry. An empty list
                // shows a retry message (duide 1) unless the third slot holds the code 800007,
                // which shows the follow guide (duide 2). A non-empty list only shows a tip.
                if (event.getFirst().equals(false)) {
                    loadState = 0;
                    failLoadMore();
                    if (topicAdapter.getTopicCount()<=0) {
                            int duideType=1;
                            if(event.getThird()!=null&&event.getThird() instanceof  Integer&&(Integer)event.getThird()==800007){
                                duideType=2;
                            }
                            if(duideType==1) {
                                showFollowHint = true;
                                // With no error text, the generic network message is used.
                                if(event.getSecond()==null){
                                    emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                                }else emptyView.setMessage(event.getSecond().toString());
                                emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            } else {
                                showFollowHint = false;
                                emptyView.setMessage(R.string.duide_user_follow_topic);
                                emptyView.setMessage2(0);
                            }
                            emptyView.setDuideType(duideType,false);
                        } else {
                            DialogHelper.showTip(getBaseActivity(), event.getSecond() == null ? UiUtils.getString(R.string.http_network_response) : event.getSecond().toString());
                    }
                } else if (event.getFirst().equals(true)) {
                    loadState = 2;
                    // On success, the second slot holds the loaded ItemSet.
                    ItemSet loadResult = (ItemSet) event.getSecond();
                    handleResult(loadResult);
                }
            }
            // Reached by every result-stage event, whether it succeeded, failed or had no status,
            // so the refresh spinner always stops.
            refreshLayout.finishRefresh();
        }
    };


    private void failLoadMore() {
        if (topicAdapter != null)
            topicAdapter.loadMoreFail();
    }

    BaseQuickAdapter.OnItemChildClickListener followClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
            switch (view.getId()) {
                case R.id.tv_follow:
                    // The follow request proceeds only when isLoginRequired() returns true.
                    if (isLoginRequired()) {
                        TopicInfo item = topicAdapter.getItem(position);
                        if (item == null)
                            return;
                        followTopic(item, position);
                    }
                    break;
            }
        }
    };
    /**
     * Created on first use in followTopic and dismissed by uiHandler for both outcomes.
     */
    ToastBuilder loadingDialog = null;

    /**
     * what 1 carries the sent BaseStatusParamInfo, with the row position in arg1; what 0 carries
     * the error text. followListener must be set before a follow succeeds.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int position;
            switch (msg.what) {
                case 1:
                    loadingDialog.dismiss();
                    BaseStatusParamInfo ret = (BaseStatusParamInfo) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), ret.getSelected() ? R.string.follow_success : R.string.unfollow_success);
                    position = msg.arg1;
                    topicAdapter.notifyItemChanged(position);
                    TopicInfo topicInfo = topicData.items.get(position);
                    followListener.onResult(ret.getSelected(), topicInfo);
                    break;
                case 0:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    loadingDialog.dismiss();
            }
            super.dispatchMessage(msg);
        }

    };

    // Toggles the follow state in the background and keeps the local count in step.
    private void followTopic(final TopicInfo topic, final int position) {

        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setTextRes(0);
        }
        loadingDialog.showForSeconds(0);
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage event) {
                FlagEntry flagInfo = StoreHolder.getTimerStore().getEntry(topic.id, true);
                if (flagInfo.value <= 0)
                    flagInfo.value = topic.followNum;
                BaseStatusParamInfo paramInfo = new BaseStatusParamInfo();
                paramInfo.setId(topic.id);
                paramInfo.setSelected(!flagInfo.enabled);
                paramInfo.count = flagInfo.value;
                EventMessage responseMsg = DataLoader.updateCounter(paramInfo);
                // getFirst must hold a Boolean here, or the cast fails.
                if ((Boolean) responseMsg.getFirst()) {
                    if (paramInfo.getSelected()) {
                        flagInfo.value++;
                    } else if (flagInfo.value > 0) {
                        flagInfo.value--;
                    }
                    topic.followNum = flagInfo.value;
                    Message uiMsg = uiHandler.obtainMessage(1, paramInfo);
                    uiMsg.arg1 = position;
                    uiHandler.sendMessage(uiMsg);
                    // After each successful toggle, an intent with this extra is posted on the
                    // EventBus.
                    Intent intent = new Intent();
                    intent.putExtra("nofince",168);
                    EventBus.getDefault().postTo(173,intent);
                } else {
                    // On failure, the second slot must hold the error text.
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, responseMsg.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    private ResultCallback followListener;

    public void setFollowListener(ResultCallback followListener) {
        this.followListener = followListener;
    }

    /**
     * Type 0 uses the first item and type 1 the item before the last; any other type, or no such
     * item, gives 0.
     */
    private long getCursorTime(int type) {
        TopicInfo cursorPos;
        if (type == 0) {
            cursorPos = getFirstItem();
            if (cursorPos != null)
                return cursorPos.updateAt;
        } else if (type == 1) {
            cursorPos = getItemBeforeLast();
            if (cursorPos != null)
                return cursorPos.updateAt;
        }
        return 0;
    }

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // Both branches make the same next-page request; when requestPage refuses, as when
            // throttled, load-more is shown as ended.
            if (!loadMoreReset) {
                if (requestPage(1)) {
                    requestTopics();
                } else
                    topicAdapter.loadMoreEnd(true);
            } else {
                loadMoreReset = false;
                if (requestPage(1)) {
                    requestTopics();
                } else
                    topicAdapter.loadMoreEnd(true);
            }
        }
    };

    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        @Override
        public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
            // requestPage(0) always returns true, so a pull always starts a request.
            if (requestPage(0)) {
                requestTopics();
            } else
                refreshLayout.finishRefresh();
        }
    };

    private void handleItemClick(int position) {
        TopicInfo item = topicAdapter.getItem(position);
        if (item == null)
            return;
        // All rows are redrawn before topicClickListener is told about the clicked topic.
        topicAdapter.notifyDataSetChanged();
        if (topicClickListener != null)
            topicClickListener.onModelUpdated(item);
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            if (listType == 1) {
                handleItemClick(position);
                return;
            }
            if (listType == 2) {

                // The position indexes topicData.items, the list shared with the adapter.
                Intent intent = IntentFactory.topicWithInfoIntent(topicData.items.get(position));
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.ui_coteric_topic, intent);
            }
        }
    };

    public void setCoterieId(long coterieId, boolean redraw) {
        // An unchanged id does nothing. Set before the adapter exists, the id is stored and
        // applied in initAdapter; redraw false leaves the rows as drawn.
        if (this.coterieId == coterieId)
            return;
        this.coterieId = coterieId;
        if (topicAdapter != null) {
            topicAdapter.setSelectedId(this.coterieId);
            if (redraw)
                topicAdapter.notifyDataSetChanged();
        }
    }

    private ModelCallback topicClickListener;

    public void setTopicClickListener(ModelCallback topicClickListener) {
        this.topicClickListener = topicClickListener;
    }
}
