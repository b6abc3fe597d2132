/*
 * Shows an article's comment list beneath its header, together with its creation time, location,
 * interest ("think") count and the avatars of users who marked it. The host page passes itself to
 * bindData, which inflates the layout and sets up the comment query. The first non-null article
 * given to setArticle then binds views and listeners and starts two requests: one for the first
 * comment page and one for the thinker list. Both requests, and the think and praise toggles, run
 * through EventDispatcher callbacks, and UI changes after a toggle go through uiHandler. Paging
 * state is shared in commentQuery, hasMore, pageState and requestId, so reloads, load-more and
 * sort or filter changes all reset or advance the same query.
 */
package com.torleto.client.ui.article.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ProfileCache;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.service.ContentApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.comment.CommentListApapter;
import com.torleto.client.ui.comment.ValueHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.CommentHeaderLayout;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.RecyclerViewExt;
import com.torleto.client.widget.UserHeaderOverlyList;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
* 文章评论列表。
*/
public class ArticleDetailView extends BaseUiView {

    /**
     *  给服务器的ID
     */
    public long articleId;

    /**
     * Holds the article's uid once setArticle sees a positive one. The comment header's filter
     * event copies it into commentQuery.uid and puts 0 back when the filter is turned off.
     */
    private long lastId = 0;

    private UserHeaderOverlyList thinkerList = null;

    /**
     * Set by bindData. bindViews and several listeners dereference host and host.scrollView, so
     * bindData must run before the first setArticle.
     */
    ArticleDetailPage host = null;

    public ArticleDetailView(BaseActivity activity, long anArticleId) {
        super(activity);
        this.articleId = anArticleId;
    }

    /**
     * Shared request parameters for every comment load. preparePaging fills in sort, offset and
     * lastId, and the header listener changes uid and topic mode, so each reload sends whatever
     * was set last.
     */
    protected NewOldParamInfo commentQuery = new NewOldParamInfo();

    private LinearLayout headerView;
    private LinearLayout commentControl;
    private CommentHeaderLayout commentHeader;
    public RecyclerViewExt recyclerView;
    /**
     * Taken from the last response's info.enabled. When false, preparePaging refuses to page
     * forward, though a -1 reset still goes through.
     */
    private boolean hasMore = true;
    private LinearLayoutManager layoutManager;

    CommentListApapter commentAdapter;

    private ChatSessionInfo article;

    EmptyDataDuideUser emptyView;

    private TextView locationText, createTimeText, thinkCountText;
    private ImageView thinkIcon;


    /**
     * Timestamp of the latest reloadComments call; listListener drops responses carrying an older
     * stamp.
     */
    long requestId = 0;
    /**
     * Set to 1 while a comment request is in flight, and back to 0 when its current result arrives
     * or when the header or refresh receiver resets it. The load-more listener only starts a new
     * page when it is 0.
     */
    private int pageState = 0;


    @Override
    public void bindData(Object data) {
        // The data object must be the owning ArticleDetailPage; the cast fails on anything else.
        this.host = (ArticleDetailPage) data;
        inflateLayout(R.layout.view_article_comment);
        // Default query: the mode set by markNewTopic, scoped to this article's id.
        commentQuery.markNewTopic();
        commentQuery.setTopicId(articleId);
        registerRefreshReceiver();
    }

    /**
     * Synchronized with handleComments. Only the first non-null article wires the views and starts
     * loading; later articles just replace the stored one and refresh the header. Passing null
     * keeps the current article and still refreshes the header if one exists.
     */
    public synchronized void setArticle(ChatSessionInfo anArticle) {
        if (anArticle != null) {
            if (this.article == null) {
                this.article = anArticle;
                bindViews();
                bindListeners();
                // Resets offset and lastId so the first load starts from the top.
                preparePaging(-1);// prepare commentQuery
                reloadComments();
                subscribeDetail();
            } else
                this.article = anArticle;

            // A uid of 0 or less leaves lastId at its previous value.
            if (article.uid > 0)
                lastId = article.uid;
        }

        if (this.article == null)
            return;

        refreshHeader();
    }

    private void bindViews() {
        headerView = (LinearLayout) this.findView(R.id.ll_headerView);
        commentControl = (LinearLayout) this.findView(R.id.rl_comment_control);
        commentHeader = (CommentHeaderLayout) this.findView(R.id.user_comment_header_lyout);
        recyclerView = (RecyclerViewExt) this.findView(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity(), LinearLayoutManager.VERTICAL));
        // The list is given the full screen height, and the host scroll view is told that height
        // and handed the list through setChildEventSwitchViewGroup.
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = ScreenAdapter.screenHeight;
        recyclerView.setLayoutParams(params);

        host.scrollView.setSmallCheckHeight(params.height);
        host.scrollView.setChildEventSwitchViewGroup(recyclerView);


        createTimeText = (TextView)this.findView(R.id.tv_createat);
        this.locationText = (TextView) this.findView(R.id.tv_location);

        thinkIcon = (ImageView) this.findView(R.id.iv_think);
        thinkCountText = (TextView) this.findView(R.id.tv_think);
        thinkerList = (UserHeaderOverlyList) this.findView(R.id.ll_thinker_list);
        emptyView = (EmptyDataDuideUser)this.findView(R.id.rv_list_empty_duide);
        // Links the empty view to the list and starts it cleared until the first response decides
        // what it shows.
        emptyView.setLinkedView(recyclerView);
        emptyView.clear();
    }

    private void refreshHeader() {
        if (article != null) {
            this.createTimeText.setText(DateUtils.formatDateFromSeconds(article.createAt));
            // The shown count and icon state come from the shared counter store keyed by
            // articleId, with the article's thinkNum passed in alongside.
            thinkCountText.setText(String.valueOf(MixedStores.getCounterStore().getCount(articleId, article.thinkNum)));
            setThinkIcon(MixedStores.getCounterStore().isActive(articleId));
            // An empty or missing location shows the hide-location text instead.
            if (StringUtils.isEmptySafe(article.location)) {
                this.locationText.setText(R.string.loction_text_hide);
            } else {
                this.locationText.setText(article.location);
            }
        } else {
            this.locationText.setText("");
        }
    }

    private void bindListeners() {
        // Tapping the empty view retries from the first page.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.clear();
                preparePaging(-1);
                reloadComments();
            }
        });
        // One listener serves two actions: the think icon and count toggle the think state, and
        // the location icon and text open the article.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_think:
                        toggleThink();
                        break;
                    case R.id.tv_think:
                        toggleThink();
                        break;
                    case R.id.iv_location:
                    case R.id.tv_location:
                        openArticle();
                        break;
                }
            }
        };
        this.headerView.setOnClickListener(onClickListener);
        this.locationText.setOnClickListener(onClickListener);
        ((View) this.findView(R.id.iv_location)).setOnClickListener(onClickListener);
        thinkIcon.setOnClickListener(onClickListener);
        thinkCountText.setOnClickListener(onClickListener);

        // Fires on the next layout pass; layoutListener removes itself after one use.
        commentControl.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        this.thinkerList.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int event, Object data) {
                // Opens the user list for this article, falling back to an empty title when no
                // article is stored.
                String articleTitle = article != null ? article.title : "";
                Intent intent = IntentFactory.titledInfoIntent(articleId, articleTitle, article);
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.ui_work_user_list, intent);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list stops the host's keyboard switch control. Returning false
                // leaves the event for the list to handle.
                if (host.getKeyboardSwitchControl() != null) {
                    host.getKeyboardSwitchControl().onStop();
                }
                return false;
            }
        });

        commentHeader.setListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int event, Object data) {
                // Event 0 toggles the uid filter, with data as a Boolean, and event 1 switches
                // sort mode from getSortModel. Both reset pageState and reload from the first
                // page, so the new results replace the list.
                if (event == 0) {
                    commentQuery.uid = ((Boolean) data) ? lastId : 0;
                    pageState = 0;
                    preparePaging(-1);
                    reloadComments();
                } else if (event == 1) {
                    if (commentHeader.getSortModel())
                        commentQuery.markNewTopic();
                    else
                        commentQuery.markOldTopic();
                    pageState = 0;
                    preparePaging(-1);
                    reloadComments();
                }
            }
        });

    }// bindListeners

    /**
     * Created lazily on the first response. The load-more listener is attached to recyclerView, so
     * this needs bindViews to have run.
     */
    private void initAdapter() {
        if (commentAdapter == null) {
            commentAdapter = new CommentListApapter(this.getBaseActivity(), 0);
            commentAdapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
            commentAdapter.setListener(this.itemActionListener);
            commentAdapter.setOnItemClickListener(itemClickListener);
            recyclerView.setAdapter(commentAdapter);
        }
    }

    /**
     * One-shot fetch of the users who marked the article; both phases go to detailListener.
     */
    private void subscribeDetail() {
        EventDispatcher pipe = new EventDispatcher();
        pipe.setCallbacks(detailListener, detailListener);
        pipe.dispatchDeferred();
    }

    /**
     * Null info or a null items list leaves the current avatars untouched; otherwise the list is
     * rebuilt from scratch.
     */
    private void showThinkers(ChatListInfo anInfo) {
        if (anInfo == null || anInfo.items == null)
            return;

        thinkerList.removeAllViews();
        thinkerList.addUserSummaries(anInfo.items, true);
    }

    private EventCallback detailListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage e) {
            // The non-sticky pass loads the listing for articleId and queues the result back on
            // the dispatcher. In the sticky pass, a first value of false means failure with a
            // message in the second slot, and true means a ChatListInfo.
            if (e.sticky == false) {
                PageParamInfo parameter = new PageParamInfo();
                parameter.id = articleId;
                EventMessage result = ContentApi.loadListing(parameter);
                e.getDispatcher().enqueue(result);
                e.getDispatcher().sendToHandler();
            } else {
                if (e.getFirst() == null)
                    return;

                if (e.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), e.getSecond().toString());
                } else if (e.getFirst().equals(true)) {
                    ChatListInfo listInfo = (ChatListInfo) e.getSecond();
                    ArticleDetailView.this.showThinkers(listInfo);
                }
            }
        }
    };

    /**
     * Each call stamps a new requestId and marks a request in flight; preparePaging must already
     * have set the query. For example, a load at stamp 1000 followed by a sort change at 1200
     * means the 1000 response is discarded and only the 1200 one updates the list.
     */
    public void reloadComments() {
        pageState = 1;
        requestId = System.currentTimeMillis();
        EventDispatcher pipe = new EventDispatcher();
        pipe.setCallbacks(listListener, listListener);
        pipe.dispatchDeferred();
    }

    /**
     * Returns zero when no adapter exists yet or its data list is null or empty.
     */
    private int getCommentCount() {
        if (commentAdapter != null) {
            List<ChatRecord> data = commentAdapter.getData();
            return (data != null && data.size() > 0) ? data.size() : 0;
        }
        return 0;
    }

    /**
     * Direction -1 restarts at offset 0, direction 1 continues after the loaded rows, and anything
     * else returns false. setSort runs before any early return, and handleComments later reads it
     * to choose between replacing and appending.
     */
    private boolean preparePaging(int direction) {
        // Forward paging stops once hasMore is false.
        if (direction != -1)
            if (hasMore == false)
                return false;

        commentQuery.setSort(direction);
        switch (direction) {
            case 1: {
                // With 20 rows loaded, offset becomes 20 and lastId becomes the sequence of row
                // 19. With no rows or no adapter, there is nothing to page after, so it returns
                // false.
                commentQuery.offset = getCommentCount();
                commentQuery.lastId = 0;
                if (commentQuery.offset <= 0 || commentAdapter == null)
                    return false;
                int count = getCommentCount();
                if (count > 0) {
                    ChatRecord lastItem = commentAdapter.getItem(count - 1);
                    if (lastItem != null) {
                        commentQuery.lastId = lastItem.sequence;
                    }
                }
                return true;
            }
            case -1:
                commentQuery.offset = 0;
                commentQuery.lastId = 0;
                return true;
        }
        return false;
    }

    private void onLoadMoreFailed() {
        if (commentAdapter != null)
            commentAdapter.loadMoreFail();
    }

    private EventCallback listListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage e) {
            if (e.sticky == false) {
                // The stamp is read before the blocking load and compared after it, so a reload
                // started in the meantime cancels delivery. The stamp travels in the third slot so
                // the handler side can check it again.
                long id = requestId;
                EventMessage result = ContentApi.loadRecords(commentQuery);
                if (id != requestId)
                    return;

                result.setThird(id);
                e.getDispatcher().enqueue(result);
                e.getDispatcher().sendToHandler();
            } else {
                long id = (long) e.getThird();
                if (id != requestId) {
                    return;
                }
                // Only the current request clears pageState; a null first value ends here without
                // touching the list.
                pageState = 0;
                if (e.getFirst() == null)
                    return;
                // When rows are already shown, a failure becomes a tip. With an empty list, the
                // empty view carries the error text and a retry hint, and its click handler
                // retries.
                if (e.getFirst().equals(false)) {
                    ArticleDetailView.this.onLoadMoreFailed();
                    if (commentAdapter != null && commentAdapter.getDataCount() > 0) {
                        if (e.getSecond() == null)
                            DialogHelper.showTipById(getBaseActivity(), R.string.http_network_response);
                        else
                            DialogHelper.showTip(getBaseActivity(), e.getSecond().toString());
                    } else {
                        if (e.getSecond() == null)
                            emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                        else
                            emptyView.setMessage(e.getSecond().toString());
                        emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                        emptyView.setDuideType(1, false);
                    }
                } else if (e.getFirst().equals(true)) {
                    // Success hands the page to handleComments with the sort recorded by
                    // preparePaging.
                    ChatSession session = (ChatSession) e.getSecond();
                    handleComments(commentQuery.getSort(), session);
                }
            }
        }// onEvent
    };

    /**
     * Synchronized with setArticle.
     */
    synchronized private void handleComments(int direction, ChatSession info) {
        initAdapter();
        // A missing page or page info ends paging without touching the rows.
        if (info == null || info.info == null) {
            int count = getCommentCount();
            // When 1 to 7 rows are shown, the host scroll view is notified through
            // onRecyclerScrolled with true.
            if (count > 0 && count < 8) {
                host.scrollView.onRecyclerScrolled(recyclerView, true);
            }
            commentAdapter.loadMoreEnd();
            updateEmptyView();
            return;
        }
        // hasMore follows info.enabled, which also decides below whether the footer completes or
        // ends.
        hasMore = info.info.enabled;
        // Rows are applied only when failures is non-negative and records is non-null. Direction
        // -1 replaces the list; any other direction appends.
        if (info.info.failures >= 0 &&
                info.records != null && info.records.size() >= 0) {
            if (direction == -1)
                commentAdapter.setNewData(info.records);
            else
                commentAdapter.addData(info.records);
        }

        if (info.info.enabled) {
            commentAdapter.loadMoreComplete();
        } else {
            int count = getCommentCount();
            if (count > 0 && count < 8) {
                host.scrollView.onRecyclerScrolled(recyclerView, true);
            }
            commentAdapter.loadMoreEnd();
        }
        updateEmptyView();
    }

    /**
     * Needs commentAdapter to exist; only handleComments calls it, after initAdapter.
     */
    void updateEmptyView() {
        if (commentAdapter.getDataCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setMessage2(0);
            emptyView.setDuideType(View.GONE, true);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The null checks cover a view destroyed before any article arrived, when bindViews never
        // ran and no adapter was created.
        if (thinkerList != null)
            thinkerList.clear();
        if(commentAdapter != null)
            commentAdapter.reset();
    }

    public void openArticle() {
        ValueHelper.checkMediaSize(this.article);
    }

    /**
     * Requires login. The callback reads the cached think entry for articleId, seeding its count
     * from article.thinkNum when the cache has none, and asks the server to flip the active state.
     * On success, article.thinkNum and the profile cache take param.count as it stands after the
     * call, message 3 updates the UI, and an intent with nofince 168 is posted to bus id 171. On
     * failure, message 2 shows a tip.
     */
    public void toggleThink() {
        if (isLoginRequired() == false)
            return;

        EventDispatcher pipe = new EventDispatcher();
        pipe.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage e) {
                ItemSettings value = MixedStores.getCounterStore().getEntry(articleId, true);
                if (value.count <= 0)
                    value.count = article.thinkNum;

                ContentTypeParam param = new ContentTypeParam();
                param.setId(articleId);
                param.setPaper();
                param.count = value.count;
                param.setSelected(!value.active);

                EventMessage result = ContentApi.updateLikeCount(param);
                if ((boolean) result.getFirst()) {
                    if (article != null) {
                        article.thinkNum = param.count;
                        ProfileCache.setInt2(article.id, param.count);
                    }

                    final Message msg = uiHandler.obtainMessage(3, param);
                    uiHandler.sendMessage(msg);
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(171, intent);
                } else
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, result.getSecond().toString()));
            }
        });
        pipe.dispatchDeferred();
    }

    /**
     * Follows the same flow as toggleThink for one comment. The switch store entry is keyed by
     * record.createTime and seeded from record.type, and the target id is record.updateTime when
     * positive, otherwise the article id. Success writes the count back to record.type before
     * message 1 carries the param and row position.
     */
    private void praiseComment(final ChatRecord record, final int position) {
        EventDispatcher pipe = new EventDispatcher();
        pipe.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage e) {
                FlagEntry value = MixedStores.getSwitchStore().getEntry(record.createTime, true);
                if (value.value <= 0)
                    value.value = record.type;

                ContentTypeParam param = new ContentTypeParam();
                param.setId(record.updateTime <= 0 ? articleId : record.updateTime);
                param.setContentId(record.createTime);
                param.setComment();
                param.count = value.value;
                param.setSelected(!value.enabled);

                EventMessage result = ContentApi.updateLikeCount(param);
                if ((boolean) result.getFirst()) {
                    record.type = value.value;
                    final Message msg = uiHandler.obtainMessage(1, param);
                    msg.arg1 = position;
                    uiHandler.sendMessage(msg);

                } else
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, result.getSecond().toString()));
            }
        });
        pipe.dispatchDeferred();

    }

    /**
     * Row clicks are accepted and ignored; actions come through itemActionListener.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        }
    };

    /**
     * Tag 1 praises the comment at the position in param, after a login check. Tag 2 opens the
     * host's item menu anchored on the view in param1. Positions with no row are ignored.
     */
    TripleArgEventCallback itemActionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int tag, Object param, Object param1, Object param2) {
            switch (tag) {
                case 1: {
                    if (isLoginRequired() == false)
                        return;
                    final int position = (int) param;
                    ChatRecord record = commentAdapter.getItem(position);
                    if (record != null)
                        praiseComment(record, position);
                    break;
                }
                case 2: {
                    int position = (int) param;
                    View view = (View) param1;
                    ChatRecord record = commentAdapter.getItem(position);
                    if (record != null) {
                        host.showItemMenu(view, record);
                    }
                }
                break;
            }
        }
    };

    /**
     * Overrides dispatchMessage and still calls super at the end, so any handleMessage or message
     * callback runs too. Codes 0 and 1 come from praiseComment, and codes 2 and 3 come from
     * toggleThink.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:// Appraise (praise) fail
                    DialogHelper.showTipById(getBaseActivity(), R.string.praise_fail);
                    break;
                case 1:// Appraise (praise) sucess
                {
                    ContentTypeParam param = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);

                    int position = msg.arg1;

                    // The whole list is redrawn to pick up the changed record.type.
                    commentAdapter.notifyDataSetChanged();
                }
                break;
                case 2:// Set Think fail
                    DialogHelper.showTipById(getBaseActivity(), R.string.think_fail);
                    break;
                case 3:// Set Think sucess
                {
                    ContentTypeParam param = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.think_success : R.string.think_cancel_success);
                    // Reads article.thinkNum as written by the toggle callback before this message
                    // was sent.
                    thinkCountText.setText(String.valueOf(article.thinkNum));
                    setThinkIcon(param.getSelected());
                    if (param.getSelected()) {
                        // Selecting adds the current user's avatar unless it is already cached,
                        // and unselecting removes it. The host then mirrors the icon state.
                        if (thinkerList.isCached(UserSession.userId)== false) {
                            thinkerList.addUserInfo(UserProfileDao.loadProfile(UserSession.userId), true);
                        }

                    } else
                        thinkerList.removeUser(UserSession.userId);

                    if(host != null)
                        host.setThinkIcon(param.getSelected());
                }
                break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * Set Interested Icon
     */
    public void setThinkIcon(boolean think) {

        thinkIcon.setImageResource(think ? R.drawable.ico_want_press : R.drawable.ico_want_normal);
    }// setThinkIcon

    /**
     * Detect the size of LayoutChange, then to scroll the scrollview.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Removed on its first call, so the comment control's height is added to the host
            // scroll offset only once.
            commentControl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            host.scrollView.addScrollOffset(commentControl.getHeight());
        }
    };

    private final BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {

        @Override
        public void onLoadMoreRequested() {
            // While a request is in flight, the footer is simply completed. Otherwise a forward
            // page is prepared; if none can be, the footer completes when more may exist and ends
            // when it cannot.
            if (pageState == 0) {
                if (preparePaging(1))
                    reloadComments();
                else if (hasMore)
                    commentAdapter.loadMoreComplete();
                else
                    commentAdapter.loadMoreEnd();
            } else {
                commentAdapter.loadMoreComplete();
            }
        }
    };

    private void registerRefreshReceiver() {
        SubscriptionRegistry filter = new SubscriptionRegistry();
        // Reloads from the first page when event 188 carries an Intent whose nofince extra is 168
        // and the query is in the mode set by markNewTopic. Other payloads are ignored.
        filter.subscribe(188, new IdEventCallback() {
            @Override
            public void onEvent(Integer evtId, Object arg1, Object arg2) {
                if (arg1 instanceof Intent) {
                    Intent intent = (Intent) arg1;
                    int nofinceType = intent.getIntExtra("nofince", -1);
                    if (nofinceType == 168 &&
                            commentQuery.isNewTopic()) {
                        pageState = 0;
                        preparePaging(-1);
                        reloadComments();
                    }
                }
            }
        });
        // The subscription is registered through the base class rather than held here.
        super.registerListener(filter);
    }
}// class
