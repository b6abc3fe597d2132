/*
 * Holds direct references to every subview of a chat comment-message row, resolved once by ID in
 * the constructor so the adapter's bind code can set text, images and visibility through the
 * public fields without repeated lookups. Several of its ID names are the same ones
 * CommentViewHolder and ChatPraiseViewHolder look up.
 */
package com.torleto.client.ui.adapter.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.widget.CommentPicList;

/**
 * 评论列表 的通用item的holer，谨用于聊天中新的评论消息
 */
public class ChatCommentViewHolder extends BaseViewHolder {

    public  ImageView headerImage;       //头像
    public  TextView tagText;            //作者
    public  TextView nickName;           //用户昵称
    public  TextView contentText;        //评论内容
    public  RelativeLayout childLayout;  //被评论容器
    public  TextView openText;           //展开/收起
    public  TextView childContentText;   //被评论的文字内容
    public  TextView replyText;          //被评论的作品名称/回复
    public  TextView timeText;           //时间
    public  CommentPicList imageList;      //评论图片
    public  CommentPicList paperImageList; //被评论的作品图片
    public  RelativeLayout soundLayout;  //被评论的语音容器
    public  TextView soundDurationText;  //被评论的语音时长

    public ChatCommentViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an ID absent from the inflated layout, so every ID below
        // must exist in the row layout or its field stays null; each result is cast to the field's
        // declared type, throwing ClassCastException on a mismatch.
        headerImage =  itemView.findViewById(R.id.iv_commenter_header);
        tagText =  itemView.findViewById(R.id.tv_commenter_tag);
        nickName = itemView.findViewById(R.id.iv_commenter_nick_name);
        contentText = itemView.findViewById(R.id.tv_commenter_contnet);
        childLayout = itemView.findViewById(R.id.rl_child);
        openText = itemView.findViewById(R.id.tv_commenter_open);
        childContentText = itemView.findViewById(R.id.tv_commenter_child_contnet);
        replyText = itemView.findViewById(R.id.tv_commenter_replay);
        timeText = itemView.findViewById(R.id.tv_commenter_time);
        imageList = itemView.findViewById(R.id.ll_image_list);
        paperImageList = itemView.findViewById(R.id.ll_paper_image_list);
        soundLayout =  itemView.findViewById(R.id.rl_sound_play);
        soundDurationText =  itemView.findViewById(R.id.tv_sound_duration);
    }
}
