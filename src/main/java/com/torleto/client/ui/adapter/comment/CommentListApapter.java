/*
 * Binds comment records to rows of a BaseQuickAdapter list and turns taps on row children into
 * callbacks or profile navigation. For each row, convert hands off to bindComment, which fills in
 * the author, text, time, quoted reply, like count and images. It then registers the child views
 * whose clicks the library routes to itemChildClickListener. The store that supplies like counts
 * and liked state is chosen by the listType passed to the constructor. Whether an author is shown
 * or masked as anonymous depends on retryCount and on how expireTime compares with the session
 * user id.
 */
package com.torleto.client.ui.adapter.comment;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.viewHolder.CommentViewHolder;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class CommentListApapter extends BaseQuickAdapter<ChatRecord, CommentViewHolder> {
    /**
     * Receives onTripleEvent with code 1 for a like tap, code 2 for the more button and code 3 for
     * the image list; codes 2 and 3 also carry the view. While it is null, those taps are ignored.
     */
    TripleArgEventCallback listener = null;
    /**
     * Selects the like store in bindPraise (0, 1, 2 or 3). Any other value leaves the like text
     * and icon as they were in the recycled row.
     */
    int listType = 0;

    android.content.Context context;


    @Override
    protected void convert(CommentViewHolder helper, ChatRecord item) {
        CommentViewHolder holder = (CommentViewHolder) helper;
        ChatRecord comment = (ChatRecord) item;
        bindComment(holder, comment);
    }

    public CommentListApapter(Context context, int listType) {
        super(R.layout.adapter_article_comment_one);
        this.listType = listType;

        // The child click listener is registered once here. The child ids it reacts to are
        // registered per row in addChildClickListeners.
        setOnItemChildClickListener(itemChildClickListener);
        this.context = context;
    }

    public void reset() {

    }

    public int getDataCount()
    {
        final List<ChatRecord> data = getData();
        return data == null ? 0 : data.size();
    }

    public void setListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    protected void bindComment(CommentViewHolder holder, ChatRecord comment) {
        if (comment.profile != null) {
            // The author is shown when retryCount is 0 or when expireTime equals the session user
            // id; otherwise the header and nickname become the anonymous placeholders. For
            // example, retryCount 1 with expireTime matching the current user id still shows the
            // real name.
            if (comment.retryCount == 0 || comment.expireTime == UserSession.userId.longValue()) {
                FaceHelper.setDefaultText(holder.nickName, comment.profile.name);
                ImageLoaderUtil.loadWithType(mContext, 0, holder.headerImage, comment.profile.nickname);
            }
            else {
                holder.headerImage.setImageDrawable(UiUtils.getDrawable(R.drawable.bg_anonym_header));
                holder.nickName.setText(UiUtils.getString(R.string.anonym_user_name));
            }
            // Level and guard styling are applied whether or not the author was masked, so an
            // anonymous row still shows the level and can show the VIP icon.
            VipHelper.setLevelView(holder.levelText, comment.profile, false, false);
            if(GuardPermission.isActiveGuard(comment.profile.privacy)){
                holder.nickName.setTextColor(UiUtils.getColorStateList(R.color.text_user_vip_text));
                holder.vipIcon.setVisibility(View.VISIBLE);
                holder.vipIcon.setImageResource(VipHelper.getVipIcon(comment.profile.privacy.level));
            } else {
                holder.nickName.setTextColor(UiUtils.getColorStateList(R.color.text_default_list_text));
                holder.vipIcon.setVisibility(View.GONE);
            }
        }
        else {
            // Without a profile, every author field is cleared or hidden, because a recycled row
            // may still hold a previous comment's author.
            ImageLoaderUtil.loadWithType(mContext,-1, holder.headerImage, null);
            holder.nickName.setText("");
            holder.vipIcon.setVisibility(View.GONE);
            holder.levelText.setVisibility(View.GONE);
        }

        FaceHelper.setDefaultText(holder.contentText, comment.text);
        // sequence is used as the timestamp and is read as seconds by formatRelativeSeconds.
        holder.timeText.setText(DateUtils.formatRelativeSeconds(comment.sequence));

        if (comment.quoted == null ) {
            holder.childLayout.setVisibility(View.GONE);
        }
        else {
            holder.childLayout.setVisibility(View.VISIBLE);
            // The quoted author follows the outer comment's masking. With retryCount 0, the name
            // is shown, or a bare "@" if the quote has no profile. Otherwise, the name is shown
            // only when the quoted author is the session user; any other author is masked as
            // anonymous.
            if (comment.retryCount == 0) {
                if (comment.quoted.profile != null) {
                    FaceHelper.setDefaultText(holder.childNickName, "@" + comment.quoted.profile.name);
                }
                else {
                    holder.childNickName.setText("@");
                }
            }
            else {
                if (comment.quoted.profile != null && comment.quoted.profile.userId == UserSession.userId.longValue()) {
                    FaceHelper.setDefaultText(holder.childNickName, "@" + comment.quoted.profile.name);
                }
                else {
                    FaceHelper.setDefaultText(holder.childNickName, "@" + UiUtils.getString(R.string.anonym_user_name));
                }
            }

            FaceHelper.setDefaultText(holder.childContentText, comment.quoted.text);
        }


        // A count of exactly 1 shows the tag label; any other value, such as 0 or 2, hides it.
        if (comment.count == 1) {
            holder.tagText.setVisibility(View.VISIBLE);
        }
        else {
            holder.tagText.setVisibility(View.GONE);
        }

        //点赞数 判断是否点赞
        bindPraise(holder, comment);

        // 图片预览
        bindImages(holder, comment);

        addChildClickListeners(holder);
    }

    private void bindPraise(CommentViewHolder holder, ChatRecord comment) {
        // Each case reads a different store keyed by createTime and passes type as the second
        // argument for the count; case 2 reads getLevel instead of getValue. The icon shows the
        // pressed thumb when the store reports createTime as enabled.
        switch (listType) {
            case 0:
                holder.praiseText.setText(String.valueOf(MixedStores.getSwitchStore().getValue(comment.createTime, comment.type)));
                holder.praiseIcon.setImageResource(MixedStores.getSwitchStore().isEnabled(comment.createTime) ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
                break;

            case 1:
                holder.praiseText.setText(String.valueOf(StoreHolder.getToggleStore().getValue(comment.createTime, comment.type)));
                holder.praiseIcon.setImageResource(StoreHolder.getToggleStore().isEnabled(comment.createTime) ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
                break;

            case 2:
                holder.praiseText.setText(String.valueOf(StoreRegistry.getModelStore().getLevel(comment.createTime, comment.type)));
                holder.praiseIcon.setImageResource(StoreRegistry.getModelStore().isEnabled(comment.createTime) ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
                break;

            case 3:
                holder.praiseText.setText(String.valueOf(BasicStores.getFlagStore().getValue(comment.createTime, comment.type)));
                holder.praiseIcon.setImageResource(BasicStores.getFlagStore().isEnabled(comment.createTime) ? R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
                break;
        }
    }

    private void bindImages(CommentViewHolder holder, ChatRecord comment) {
        // The list is visible only if it holds at least one image after setPictures.
        holder.imageList.setPictures(comment.images, 1, comment.expireTime);
        if(holder.imageList.getSize() > 0){
            holder.imageList.setVisibility(View.VISIBLE);
        }else{
            holder.imageList.setVisibility(View.GONE);
        }
    }

    /**
     * Routes child clicks by view id. The like, more and image-list ids only raise listener
     * events. The header, nickname and quoted-block ids navigate straight to a user profile.
     */
    BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

            switch (view.getId()) {
                case R.id.tv_commenter_more:
                {
                    if (listener != null) {
                        // Code 2 carries the clicked view; the like event below carries none.
                        listener.onTripleEvent(2, position, view, null);
                    }
                }
                break;

                case R.id.tv_commenter_praise:
                case R.id.iv_commenter_praise:
                {
                    if (listener != null ) {
                        listener.onTripleEvent(1, position, null, null);
                    }
                }
                break;

                case R.id.ll_image_list:
                {
                    if (listener != null ) {
                        listener.onTripleEvent(3, position, view, null);
                    }
                }
                break;

                case R.id.iv_commenter_header:
                case R.id.iv_commenter_nick_name:
                {
                    ChatRecord comment = (ChatRecord) getItem(position);
                    // A null item or a non-zero retryCount ends the click without any navigation.
                    if (comment == null || comment.retryCount != 0)  {
                        return;
                    }
                        // With a profile, the intent is built from that profile; without one,
                        // expireTime is passed as the id to open.
                        if (comment.profile != null ||(comment.profile != null && comment.profile.userId == UserSession.userId)) {
                            DeepLinkRouter.navigate(mContext, ServerTag.open_userInfo, IntentFactory.entityInfoIntent(comment.profile, 0));
                        }
                        else {
                            DeepLinkRouter.navigate(mContext, ServerTag.open_userInfo, IntentFactory.idIndexIntent(comment.expireTime, 0));
                        }
                }
                break;

                case R.id.rl_child:
                {
                    ChatRecord comment = (ChatRecord) getItem(position);
                    if (comment != null && comment.quoted != null) {

                        // For a quote with retryCount 0, the profile opens from quoted.profile or,
                        // if there is none, from quoted.expireTime. Otherwise, only a quote by the
                        // session user opens, and it opens by its expireTime rather than its
                        // profile.
                        if (comment.retryCount == 0) {
                            if (comment.quoted.profile != null) {
                                DeepLinkRouter.navigate(mContext, ServerTag.open_userInfo, IntentFactory.entityInfoIntent(comment.quoted.profile, 0));
                            }
                            else {
                                DeepLinkRouter.navigate(mContext, ServerTag.open_userInfo, IntentFactory.idIndexIntent(comment.quoted.expireTime, 0));
                            }
                        }
                        else if (comment.quoted.profile != null && comment.quoted.profile.userId == UserSession.userId.longValue()){
                            DeepLinkRouter.navigate(mContext, ServerTag.open_userInfo, IntentFactory.idIndexIntent(comment.quoted.expireTime, 0));
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Runs on every bind. These ids are the ones itemChildClickListener handles, so a new
     * clickable child needs both an id here and a case there.
     */
    private void addChildClickListeners(CommentViewHolder holder) {
        holder.addOnClickListener(R.id.iv_commenter_praise);
        holder.addOnClickListener(R.id.tv_commenter_praise);
        holder.addOnClickListener(R.id.tv_commenter_more);
        holder.addOnClickListener(R.id.ll_image_list);
        holder.addOnClickListener(R.id.iv_commenter_header);
        holder.addOnClickListener(R.id.iv_commenter_nick_name);
        holder.addOnClickListener(R.id.rl_child);
    }
}
