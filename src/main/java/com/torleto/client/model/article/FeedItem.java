/*
 * Carries the shared fields of an article post as public values. Counters, flags and times start
 * at 0 and strings at null until a parser fills them, so an absent field reads as 0 or null.
 */
package com.torleto.client.model.article;

/**
 * 文章(投稿)的公共字段，由 FeedParser.fillFeedItem 填充
 */
public class FeedItem {
    public long id;
    //作者
    public long uid;
    //分类id
    public long cate;
    public String title;
    //描述
    public String resume;
    public String coverUrl;
    public String videoUrl;
    public String soundUrl;
    public int commentNum;
    public int collectionNum;
    public int thinkNum;
    public int readNum;
    public String cateTag;
    //精华、置顶、推荐
    public int isFine;
    public int isTop;
    public int isRecomm;
    public double latitude;
    public double longitude;
    public String location;
    public long updateAt;
    public long createAt;
}
