/*
 * Shows the comment area under an article: a header with creation time, location, praise count and
 * icon, praising users and votes, above a paged comment list. bindData must run before setArticle,
 * because bindData inflates the layout and sets up the comment query, and the first non-null
 * article then builds the views, wires the listeners and starts the first comment and praise-user
 * loads. Each load goes through an EventDispatcher whose callback first runs with a non-sticky
 * message, where it fetches data and enqueues the result, and then runs again with that result as
 * a sticky message to update views. requestTime and requestState are shared by loadComments, the
 * load callback and the load-more listener, so that only the newest comment request changes the
 * list. Praise toggles report back through uiHandler.
 */
package com.torleto.client.ui.topic;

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
import com.torleto.client.config.CoterieVotePrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.comment.CommentListApapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.CommentHeaderLayout;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.PaperVoteLayout;
import com.torleto.client.widget.RecyclerViewExt;
import com.torleto.client.widget.UserHeaderOverlyList;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class ArticleCommentView extends BaseUiView {
    private LinearLayout headerLayout;
    private LinearLayout controlLayout;

    private CommentHeaderLayout commentHeader;
    public RecyclerViewExt commentList;

    EmptyDataDuideUser emptyView;
    CommentListApapter commentAdapter;
    private LinearLayoutManager layoutManager;

    private TextView locationText;
    private TextView createTimeText;
    private ImageView praiseIcon;
    private TextView praiseCountText;

    private ItemDetail article;
    /**
     * Copied from article.uid whenever that is positive. It becomes the uid filter when the header
     * asks for filtering, and it is passed along to the image viewer.
     */
    private long lastTimestamp = 0;
    private UserHeaderOverlyList thinkerList = null;
    private PaperVoteLayout voteLayout = null;

    ArticleDetailPage callback = null;
    public long articleId;
    protected NewOldParamInfo commentParam = new NewOldParamInfo();
    /**
     * Set from session.info.enabled after each rendered result. While false, prepareParams refuses
     * next-page requests but still allows reloads.
     */
    private boolean hasMore = true;

    /**
     * Stamp of the newest comment request; a result carrying an older stamp is dropped.
     * requestState is 1 from loadComments until a current result arrives, and the load-more
     * listener starts no request while it is 1.
     */
    long requestTime = 0;
    private int requestState = 0;

    private EventCallback praiseEventHandler = new EventCallback() {
        @Override
        public void onEvent(EventMessage mes) {
            // Non-sticky call: fetch the overview for this article and hand the result back
            // through the dispatcher. The sticky call that follows carries that result.
            if (!mes.sticky) {
                PageParamInfo param = new PageParamInfo();
                param.id = articleId;
                EventMessage result = DataLoader.loadOverview(param);
                mes.getDispatcher().enqueue(result);
                mes.getDispatcher().sendToHandler();
                return;
            }
            // A null first value means there is no outcome, so nothing is shown.
            if (mes.getFirst() == null) {
                return;
            }
            // false carries an error text in the second slot; true carries the ChatListInfo whose
            // items fill the praising-users row.
            if (mes.getFirst().equals(false)) {
                DialogHelper.showTip(getBaseActivity(), mes.getSecond().toString());
            } else if (mes.getFirst().equals(true)) {
                ChatListInfo info = (ChatListInfo) mes.getSecond();
                updateThinkers(info);
            }
        }
    };

    private EventCallback loadEventHandler = new EventCallback() {
        @Override
        public void onEvent(EventMessage mes) {
            if (!mes.sticky) {
                // The stamp is taken before the blocking load. If loadComments ran again
                // meanwhile, requestTime has changed and this result is thrown away before it
                // reaches the handler. Example: a request stamped 1000 is still loading when a
                // sort change stamps 1500, so the 1000 result is never enqueued.
                long oldTime = requestTime;
                EventMessage result = DataLoader.loadReport(commentParam);
                if (oldTime != requestTime) {
                    return;
                }
                // The stamp travels in the third slot so the sticky phase can check it a second
                // time.
                result.setThird(Long.valueOf(oldTime));
                mes.getDispatcher().enqueue(result);
                mes.getDispatcher().sendToHandler();
                return;
            }
            // Results of a superseded request are dropped
            Long reqTime = (Long) mes.getThird();
            if (reqTime != requestTime) {
                return;
            }
            // Only a current result clears the in-flight flag, which lets load-more run again.
            requestState = 0;
            if (mes.getFirst() == null) {
                return;
            }
            if (mes.getFirst().equals(false)) {
                // On failure, a list that already has comments keeps them and shows a tip. An
                // empty list shows the error in the empty view with a retry prompt instead. A null
                // error text falls back to the generic network message.
                showLoadFailed();
                if (commentAdapter != null && commentAdapter.getDataCount() > 0) {
                    if (mes.getSecond() == null) {
                        DialogHelper.showTipById(getBaseActivity(), R.string.http_network_response);
                    } else {
                        DialogHelper.showTip(getBaseActivity(), mes.getSecond().toString());
                    }
                } else {
                    if (mes.getSecond() == null) {
                        emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                    } else {
                        emptyView.setMessage(mes.getSecond().toString());
                    }
                    emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                    emptyView.setDuideType(1, false);
                }
            } else if (mes.getFirst().equals(true)) {
                ChatSession session = (ChatSession) mes.getSecond();
                // prepareParams stores its fromType as the sort, so this value decides whether the
                // records replace the list or extend it.
                renderComments(commentParam.getSort(), session);
            }
        }
    };

    public ArticleCommentView(BaseActivity activity, long articleId) {
        super(activity);
        this.articleId = articleId;
    }

    @Override
    public void bindData(Object bindObject) {
        // bindObject must be an ArticleDetailPage, or the cast fails. The query starts in
        // new-topic order for this article, and the subscription to id 188 lets posted events
        // trigger a reload.
        callback = (ArticleDetailPage) bindObject;

        inflateLayout(R.layout.view_coterie_article_comment);

        commentParam.markNewTopic();
        commentParam.setTopicId(articleId);
        registerPipingListener();
    }

    public synchronized void setArticle(ItemDetail article) {
        if (article != null) {
            // Only the first non-null article builds views and starts loading; later articles just
            // replace the stored one and refresh the header. A null argument with no stored
            // article does nothing, and a null argument after one is stored only rebinds the
            // header from the stored article.
            if (this.article == null) {
                this.article = article;
                initViews();
                setListeners();

                // Paging is reset before the first load so that offset and lastId start at zero.
                prepareParams(-1);
                loadComments();
                bindPraiseEvents();
            } else {
                this.article = article;
            }

            if (this.article.uid > 0) {
                lastTimestamp = this.article.uid;
            }
        }

        if (this.article == null) {
            return;
        }
        bindArticleInfo();
    }

    private void initViews() {
        headerLayout = (LinearLayout) findView(R.id.ll_headerView);
        controlLayout = (LinearLayout) findView(R.id.rl_comment_control);
        commentHeader = (CommentHeaderLayout) findView(R.id.user_comment_header_lyout);
        commentList = (RecyclerViewExt) findView(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(getBaseActivity());
        commentList.setLayoutManager(layoutManager);
        commentList.addItemDecoration(new DividerItemDecoration(getBaseActivity(), 1));
        // The list height is set to the screen height from ScreenAdapter instead of the value in
        // the layout.
        ViewGroup.LayoutParams layoutParams = commentList.getLayoutParams();
        layoutParams.height = ScreenAdapter.screenHeight;
        commentList.setLayoutParams(layoutParams);

        createTimeText = (TextView) findView(R.id.tv_createat);
        locationText = (TextView) findView(R.id.tv_location);
        praiseIcon = (ImageView) findView(R.id.iv_paseie);
        praiseCountText = (TextView) findView(R.id.tv_paseie);
        thinkerList = (UserHeaderOverlyList) findView(R.id.ll_thinker_list);
        voteLayout = (PaperVoteLayout) findView(R.id.paper_vote);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
        // The empty view is linked to the list and cleared, so nothing shows in it before the
        // first result arrives.
        emptyView.setLinkedView(commentList);
        emptyView.clear();
        emptyView.setDynamicHeight(50);
    }

    private void bindArticleInfo() {
        if (article != null) {
            createTimeText.setText(DateUtils.formatRelativeSeconds(article.createAt));
            // Praise count and state come from the level store rather than from the article alone,
            // so an earlier toggle is reflected. The count is looked up with article.id and
            // praiseNum, and the state with articleId.
            praiseCountText.setText(String.valueOf(StoreHolder.getLevelStore().getCount(article.id, article.praiseNum)));
            setPraiseState(StoreHolder.getLevelStore().isActive(articleId));

            if (StringUtils.isEmptySafe(article.address)) {
                locationText.setText(R.string.loction_text_hide);
            } else {
                locationText.setText(article.address);
            }

            // The vote block is bound only when the article has at least one vote option; the
            // voted flag comes from stored preferences for this article.
            if (article.votes != null && article.votes.size() > 0) {
                voteLayout.bindData(this, article.id, article.votes, CoterieVotePrefs.isVoted(articleId), 1);
            }
        } else {
            locationText.setText("");
        }
    }

    private void setListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are matched by view id, and each icon shares its action with the text
                // beside it.
                switch (v.getId()) {
                    case R.id.iv_location:
                    case R.id.tv_location:
                        onEmptyClick();
                        break;
                    case R.id.iv_paseie:
                    case R.id.tv_paseie:
                        togglePraise();
                        break;
                }
            }
        };

        headerLayout.setOnClickListener(clickListener);
        locationText.setOnClickListener(clickListener);
        findView(R.id.iv_location).setOnClickListener(clickListener);
        praiseIcon.setOnClickListener(clickListener);
        praiseCountText.setOnClickListener(clickListener);

        controlLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        thinkerList.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int msgId, Object messageData) {
                String listTitle = "";
                if (article != null) {
                    listTitle = article.title;
                }

                Intent intent = IntentFactory.titledDetailIntent(articleId, listTitle, article);
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.ui_work_user_list, intent);
            }
        });

        commentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list stops the host page's keyboard switch control. Returning
                // false leaves the touch to the list, so it still scrolls.
                if (callback.getKeyboardSwitchControl() != null) {
                    callback.getKeyboardSwitchControl().onStop();
                }
                return false;
            }
        });

        commentHeader.setListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int msgId, Object messageData) {
                // msgId 0 toggles the uid filter: true filters by lastTimestamp and false clears
                // it to 0. msgId 1 switches between new and old order. Both clear requestState so
                // a running request cannot block the reload, then reload from the first page.
                if (msgId == 0) {
                    commentParam.uid = (Boolean) messageData ? lastTimestamp : 0;
                    requestState = 0;
                    prepareParams(-1);
                    loadComments();
                } else if (msgId == 1) {
                    if (commentHeader.getSortModel()) {
                        commentParam.markNewTopic();
                    } else {
                        commentParam.markOldTopic();
                    }
                    requestState = 0;
                    prepareParams(-1);
                    loadComments();
                }
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the retry element (view type 3) reloads; other taps on the empty view are
                // ignored.
                if (emptyView.getViewType(v) == 3) {
                    emptyView.clear();
                    prepareParams(-1);
                    loadComments();
                }
            }
        });
    }

    private void ensureAdapter() {
        // Created lazily on the first rendered result, so the load-more, item-event and item-click
        // listeners are wired once and the adapter exists before any data is set.
        if (commentAdapter == null) {
            commentAdapter = new CommentListApapter(getBaseActivity(), 1);
            commentAdapter.setOnLoadMoreListener(loadMoreListener, commentList);
            commentAdapter.setListener(adapterEventListener);
            commentAdapter.setOnItemClickListener(itemClickListener);
            commentList.setAdapter(commentAdapter);
        }
    }

    private void bindPraiseEvents() {
        EventDispatcher dispatcher = new EventDispatcher();
        // One callback serves both the loading phase and the result phase; praiseEventHandler
        // tells them apart by the sticky flag.
        dispatcher.setCallbacks(praiseEventHandler, praiseEventHandler);
        dispatcher.dispatchDeferred();
    }

    private void updateThinkers(ChatListInfo info) {
        // A null info or item list leaves the current row as it is instead of clearing it.
        if (info != null && info.items != null) {
            thinkerList.removeAllViews();
            thinkerList.addUserSummaries(info.items, true);
        }
    }

    public void loadComments() {
        // Marks a request as in flight and stamps it with the current time. Any earlier request
        // still running becomes stale, and loadEventHandler discards its result.
        requestState = 1;
        requestTime = System.currentTimeMillis();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loadEventHandler, loadEventHandler);
        dispatcher.dispatchDeferred();
    }

    private int getCommentCount() {
        // Returns the adapter's row count, or 0 when there is no adapter or no data. The next page
        // uses it as its offset.
        if (commentAdapter != null) {
            List<ChatRecord> rows = commentAdapter.getData();
            if (rows != null && rows.size() > 0) {
                return rows.size();
            }
        }
        return 0;
    }

    // fromType: -1 reloads from the start, 1 loads the next page
    private boolean prepareParams(int fromType) {
        // A reload is always allowed; a next-page request fails once the last result said there is
        // no more.
        if (fromType != -1 && !hasMore) {
            return false;
        }

        // The sort value doubles as the mode: renderComments later reads it to choose between
        // replacing and appending.
        commentParam.setSort(fromType);

        if (fromType == -1) {
            commentParam.offset = 0;
            commentParam.lastId = 0;
        } else if (fromType == 1) {
            // For the next page, offset is the number of rows shown and lastId is the sequence of
            // the last row. Example: with 20 rows, offset is 20 and lastId is the sequence of row
            // 19. With no rows or no adapter there is nothing to continue from, so it returns
            // false.
            commentParam.offset = getCommentCount();
            commentParam.lastId = 0;
            if (commentParam.offset <= 0 || commentAdapter == null) {
                return false;
            }

            int realCount = getCommentCount();
            if (realCount > 0) {
                ChatRecord record = commentAdapter.getItem(realCount - 1);
                if (record != null) {
                    commentParam.lastId = record.sequence;
                }
            }
        } else {
            // Any other fromType returns false, though the sort value has already been changed
            // above.
            return false;
        }

        return true;
    }

    private void showLoadFailed() {
        if (commentAdapter != null) {
            commentAdapter.loadMoreFail();
        }
    }

    private synchronized void renderComments(int fromType, ChatSession session) {
        ensureAdapter();

        // hasMore follows session.info.enabled on every result with non-null info. Records are
        // applied only when failures is not negative: a reload replaces all rows and a next page
        // appends.
        if (session != null && session.info != null) {
            hasMore = session.info.enabled;

            if (session.info.failures >= 0) {
                if (session.records != null && session.records.size() >= 0) {
                    if (fromType == -1) {
                        commentAdapter.setNewData(session.records);
                    } else {
                        commentAdapter.addData(session.records);
                    }
                }
            }

            // When enabled is true the adapter is told more can be loaded. Otherwise, and also
            // when session or info is null, it is told the list has ended.
            if (session.info.enabled) {
                commentAdapter.loadMoreComplete();
                updateEmptyState();
                return;
            }
        }

        int realCount = getCommentCount();
        commentAdapter.loadMoreEnd();

        updateEmptyState();
    }

    void updateEmptyState() {
        // The empty view shows only when the adapter has no rows, and its text depends on whether
        // a uid filter is active.
        if (commentAdapter.getDataCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            if (commentParam.getUid() > 0) {
                emptyView.setMessage(R.string.louzhu_comment_empty);
            } else {
                emptyView.setMessage(R.string.duide_comment_empty);
            }
            emptyView.setMessage2(0);
            emptyView.setDuideType(8, false);
        }
    }

    private void openImages(ChatRecord record) {
        // Opens the image viewer at the first image and passes lastTimestamp along. A comment
        // without images does nothing.
        if (record.images != null && record.images.size() > 0) {
            Intent intent = IntentFactory.urlListIntent(record.images, 0, lastTimestamp);
            DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_image, intent);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        // Either of these may still be null if no article was ever set.
        if (thinkerList != null) {
            thinkerList.clear();
        }

        if (commentAdapter != null) {
            commentAdapter.reset();
        }
    }

    public void togglePraise() {
        // Nothing happens when isLoginRequired returns false.
        if (!isLoginRequired()) {
            return;
        }

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage mes) {
                // The stored entry for this article is seeded from article.praiseNum when its
                // count is 0 or less, then read again so the request carries a count. The request
                // asks for the opposite of the stored active flag. Example: active false with
                // count 5 sends selected true with count 5.
                ItemSettings praiseState = StoreHolder.getLevelStore().getEntry(articleId, true);
                if (praiseState.count <= 0) {
                    StoreHolder.getLevelStore().setValue(article.id, article.praiseNum, false);
                    praiseState = StoreHolder.getLevelStore().getEntry(articleId, true);
                }

                ContentTypeParam param = new ContentTypeParam();
                param.setId(articleId);
                param.setPaper();
                param.count = praiseState.count;
                param.setSelected(!praiseState.active);
                EventMessage fb = DataLoader.adjustCount(param);

                if ((Boolean) fb.getFirst()) {
                    // On success the article takes the entry's count, which uiHandler case 2 then
                    // displays. Views are changed only through uiHandler, never here.
                    if (article != null) {
                        article.praiseNum = praiseState.count;
                    }

                    Message msg = uiHandler.obtainMessage(2, param);
                    uiHandler.sendMessage(msg);
                } else {
                    // The error text is sent, but case 0 of uiHandler shows a fixed praise-failure
                    // tip and does not read it.
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, fb.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    private void toggleCommentPraise(final ChatRecord record, final int position) {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage mes) {
                // Comment praise state is keyed by record.createTime and seeded from record.type
                // when its value is 0 or less. The request targets record.updateTime when it is
                // positive, or else the article id, uses createTime as the content id, and flips
                // the stored enabled flag.
                FlagEntry toggle = StoreHolder.getToggleStore().getEntry(record.createTime, true);
                if (toggle.value <= 0) {
                    toggle.value = record.type;
                }

                ContentTypeParam param = new ContentTypeParam();
                param.setId(record.updateTime > 0 ? record.updateTime : articleId);
                param.setContentId(record.createTime);
                param.setComment();
                param.count = toggle.value;
                param.setSelected(!toggle.enabled);

                EventMessage fb = DataLoader.adjustCount(param);
                if ((Boolean) fb.getFirst()) {
                    record.type = toggle.value;
                    Message msg = uiHandler.obtainMessage(1, param);
                    // The position rides in arg1 so the handler receives it with the message.
                    msg.arg1 = position;
                    uiHandler.sendMessage(msg);
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, fb.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    public void removeComment(int position) {
        // Removes the row and redraws the whole list, then shows the empty view if that was the
        // last comment.
        commentAdapter.remove(position);
        commentAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    public void setPraiseState(boolean praised) {
        praiseIcon.setImageResource(praised ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
    }

    private IdEventCallback toggleEventHandler = new IdEventCallback() {
        @Override
        public void onEvent(Integer distributeId, Object arg1, Object arg2) {
            if (arg1 instanceof Intent) {
                // Reacts only to an Intent whose nofince extra is 169, and only while the list is
                // in new-topic order. requestState is cleared first so a request in flight cannot
                // block the reload.
                int msgId = ((Intent) arg1).getIntExtra("nofince", -1);
                if (msgId == 169 && commentParam.isNewTopic()) {
                    requestState = 0;
                    prepareParams(-1);
                    loadComments();
                }
            }
        }
    };

    private void registerPipingListener() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        // Subscribes to id 188, and the registry is handed to the base class through
        // registerListener.
        registry.subscribe(188, toggleEventHandler);
        super.registerListener(registry);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            controlLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    private final BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // requestState 0 means no request is in flight. If the next page cannot be prepared,
            // the spinner is closed: loadMoreComplete while hasMore is true, and loadMoreEnd when
            // it is false.
            if (requestState == 0) {
                if (prepareParams(1)) {
                    loadComments();
                } else {
                    if (hasMore) {
                        commentAdapter.loadMoreComplete();
                    } else {
                        commentAdapter.loadMoreEnd();
                    }
                }
            } else {
                // A request is already running, so this call only closes the spinner; its result
                // will still arrive through loadEventHandler.
                commentAdapter.loadMoreComplete();
            }
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        }
    };

    TripleArgEventCallback adapterEventListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int msgId, Object arg1, Object arg2, Object arg3) {
            // 1 praises a comment after the login check, 2 opens the comment menu for the row, and
            // 3 opens the row's images. In every case arg1 is the adapter position.
            switch (msgId) {
                case 1: {
                    if (!isLoginRequired()) {
                        break;
                    }
                    int position = (int) arg1;
                    ChatRecord item = commentAdapter.getItem(position);
                    if (item != null) {
                        toggleCommentPraise(item, position);
                    }
                }
                break;
                case 2: {
                    int position = (int) arg1;
                    View v = (View) arg2;
                    // The position is stored on the view as its tag, and the record's priority is
                    // set to 17, before the host page shows the menu.
                    v.setTag(position);
                    ChatRecord record = (ChatRecord) commentAdapter.getItem(position);
                    if (record != null) {
                        record.priority = 17;
                        callback.showCommentMenu(v, record);
                    }
                }
                break;
                case 3: {
                    int position = (int) arg1;
                    openImages(commentAdapter.getItem(position));
                }
                break;
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates this view; the dispatcher callbacks post their praise results here. Each
     * message is handled in this override before the default dispatch runs.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // what 0 is a praise failure, 1 a comment praise, 2 an article praise, and 4 a
                    // collection failure.
                    DialogHelper.showTipById(getBaseActivity(), R.string.praise_fail);
                    break;
                case 1: {
                    ContentTypeParam param = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);
                    int position = msg.arg1;
                    // The whole list is redrawn; the row's record already holds the new type.
                    commentAdapter.notifyDataSetChanged();
                }
                break;
                case 2: {
                    ContentTypeParam param = (ContentTypeParam) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);

                    Intent intent = new Intent();
                    // Broadcasts an Intent with nofince 169 on EventBus id 173.
                    intent.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(173, intent);

                    // The header count, icon and praising-users row follow the new state. On
                    // praise the current user is added if not already cached, on un-praise
                    // removed, and then the host page is told.
                    if (article != null) {
                        praiseCountText.setText(String.valueOf(article.praiseNum));
                    }
                    setPraiseState(param.getSelected());
                    if (param.getSelected()) {
                        if (!thinkerList.isCached(UserSession.userId)) {
                            thinkerList.addUserInfo(UserProfileDao.loadOrCreateProfile(UserSession.userId), true);
                        }
                    } else {
                        thinkerList.removeUser(UserSession.userId);
                    }

                    if (callback != null) {
                        callback.setPraised(param.getSelected());
                    }
                }
                break;
                case 4:
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_fail);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    public void onEmptyClick() {
    }
}
