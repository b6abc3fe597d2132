/*
 * Binds one conversation row per ChatMessageData. The avatar and name come from SystemUserHelper
 * for system accounts and from the ChatCache user for everyone else, followed by the face-rendered
 * preview text, a relative time and an unread badge. setMessages hands the list straight to the
 * base adapter. Avatar taps go to the one listener set through setAvatarClickListener.
 */
package com.torleto.client.ui.adapter.message;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation list: one row per chat with its latest message (ChatMessageData as MessageDao's
 * session loaders give it, the unread count in displayMode). Tapping the picture reports
 * onIntEvent(1, uid) to the avatar listener.
 */
public class MessageListAdapter extends BaseQuickAdapter<ChatMessageData, BaseViewHolder> {
    public IntEventCallback eventListener = null;
    private IntEventCallback avatarClickListener = null;

    public MessageListAdapter(Context context) {
        // Starts with an empty list, so counts read 0 until setMessages is called.
        super(R.layout.adapter_message_list_item, new ArrayList<ChatMessageData>());
        mContext = context;
    }

    public void setAvatarClickListener(IntEventCallback listener) {
        avatarClickListener = listener;
    }

    /** Shows this list; later changes to it show after a notify. */
    public void setMessages(List<ChatMessageData> messages) {
        setNewData(messages);
    }

    public int getDataCount() {
        return getData().size();
    }

    public ChatMessageData getItemAt(int position) {
        // Returns null instead of throwing for an out-of-range position; with 3 rows, positions 0
        // to 2 resolve, while -1 and 3 give null.
        return position >= 0 && position < getDataCount() ? getItem(position) : null;
    }

    @Override
    protected void convert(BaseViewHolder helper, final ChatMessageData item) {
        ImageView header = helper.getView(R.id.iv_message_header);
        // System accounts take a bundled avatar resource id and a fixed name, both keyed by toUid;
        // every other id is looked up in ChatCache.
        if (SystemUserHelper.isSystemUser(item.toUid)) {
            ImageLoaderUtil.loadWithType(mContext, 1, header, Integer.valueOf(SystemUserHelper.getSystemUserAvatar(item.toUid)));
            helper.setText(R.id.tv_message_name, SystemUserHelper.getSystemUserName(item.toUid));
        } else {
            UserDetail user = ChatCache.getInstance().getUser(item.toUid);
            ImageLoaderUtil.loadWithType(mContext, 1, header, user.nickname);
            helper.setText(R.id.tv_message_name, user.resolveDisplayName(true, item.content));
        }
        // The preview is item.mediaUrl run through FaceHelper, and the time is item.duration
        // formatted as relative seconds.
        FaceHelper.setFaceText((TextView) helper.getView(R.id.tv_message_text), item.mediaUrl);
        helper.setText(R.id.tv_message_time, DateUtils.formatRelativeSeconds(item.duration));
        helper.setText(R.id.tv_message_unread, String.valueOf(item.displayMode));
        // setGone shows the badge only for a count above zero, so a count of 0 hides it even
        // though its text is set.
        helper.setGone(R.id.tv_message_unread, item.displayMode > 0);
        // A new listener is set on each bind because rows are recycled, and it captures this row's
        // item; the avatar listener is read at click time, so setting it later still takes effect.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avatarClickListener != null) {
                    avatarClickListener.onIntEvent(1, Long.valueOf(item.toUid));
                }
            }
        });
    }
}
