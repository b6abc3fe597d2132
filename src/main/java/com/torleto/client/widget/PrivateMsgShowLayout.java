package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;

import java.io.File;

/**
 * Full-screen cover of the chat that shows a private (read-once) photo, or tells that a private
 * voice is playing, for the chat's peer. The chat removes the message when its time is up, and
 * the cover goes with it.
 */
public class PrivateMsgShowLayout extends FrameLayout {

    private final ImageView imageView;
    private final TextView hintText;
    private long uid;
    private long shownId = -1;

    public PrivateMsgShowLayout(Context context) {
        this(context, null);
    }

    public PrivateMsgShowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hintText = new TextView(context);
        hintText.setTextColor(Color.WHITE);
        hintText.setGravity(Gravity.CENTER);
        addView(hintText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    /** The chat peer whose private messages this cover shows. */
    public void setUid(long uid) {
        this.uid = uid;
    }

    public void showPrivateImage(ChatMessageData message, long peerUid) {
        if (peerUid != uid || message.mediaInfo == null) {
            return;
        }
        MediaInfo media = message.mediaInfo;
        String source = !TextUtils.isEmpty(media.localPath) && new File(media.localPath).exists()
                ? media.localPath : media.url;
        ImageLoaderUtil.loadUrl(getContext(), imageView, source);
        imageView.setVisibility(VISIBLE);
        hintText.setVisibility(GONE);
        show(message);
    }

    public void showPrivateVoice(ChatMessageData message, long peerUid) {
        if (peerUid != uid) {
            return;
        }
        imageView.setImageDrawable(null);
        imageView.setVisibility(GONE);
        hintText.setText(R.string.chat_private_voice_msg_user);
        hintText.setVisibility(VISIBLE);
        show(message);
    }

    /** The message with this local id is gone: the cover closes if it shows that message. */
    public void removeMessage(long localId) {
        if (localId == shownId) {
            shownId = -1;
            imageView.setImageDrawable(null);
            setVisibility(GONE);
        }
    }

    private void show(ChatMessageData message) {
        // The local row id of a message is kept in its timestamp field.
        shownId = message.timestamp;
        setVisibility(VISIBLE);
        bringToFront();
    }
}
