/*
 * Shows the detail page for one dynamic post and runs its comment, praise, gift, favorite and
 * share actions. bindData reads the post id and JSON from the launching intent, inflates the
 * layout and shows the intent copy at once, then starts a deferred load whose result reaches the
 * UI through handler15. The bottom bar joins the comment editor, emoji panel and image picker
 * through the keyboard switch control. Comment, menu and image events all come back through
 * uploadListener, keyed by event id. bindData must run first, because every view field stays null
 * until initViews.
 */
package com.torleto.client.ui.dynamic.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

import com.raldedor.packet.R;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.storage.TagInfoStore;
import com.torleto.client.model.Share.ShareReminder;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.DetailPageInfo;
import com.torleto.client.model.param.PushTypeParamInfo;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.DataService;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.ui.comment.CommentSender;
import com.torleto.client.ui.comment.ItemMenu;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.client.widget.layout.UploadImageListLayout;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SimpleTextWatcher;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 文章详情
 * 专用于文章
 */
public class DynamicDetailView extends BaseDialogPresenter {

    /**
     * Share-tips reminder from UserTipsPrefs. When it is null or due, the bubble is shown, and the
     * first share tap hands it back to UserTipsPrefs.
     */
    ShareReminder shareInfo;
    /**
     * Built lazily by showLoading and dismissed by articleLoadCallback once the load returns,
     * whether it succeeded or failed.
     */
    ToastBuilder loadingDialog;
    private ImageView titleShareView;
    private TipsBubbleLayout tipsBubble;
    private ImageView gifButton;
    // 如果articleId为0，则根据article信息获取
    private long articleId = 0;
    // 文章
    private Stats article = null;
    // 是否匿名
    private int anonymous = 0;
    // 底部评论
    private RelativeLayout optionLayout;
    private EmojiEditText commentEdit;
    // 发送评论
    private ImageView sendButton;
    private ImageView praiseButton;
    // 评论输入处理
    private CommentSender commentInput = null;
    private KeyboardSwitchLayout keyboardSwitchLayout;
    private KeyBoardSwitchControl keyboardSwitchControl;
    private UploadImageListLayout imageList;
    private EmojiFaceLayout emojiLayout;
    // 文章
    private DynamicArticleView detailHeader;
    /**
     * Built once by getMoreMenu and reused for every tap on the more button.
     */
    private ItemMenu moreMenu = null;
    private LinearLayout contentLayout;
    private NestedScrollView scrollView;
    // 送礼物
    private GiftDialog gifDialog = null;
    /**
     * Set by a share tap. While true, bus event 193 carrying nofince 170 starts reloadComments. A
     * sticky praiseCallback result whose first value is true clears it.
     */
    private boolean pendingShare = false;
    /**
     * List position from the intent, -1 when absent. It is attached to the more button as a tag
     * only when it is 0 or above.
     */
    private int position;

    public DynamicDetailView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // 获取文章ID
        String s = getIntent2().getStringExtra("info");
        if (!StringUtils.isEmptySafe(s))
            article = JsonUtils.parseObject(s, Stats.class);
        // The id extra wins. When it is 0 or below, createTime of the parsed post is used instead:
        // with no id and a post whose createTime is 42, articleId becomes 42. If both are missing,
        // an error tip shows and the activity finishes before any layout is inflated.
        this.articleId = StringUtils.getLongExtra(getIntent2(), "id", 0L);
        position = getIntent2().getIntExtra("position",-1);
        if (this.articleId <= 0) {
            if (this.article != null)
                this.articleId = this.article.createTime;
            if (this.articleId <= 0) {
                DialogHelper.showTipById(getBaseActivity(), R.string.article_detail_error);
                getBaseActivity().finish();
                return;
            }
        }
        // 初始化内容界面
        inflateLayout(R.layout.view_dynamic_detail);
        initViews();
        showShareTipsWhenReady();
        // Binds the intent copy right away so content appears before the load finishes. handler15
        // case 1 later rebinds the same header with the loaded post.
        if (this.article != null)
            bindArticle(this.article);
        bindListeners();
        // 开始加载数据
        this.startLoadingArticle();
        registerPipingListener();
    }

    private void initViews() {
        contentLayout = (LinearLayout) findView(R.id.srticle_detail_group);
        optionLayout = (RelativeLayout) findView(R.id.rl_other_option);
        commentEdit = (EmojiEditText) findView(R.id.et_comment);
        sendButton = (ImageView) findView(R.id.btn_send_comment);
        praiseButton = (ImageView) findView(R.id.btn_praise);
        gifButton = (ImageView) findView(R.id.btn_send_gif);
        titleShareView = (ImageView) findView(R.id.bar_title_action_share);
        emojiLayout = (EmojiFaceLayout) findView(R.id.keyboard_layout_emoji);
        // Emoji picks from the panel go into the comment box.
        emojiLayout.setAttachEditText(commentEdit);

        // 图片选择
        imageList = (UploadImageListLayout) findView(R.id.keyboard_layout_imagelist);
        // Drops selections the image list still holds before this page starts using it.
        imageList.clearUnselected();
        imageList.setActivity(getBaseActivity());

        keyboardSwitchControl = (KeyBoardSwitchControl) findView(R.id.keyboard_switch_control);
        keyboardSwitchLayout = (KeyboardSwitchLayout) findView(R.id.keyboard_switch_layout);
        keyboardSwitchLayout.bindActivity(getBaseActivity());
        keyboardSwitchLayout.setSwitchCallback(keyboardSwitchControl);
        keyboardSwitchLayout.bindEditText(commentEdit);
        // 输入法绑定
        keyboardSwitchControl.addItem(0);
        keyboardSwitchControl.addItem(1, R.id.keyboard_layout_emoji);
        keyboardSwitchControl.addItem(2, R.id.keyboard_layout_imagelist);
        keyboardSwitchControl.bindSwitchLayout(keyboardSwitchLayout);
        tipsBubble = (TipsBubbleLayout) findView(R.id.tips_buble);
        scrollView = (NestedScrollView) findView(R.id.article_detail_srcollView);
    }

    /**
     * 显示分享提示
     */
    private void showShareTipsWhenReady() {
        this.shareInfo = UserTipsPrefs.getDynamicShareTipsBubble();
        if (shareInfo == null || shareInfo.isDue()) {
            // Waits for the first global layout so titleShareView has a position before the bubble
            // is placed beside it. The listener removes itself, so it runs at most once, and it
            // does nothing if the bubble is already showing.
            titleShareView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleShareView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (tipsBubble.getVisibility() == View.VISIBLE)
                        return;
                    tipsBubble.setAnimType(1);
                    tipsBubble.setTextColor(R.color.DCPinkColor);
                    tipsBubble.setBgColor(R.color.DCCellTextColor);
                    tipsBubble.showAt(titleShareView);
                }
            });
        }
    }

    /**
     * 绑定界面监听器
     */
    private void bindListeners() {
        // One listener serves every bar and bottom button, dispatching on view id. Praise, comment
        // and gift each stop early when isLoginRequired returns false.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bar_title_action_back: {
                        getBaseActivity().finish();
                    }
                    break;
                    case R.id.bar_title_action_more: {
                        if (article != null) {
                            if(position > -1){
                                // Tags the more button with the list position so the post menu can
                                // pass it on.
                                view.setTag(position);
                            }
                            getMoreMenu().showPostMenu(view, article, true);
                        }
                    }
                    break;
                    case R.id.bar_title_action_share: {
                        //首次分享
                        if (shareInfo == null || shareInfo.isDue()) {
                            tipsBubble.hide();
                            UserTipsPrefs.setDynamicShareTipsBubble(shareInfo);
                        }
                        // Set before sharing, so the bus event 193 that follows can trigger the
                        // share report in reloadComments.
                        pendingShare = true;
                        ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, article);
                    }
                    break;
                    case R.id.btn_praise: {
                        if (!isLoginRequired()) break;
                        if (detailHeader != null)
                            detailHeader.praiseArticle();
                    }
                        break;
                    case R.id.btn_send_comment: {
                        if (!isLoginRequired()) break;
                        sendComment();
                    }
                    break;
                    case R.id.btn_send_gif: {
                        if (!isLoginRequired()) break;
                        if (article == null) break;
                        // The target user is set on every tap, not only at creation, because
                        // handler15 may have swapped article for the loaded copy.
                        if (gifDialog == null) {
                            gifDialog = new GiftDialog(getBaseActivity());
                            gifDialog.setGift(34, articleId);
                        }
                        gifDialog.setTargetUserId(article.target.userId);
                        gifDialog.show();
                    }
                    break;
                }
            }
        };
        findView(R.id.bar_title_action_more).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        titleShareView.setOnClickListener(clickListener);
        praiseButton.setOnClickListener(clickListener);
        gifButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        commentEdit.addTextChangedListener(commentTextWatcher);
        imageList.setListener(uploadListener);
        // The image list adapter is set up only when panel 2 is opened.
        this.keyboardSwitchControl.setKeyboardListener(new IndexCallback() {
            @Override
            public void onIndexChanged(int index) {
                switch (index) {
                    case 2: {
                        imageList.initAdapter();
                    }
                    break;
                    default:
                        break;
                }
            }
        });
        // Any touch on the content hides the keyboard and clears focus. Returning false leaves the
        // touch unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(true);
                return false;
            }
        });
    }

    /**
     * 设置为发送模式
     *
     * @param isEmpty 是否为空
     */
    public void setSendMode(boolean isEmpty) {
        // An empty box hides the send button and shows the option layout. Typed text does the
        // reverse. INVISIBLE keeps both views' space, so the bar does not jump.
        sendButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        optionLayout.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 发送评论
     */
    private void sendComment() {
        // Trimmed text decides emptiness: whitespace-only input gets the submit error tip and
        // focus returns to the box. The sensitive-word check runs on the untrimmed text.
        String text = getCommentInput().getInputText(commentEdit);
        if (!StringUtils.isEmptySafe(text.trim())) {
            if (SensitiveWordChecker.containsSensitive(text)) {
                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.comment_content_sensitive_tips));
                return;
            }
            if (article == null) return;
            // The param object belongs to the shared CommentSender, so the reply id set by a
            // 999001 reply event travels with this comment.
            BaseParamInfo info = getCommentInput().getParam();
            info.setArticleId(articleId);
            info.setContent(text);
            // Posts with flagB 1 send the comment with the anonymous flag.
            if (article.flagB == 1) {
                // 匿名模式
                info.setAnonymousFlag(1);
            }
            // CommentSender reports back through uploadListener, the callback given in
            // getCommentInput.
            getCommentInput().sendSelected(imageList.getUserSelectList());
        } else {
            DialogHelper.showTipById(getBaseActivity(), R.string.comment_submit_error);
            commentEdit.requestFocus();
        }
    }

    public void setPraiseState(boolean bLike) {
        praiseButton.setImageResource(bLike ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
    }

    /**
     * 更新底部图片数
     */
    public void updateImageCount() {
        // Index 2 is the image-list panel, so its badge shows how many images are selected.
        keyboardSwitchControl.setBadgeCount(2, imageList.getSelectCount());
    }

    /**
     * 获取评论处理器
     */
    public CommentSender getCommentInput() {
        // Created on first use and kept, so reply target and params last across sends.
        if (commentInput == null) {
            commentInput = new CommentSender(getBaseActivity(), 4);
            commentInput.setCallback(uploadListener);
        }
        return commentInput;
    }

    /**
     * 显示评论选项框
     *
     * @param pos 位置
     */
    public void showOptionsPopup(View pos, ChatRecord item) {
        // Unlike getMoreMenu, this builds a new menu on every call, and its events also go to
        // uploadListener.
        ItemMenu.create(getBaseActivity()).setListener(uploadListener).showCommentMenu(pos, item);
    }

    /**
     * 得到更多菜单
     */
    public ItemMenu getMoreMenu() {
        if (moreMenu == null) {
            moreMenu = ItemMenu.create(getBaseActivity());
            moreMenu.setListener(uploadListener);
        }
        return moreMenu;
    }

    /**
     * 得到键盘切换层
     */
    public KeyBoardSwitchControl getKeyboardSwitch() {
        return keyboardSwitchControl;
    }

    // 回调片段
    TripleArgEventCallback uploadListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventId, Object obj, Object info, Object pos) {
            switch (eventId) {
                // Refreshes the image badge when the selection changes.
                case 9102: {
                    updateImageCount();
                }
                break;

                case 999006: {
                    // obj must be an Integer here. An index of -1 closes the page after 1800 ms,
                    // and 28 removes the comment whose index arrives in info.
                    int index = (Integer) obj;
                    switch (index) {
                        case -1: {
                            getBaseActivity().finishDelayed(1800L);
                        }
                        break;

                        case 28: {
                            detailHeader.deleteComment((Integer) info);
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                // Toggles favorite for the current post, after the login check.
                case 999008: {
                    // 收藏
                    if(!isLoginRequired()) break;
                    if(article != null)
                        toggleFavorite(article);
                }break;

                // Sets the reply target from the tapped comment. Plain posts use the commenter's
                // profile name, or an empty string when there is no profile. Anonymous posts
                // (flagB not 0) always use the anonymous-user name. onStart then refreshes the
                // keyboard panel.
                case 999001: {
                    ChatRecord model = (ChatRecord) obj;
                    if (model != null) {
                        String nickName = "";
                        if (article.flagB == 0) {
                            if (model.profile != null) {
                                nickName = model.profile.name;
                            }
                            getCommentInput().setReplyTarget(commentEdit, model.createTime, nickName);
                        } else {
                            nickName = UiUtils.getString(R.string.anonym_user_name);
                            getCommentInput().setReplyTarget(commentEdit, model.createTime, nickName);
                        }
                        // 刷新软键盘
                        if (keyboardSwitchControl != null)
                            keyboardSwitchControl.onStart();
                    }
                }
                break;

                case 999003: {
                    // Clears the picked images and the text. The text change fires
                    // commentTextWatcher, which resets the reply id to 0 and switches the bar back
                    // to option mode. The score then rises by one, for example 7 to 8, shows in
                    // the header, is stored in TagInfoStore and the value store, and the intent
                    // with nofince 170 is posted to bus 188.
                    imageList.clearUnselected();
                    commentEdit.setText("");
                    article.score++;
                    detailHeader.setVoteCount(article.score);
                    TagInfoStore.setInt5(article.createTime, article.score);
                    BasicStores.getValueStore().sendRemote(article.createTime, article.score, false);
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(188, intent);
                }
                break;

                default:
                    break;
            }
        }
    };

    // 加载文章
    private EventCallback articleLoadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage eventMessage) {
            // Only the non-sticky delivery loads. DataService.loadItem returns its result
            // directly, then the outcome goes to handler15: what 1 carries the Stats, and what 0
            // carries the error text. When the third value reads "13", what 2 is also sent and the
            // page closes after 1800 ms.
            if (!eventMessage.sticky) {
                EventMessage message = DataService.loadItem(articleId);
                loadingDialog.dismiss();
                Boolean bOK = (Boolean) message.getFirst();
                if (bOK) {
                    Stats item = (Stats) message.getSecond();
                    handler15.sendMessage(handler15.obtainMessage(1, item));
                } else {
                    handler15.sendMessage(handler15.obtainMessage(0, message.getSecond().toString()));
                    if (message.getThird() != null && "13".equals(message.getThird().toString())) {
                        handler15.sendEmptyMessage(2);
                    }
                }
            }
        }
    };

    @Override
    public void destroy() {
        super.destroy();
        // The header is released only if a bind ever created it. The image list is cleared before
        // its reference is dropped.
        if (detailHeader != null)
            detailHeader.destroy();
        if (imageList != null) {
            imageList.clearUnselected();
            imageList = null;
        }
    }

    // 底部监听器
    private final SimpleTextWatcher commentTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            super.onTextChanged(charSequence, start, before, count);
            if (StringUtils.isEmptySafe(charSequence.toString())) {
                setSendMode(true);
                getCommentInput().getParam().setReplyId(0L);
            } else
                setSendMode(false);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image picker results go to the image list first. After the base class, the result goes
        // to the Tencent SDK so its share flow can complete. The listener's empty methods ignore
        // the outcome.
        this.imageList.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode , data , new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 开始加载文章
     */
    private boolean startLoadingArticle() {
        // The loading toast must exist before the deferred callback runs, because
        // articleLoadCallback dismisses it without a null check.
        showLoading();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(articleLoadCallback);
        dispatcher.dispatchDeferred();
        return true;
    }

    // 显示加载中
    private void showLoading() {
        // The toast is built once and reused on later loads.
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(
                    getResources2().getString(R.string.refreshloadrefresh_footer_refreshing_tip));
        }
        loadingDialog.showForSeconds(0);
    }

    // 界面消息处理
    Handler handler15 = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // The what codes are: 0 shows obj as a tip, 1 replaces and rebinds the post, 2 closes
            // the page after 1800 ms, 4 shows the favorite-failure tip without using obj, and 5
            // shows success or cancel from the boolean in obj, then posts nofince 169 to bus
            // 188...
            switch (msg.what) {
                case 0: {
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                }
                break;

                case 1: {
                    if (msg.obj != null && msg.obj instanceof Stats) {
                        article = ((Stats) msg.obj);
                        bindArticle((Stats) msg.obj);
                    }
                }
                break;

                case 2: {
                    getBaseActivity().finishDelayed(1800L);
                }
                break;

                case 4: {
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_fail);
                }
                break;

                case 5: {
                    boolean bOK = (boolean) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), bOK ? R.string.collection_success : R.string.collection_cancel_success);
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(189, intent);
                }
                break;
            }
            // Overriding dispatchMessage and then calling super keeps any message callback and
            // handleMessage running after the switch.
            super.dispatchMessage(msg);
        }
    };

    // 绑定文章
    private void bindArticle(Stats item) {
        // The header is created and added to contentLayout only on the first bind, and gets this
        // presenter through bindData. Later binds only swap its post.
        if (detailHeader == null) {
            detailHeader = new DynamicArticleView(getBaseActivity(), articleId);
            contentLayout.addView(detailHeader.getContainer());
            detailHeader.bindData(this);
        }
        detailHeader.setArticle(item);
        // 更新点赞状态
        setPraiseState(BasicStores.getValueStore().isActive(articleId));
    }

    /**
     * 切换收藏
     */
    public void toggleFavorite(Stats model) {
        if (model == null) {
            return;
        }
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage eventMessage) {
                // Reads the current favorite flag and count from the value store and submits the
                // opposite flag. On success the count moves with it: unfavorited with 5 becomes 6.
                // A removal never goes below 0.
                boolean bFlag = BasicStores.getValueStore().isLocked(model.createTime);
                int nCount = BasicStores.getValueStore().getLevel(model.createTime, model.rank);
                // 提交服务器
                PushTypeParamInfo param = new PushTypeParamInfo();
                param.markUserDynamic();
                param.setId(model.createTime);
                param.setSelected(!bFlag);
                EventMessage message = UserApi.submitPushType(param);
                if ((Boolean) message.getFirst()) {
                    if (model != null) {
                        if (param.getSelected())
                            nCount++;
                        else if (nCount > 0)
                            nCount--;
                        // The new count is written to the post, TagInfoStore and the value store,
                        // along with the new flag, before handler15 shows the result.
                        model.rank = nCount;
                        TagInfoStore.setInt4(model.createTime, nCount);
                        BasicStores.getValueStore().setLevel(model.createTime, nCount, false);
                        BasicStores.getValueStore().setLocked(model.createTime, param.getSelected());
                    }
                    Message m = handler15.obtainMessage(5, param.getSelected());
                    handler15.sendMessage(m);
                } else {
                    // A failed submit sends what 4. That case shows a fixed tip and ignores the
                    // text passed along.
                    handler15.sendMessage(handler15.obtainMessage(4, message.getSecond().toString()));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    /**
     * 处理返回键，键盘展开时先收起
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Back with the keyboard or a panel open only collapses it and consumes the key. Otherwise
        // the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyboardSwitchLayout != null &&
                keyboardSwitchLayout.isKeyboardVisible()) {
            keyboardSwitchControl.beginSwitch();
            return true;
        } else {
            return super.onKey(keyCode, event);
        }
    }

    /**
     * Serves both phases of one dispatcher. The non-sticky phase runs only while pendingShare is
     * set: it sends the detail-page request through ConfigService and queues the reply back to the
     * dispatcher. When that reply arrives sticky with first value true, pendingShare is cleared,
     * so the request is not sent again until another share tap.
     */
    private EventCallback praiseCallback = new EventCallback() {

        @Override
        public void onEvent(EventMessage eventMessage) {
            if (!eventMessage.sticky) {
                if (!pendingShare) {
                    return;
                }
                DetailPageInfo param = new DetailPageInfo();
                param.setDataId(articleId);
                param.gotoDynamicDetail();
                param.setVisible(true);
                EventMessage message = ConfigService.requestByAction(param);
                eventMessage.getDispatcher().enqueue(message);
                eventMessage.getDispatcher().sendToHandler();
            } else if (eventMessage.getFirst() != null && eventMessage.getFirst().equals(true)) {
                pendingShare = false;
            }
        }
    };


    private void reloadComments(){
        EventDispatcher dispatcher = new EventDispatcher();
        // The same callback is passed for both phases, and praiseCallback tells them apart by the
        // sticky flag.
        dispatcher.setCallbacks(praiseCallback, praiseCallback);
        dispatcher.dispatchDeferred();
    }

    private void registerPipingListener() {
        // Listens on bus 193 for an Intent carrying nofince 170, and sends the share report only
        // while a share is pending. The registry is handed to the base class.
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(193, new IdEventCallback() {
            @Override
            public void onEvent(Integer integer, Object o, Object o1) {
                if (o instanceof Intent) {
                    if (((Intent) o).getIntExtra("nofince", -1) == 170) {
                        if (pendingShare) {
                            reloadComments();
                        }
                    }
                }
            }
        });
        super.registerListener(registry);
    }

    void hideKeyboard(boolean clearFocus) {

        // Focus is cleared only on request, before the keyboard layout hides the input method.
        if (clearFocus) {
            commentEdit.clearFocus();
        }
        keyboardSwitchLayout.hideKeyboard();
    }
}
