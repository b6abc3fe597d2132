/*
 * Describes one gift with display, price and value fields, and lets one gift take over another's
 * values through copyFrom. Most fields start at 0 or null; moneyType alone starts at 1.
 */
package com.torleto.client.model.asset;

import com.torleto.client.model.media.MediaState;

/**
 * 礼物，由 ResponseParser.parseGiftItem 从 giftInfo 填充
 */
public class GiftItem extends MediaState {
    public long id;
    //同 id，聊天与订单里按礼物编号比较
    public long giftId;
    public String title;
    public String name;
    public String giftName;
    public String iconUrl;
    public String icon;
    //动画地址
    public String animUrl;
    public int giftType;
    //1:礼物 5:搭讪礼物
    public int type;
    public int kind;
    //价格与币种
    public int price;
    /**
     * Starts at 1 rather than 0, so a gift built without this value keeps 1; copyFrom replaces it
     * with the other gift's value.
     */
    public int moneyType = 1;
    public int payType;
    //背包里抵扣的数量
    public int bagCost;
    public int count;
    public int giftCount;
    //送出后增加的魅力、财富、知识值
    public float charmValue;
    public float wealthValue;
    public float knowValue;
    //需要的守护等级
    public int guardLevel;
    //角标
    public String markText;
    public String markColor;
    public String label;
    //收礼人可得收益
    public float totalProfit;

    /** An order without a gift (a photo request) copies nothing. */
    public void copyFrom(GiftItem other) {
        if (other == null) {
            return;
        }
        // Only the fields declared in this class are copied, one by one; anything held by
        // MediaState keeps this object's own values. A field added here must also be added to this
        // list, or copies keep the old value.
        id = other.id;
        giftId = other.giftId;
        title = other.title;
        name = other.name;
        giftName = other.giftName;
        iconUrl = other.iconUrl;
        icon = other.icon;
        animUrl = other.animUrl;
        giftType = other.giftType;
        type = other.type;
        kind = other.kind;
        price = other.price;
        moneyType = other.moneyType;
        payType = other.payType;
        bagCost = other.bagCost;
        count = other.count;
        giftCount = other.giftCount;
        charmValue = other.charmValue;
        wealthValue = other.wealthValue;
        knowValue = other.knowValue;
        guardLevel = other.guardLevel;
        markText = other.markText;
        markColor = other.markColor;
        label = other.label;
        totalProfit = other.totalProfit;
    }
}
