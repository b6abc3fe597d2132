/*
 * Caches the subviews of a chat praise-message row, looked up by ID once in the constructor and
 * exposed as public fields for the adapter's bind code; unlike the comment holders it has no
 * content or reply text fields.
 */
package com.torleto.client.ui.adapter.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.widget.CommentPicList;

/**
 * 点赞列表 的通用item的holer，谨用于聊天中新点赞消息
 */
public class ChatPraiseViewHolder extends BaseViewHolder {

    public  ImageView headerImage;
    public  TextView tagText;
    public  TextView nickName;
    public  LinearLayout childLayout;
    public  TextView openText;
    public  TextView childContentText;
    public  TextView timeText;
    public  CommentPicList imageList;
    //被赞的语音
    public  RelativeLayout soundLayout;
    public  TextView soundDurationText;

    public ChatPraiseViewHolder(View itemView) {
        super(itemView);
        headerImage =  itemView.findViewById(R.id.iv_commenter_header);
        tagText =  itemView.findViewById(R.id.tv_commenter_tag);
        nickName = itemView.findViewById(R.id.iv_commenter_nick_name);
        // rl_child is read as a LinearLayout here but as a RelativeLayout in the two comment
        // holders, so the layout this holder inflates must declare it as a LinearLayout or a
        // subclass, otherwise the assignment throws ClassCastException.
        childLayout = itemView.findViewById(R.id.rl_child);
        openText = itemView.findViewById(R.id.tv_commenter_open);
        childContentText = itemView.findViewById(R.id.tv_commenter_child_contnet);
        timeText = itemView.findViewById(R.id.tv_commenter_time);
        imageList = itemView.findViewById(R.id.ll_image_list);
        soundLayout =  itemView.findViewById(R.id.rl_sound_play);
        soundDurationText =  itemView.findViewById(R.id.tv_sound_duration);
    }
}
