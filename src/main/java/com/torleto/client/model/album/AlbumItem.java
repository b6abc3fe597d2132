/*
 * Plain data for one album entry. Every field is public and set from outside, and nothing here
 * checks or converts a value, so a missing field simply reads as 0, false or null.
 */
package com.torleto.client.model.album;

/**
 * 相册里的一张照片/一段视频，由 CommentParser.parseCommentFields 填充
 */
public class AlbumItem {
    public long id;
    //所属相册(列表请求的 tag)
    public long albumId;
    //1:照片 2:视频 3:声音
    public int type;
    public long userId;
    public String mediaUrl;
    public String title;
    public String remark;
    public int commentCount;
    public int giftCount;
    public int praiseCount;
    public int readCount;
    public int shareCount;
    //是否收费查看
    public boolean isCharge;
    public int money;
    public int profitValue;
    public long updateAt;
    public int status;
}
