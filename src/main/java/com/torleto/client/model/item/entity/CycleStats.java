/*
 * Adds a user id and four per-cycle counters to ChatRecord's fields. The counters start at zero.
 */
package com.torleto.client.model.item.entity;

import com.torleto.client.model.chat.ChatRecord;

/**
 * 话题热门用户在统计周期内的数据
 */
public class CycleStats extends ChatRecord {
    public long uid;
    //周期内发帖、精华、收礼、鲜花数
    public int cyclePaperNum;
    public int cycleFineNum;
    public int cycleGiftNum;
    public int cycleFlower;
}
