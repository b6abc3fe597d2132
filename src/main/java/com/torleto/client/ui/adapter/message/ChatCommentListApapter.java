/*
 * Renders a list of chat notification rows from ChatMessageData items, using one row layout for
 * every item. convert decodes each item's extraObject on demand, then the numeric code in
 * retryCount decides the row's label, link text, stored link, body, quoted child text and picture
 * strips. The row's user comes from a UID that bindComment writes back into the item. Holders are
 * recycled, so each bind hides or overwrites what an earlier row left. One child-click listener
 * handles taps: it opens a user page, follows a link stored on the tapped view or falls back to
 * openDetail, or forwards image and sound taps to an optional callback.
 */
package com.torleto.client.ui.adapter.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.comment.CallRecord;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.media.MediaBase;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.viewHolder.ChatCommentViewHolder;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatCommentListApapter extends BaseQuickAdapter<ChatMessageData, ChatCommentViewHolder> {
    /**
     * Optional callback for media taps. It gets code 3 with the position and view for an
     * image-list tap, and code 1 with the Stats payload and view for a sound-play tap. While it is
     * null, those taps do nothing.
     */
    TripleArgEventCallback itemEventListener = null;

    public ChatCommentListApapter(Context context) {
        // Passing null data starts the adapter with an empty list, so getDataCount returns 0 until
        // data is supplied.
        super(R.layout.adapter_chat_comment_one, null);
        this.context = context;
        // childClickListener is already set here because field initializers run after super() and
        // before the rest of the constructor body.
        setOnItemChildClickListener(childClickListener);
    }

    /**
     * Guards against getData returning null, so callers always get a count of zero or more.
     */
    public int getDataCount() {
        List<ChatMessageData> list = getData();
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    public void setItemEventListener(TripleArgEventCallback listener) {
        this.itemEventListener = listener;
    }

    /**
     * An empty body uses INVISIBLE rather than GONE, so the row keeps its space. The text is also
     * cleared so a recycled holder cannot show an earlier row's body.
     */
    void bindBody(ChatCommentViewHolder holder, String str) {
        if (TextUtils.isEmpty(str)) {
            holder.contentText.setText("");
            holder.contentText.setVisibility(View.INVISIBLE);
        } else {
            // FaceHelper renders the text into the view, so emoticon codes are handled there
            // rather than shown as plain text.
            FaceHelper.setDefaultText(holder.contentText, str);
            holder.contentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When hidden, the old text stays on the view. A later call always sets fresh text before
     * making it visible again.
     */
    void bindSubtitle(ChatCommentViewHolder holder, String str) {
        if (TextUtils.isEmpty(str)) {
            holder.tagText.setVisibility(View.GONE);
        } else {
            holder.tagText.setText(str);
            holder.tagText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The link travels as the view's tag so the click handler can read it back from the tapped
     * view. Hiding also clears the tag so a recycled row cannot follow a stale link.
     */
    void bindTag(ChatCommentViewHolder holder, String str, String urlPath) {
        if (TextUtils.isEmpty(str)) {
            holder.openText.setVisibility(View.GONE);
            holder.openText.setTag(null);
        } else {
            holder.openText.setText(str);
            holder.openText.setVisibility(View.VISIBLE);
            // urlPath may be null. The label still shows in that case, and a tap then falls
            // through to openDetail.
            holder.openText.setTag(urlPath);
        }
    }

    /**
     * The flag is ignored: every call hides replyText, whatever the caller passes.
     */
    void hideDivider(ChatCommentViewHolder holder, boolean isShowDivider) {
        holder.replyText.setVisibility(View.GONE);
    }

    /**
     * Hides the quoted child block only when all three are empty: the body, the picture strip and
     * the sound layout. So bindVoiceDuration and bindImages must run before this for their state
     * to count. If any one is present, the block shows, even with an empty body.
     */
    void bindReplyText(ChatCommentViewHolder holder, String body) {
        if (TextUtils.isEmpty(body) && holder.paperImageList.getSize() == 0 &&
                holder.soundLayout.getVisibility() == View.GONE) {
            holder.childLayout.setVisibility(View.GONE);
            return;
        }

        FaceHelper.setDefaultText(holder.childContentText, body);
        holder.childLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fallback target for taps on the open or reply views when no stored link was handled. The
     * object to open comes from a ChatRecord payload or a CallRecord extra, and its runtime type
     * picks the screen.
     */
    private void openDetail(ChatMessageData item) {

        Object extra = null;

        if (item.extraObject instanceof ChatRecord) {
            extra = ((ChatRecord) (item.extraObject)).payload;
        } else if (item.extraObject instanceof CallRecord) {
            extra = ((CallRecord) (item.extraObject)).extra;
        }
        // Any other extraObject type, or a missing payload, leaves nothing to open.
        if (extra == null) {
            return;
        }

        if (extra instanceof AlbumItem) {
            ViewNavigator viewNavigator=ViewNavigator.getInstance();
            // Album items open the image viewer at index 0. The other types go through
            // DeepLinkRouter with a server tag.
            viewNavigator.startView(ViewType.AAlbumItemDetail, context,
                    IntentFactory.imageIndexIntent((AlbumItem) extra, 0));
        } else if (extra instanceof ChatSessionInfo) {
            DeepLinkRouter.navigate(context, ServerTag.ui_finePush_detail,
                    IntentFactory.idInfoIntent(((ChatSessionInfo) extra).id, (ChatSessionInfo) extra));
        } else if (extra instanceof ItemDetail) {
            DeepLinkRouter.navigate(context, ServerTag.ui_coteric_paper_detail,
                    IntentFactory.idDetailIntent(((ItemDetail) extra).id, (ItemDetail) extra));
        } else if (extra instanceof Stats) {
            // Stats items are keyed by createTime, while the session and item branches pass their
            // id.
            DeepLinkRouter.navigate(context, ServerTag.ui_dynamic_paper_detail,
                    IntentFactory.idItemIntent(((Stats) extra).createTime, (Stats) extra));
        }
    }

    @Override
    protected void convert(ChatCommentViewHolder holder, ChatMessageData obj) {
        // The casts are redundant with the generic types. The work happens in bindComment.
        ChatCommentViewHolder ChatCommentViewHolder = (ChatCommentViewHolder) holder;
        ChatMessageData item = (ChatMessageData) obj;
        bindComment(ChatCommentViewHolder, item);
    }

    protected void bindComment(ChatCommentViewHolder holder, ChatMessageData item) {
        // extraObject is decoded from the message on first bind and kept on the item, so later
        // binds skip the parse.
        if (item.extraObject == null) {
            ImMessageHelper.parseMessageContent(item);
        }
        // If decoding yields nothing, the method returns without touching any view, and it never
        // reaches addClickListeners.
        if (item.extraObject == null) {
            return;
        }
        Stats model = null;
        ItemDetail topic = null;
        AlbumItem media = null;
        ChatSessionInfo session = null;

        ChatRecord data = null;
        UserProfile user = null;
        if (item.extraObject instanceof ChatRecord) {
            data = (ChatRecord) (item.extraObject);
            user = data.profile;
        }

        CallRecord callData = null;
        // For call records, extra is cast to ChatRecord, so its payload, text and images feed the
        // same code paths as a plain chat record.
        if (item.extraObject instanceof CallRecord) {
            callData = (CallRecord) (item.extraObject);
            data = (ChatRecord) (callData.extra);
            user = callData.owner;
        }
        // Picks the first positive value in order: profile timestamp, then the record's
        // expireTime, then the call's endTime. It stores that value in item.toUid, which later
        // drives the cache lookup and profile navigation. Example: timestamp 0 and expireTime 42
        // give toUid 42. If none is positive, toUid keeps its earlier value.
        if (user != null && user.timestamp > 0) {
            item.toUid = user.timestamp;
        } else if (data != null && data.expireTime > 0) {
            item.toUid = data.expireTime;
        } else if (callData != null && callData.endTime > 0) {
            item.toUid = callData.endTime;
        }
        // Reset first, because a recycled holder may still show sound or pictures from another
        // row. bindReplyText reads both states.
        holder.soundLayout.setVisibility(View.GONE);
        holder.paperImageList.setVisibility(View.GONE);
        // retryCount holds the notification kind. Every branch except default reads data, so those
        // kinds need a ChatRecord.
        int quotedItemView = item.retryCount;
        switch (quotedItemView) {
            // The six cases 100001, 100018, 100025, 100019, 100020 and 100021 share one shape.
            // Each gets a link built from a server tag plus data.updateTime, a fixed subtitle, a
            // null body (kept INVISIBLE) and a fixed child text. For example, 100018 links to the
            // topic-paper detail for that updateTime.
            case 100001:
                bindTag(holder, UiUtils.getString(R.string.comment_open_paper), TextTagHelper.buildUrl(ServerTag.ui_finePush_detail, "" + data.updateTime));
                hideDivider(holder, false);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_praise_paper));
                bindBody(holder, null);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                break;
            case 100018:
                bindTag(holder, UiUtils.getString(R.string.comment_open_topic_paper), TextTagHelper.buildUrl(ServerTag.ui_coteric_paper_detail, "" + data.updateTime));
                hideDivider(holder, false);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_praise_topic_paper));
                bindBody(holder, null);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                break;
            case 100025:
                bindTag(holder, UiUtils.getString(R.string.comment_open_dynamic_paper), TextTagHelper.buildUrl(ServerTag.ui_dynamic_paper_detail, "" + data.updateTime));
                hideDivider(holder, false);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_praise_dynamic_paper));
                bindBody(holder, null);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                break;
            case 100019:
                bindTag(holder, UiUtils.getString(R.string.comment_open_album_photo), TextTagHelper.buildUrl(ServerTag.ui_user_album_photo, "" + data.updateTime));
                hideDivider(holder, false);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_praise_album_photo));
                bindBody(holder, null);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                break;
            case 100020:
                bindTag(holder, UiUtils.getString(R.string.comment_open_album_video), TextTagHelper.buildUrl(ServerTag.ui_user_album_video, "" + data.updateTime));
                hideDivider(holder, false);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_praise_album_video));
                bindBody(holder, null);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                break;
            case 100021:
                bindTag(holder, UiUtils.getString(R.string.comment_open_album_voice), TextTagHelper.buildUrl(ServerTag.ui_user_album_sound, "" + data.updateTime));
                hideDivider(holder, false);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_praise_album_sound));
                bindBody(holder, null);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                break;
            case 100002:
                // With no URL stored on the open label, a tap on it reaches openDetail, which
                // opens the ChatSessionInfo cast here.
                bindTag(holder, UiUtils.getString(R.string.comment_open_paper), null);
                hideDivider(holder, true);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_paper));
                session = (ChatSessionInfo) data.payload;
                bindBody(holder, data.text);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_paper));
                break;
            case 100026:
                // Sound and images are bound before bindReplyText so a dynamic with media keeps
                // its child block visible even without text.
                bindTag(holder, UiUtils.getString(R.string.comment_open_dynamic_paper), null);
                hideDivider(holder, true);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_dynamic_paper));
                model = (Stats) data.payload;
                bindVoiceDuration(holder, model);
                bindImages(holder, model, item.retryCount);
                bindBody(holder, data.text);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_dynamic_paper));
                break;
            case 100003:
                // Cover images are set before the child text for the same reason. The strip's
                // visibility is settled near the end of the method.
                bindTag(holder, UiUtils.getString(R.string.comment_open_topic_paper), null);
                hideDivider(holder, true);
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_topic_paper));
                topic = (ItemDetail) data.payload;
                bindImages(holder, topic, item.retryCount);
                bindBody(holder, data.text);
                bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_topic_paper));
                break;
            // Album comments: 100015 is an image, 100016 a video and 100017 a voice clip. The code
            // is turned into media.type, and the later switches on media.type pick the strings.
            case 100015:
            case 100016:
            case 100017:
                hideDivider(holder, true);
                media = (AlbumItem) data.payload;
                int resAlbumItemView = item.retryCount;
                switch (resAlbumItemView) {
                    case 100015:
                        // Writes the type onto the payload object itself. openDetail later passes
                        // that same object to the album viewer.
                        media.type = 1;
                        // Only images fill the picture strip. Video and voice rows keep it hidden,
                        // as reset above.
                        bindImages(holder, media, item.retryCount);
                        break;
                    case 100016:
                        media.type = 2;
                        break;
                    case 100017:
                        media.type = 3;
                        break;
                }
                bindBody(holder, data.text);
                // Uses the remark first and falls back to the title. When both are empty, a
                // generic describe string is shown instead of a formatted child text.
                String albumBody = media.remark;
                if (TextUtils.isEmpty(albumBody)) {
                    albumBody = media.title;
                }

                if (TextUtils.isEmpty(albumBody)) {
                    bindReplyText(holder, UiUtils.getString(R.string.comment_album_image_describe));
                } else {
                    switch (media.type) {
                        case 1:
                            bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_album_image));
                            break;
                        case 2:
                            bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_album_video));
                            break;

                        case 3:
                            bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_album_voice));
                            break;
                    }
                }
                switch (media.type) {
                    case 1:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_album_photo), null);
                        bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_album_image));
                        break;
                    case 2:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_album_video), null);
                        bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_album_video));
                        break;
                    case 3:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_album_voice), null);
                        bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_album_voice));
                        break;
                }
                break;
            // These six cases are comment replies. Each is distinguished only by its link target,
            // and all share the body, child and subtitle handling below.
            case 100000:
            case 100011:
            case 100012:
            case 100013:
            case 100014:
            case 100027:
                // Reply to a comment: link to the item the comment belongs to
                switch (item.retryCount) {
                    case 100000:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_paper), TextTagHelper.buildUrl(ServerTag.ui_finePush_detail, "" + data.updateTime));
                        break;
                    case 100011:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_topic_paper), TextTagHelper.buildUrl(ServerTag.ui_coteric_paper_detail, "" + data.updateTime));
                        break;
                    case 100012:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_album_photo), TextTagHelper.buildUrl(ServerTag.ui_user_album_photo, "" + data.updateTime));
                        break;
                    case 100013:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_album_video), TextTagHelper.buildUrl(ServerTag.ui_user_album_video, "" + data.updateTime));
                        break;
                    case 100014:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_album_voice), TextTagHelper.buildUrl(ServerTag.ui_user_album_sound, "" + data.updateTime));
                        break;
                    case 100027:
                        bindTag(holder, UiUtils.getString(R.string.comment_open_dynamic_paper), TextTagHelper.buildUrl(ServerTag.ui_dynamic_paper_detail, "" + data.updateTime));
                        break;
                }
                hideDivider(holder, false);
                bindBody(holder, data.text);
                // The child block shows the comment string only when a quoted record exists.
                // Passing null hides it unless a picture strip or sound layout is showing.
                if (data.quoted != null) {
                    bindReplyText(holder, UiUtils.formatString(R.string.comment_child_body_comm));
                } else {
                    bindReplyText(holder, null);
                }
                bindSubtitle(holder, UiUtils.getString(R.string.comment_title_tag_replay_comm));
                break;
            // Unknown kinds hide only the link label and reply text. The subtitle, body and child
            // block keep whatever the holder last showed.
            default:

                bindTag(holder, null, null);
                hideDivider(holder, false);
                break;
        }

        // item.duration is formatted as a relative time, so this field holds a timestamp in
        // seconds despite its name.
        String messageDate = DateUtils.formatRelativeSeconds(item.duration);
        holder.timeText.setText(messageDate);

        // Cached user details take priority over the profile embedded in the record.
        UserDetail userDetail = ChatCache.getInstance().getUser(item.toUid);
        if (userDetail != null) {

            // A record whose retryCount is 0 shows the real name and avatar. Any other value shows
            // the anonymous placeholder. This path dereferences data, so a cached user requires a
            // record. The click handler applies the same zero test before opening the profile.
            if (data.retryCount == 0) {
                FaceHelper.setDefaultText(holder.nickName, userDetail.name);
                ImageLoaderUtil.loadWithType(context, 1,
                        holder.headerImage, (Object) userDetail.nickname);
            } else {
                holder.headerImage.setImageDrawable(UiUtils.getDrawable(R.drawable.bg_anonym_header));
                holder.nickName.setText(UiUtils.getString(R.string.anonym_user_name));
            }
        } else if (user != null && user.timestamp > 0) {
            FaceHelper.setDefaultText(holder.nickName, user.name);
            ImageLoaderUtil.loadWithType(context, 1,
                    holder.headerImage, (Object) user.nickname);
        } else {
            holder.nickName.setText("");
            ImageLoaderUtil.loadWithType(context, 1,
                    holder.headerImage, (Object) "");
        }


        // Album image rows settle their strip from what bindImages set: visible if it holds
        // pictures, otherwise hidden. They then stop before the quoted-image handling below.
        if (item.retryCount == 100015) {

            if (holder.paperImageList.getSize() > 0) {
                holder.paperImageList.setVisibility(View.VISIBLE);
                addClickListeners(holder);
                return;
            }
            holder.paperImageList.setVisibility(View.GONE);
            addClickListeners(holder);
            return;
        }
        // Every kind except the six praise-style codes from the first group takes this branch,
        // including unknown kinds.
        if (item.retryCount != 100001
                && item.retryCount != 100018
                && item.retryCount != 100019
                && item.retryCount != 100020
                && item.retryCount != 100021
                && item.retryCount != 100025) {
            if (data != null) {
                // The record's own images fill the small imageList. Quoted images, when present,
                // go to the picture strip.
                bindTags(holder, data);
                if (data.quoted != null && data.quoted.images != null) {
                    // Type 0 matches no special case in bindImageList, so the strip uses layout
                    // mode 1 keyed by expireTime.
                    bindImageList(holder, data.quoted.images, 0, data.expireTime);
                }
                addClickListeners(holder);
            } else {
                bindTags(holder, (ChatRecord) null);
                addClickListeners(holder);
            }
        } else {
            // Praise-style rows show only the quoted record's images, and only in imageList. Their
            // imageList is left unchanged when there is no quoted image list.
            if (data != null && data.quoted != null && data.quoted.images != null) {
                bindTags(holder, data.quoted);
            }
            addClickListeners(holder);
        }
    }

    /**
     * The sound block shows only for a Stats model with at least one reward. The text is the first
     * reward's duration divided by 1000. Every other case hides the block.
     */
    private void bindVoiceDuration(ChatCommentViewHolder holder, Object data) {
        if (data instanceof Stats) {
            Stats model = (Stats) data;
            if (model.rewards != null && model.rewards.size() > 0) {
                holder.soundDurationText.setText((model.rewards.get(0).duration / 1000L) + "");
                holder.soundLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        holder.soundLayout.setVisibility(View.GONE);
    }

    /**
     * resId is the notification kind. It picks which payload field supplies the pictures and which
     * layout mode (2, 3 or 4) the strip uses. A null model returns without changing the strip.
     */
    private void bindImages(ChatCommentViewHolder holder, Object data, int resId) {
        if (data == null) {
            return;
        }
        switch (resId) {
            case 100026:
                if (data instanceof Stats) {
                    Stats model = (Stats) data;
                    if (model.goods != null && model.goods.size() > 0) {
                        List<String> urls = new ArrayList<String>();
                        for (MediaBase media : model.goods) {
                            urls.add(media.url);
                        }
                        // bindImageList routes 100026 to its default mode 1 and may make the strip
                        // visible. The setPictures call right after replaces the pictures with
                        // mode 2 and the same key.
                        bindImageList(holder, urls, 100026, model.updateTime);
                        holder.paperImageList.setPictures(urls, 2, model.updateTime);
                    }

                }
                break;
            case 100003:
                if (data instanceof ItemDetail) {
                    ItemDetail model = (ItemDetail) data;
                    if (model.covers != null && model.covers.size() > 0) {
                        List<String> images = model.covers;
                        // No visibility is set here, so the strip stays hidden from the reset
                        // unless the quoted-image step near the end shows it.
                        holder.paperImageList.setPictures(images, 3, model.uid);
                    }
                }
                break;
            case 100015:
                if (data instanceof AlbumItem) {
                    AlbumItem album = (AlbumItem) data;
                    if (!StringUtils.isEmptySafe(album.mediaUrl)) {
                        // An album item has one media URL, so the strip gets a one-element list in
                        // mode 4 keyed by the owner's userId.
                        List<String> list = new ArrayList<String>();
                        list.add(album.mediaUrl);
                        holder.paperImageList.setPictures(list, 4, album.userId);
                    }
                }

                break;
            default:
                // Any other kind explicitly hides the strip.
                holder.paperImageList.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Fills the small imageList in mode 1 keyed by expireTime. The list is shown only if
     * setPictures kept at least one picture, so a record with no usable images hides it.
     */
    private void bindTags(ChatCommentViewHolder holder, ChatRecord data) {
        if (data == null) {
            holder.imageList.setVisibility(View.GONE);
        } else {
            holder.imageList.setPictures(data.images, 1, data.expireTime);
            if (holder.imageList.getSize() > 0) {
                holder.imageList.setVisibility(View.VISIBLE);
            } else {
                holder.imageList.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Maps a kind to a layout mode. For example, 100019 with two URLs becomes setPictures(urls, 4,
     * flag), and an unlisted type such as 0 uses mode 1. A null or empty list hides the strip and
     * returns early.
     */
    private void bindImageList(ChatCommentViewHolder holder, List<String> imgList, int type, long flag) {
        if (imgList == null || imgList.size() <= 0) {
            holder.paperImageList.setVisibility(View.GONE);
            return;
        }
        if (type == 100001) {

            holder.paperImageList.setPictures(imgList, 3, flag);
        } else if (type == 100018) {

            holder.paperImageList.setPictures(imgList, 3, flag);
        } else if (type == 100025) {

            holder.paperImageList.setPictures(imgList, 2, flag);
        } else {
            switch (type) {
                case 100019:
                case 100020:
                case 100021:

                    holder.paperImageList.setPictures(imgList, 4, flag);
                    break;
                default:

                    holder.paperImageList.setPictures(imgList, 1, flag);
                    break;
            }
        }

        // Visibility is only raised here. If nothing was kept, the strip keeps whatever visibility
        // it already had.
        if (holder.paperImageList.getSize() > 0) {
            holder.paperImageList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set once in the constructor and used for inflation-free work such as image loading and
     * routing. The click handler also uses the base adapter's mContext for profile navigation.
     */
    Context context;
    /**
     * Receives clicks only for the child view ids registered in addClickListeners, so a new
     * clickable view needs both a registration there and a case here.
     */
    OnItemChildClickListener childClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            switch (view.getId()) {
                case R.id.iv_commenter_header:
                case R.id.iv_commenter_nick_name:
                // Header, name and tag taps all open the profile for item.toUid at index 0, so
                // they depend on bindComment having resolved toUid.
                case R.id.tv_commenter_tag: {
                    ChatMessageData item = (ChatMessageData) getItem(position);
                    if (item == null) {
                        break;
                    }
                    if (item.extraObject != null && item.extraObject instanceof ChatRecord) {
                        // For chat records, only a record with retryCount 0 opens a profile,
                        // matching the anonymous rule used when binding. Other record types always
                        // navigate.
                        if (((ChatRecord) item.extraObject).retryCount == 0) {

                            DeepLinkRouter.navigate(mContext,ServerTag.open_userInfo,
                                    IntentFactory.idIndexIntent(item.toUid,0));
                        }
                        break;
                    }

                    DeepLinkRouter.navigate(mContext,ServerTag.open_userInfo,
                            IntentFactory.idIndexIntent(item.toUid,0));
                    break;
                }
                case R.id.tv_commenter_open:
                case R.id.tv_commenter_replay: {
                    ChatMessageData item = (ChatMessageData) getItem(position);
                    if (item == null) {
                        break;

                    }
                    // A link stored by bindTag is tried first. When handleLink reports the link as
                    // handled, openDetail is skipped. Otherwise, including when there is no tag,
                    // the payload is opened directly.
                    Object urlTag = view.getTag();
                    if (urlTag != null && DeepLinkRouter.handleLink(context, urlTag.toString(), true, null)) {
                        return;
                    }
                    openDetail(item);
                    break;
                }
                case R.id.ll_image_list: {
                    if (itemEventListener != null) {
                        // The image-list tap is forwarded with code 3 and the tapped view. The
                        // receiver resolves the item from the position.
                        itemEventListener.onTripleEvent(3, position, view, null);
                    }
                    break;


                }

                case R.id.rl_sound_play: {
                    if (itemEventListener != null) {
                        ChatMessageData item = (ChatMessageData) getItem(position);
                        // The sound tap is forwarded only for chat records whose payload is a
                        // Stats, with that Stats as the argument. This mirrors the only case where
                        // bindVoiceDuration shows the sound block.
                        if (item.extraObject instanceof ChatRecord && ((ChatRecord) item.extraObject).payload instanceof Stats) {
                            itemEventListener.onTripleEvent(1, position, ((ChatRecord) item.extraObject).payload, view);
                        }

                    }
                    break;
                }
            }
        }

    };

    /**
     * Registers the child ids with the library so their taps reach childClickListener. It runs on
     * every bind path that reaches the end of bindComment, because the registrations belong to the
     * recycled holder.
     */
    private void addClickListeners(BaseViewHolder holder) {
        holder.addOnClickListener(R.id.tv_commenter_open);
        holder.addOnClickListener(R.id.tv_commenter_replay);
        holder.addOnClickListener(R.id.ll_image_list);

        holder.addOnClickListener(R.id.iv_commenter_header);
        holder.addOnClickListener(R.id.iv_commenter_nick_name);
        holder.addOnClickListener(R.id.tv_commenter_tag);

        holder.addOnClickListener(R.id.rl_child);

        holder.addOnClickListener(R.id.rl_sound_play);
    }
}
