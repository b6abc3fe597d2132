/*
 * Shows one article as a page: bindData resolves the article id from the launching intent,
 * inflates the layout, finds the views and wires the comment input, then renders and refreshes the
 * header, web content and comment sections. The article arrives up to twice: first from the
 * optional "info" JSON extra so it can render at once, then from DataLoader.loadDetail run through
 * an EventDispatcher, whose outcome is posted to handler11 and bound again by bindArticle. The
 * three section views are created on the first bind and reused after that. Results of sending,
 * replying, image selection and comment deletion come back through inputListener, which updates
 * the views, the stored comment count and the image badge.
 */
package com.torleto.client.ui.topic;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

import com.raldedor.packet.R;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.storage.ExtraInfoStore;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.ui.comment.CommentSender;
import com.torleto.client.ui.comment.ItemMenu;
import com.torleto.client.ui.comment.ReportMenus;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.UserInfoViewBar;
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
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SimpleTextWatcher;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class ArticleDetailPage extends BaseDialogPresenter {

    /**
     * Starts at 0, meaning unknown; bindData fills it from the "id" extra or the parsed article
     * and closes the page if it is still not positive.
     */
    private long articleId = 0;
    /**
     * Null until parsed from the "info" extra; each successful load replaces it.
     */
    private ItemDetail article = null;
    ToastBuilder loadingDialog;

    //头部基本数据
    UserInfoViewBar userInfoBar;

    private int pendingState = 0;

    //下端输入面板
    private CommentSender inputPanel = null;
    /**
     * Built on the first gift tap; the gift code and article id are set only at creation, while
     * the target user is set again before each show.
     */
    private GiftDialog gifDialog = null;

    //输入框及按钮
    private EmojiEditText commentEditText;
    private ImageView sendCommentButton, praiseButton, sendGifButton;

    //其他备用面板
    private EmojiFaceLayout emojiLayout;
    private UploadImageListLayout imageListLayout;

    //键盘切换
    private KeyboardSwitchLayout keyboardSwitchLayout;
    private KeyBoardSwitchControl keyboardSwitchControl;

    private RelativeLayout otherOptionBar;
    private LinearLayout contentGroup;

    public NestedScrollView scrollView;
    /**
     * praiseView holds the ArticleCommentView, which takes praise toggles and comment removals;
     * commentView holds the ArticleHeaderView, which shows the comment count.
     */
    private ContentWebPage contentView2;
    private ArticleCommentView praiseView;
    private ArticleHeaderView commentView;

    @Override
    public void bindData(Object event) {
        // Optional JSON copy of the article, so the page can render before the network load
        // returns.
        String jsonString = getIntent2().getStringExtra("info");
        if (!StringUtils.isEmptySafe(jsonString)) {
            article = JsonUtils.parseObject(jsonString, ItemDetail.class);
        }
        // The "id" extra takes priority over the id inside the JSON; a missing extra gives 0.
        articleId = StringUtils.getLongExtra(getIntent2(), "id", 0);

        // Example: no "id" extra but JSON with id 42 gives articleId 42; with neither, a tip is
        // shown and the activity finishes before any layout is inflated.
        if (articleId <= 0) {
            if (article != null) {
                articleId = article.id;
            }

            if (articleId <= 0) {
                //无ID可查
                DialogHelper.showTipById(getBaseActivity(), R.string.article_detail_error);
                getBaseActivity().finish();
                return;
            }
        }

        // Must come before bindViews, because every findView call looks inside this layout.
        inflateLayout(R.layout.view_coterie_article_detail);

        bindViews();

        // Renders the cached copy at once; requestArticle below fetches a fresh one even when a
        // cached copy exists.
        if (article != null) {
            bindArticle(article);
        }

        bindListeners();

        requestArticle();
    }

    /**
     * Finds the views and links the keyboard switcher both ways: the layout reports to the control
     * and the control is bound back to the layout. Slot 0 has no panel layout, slot 1 is the emoji
     * panel and slot 2 is the image list; index 2 is also used by refreshImageCount and the index
     * listener.
     */
    private void bindViews() {
        userInfoBar = (UserInfoViewBar) findView(R.id.widget_userinfo_view);
        userInfoBar.setPinkStyle();

        scrollView = (NestedScrollView) findView(R.id.article_detail_srcollView);
        contentGroup = (LinearLayout) findView(R.id.srticle_detail_group);
        otherOptionBar = (RelativeLayout) findView(R.id.rl_other_option);
        commentEditText = (EmojiEditText) findView(R.id.et_comment);
        sendCommentButton = (ImageView) findView(R.id.btn_send_comment);
        praiseButton = (ImageView) findView(R.id.btn_praise);
        sendGifButton = (ImageView) findView(R.id.btn_send_gif);

        emojiLayout = (EmojiFaceLayout) findView(R.id.keyboard_layout_emoji);
        // Emoji picks are inserted into the comment box.
        emojiLayout.setAttachEditText(commentEditText);

        imageListLayout = (UploadImageListLayout) findView(R.id.keyboard_layout_imagelist);
        //进入页面时首先清空没有使用过的图片
        imageListLayout.clearUnselected();
        imageListLayout.setActivity(getBaseActivity());

        keyboardSwitchControl = (KeyBoardSwitchControl) findView(R.id.keyboard_switch_control);
        keyboardSwitchLayout = (KeyboardSwitchLayout) findView(R.id.keyboard_switch_layout);
        keyboardSwitchLayout.bindActivity(getBaseActivity());
        keyboardSwitchLayout.setSwitchCallback(keyboardSwitchControl);
        keyboardSwitchLayout.bindEditText(commentEditText);

        keyboardSwitchControl.addItem(0);

        keyboardSwitchControl.addItem(1, R.id.keyboard_layout_emoji);

        keyboardSwitchControl.addItem(2, R.id.keyboard_layout_imagelist);

        keyboardSwitchControl.bindSwitchLayout(keyboardSwitchLayout);
    }

    private void bindListeners() {
        // One listener serves the title bar and the three input buttons, dispatched by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_share:
                        ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, article);
                        break;
                    case R.id.bar_title_action_more:
                        ReportMenus.showReportMenuForObject(getBaseActivity(), v, article);
                        break;
                    case R.id.btn_send_gif:
                        // When isLoginRequired returns false, the tap is dropped; the gift, send
                        // and praise actions all check this first.
                        if (!isLoginRequired()) {
                            return;
                        }

                        if (article == null) {
                            break;
                        }

                        if (gifDialog == null) {
                            gifDialog = new GiftDialog(getBaseActivity());
                            gifDialog.setGift(34, articleId);
                        }
                        gifDialog.setTargetUserId(article.uid);
                        gifDialog.show();

                        break;
                    case R.id.btn_send_comment:
                        if (!isLoginRequired()) {
                            return;
                        }

                        submitComment();
                        break;
                    case R.id.btn_praise:
                        if (!isLoginRequired()) {
                            return;
                        }
                        // praiseView exists only after the first bindArticle, so a praise tap
                        // before any article is bound does nothing.
                        if (praiseView != null) {
                            praiseView.togglePraise();
                        }
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_share).setOnClickListener(listener);
        findView(R.id.bar_title_action_more).setOnClickListener(listener);

        findView(R.id.bar_title_action_back).setOnClickListener(listener);

        praiseButton.setOnClickListener(listener);
        sendGifButton.setOnClickListener(listener);
        sendCommentButton.setOnClickListener(listener);

        commentEditText.addTextChangedListener(textWatcher);
        imageListLayout.setListener(inputListener);

        // The image list adapter is set up only when the user switches to slot 2, not when the
        // page opens.
        keyboardSwitchControl.setKeyboardListener(new IndexCallback() {
            @Override
            public void onIndexChanged(int newIndex) {
                switch (newIndex) {
                    case 2:
                        imageListLayout.initAdapter();
                        break;
                }
            }
        });
    }

    //更新发送按钮的当前状态
    public void updateSendButton(boolean isEmpty) {
        // The send button and the other-option bar swap places: empty text shows the bar, any text
        // shows the send button. INVISIBLE keeps both slots in the layout.
        sendCommentButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        otherOptionBar.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Checks the text, then hands it to the shared CommentSender together with the selected
     * images. Blank text shows an error and refocuses the box, sensitive text shows a tip and
     * sends nothing, and when article is still null nothing happens and no message is shown.
     */
    private void submitComment() {
        String inputText = getInputPanel().getInputText(commentEditText);
        // Only the emptiness test uses the trimmed text; the content sent keeps its surrounding
        // spaces.
        if (StringUtils.isEmptySafe(inputText.trim())) {
            DialogHelper.showTipById(getBaseActivity(), R.string.comment_submit_error);
            commentEditText.requestFocus();
            return;
        } else if (SensitiveWordChecker.containsSensitive(inputText)) {
            //过滤敏感词
            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.comment_content_sensitive_tips));
        } else if (article != null) {
            // The param object belongs to the shared panel, so a reply id set earlier on it is
            // still present here.
            BaseParamInfo info = getInputPanel().getParam();
            info.setObjectId(articleId);
            info.setContent(inputText);
            getInputPanel().sendSelected(imageListLayout.getUserSelectList());
        }
    }

    public void setPraised(boolean isPraised) {
        praiseButton.setImageResource(isPraised ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
    }

    public void refreshImageCount() {
        // The badge on slot 2 shows how many images are currently selected.
        keyboardSwitchControl.setBadgeCount(2, imageListLayout.getSelectCount());
    }

    /**
     * Created once and reused, so its param (object id, content, reply id) carries over between
     * sends until textWatcher resets the reply id.
     */
    public CommentSender getInputPanel() {
        if (inputPanel == null) {
            inputPanel = new CommentSender(getBaseActivity(), 2);
            inputPanel.setCallback(inputListener);
        }
        return inputPanel;
    }

    public void showCommentMenu(View view, ChatRecord info) {
        ItemMenu.create(getBaseActivity()).setListener(inputListener).showCommentMenu(view, info);
    }

    public KeyBoardSwitchControl getKeyboardSwitchControl() {
        return keyboardSwitchControl;
    }

    /**
     * Receives status codes from the comment sender, the image list and comment item menus; codes
     * without a case are ignored.
     */
    TripleArgEventCallback inputListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int status, Object arg1, Object arg2, Object arg3) {
            switch (status) {
                // After a sent comment: clears unselected images and the text, then, for example,
                // raises commentNum from 5 to 6, shows it in the header, stores it through
                // ExtraInfoStore and the level store, and posts an intent with "nofince"=169 to
                // bus channel 188.
                case 999003:
                    imageListLayout.clearUnselected();
                    commentEditText.setText("");

                    //评论数 +1
                    article.commentNum++;
                    commentView.setCommentCount(article.commentNum);
                    ExtraInfoStore.setInt5(article.id, article.commentNum);

                    //同步评论数
                    StoreHolder.getLevelStore().sendRemote(article.id, article.commentNum, true);

                    Intent intent = new Intent();
                    intent.putExtra("nofince", 169);

                    EventBus.getDefault().postTo(188, intent);
                    break;
                // A reply request puts the record's createTime and author name (empty when it has
                // no profile) into the input as the reply target, then opens the input panel.
                case 999001://回复评论
                    ChatRecord record = (ChatRecord) arg1;
                    if (record != null) {
                        getInputPanel().setReplyTarget(commentEditText, record.createTime,
                                record.profile != null ? record.profile.name : "");

                        if (keyboardSwitchControl != null) {
                            keyboardSwitchControl.onStart();
                        }
                    }
                    break;
                case 9102:
                    ArticleDetailPage.this.refreshImageCount();
                    break;
                // arg1 carries a type: 17 removes the comment at position arg2 from the list and
                // tells the header; -1 closes the page after 1800 ms; other types do nothing.
                case 999006:
                    int type = (Integer) arg1;
                    switch (type) {
                        case 17:
                            praiseView.removeComment((Integer) arg2);
                            commentView.onCommentRemoved();
                            break;
                        case -1:
                            getBaseActivity().finishDelayed(1800);
                            break;
                    }
                    break;
            }
        }
    };

    private EventCallback loadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            // Sticky messages are ignored, so the load runs only for a fresh dispatch.
            if (message.sticky) return;

            // The result is a triple: first a Boolean success flag, second the ItemDetail or an
            // error text, third an optional error code.
            EventMessage event = DataLoader.loadDetail(articleId);
            loadingDialog.dismiss();
            if ((Boolean) event.getFirst()) {
                ItemDetail retVal = (ItemDetail) event.getSecond();
                // View changes are not made here; they are posted to handler11, which binds the
                // result.
                handler11.sendMessage(handler11.obtainMessage(1, retVal));
            } else {
                handler11.sendMessage(handler11.obtainMessage(0, event.getSecond().toString()));

                // Example: a failure whose third value is "13" posts what=0 with the error text
                // and then what=2, which shows the tip and closes the page after 1.8 s.
                if (event.getThird() != null) {
                    String errorInfo = event.getThird().toString();
                    if ("13".equals(errorInfo)) {
                        handler11.sendEmptyMessage(2);
                    }
                }
            }
        }
    };

    /**
     * Shows the loader, then triggers loadCallback through a deferred dispatch; it returns true in
     * every case.
     */
    private boolean requestArticle() {
        showLoading();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(loadCallback);
        dispatcher.dispatchDeferred();
        return true;
    }

    private void showLoading() {
        // The loader is built once and shown again on each request.
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.refreshloadrefresh_footer_refreshing_tip));
        }

        loadingDialog.showForSeconds(0);
    }

    /**
     * Fills the user bar from data.price, with its enabled flag cleared first, then creates the
     * sections on the first call and appends them to contentGroup in the order header, web
     * content, comments. On later calls the header and comment list get the new data, while
     * contentView2 keeps the id and uid from its first construction. The praise icon is then set
     * from the level store.
     */
    private void bindArticle(ItemDetail data) {
        if (data.price != null) {
            data.price.enabled = false;
            userInfoBar.setUserInfo(data.price);
        }

        if (commentView == null) {
            commentView = new ArticleHeaderView(getBaseActivity());
            contentGroup.addView(commentView.getContainer());

            commentView.bindData(this);
        }
        commentView.setPaper(data);

        if (contentView2 == null) {
            contentView2 = new ContentWebPage(getBaseActivity(), data.id, data.uid);
            contentGroup.addView(contentView2.getContainer());

            contentView2.bindData(this);
        }

        if (praiseView == null) {
            praiseView = new ArticleCommentView(getBaseActivity(), articleId);
            contentGroup.addView(praiseView.getContainer());

            praiseView.bindData(this);
        }
        praiseView.setArticle(data);

        setPraised(StoreHolder.getLevelStore().isActive(articleId));
    }

    private final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);

            // Emptying the box also sets the reply id back to 0, so the reply target is dropped
            // once the text is cleared.
            if (StringUtils.isEmptySafe(s.toString())) {
                updateSendButton(true);
                getInputPanel().getParam().setReplyId(0L);
            } else {
                updateSendButton(false);
            }
        }
    };

    /**
     * Codes: 0 shows the error text in msg.obj, 1 binds a loaded ItemDetail, 2 closes the page
     * after 1800 ms.
     */
    Handler handler11 = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 1:
                    // A null or non-ItemDetail payload leaves the current article and views
                    // unchanged.
                    if (msg.obj != null && msg.obj instanceof ItemDetail) {
                        article = (ItemDetail) msg.obj;
                        bindArticle(article);
                    }
                    break;
                case 2:
                    //此界面延迟1.8秒后自动关闭
                    getBaseActivity().finishDelayed(1800);
                    break;
            }

            // The default dispatch still runs after this switch, so a callback or handleMessage
            // would also see the message.
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void destroy() {
        super.destroy();

        // Each section view exists only if bindArticle ran, hence the null checks.
        if (praiseView != null) {
            praiseView.destroy();
        }

        if (contentView2 != null) {
            contentView2.destroy();
        }

        if (commentView != null) {
            commentView.destroy();
        }

        if (imageListLayout != null) {
            // Discards unused picked images before the layout reference is dropped.
            imageListLayout.clearUnselected();
            imageListLayout = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image picker results go to the image list first, before the base class handles them.
        imageListLayout.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public ArticleDetailPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Back while the keyboard is showing only collapses it and consumes the key; otherwise the
        // default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyboardSwitchLayout != null
                && keyboardSwitchLayout.isKeyboardVisible()) {
            keyboardSwitchControl.beginSwitch();
            return true;
        }

        return super.onKey(keyCode, event);
    }
}
