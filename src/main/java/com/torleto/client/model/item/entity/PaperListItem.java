/*
 * Holds one post under a topic as public fields. status starts at 1, every other number at 0, and
 * the strings and both lists stay null until a parser assigns them.
 */
package com.torleto.client.model.item.entity;

import com.torleto.client.model.ListEntry;

import java.util.List;

/**
 * 话题下的帖子，由 CoterieJsonParser.parseTopicCore 填充
 */
public class PaperListItem {
    public long id;
    //作者
    public long uid;
    public long topicId;
    public String resume;
    public String videoUrl;
    public String soundUrl;
    public int commentNum;
    public int praiseNum;
    public int collectionNum;
    public int readNum;
    //精华、置顶、热门、推荐
    public int isFine;
    public int isTop;
    public int isHot;
    public int isRecomm;
    public long updateAt;
    public long createAt;
    //1:正常
    public int status = 1;
    //投票选项，每项的 level 为总票数
    public List<ListEntry> votes;
    public String address;
    /**
     * Both coordinates start at 0.0, which cannot be told apart from a real position at 0,0.
     */
    public double latitude;
    public double longitude;
    //封面图片地址
    public List<String> covers;
}
