/*
 * Shows a paged list of users tied to one work id, choosing the list request and title from a view
 * type of 1 to 5. bindData reads the type and id from the launching intent, rejects invalid ones,
 * sets up the views and starts a refresh, then fills the title and article header 500 ms later.
 * Each request runs through a new EventDispatcher whose callback sees two kinds of message: a
 * non-sticky one that builds and enqueues the request, and a sticky one carrying a success flag
 * and either a ChatListInfo or an error text. The adapter is created on the first successful
 * reply. requestParams and hasMore carry paging state between prepareLoadParam, the load-more
 * listener and applyPage.
 */
package com.torleto.client.ui.pages;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.article.FeedItem;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.PhotoParamInfo;
import com.torleto.client.service.ContentApi;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.RecordApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.WorkUserListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.PaperTitleFlagList;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class WorkUserListView extends BaseDialogPresenter {
    /**
     * Placeholder linked to the list; it shows loading, an error with a tap-to-retry, or the empty
     * message.
     */
    private EmptyDataDuideUser emptyDataGuide = null;
    /**
     * Stays null until the first successful reply, so code that reads it checks for null first.
     */
    private WorkUserListAdapter adapter = null;
    private RecyclerView recyclerView;
    private TextView titleText;

    RelativeLayout articleLayout = null;
    /**
     * Selects both the request in buildDataRequest and the title in loadTitleAndData; any value
     * outside 1 to 5 finishes the activity.
     */
    private int type = 0;
    /**
     * Used only as the default when the intent has no "id" extra.
     */
    private long workId = 0;
    /**
     * Copied from the last page's enabled flag; when false, prepareLoadParam refuses further
     * load-more requests.
     */
    private boolean hasMore = true;
    /**
     * Set just before the activity finishes for an unknown type, so the data callback stops
     * enqueuing work.
     */
    private boolean exitPending = false;
    private String title = "";
    /**
     * When true, the title bar and article header are hidden and a type given by setType is kept
     * instead of the intent value.
     */
    boolean embedded = false;

    /**
     * Built in bindData as PhotoParamInfo for types 3 to 5, because buildDataRequest casts it to
     * that class for those types.
     */
    protected PageParamInfo requestParams = null;

    public WorkUserListView(BaseActivity mainActivity) {
        this(mainActivity, false);
    }

    public WorkUserListView(BaseActivity mainActivity, boolean embedded) {
        super(mainActivity);
        this.embedded = embedded;
    }

    /**
     * Must be called before bindData to have any effect, and is ignored whenever the intent
     * carries an "id".
     */
    public void setWorkId(long workId) {
        this.workId = workId;
    }
    /**
     * Honoured only for embedded views and only when the value is at least 1.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void bindData(Object data) {
        // Set first so ensureLoaded never binds twice, even when validation below finishes the
        // activity.
        loaded = true;
        inflateLayout(R.layout.view_work_user_list);
        // For example, an embedded view given setType(3) keeps 3, while a non-embedded view always
        // reads "type" from the intent, defaulting to 0.
        if (!embedded || type < 1) {
            type = getIntent2().getIntExtra("type", 0);
        }
        if (type == 3 || type == 4 || type == 5) {
            requestParams = new PhotoParamInfo();
        } else {
            requestParams = new PageParamInfo();
        }
        // The intent's "id" wins, with workId as its default.
        requestParams.id = getIntent2().getLongExtra("id", workId);

        // On a bad id or type, initViews is never reached, so the view fields stay null.
        if (requestParams.getId() <= 0  || type <= 0) {
            DialogHelper.showTipById(getBaseActivity(), R.string.work_userlist_error);
            getBaseActivity().finish();
            return;
        }

        initViews();
        startRefresh();

        // The header is filled 500 ms after the first request is started; it depends on titleText,
        // which initViews has set by then.
        postDelayed2(new Runnable(){
            @Override
            public void run(){
                loadTitleAndData();
            }
        }, 500);
    }

    private boolean loaded = false;
    /**
     * Lets callers that create the view lazily bind it once on demand.
     */
    public void ensureLoaded() {
        if (!loaded)
            bindData(null);
    }

    private void initViews() {
        emptyDataGuide = (EmptyDataDuideUser) findView(R.id.rv_user_list_duide);
        recyclerView = (RecyclerView) findView(R.id.rv_user_list);
        titleText = (TextView) findView(R.id.bar_title_text);
        articleLayout = (RelativeLayout) findView(R.id.rl_article_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseActivity(), 1);
        dividerItemDecoration.setDrawTop(true);
        recyclerView.addItemDecoration(dividerItemDecoration);

        emptyDataGuide.setLinkedView(recyclerView);
        emptyDataGuide.clear();
        // A tap on the placeholder retries with the current requestParams, keeping whichever load
        // type was prepared last.
        emptyDataGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        findView(R.id.bar_title_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().finish();
            }
        });
        if (embedded) {
            articleLayout.setVisibility(View.GONE);
            findView(R.id.bar_title_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Types 1 and 2 also parse the intent's "info" JSON into a FeedItem or an ItemDetail for the
     * article header; types 3 to 5 set only the title.
     */
    void loadTitleAndData() {
        switch (type) {
            case 1:
                title = UiUtils.getString(R.string.work_userlist_thinker);
                titleText.setText(title + UiUtils.getString(R.string.work_userlist_name));
                String json = getIntent2().getStringExtra("info");
                FeedItem articleItem = JsonUtils.parseObject(json, FeedItem.class);
                bindArticleInfo(articleItem);
                break;
            case 2:
                title = UiUtils.getString(R.string.work_userlist_praise);
                titleText.setText(title + UiUtils.getString(R.string.work_userlist_name));
                String json1 = getIntent2().getStringExtra("info");
                ItemDetail itemDetail = JsonUtils.parseObject(json1, ItemDetail.class);
                bindArticleInfo(itemDetail);
                break;
            case 3:
                title = UiUtils.getString(R.string.work_userlist_praise);
                titleText.setText(title+UiUtils.getString(R.string.work_userlist_name));
                break;
            case 4:
                title = UiUtils.getString(R.string.work_userlist_praise);
                titleText.setText(title+UiUtils.getString(R.string.work_userlist_name));
                break;
            case 5:
                title = UiUtils.getString(R.string.work_userlist_praise);
                titleText.setText(title+UiUtils.getString(R.string.work_userlist_name));
                break;
            default:
                // Set before finishing so any pending data callback does not enqueue another
                // request.
                exitPending = true;
                getBaseActivity().finish();
                break;
        }
    }

    /**
     * A null object returns early and the header is never made visible; otherwise each flag whose
     * value is 1 is shown, the title is set and the header becomes visible.
     */
    void bindArticleInfo(Object object) {
        if (object == null)
            return;
        if (object instanceof FeedItem) {
            FeedItem info = (FeedItem) object;
            if (info != null) {
                PaperTitleFlagList flagList = (PaperTitleFlagList) findView(R.id.tv_article_tag);
                if (info.isRecomm == 1)
                    flagList.showRecommFlag();
                if (info.isTop == 1)
                    flagList.showTopFlag();
                if (info.isFine == 1)
                    flagList.showFindFlag();

                FaceHelper.setDefaultText((TextView) findView(R.id.tv_article_title), info.title);
            } else {
                String title = getIntent2().getStringExtra("title");
                if (!TextUtils.isEmpty(title)) {
                    FaceHelper.setDefaultText((TextView) findView(R.id.tv_article_title), title);
                } else
                    return;
            }
            articleLayout.setVisibility(View.VISIBLE);
        }
        else if (object instanceof ItemDetail) {
            ItemDetail info = (ItemDetail) object;
            if (info != null) {
                PaperTitleFlagList flagList = (PaperTitleFlagList) findView(R.id.tv_article_tag);
                if (info.isRecomm == 1)
                    flagList.showRecommFlag();
                if (info.isTop == 1)
                    flagList.showTopFlag();
                if (info.isFine == 1)
                    flagList.showFindFlag();

                FaceHelper.setDefaultText((TextView) findView(R.id.tv_article_title), info.title);
            } else {
                String title = getIntent2().getStringExtra("title");
                if (!TextUtils.isEmpty(title)) {
                    FaceHelper.setDefaultText((TextView) findView(R.id.tv_article_title), title);
                } else
                    return;
            }
            articleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A refresh resets offset and lastId to 0 before requesting, so the reply replaces the list.
     */
    private void startRefresh() {
        emptyDataGuide.clear();
        emptyDataGuide.setVisibility(View.VISIBLE);
        prepareLoadParam(REQUEST_REFRESH);
        requestData();
    }

    /**
     * Returns 0 when there is no adapter or its data list is null or empty.
     */
    private int getAdapterItemCount() {
        int count = 0;
        if (adapter != null) {
            List<ChatItem> items = adapter.getData();
            if (items != null && items.size() > 0) {
                count = items.size();
            }
        }
        return count;
    }

    /**
     * Stored as the load type in requestParams; applyPage replaces the list for -1 and appends for
     * 1.
     */
    private static final int REQUEST_REFRESH = -1;
    private static final int REQUEST_LOADMORE = 1;
    /**
     * The same listener handles both callbacks; the first message builds the request, and a later
     * sticky message delivers its result.
     */
    private void requestData() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(dataEventListener, dataEventListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback dataEventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // buildDataRequest may finish the activity for an unknown type, so exitPending is
            // checked before anything is enqueued.
            if (msg.sticky == false) {
                EventMessage work = buildDataRequest();
                if (exitPending)
                    return;
                msg.getDispatcher().enqueue(work);
                msg.getDispatcher().sendToHandler();
            } else {
                // getFirst holds the success flag; a message without it is ignored.
                if (msg.getFirst() == null)
                    return;

                if (msg.getFirst().equals(Boolean.valueOf(false))) {
                    // With nothing shown yet, the error goes into the placeholder with a retry
                    // hint; otherwise it appears as a tip and loadMoreFail lets the footer retry.
                    if (adapter == null || adapter.getDataCount() <= 0) {
                        if (msg.getSecond() == null)
                            emptyDataGuide.setMessage(UiUtils.getString(R.string.http_network_response));
                        else
                            emptyDataGuide.setMessage(msg.getSecond().toString());
                        emptyDataGuide.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                        emptyDataGuide.setDuideType(1, false);
                    } else {
                        if (msg.getSecond() == null)
                            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.http_network_response));
                        else
                            DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                        adapter.loadMoreFail();
                    }
                }
                else if (msg.getFirst().equals(Boolean.valueOf(true))) {
                    ChatListInfo info = (ChatListInfo)msg.getSecond();

                    // The adapter is created on the first success and binds its load-more listener
                    // to recyclerView.
                    if (adapter == null) {
                        adapter = new WorkUserListAdapter(getBaseActivity(), null,false);
                        adapter.setOnItemClickListener(itemClickListener);
                        adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    // Passes the load type saved in requestParams, not the view type, to decide
                    // how rows merge.
                    applyPage(requestParams.getLoadType(), info);
                }
            }
        }
    };

    /**
     * The parameter is the load type. A reply without pageInfo ends load-more. Rows are merged
     * only when count is above 0 and items is non-empty: -1 replaces, 0 inserts at the top, any
     * other value appends. For example, a refresh returning 20 items with enabled true calls
     * setNewData and then loadMoreComplete, and the placeholder is hidden.
     */
    private synchronized void applyPage(int type, ChatListInfo raw) {
        if (raw == null || raw.pageInfo == null) {
            adapter.loadMoreEnd();
            updateEmptyState();
            return;
        }

        hasMore = raw.pageInfo.enabled;
        if (raw.pageInfo.count > 0 && raw.items != null && raw.items.size() > 0) {
            if (type == -1)
                adapter.setNewData(raw.items);
            else if (type == 0) {
                adapter.addData(0, raw.items);
            }
            else
                adapter.addData(raw.items);
        }
        if (raw.pageInfo.enabled) {
            adapter.loadMoreComplete();
            updateEmptyState();
        } else {
            adapter.loadMoreEnd();
            updateEmptyState();
        }
    }

    /**
     * With rows present the placeholder is hidden; otherwise it shows the empty-list message in
     * guide style 3 with no second line.
     */
    void updateEmptyState() {
        if (adapter.getDataCount() > 0) {
            emptyDataGuide.setVisibility(View.GONE);
        } else {
            int msgId = R.string.work_userlist_empty;
            String rawString = UiUtils.formatString(msgId);
            emptyDataGuide.setMessage(rawString);
            emptyDataGuide.setMessage2(0);
            emptyDataGuide.setDuideType(3, false);
        }
    }

    /**
     * Types 3 to 5 share one list endpoint and differ only in the media kind set on PhotoParamInfo
     * just before the call; an unknown type sets exitPending, finishes the activity and returns
     * null.
     */
    private EventMessage  buildDataRequest() {
        switch (type) {
            case 1:
                return ContentApi.loadListing(requestParams);
            case 2:
                return DataLoader.loadOverview(requestParams);
            case 3:
                ((PhotoParamInfo) requestParams).setPhotoType();
                return RecordApi.fetchChatList((PhotoParamInfo) requestParams);
            case 4:
                ((PhotoParamInfo) requestParams).setVideoType();
                return RecordApi.fetchChatList((PhotoParamInfo) requestParams);
            case 5:
                ((PhotoParamInfo) requestParams).setSoundType();
                return RecordApi.fetchChatList((PhotoParamInfo) requestParams);
        }
        exitPending = true;
        getBaseActivity().finish();
        return null;
    }

    /**
     * Returns whether a request should be sent. Load-more is refused when hasMore is false or the
     * list is empty; otherwise offset is the current row count and lastId the id of the last row.
     * For example, 20 rows ending with id 9876 give offset 20 and lastId 9876.
     */
    private boolean prepareLoadParam(int type) {
        if (type == REQUEST_LOADMORE && !hasMore)
            return false;
        // Stored before any branch so applyPage later sees which kind of load the reply belongs
        // to.
        requestParams.setLoadType(type);
        if (type == REQUEST_REFRESH) {
            requestParams.offset = 0;
            requestParams.lastId = 0;
            return true;
        }

        if (type == REQUEST_LOADMORE) {
            requestParams.offset = getAdapterItemCount();
            requestParams.lastId = 0;
            if (requestParams.offset <= 0)
                return false;

            int count = getAdapterItemCount();
            if (count > 0) {
                ChatItem item = (ChatItem) adapter.getItem(count - 1);
                if (item != null)
                    requestParams.lastId = item.id;
            }
            return true;
        } else
            return false;
    }

    /**
     * When prepareLoadParam refuses, the footer is ended instead of sending a request.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            boolean isLoad = prepareLoadParam(REQUEST_LOADMORE);
            if (isLoad)
                requestData();
            else
                adapter.loadMoreEnd(true);
        }
    };

    /**
     * Opens the sender's user info through the deep-link router; a null item at the clicked
     * position is ignored.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            ChatItem item = (ChatItem) baseQuickAdapter.getItem(position);
            if (item != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(item.sender, 0));
            }
        }
    };
}
