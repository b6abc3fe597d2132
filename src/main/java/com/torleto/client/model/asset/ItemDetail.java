/*
 * Extends a gift item with timestamps, an owner and the fields of a received-gift record.
 */
package com.torleto.client.model.asset;

import com.torleto.client.model.user.UserProfile;

public class ItemDetail extends GiftItem {
    public long createdAt = 0;
    public long updatedAt = 0;
    public UserProfile owner = null;

    /**
     * Creates a new detail and fills it from gi through copyFrom, so the caller gets a separate
     * object, not gi itself.
     */
    public static ItemDetail fromGiftItem(GiftItem gi) {
        ItemDetail res = new ItemDetail();
        res.copyFrom(gi);
        return res;
    }

    //收到礼物的记录：对方、数量、打赏记录与金额
    public long uid;
    public int piece;
    public long gratuityId;
    public int money;

    //送礼人
    public long fromUid;
}
