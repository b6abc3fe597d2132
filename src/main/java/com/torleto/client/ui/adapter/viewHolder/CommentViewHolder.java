/*
 * Caches the subviews of a general comment list row, found by ID once in the constructor and
 * exposed as public fields; beyond the fields shared with the chat holders it adds the child
 * nickname, VIP icon, level text and the praise count and icon.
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
 * 评论列表 的通用item的holer
 */
public class CommentViewHolder extends BaseViewHolder {

    public  ImageView headerImage;
    public  TextView tagText;
    public  TextView nickName;
    public  TextView contentText;
    public  RelativeLayout childLayout;
    public  TextView childNickName;
    public  ImageView vipIcon;
    public  TextView levelText;
    public  TextView childContentText;
    public  TextView praiseText;
    public  TextView timeText;
    public  ImageView praiseIcon;
    public  CommentPicList imageList; 

    public CommentViewHolder(View itemView) {
        super(itemView);
        headerImage =  itemView.findViewById(R.id.iv_commenter_header);
        tagText =  itemView.findViewById(R.id.tv_commenter_tag);
        nickName = itemView.findViewById(R.id.iv_commenter_nick_name);
        contentText = itemView.findViewById(R.id.tv_commenter_contnet);
        childLayout = itemView.findViewById(R.id.rl_child);
        childNickName = itemView.findViewById(R.id.iv_commenter_child_nick_name);
        // Only this holder looks up the VIP icon, level and praise views, so its layout must
        // contain them or those fields stay null when the bind code reaches them.
        vipIcon =  itemView.findViewById(R.id.iv_user_vip_ico);
        levelText =  itemView.findViewById(R.id.tv_user_level);
        childContentText = itemView.findViewById(R.id.tv_commenter_child_contnet);
        praiseText = itemView.findViewById(R.id.tv_commenter_praise);
        timeText = itemView.findViewById(R.id.tv_commenter_time);
        praiseIcon = itemView.findViewById(R.id.iv_commenter_praise);
        imageList = itemView.findViewById(R.id.ll_image_list);
    }
}
