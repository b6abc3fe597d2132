/*
 * Binds praise notices into rows and routes their taps. convert parses a message's content when it
 * has none yet, then reads a CallRecord from extraObject: its owner fills the name and avatar, and
 * its extra is the praised item, which also decides whether the voice bar shows. A single
 * child-click listener handles every tap; it is attached in the constructor, and convert registers
 * the four view ids that feed it. Taps on the avatar or name open a profile, the sound bar goes to
 * the external listener, and any other registered view opens the praised item by its runtime type.
 */
package com.torleto.client.ui.adapter.message;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.comment.CallRecord;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.viewHolder.ChatCommentViewHolder;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * Praise notices (chat messages of kind 111): who praised which of my topics, papers, dynamics or
 * album pictures. The user opens the profile, the row the praised item; a dynamic with a voice
 * reports onTripleEvent(1, position, dynamic, view) to the click listener, which plays it.
 */
public class ChatPraiseListAdapter extends BaseQuickAdapter<ChatMessageData, ChatCommentViewHolder> {
    private final Context context;
    private TripleArgEventCallback clickListener = null;

    public ChatPraiseListAdapter(Context context) {
        super(R.layout.adapter_chat_comment_one, null);
        this.context = context;
        // childClickListener is set by a field initializer, which runs before the constructor
        // body, so it is not null here even though it is declared further down.
        setOnItemChildClickListener(childClickListener);
    }

    public void setClickListener(TripleArgEventCallback listener) {
        this.clickListener = listener;
    }

    public int getDataCount() {
        return getData() == null ? 0 : getData().size();
    }

    @Override
    protected void convert(ChatCommentViewHolder holder, ChatMessageData item) {
        // A message whose extraObject is already set is not parsed again when its row is rebound.
        if (item.extraObject == null) {
            ImMessageHelper.parseMessageContent(item);
        }
        // An extraObject of any other type counts as no record, so the row shows an empty name and
        // avatar and nothing about the praised item.
        CallRecord record = item.extraObject instanceof CallRecord ? (CallRecord) item.extraObject : null;
        UserProfile user = record == null ? null : record.owner;
        FaceHelper.setDefaultText(holder.nickName, user == null ? "" : user.name);
        ImageLoaderUtil.loadWithType(context, 1, holder.headerImage, (Object) (user == null ? "" : user.nickname));
        holder.timeText.setText(DateUtils.formatRelativeSeconds(item.duration));
        // retryCount selects the subtitle. Any code outside the four listed ones falls back to the
        // generic praise string.
        holder.tagText.setText(UiUtils.getString(subtitle(item.retryCount)));
        // These views are hidden on every bind, so a praise row shows only the praised text and,
        // for a voice, the sound bar.
        holder.contentText.setVisibility(View.GONE);
        holder.openText.setVisibility(View.GONE);
        holder.replyText.setVisibility(View.GONE);
        holder.imageList.setVisibility(View.GONE);
        holder.paperImageList.setVisibility(View.GONE);
        FaceHelper.setDefaultText(holder.childContentText, item.mediaUrl);
        Object praised = record == null ? null : record.extra;
        // Only a Stats with at least one reward shows the sound bar. The first reward's duration
        // is shown as whole seconds, for example 15800 / 1000 = 15.
        if (praised instanceof Stats && ((Stats) praised).rewards != null && ((Stats) praised).rewards.size() > 0) {
            holder.soundDurationText.setText((((Stats) praised).rewards.get(0).duration / 1000L) + "");
            holder.soundLayout.setVisibility(View.VISIBLE);
        } else {
            // The bar is hidden explicitly because a recycled holder may still show it from an
            // earlier voice row.
            holder.soundLayout.setVisibility(View.GONE);
        }
        // Only views registered here reach childClickListener. rl_child is handled by its default
        // branch.
        holder.addOnClickListener(R.id.iv_commenter_header);
        holder.addOnClickListener(R.id.iv_commenter_nick_name);
        holder.addOnClickListener(R.id.rl_child);
        holder.addOnClickListener(R.id.rl_sound_play);
    }

    private static int subtitle(int type) {
        switch (type) {
            case 100004:
                return R.string.comment_title_tag_praise_topic_paper;
            case 100010:
                return R.string.comment_title_tag_praise_paper;
            case 100024:
                return R.string.comment_title_tag_praise_dynamic_paper;
            case 100043:
                return R.string.comment_title_tag_praise_album_photo;
            default:
                return R.string.card_item_title_praise;
        }
    }

    /**
     * A praised object of any other type, or null, opens nothing.
     */
    private void openPraised(Object praised) {
        if (praised instanceof AlbumItem) {
            ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, context,
                    IntentFactory.imageIndexIntent((AlbumItem) praised, 0));
        } else if (praised instanceof ChatSessionInfo) {
            DeepLinkRouter.navigate(context, ServerTag.ui_finePush_detail,
                    IntentFactory.idInfoIntent(((ChatSessionInfo) praised).id, (ChatSessionInfo) praised));
        } else if (praised instanceof ItemDetail) {
            DeepLinkRouter.navigate(context, ServerTag.ui_coteric_paper_detail,
                    IntentFactory.idDetailIntent(((ItemDetail) praised).id, (ItemDetail) praised));
        } else if (praised instanceof Stats) {
            // A Stats item uses its createTime as the id.
            DeepLinkRouter.navigate(context, ServerTag.ui_dynamic_paper_detail,
                    IntentFactory.idItemIntent(((Stats) praised).createTime, (Stats) praised));
        }
    }

    private final OnItemChildClickListener childClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            ChatMessageData item = getItem(position);
            // Taps on a row with no CallRecord do nothing.
            if (item == null || !(item.extraObject instanceof CallRecord)) {
                return;
            }
            CallRecord record = (CallRecord) item.extraObject;
            switch (view.getId()) {
                case R.id.iv_commenter_header:
                case R.id.iv_commenter_nick_name:
                    // The profile is opened with record.endTime as the id, at index 0.
                    DeepLinkRouter.navigate(context, ServerTag.open_userInfo, IntentFactory.idIndexIntent(record.endTime, 0));
                    break;
                case R.id.rl_sound_play:
                    // Without a listener, a tap on the sound bar does nothing.
                    if (clickListener != null) {
                        clickListener.onTripleEvent(1, position, record.extra, view);
                    }
                    break;
                default:
                    openPraised(record.extra);
                    break;
            }
        }
    };
}
