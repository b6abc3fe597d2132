/*
 * Holds the data for one gift barrage row: sender name and avatar, gift id and icon, a count, a
 * combo flag and two timestamps. GiftBarrageManager keeps these items as view tags, adds a
 * repeated gift's count into the matching row's item, and expires a row based on its lastTime.
 */
package com.torleto.client.tools.gift;

public class GiftBarrageItem {
    private String giftId;
    private int count;
    private boolean combo;
    private long timestamp = 0;
    /**
     * Starts at 0. GiftBarrageManager removes a row once the current time is 6000 ms or more past
     * this value, so a row whose lastTime is never set is removed on the manager's next check.
     */
    private long lastTime;
    private String senderName;
    private String senderAvatar;
    private String giftIcon;

    public GiftBarrageItem(long timestamp, String senderName, String senderAvatar, int count, String giftId, String giftIcon) {
        this.timestamp = timestamp;
        this.senderName = senderName;
        this.senderAvatar = senderAvatar;
        this.count = count;
        this.giftId = giftId;
        this.giftIcon = giftIcon;
    }

    /**
     * Same as the other constructor, except that timestamp keeps its initial value of 0.
     */
    public GiftBarrageItem(String senderName, String senderAvatar, int count, String giftId, String giftIcon) {
        this.senderName = senderName;
        this.senderAvatar = senderAvatar;
        this.count = count;
        this.giftId = giftId;
        this.giftIcon = giftIcon;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    /**
     * 设置数量
     * @param count 数量
     */
    public void setCount(int count) {
        this.count = count;
    }

    public boolean isCombo() {
        return combo;
    }

    public void setCombo(boolean combo) {
        this.combo = combo;
    }

    /**
     * 更新显示时间戳
     * @param lastTime 最近显示时间戳
     */
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public long getLastTime() {
        return lastTime;
    }
    public String getGiftId() {
        return giftId;
    }

    public String getGiftIcon() {
        return giftIcon;
    }
}
