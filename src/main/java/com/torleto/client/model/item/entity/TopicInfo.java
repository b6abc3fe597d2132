/*
 * Holds one topic of a circle as public fields. status starts at 1, every other number at 0 and
 * every string at null until the parser fills them in.
 */
package com.torleto.client.model.item.entity;

/**
 * 圈子话题，由 CoterieJsonParser.parseCoterieItem 填充
 */
public class TopicInfo {
    public long id;
    //所属圈子
    public long coterieId;
    public String title;
    public String resume;
    public String icoUrl;
    public String coverUrl;
    public int followNum;
    public int collectionNum;
    public int fineNum;
    public int paperNum;
    public int isTop;
    public int isRecomm;
    public long updateAt;
    public long createAt;
    //1:正常
    public int status = 1;
}
