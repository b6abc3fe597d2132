/*
 * Drives the article detail screen. bindData takes a cached article as JSON and an id from the
 * intent, and closes the screen when no positive id can be found. It then binds views, shows any
 * cached article at once, wires listeners and requests fresh detail, which reaches loadHandler and
 * is passed to showArticle again. showArticle builds three child views on its first call and only
 * updates them after that. Comments are written in an emoji/image keyboard panel and sent through
 * a lazily created CommentSender. That sender, the item menu and the image list all report back
 * through eventListener.
 */
package com.torleto.client.ui.article.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.RequiresApi;

import com.raldedor.packet.R;
import com.torleto.client.service.ContentApi;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.callback.ScrollCallback;
import com.torleto.client.storage.ProfileCache;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.CommentSender;
import com.torleto.client.ui.comment.ItemMenu;
import com.torleto.client.ui.comment.ReportMenus;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ObservableScrollView;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.client.widget.layout.UploadImageListLayout;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SimpleTextWatcher;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * 图文详情页面
 */

public class ArticleDetailPage extends BaseDialogPresenter {

    /**
     * This field is public because ArticleContentPart reads it to add the web content's top
     * offset. It is null until bindViews runs.
     */
    public ObservableScrollView scrollView;
    private LinearLayout contentContainer;
    private RelativeLayout otherOptionLayout;
    private EmojiEditText commentEdit;
    private ImageView sendCommentButton;
    private ImageView thinkButton;
    private ImageView gifButton;

    private ArticleHeaderView actionPage;
    private ArticleDetailView headerPage;
    private ArticleContentPart contentPage;

    private EmojiFaceLayout emojiLayout;
    private UploadImageListLayout imageListLayout;
    private KeyBoardSwitchControl keyboardSwitchControl;
    private KeyboardSwitchLayout keyboardSwitchLayout;

    /**
     * Stays 0 until bindData resolves it. Any non-positive result closes the activity before the
     * layout is inflated.
     */
    private long articleId = 0;
    /**
     * Stays null until the intent JSON is parsed or the load succeeds. Sending a comment or a gift
     * does nothing while it is null.
     */
    private ChatSessionInfo article = null;
    private int mode = 0;
    /**
     * Use getCommentInput() rather than this field, because the field is created on first use.
     */
    private CommentSender commentInput = null;
    /**
     * Created on the first gift click and then reused. setGift runs only once, and the limit is
     * refreshed from the current article on every show.
     */
    private GiftDialog gifDialog = null;


    public ArticleDetailPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // A JSON copy of the article lets the page render before the network answer arrives.
        String content = getIntent2().getStringExtra("info");
        if(!StringUtils.isEmptySafe(content)) {
            article = JsonUtils.parseObject(content, ChatSessionInfo.class);
        }
        // The "id" extra takes precedence. For example, with "id" missing (read as 0) and an
        // "info" JSON whose id is 42, articleId becomes 42.
        articleId = StringUtils.getLongExtra(getIntent2(), "id", 0L);
        if(articleId <= 0){
            if(article != null) {
                articleId = article.id;
            }
            if(articleId <= 0) {
                DialogHelper.showTipById(getBaseActivity(), R.string.article_detail_error);
                // Returning here skips inflateLayout, so no view fields are bound on this path.
                getBaseActivity().finish();
                return;
            }
        }
        inflateLayout(R.layout.view_article_detail);
        bindViews();
        // Cached data is shown first. requestArticle later calls showArticle again with the server
        // copy.
        if(article != null) {
            showArticle(article);
        }
        bindListeners();
        // Runs after bindListeners, so a loaded result finds the listeners already wired.
        requestArticle();
    }

    private void bindViews() {
        scrollView = (ObservableScrollView) findView(R.id.article_detail_srcollView);
        contentContainer = (LinearLayout) findView(R.id.srticle_detail_group);

        otherOptionLayout = (RelativeLayout) findView(R.id.rl_other_option);
        commentEdit = (EmojiEditText) findView(R.id.et_comment);
        sendCommentButton = (ImageView) findView(R.id.btn_send_comment);
        thinkButton = (ImageView) findView(R.id.iv_think);
        gifButton = (ImageView) findView(R.id.btn_send_gif);
        // Needs thinkButton, bound just above. The checked state comes from the counter store,
        // keyed by article id.
        setThinkIcon(MixedStores.getCounterStore().isActive(articleId));

        emojiLayout = (EmojiFaceLayout) findView(R.id.keyboard_layout_emoji);
        emojiLayout.setAttachEditText(commentEdit);

        imageListLayout = (UploadImageListLayout) findView(R.id.keyboard_layout_imagelist);
        imageListLayout.setActivity(getBaseActivity());

        keyboardSwitchControl = (KeyBoardSwitchControl) findView(R.id.keyboard_switch_control);
        keyboardSwitchLayout = (KeyboardSwitchLayout) findView(R.id.keyboard_switch_layout);
        keyboardSwitchLayout.bindActivity(getBaseActivity());
        keyboardSwitchLayout.setSwitchCallback(keyboardSwitchControl);
        keyboardSwitchLayout.bindEditText(commentEdit);
        // Panel indices are 0 (keyboard, no layout), 1 (emoji) and 2 (image list). Index 2 must
        // match the index used in onIndexChanged and refreshSelectCount.
        keyboardSwitchControl.addItem(0);
        keyboardSwitchControl.addItem(1, R.id.keyboard_layout_emoji);
        keyboardSwitchControl.addItem(2, R.id.keyboard_layout_imagelist);
        keyboardSwitchControl.bindSwitchLayout(keyboardSwitchLayout);
    }

    private void bindListeners() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            // One listener serves every button, and the button is picked by view id.
            @RequiresApi(api = 19)
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_share:
                        ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, article);
                        break;
                    case R.id.bar_title_action_more:
                        ReportMenus.showReportMenuForObject(getBaseActivity(), v, article);
                        break;
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.btn_send_comment:
                        // The send, think and gift actions each go on only when isLoginRequired()
                        // returns true.
                        if(!isLoginRequired()){
                            return;
                        }
                        sendComment();
                        break;
                    case R.id.iv_think:
                        if(!isLoginRequired()){
                            return;
                        }
                        // headerPage is null until showArticle has run once.
                        if(headerPage != null){
                            headerPage.toggleThink();
                        }
                        break;
                    case R.id.btn_send_gif:
                        if(!isLoginRequired()){
                            return;
                        }
                        if(article == null) {
                            break;
                        }
                        // The dialog is built lazily, so its gift settings use articleId as it was
                        // on the first click.
                        if(gifDialog == null) {
                            gifDialog = new GiftDialog(getBaseActivity());
                            gifDialog.setGift(33,articleId);
                        }
                        gifDialog.setLimit(article.giftLimit);
                        gifDialog.show();
                        break;
                    default:
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_share).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_more).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        thinkButton.setOnClickListener(clickListener);
        gifButton.setOnClickListener(clickListener);
        // The watcher switches between the send button and the option row as the text becomes
        // empty or non-empty.
        commentEdit.addTextChangedListener(textWatcher);
        sendCommentButton.setOnClickListener(clickListener);
        // The image list reports selection changes through eventListener, which refreshes the
        // badge count.
        imageListLayout.setListener(eventListener);

        keyboardSwitchControl.setKeyboardListener(new IndexCallback() {
            @Override
            public void onIndexChanged(int position) {
                switch (position){
                    // Only the image panel (index 2) starts an action, which opens the image
                    // picker.
                    case 2:
                        imageListLayout.openImageSelect();
                        break;
                }
            }
        });
        scrollView.setOnScrollViewChangeListener(new ScrollCallback() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Any scroll of the article calls beginSwitch on the keyboard control.
                keyboardSwitchControl.beginSwitch();
            }
        });
    }

    private final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            String content = s.toString();
            // Clearing the text, including setText("") after a successful send, also resets the
            // reply id to 0. The next comment is then not sent as a reply.
            if(StringUtils.isEmptySafe(content)) {
                setSendMode(true);
                getCommentInput().getParam().setReplyId(0L);
            }else{
                setSendMode(false);
            }
        }
    };

    public void setSendMode(boolean isEmpty){
        // INVISIBLE rather than GONE keeps both views' space, so the bar layout does not shift
        // when they swap.
        sendCommentButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        otherOptionLayout.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
    }

    private void sendComment() {
        String content = getCommentInput().getInputText(commentEdit);
        // Only the emptiness check uses trimmed text. A whitespace-only input such as "  " is
        // rejected, but the untrimmed text is what gets sent.
        if(StringUtils.isEmptySafe(content.trim())){
            DialogHelper.showTipById(getBaseActivity(), R.string.comment_submit_error);
            commentEdit.requestFocus();
            return;
        }
        // The sensitive-word check runs before the article check, so the tip appears even while
        // the article is still loading.
        if(com.torleto.client.tools.SensitiveWordChecker.containsSensitive(content)){
            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.comment_content_sensitive_tips));
            return;
        }
        if(article == null) {
            return;
        }
        // The same parameter object is reused between sends. Any reply id set through event 999001
        // is kept, and article id and content are overwritten each time.
        BaseParamInfo info = getCommentInput().getParam();
        info.setArticleId(articleId);
        info.setContent(content);
        getCommentInput().sendSelected(imageListLayout.getUserSelectList());
    }

    /**
     * Shared by CommentSender, ItemMenu and UploadImageListLayout. Each reports into this one
     * switch.
     */
    TripleArgEventCallback eventListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventId, Object firstArg, Object secondArg, Object thirdArg) {
            switch (eventId) {
                case 9102:
                    refreshSelectCount();
                    break;
                case 999001:
                    // The record's createTime and author name become the reply target. The name is
                    // empty when the record has no profile. onStart then brings up the input.
                    ChatRecord item1 = (ChatRecord) firstArg;
                    if (item1 != null) {
                        getCommentInput().setReplyTarget(commentEdit, item1.createTime, item1.profile != null ? item1.profile.name : "");
                        if(keyboardSwitchControl != null){
                            keyboardSwitchControl.onStart();
                        }
                    }
                    break;
                case 999003:
                    // Runs after a comment has been sent. Clearing the text resets the reply id
                    // through textWatcher. The count goes up by one in the model, the header view
                    // and ProfileCache, and an intent carrying "nofince" 168 is posted to bus
                    // channel 188.
                    imageListLayout.clearUnselected();
                    commentEdit.setText("");
                    article.commentNum++;
                    actionPage.setCommentCount(article.commentNum);
                    //需同步本地缓存的计数
                    ProfileCache.setInt5(article.id, article.commentNum);
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(188, intent);
                    break;
            }
        }
    };

    public void refreshSelectCount() {
        // Badge index 2 is the image-list panel registered in bindViews.
        keyboardSwitchControl.setBadgeCount(2, imageListLayout.getSelectCount());
    }

    public void setThinkIcon(boolean checked) {
        thinkButton.setImageResource(checked ? R.drawable.ico_want_press : R.drawable.ico_want_normal);
    }

    public CommentSender getCommentInput() {
        if (commentInput == null) {
            // Created on first use with mode 1 and wired to eventListener, so its send results
            // return as event 999003.
            commentInput = new CommentSender(getBaseActivity(), 1);
            commentInput.setCallback(eventListener);
        }
        return commentInput;
    }

    /**
     * Public so that child views can open a menu for a comment. Its choices come back through
     * eventListener.
     */
    public void showItemMenu(View v, ChatRecord data) {
        ItemMenu menu = ItemMenu.create(getBaseActivity());
        menu.setListener(eventListener).showCommentMenu(v, data);
    }

    public KeyBoardSwitchControl getKeyboardSwitchControl() {
        return keyboardSwitchControl;
    }

    /**
     * 请求图文数据
     */
    private boolean requestArticle() {
        // A new dispatcher is built for each request. The network work runs in loadCallback, not
        // here.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(loadCallback);
        dispatcher.dispatchDeferred();
        return true;
    }

    private EventCallback loadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // Only the non-sticky pass does work. The result is sent to loadHandler instead of
            // touching views in this callback.
            if(!event.sticky){
                EventMessage message = ContentApi.loadDetail(articleId);
                // The first value is the success flag. The second is the model on success or an
                // error text on failure. A third value of "13" closes the page after the error
                // tip.
                if((Boolean) message.getFirst()){
                    ChatSessionInfo model = (ChatSessionInfo) message.getSecond();
                    loadHandler.sendMessage(loadHandler.obtainMessage(MSG_LOAD_DONE, model));
                }else{
                    loadHandler.sendMessage(loadHandler.obtainMessage(MSG_LOAD_FAIL,
                            message.getSecond().toString()));
                    if(message.getThird() != null && "13".equals(message.getThird().toString())){
                        loadHandler.sendEmptyMessage(MSG_CHAT_DELETED);
                    }
                }
            }
        }
    };

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * creates the page.
     */
    Handler loadHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DONE:
                    // The instanceof test already rejects null. A message with any other object is
                    // ignored.
                    if(msg.obj != null && msg.obj instanceof ChatSessionInfo){
                        article = (ChatSessionInfo)msg.obj;
                        showArticle(article);
                    }
                    break;
                case MSG_LOAD_FAIL:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                    case MSG_CHAT_DELETED:
                    getBaseActivity().finish();
                    break;
            }
            // The base call still runs, so messages also reach the default handleMessage.
            super.dispatchMessage(msg);
        }
    };
    private static final int MSG_LOAD_DONE = 1;
    private static final int MSG_CHAT_DELETED = -1;

    private static final int MSG_LOAD_FAIL = 0;

    /**
     * Called with cached and loaded data. On the first call the child views are added in order:
     * header view, content part, detail view. They stack in that order in the container.
     */
    private void showArticle(ChatSessionInfo item) {
        /**
         * 初始化组部件
         */
        if (actionPage == null) {
            actionPage = new ArticleHeaderView(getBaseActivity());
            contentContainer.addView(actionPage.getContainer());
            // Passing this page gives the child view access back to the page, such as its scroll
            // view.
            actionPage.bindData(this);
        }
        actionPage.setArticle(item);

        // The content part is built once with the first item's id. Later calls do not reload the
        // web content.
        if (contentPage == null) {
            contentPage = new ArticleContentPart(getBaseActivity(), item.id);
            contentContainer.addView(contentPage.getContainer());
            contentPage.bindData(this);
        }

        if (headerPage == null) {
            // This view is built with articleId rather than item.id. It also becomes the scroll
            // view's event switch view.
            headerPage = new ArticleDetailView(getBaseActivity(), articleId);
            contentContainer.addView(headerPage.getContainer());
            headerPage.bindData(this);
            scrollView.setEventSwitchView(headerPage.getContainer());
        }
        headerPage.setArticle(item);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Each child view is null-checked, because showArticle may never have run.
        if (headerPage != null) {
            headerPage.destroy();
        }
        if (contentPage != null) {
            contentPage.destroy();
        }
        if (actionPage != null) {
            actionPage.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The image list sees picker results before the base presenter.
        imageListLayout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // With the keyboard visible, Back closes the input panel and consumes the key. Otherwise
        // the base handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && keyboardSwitchLayout != null
                && keyboardSwitchLayout.isKeyboardVisible()) {
            keyboardSwitchControl.beginSwitch();
            return true;
        }
        return super.onKey(keyCode, event);
    }

}
