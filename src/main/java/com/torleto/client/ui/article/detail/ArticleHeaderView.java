/*
 * Renders the article header and lets the reader open the author's profile or toggle collecting.
 * The header shows the author's avatar, name and level, the title with top, recommend and fine
 * flags, and the read, comment and collect counts. bindData must run first, since it inflates the
 * layout and looks up every view that setArticle and the listeners use. Counts and icon states are
 * read from the shared counter store, which toggleCollect also writes after a successful server
 * call, handing its UI work to uiHandler. A layout listener keeps the host scroll view's offset in
 * step with the header's growing height.
 */
package com.torleto.client.ui.article.detail;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.storage.ProfileCache;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.param.PushTypeParamInfo;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PaperTitleFlagList;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;

public class ArticleHeaderView extends BaseUiView {
    /**
     * Set by bindData; the layout listener reaches host.scrollView through it.
     */
    ArticleDetailPage host = null;

    private ImageView userIcon;
    private TextView nicknameText, levelText, collectCountText, commentCountText, lookCountText;
    private TextView titleText;
    private ImageView collectIcon;
    private PaperTitleFlagList tagList;

    private ChatSessionInfo article;

    public ArticleHeaderView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        this.host = (ArticleDetailPage) data;
        inflateLayout(R.layout.article_user_info_header);
        bindViews();
        bindListeners();
    }

    /**
     * A null article is stored but leaves the views as they were.
     */
    public void setArticle(ChatSessionInfo anArticle) {
        this.article = anArticle;
        renderArticle();
    }

    /**
     * Zero or negative counts, or a call before bindViews, leave the text unchanged.
     */
    public void setCommentCount(int cmtCount){
        if(cmtCount > 0 && this.commentCountText != null)
            this.commentCountText.setText(String.valueOf(cmtCount));
    }

    private void bindViews() {

        userIcon = (ImageView) findView(R.id.iv_user_icon);
        nicknameText = (TextView) findView(R.id.tv_user_nickname);
        levelText = (TextView) findView(R.id.tv_user_level);
        tagList = (PaperTitleFlagList) findView(R.id.tv_article_tag);
        titleText = (TextView) findView(R.id.tv_article_title);
        commentCountText = (TextView) findView(R.id.tv_article_comm_num);
        lookCountText = (TextView) findView(R.id.tv_article_look_num);
        collectIcon = (ImageView) findView(R.id.iv_collect);
        collectCountText = (TextView) findView(R.id.tv_collect);
    }

    private void renderArticle() {
        if (article != null) {

            // All flags are hidden first, then each field equal to 1 shows its flag, so a refresh
            // drops flags the article no longer has.
            tagList.hide();
            if (article.isTop == 1)
                tagList.showTopFlag();
            if (article.isRecomm == 1)
                tagList.showRecommFlag();
            if (article.isFine == 1)
                tagList.showFindFlag();

            titleText.setText(article.title);
            lookCountText.setText(String.valueOf(article.readNum));

            // Without a sender, the avatar loads with type -1 and no data, while name and level
            // keep their previous text.
            if (article.sender != null) {
                ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 1, userIcon, (Object) article.sender.nickname);
                FaceHelper.setFaceText(nicknameText, article.sender.name);
                levelText.setText(VipHelper.getLevelLabel(article.sender));
            } else {
                ImageLoaderUtil.loadWithType((Context) getBaseActivity(), -1, userIcon, (Object) null);
            }

            // The counter store is keyed by article.id and is passed the article's own counts
            // alongside. It supplies the collect and comment counts and the collect and comment
            // icon states.
            collectCountText.setText(String.valueOf(MixedStores.getCounterStore().getLevel(article.id, article.collectionNum)));
            commentCountText.setText(String.valueOf(MixedStores.getCounterStore().queryRemote(article.id, article.commentNum)));
            setCollectIcon(MixedStores.getCounterStore().isLocked(article.id));
            setCommentIcon(MixedStores.getCounterStore().checkRemote(article.id));
        }
    }

    private void bindListeners() {
        /**
         * Click Listener
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_user_nickname:
                    // Opens the author's profile from the sender object when present, otherwise by
                    // article.uid. Nothing happens before an article is set.
                    case R.id.iv_user_icon: { //跳转到个人信息
                        if(article != null) {
                            if(article.sender != null)
                                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(article.sender, 0));
                            else
                                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(article.uid, 0));
                        }
                    }
                    break;
                    case R.id.tv_collect:
                        toggleCollect();
                        break;
                    case R.id.iv_collect:
                        toggleCollect();
                        break;
                }
            }
        };
        userIcon.setOnClickListener(onClickListener);
        nicknameText.setOnClickListener(onClickListener);
        collectIcon.setOnClickListener(onClickListener);
        collectCountText.setOnClickListener(onClickListener);

        // Stays attached, so every layout pass that grows the header feeds layoutListener.
        getContainer().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }// bindListeners

    /**
     * The tallest header height already added to the host scroll offset.
     */
    private int lastLayoutHeight = 0;
    /**
     * Detect the size of LayoutChange, then to scroll the scrollview.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int height = getContainer().getHeight();
            // Only growth is added. Going from 0 to 300 adds 300 and from 300 to 420 adds 120,
            // while a shrink back to 380 adds nothing and keeps 420 as the mark.
            if(height > lastLayoutHeight) {
                host.scrollView.addScrollOffset(height - lastLayoutHeight);
                lastLayoutHeight = height;
            }
        }
    };

    /**
     * Requires login and a stored article. The callback reads the current collected state and
     * count from the counter store and asks the server for the opposite state.
     */
    public void toggleCollect() {
        if (isLoginRequired() == false)
            return;

        if(article == null)
            return;
        final ChatSessionInfo target = article;

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage event) {
                boolean isCollected = MixedStores.getCounterStore().isLocked(article.id);
                int cmtCount = MixedStores.getCounterStore().getLevel(article.id, article.collectionNum);
                PushTypeParamInfo param = new PushTypeParamInfo();
                param.markPaperFinePush();
                param.setId(article.id);
                param.setSelected(!isCollected);
                EventMessage result = UserApi.submitPushType(param);
                if ((boolean) result.getFirst()) {
                    if (article != null) {
                        if(param.getSelected())
                            cmtCount += 1;
                        else
                            cmtCount = cmtCount > 0 ? cmtCount - 1 : cmtCount;
                        article.collectionNum = cmtCount;
                        ProfileCache.setInt4(article.id, article.collectionNum);
                    }
                    // The store is updated under the captured target id, so the next renderArticle
                    // shows the new count and icon.
                    MixedStores.getCounterStore().setLevel(target.id, cmtCount, false);
                    MixedStores.getCounterStore().setLocked(target.id, param.getSelected());

                    // UI changes go to uiHandler: message 5 carries the new selected state, and
                    // message 4 carries a failure message.
                    final Message msg = uiHandler.obtainMessage(5, param.getSelected());
                    uiHandler.sendMessage(msg);
                } else
                    uiHandler.sendMessage(uiHandler.obtainMessage(4, result.getSecond().toString()));
            }
        });
        dispatcher.dispatchDeferred();

    }

    /**
     * Calls super after its own cases, so normal handler dispatch still runs.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 4: // Fail collection
                    DialogHelper.showTipById(getBaseActivity(), R.string.collection_fail);
                    break;
                case 5: // Sucess collection
                {
                    boolean collected = (boolean) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), collected ? R.string.collection_success : R.string.collection_cancel_success);
                    // The count text comes from article.collectionNum as set by the toggle
                    // callback.
                    if(article != null)
                        collectCountText.setText(String.valueOf(article.collectionNum));
                    setCollectIcon(collected);
                }
                break;
            }
            super.dispatchMessage(msg);
        }//dispatchMessage
    };

    /**
     * Set Collect Icon
     */
    public void setCollectIcon(boolean collect) {

        collectIcon.setImageResource(collect ? R.drawable.ico_collect_press : R.drawable.ico_collect_normal);
    }// setCollectIcon


    /**
     * Set Comment Icon
     */
    public void setCommentIcon(boolean hasNew) {
        ((ImageView) findView(R.id.iv_article_comm_num)).setImageResource(hasNew ? R.drawable.ico_discuss_press : R.drawable.ico_discuss_normal);
    }// setCommentIcon
}
