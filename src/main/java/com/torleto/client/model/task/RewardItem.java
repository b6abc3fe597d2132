/*
 * Bean for one reward row, filled through setters by RewardBox and read back through getters.
 */
package com.torleto.client.model.task;

public class RewardItem {
    private String title;
    private String content;
    private String icoUrl;
    private String link;

    /**
     * vipGrade, day and the three private amounts start at 0, so an item built by RewardBox.parse
     * reports 0 for every amount except the one that was set.
     */
    private int vipGrade = 0;
    private int day = 0;
    public float unused;
    private float goldBeanValue = 0f;
    private float goldValueAmount = 0f;
    private float profitAmount = 0f;

    /**
     * These public fields are separate from the private amounts; RewardBox's parse methods write
     * only the private ones through the setters, so reading goldBean here does not see what
     * getGoldBeanValue returns.
     */
    public float goldBean;
    public float goldValue;
    public float profitValue;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcoUrl() {
        return icoUrl;
    }

    public void setIcoUrl(String icoUrl) {
        this.icoUrl = icoUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getVipGrade() {
        return vipGrade;
    }

    public void setVipGrade(int vipGrade) {
        this.vipGrade = vipGrade;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public float getGoldBeanValue() {
        return goldBeanValue;
    }

    public void setGoldBeanValue(float goldBeanValue) {
        this.goldBeanValue = goldBeanValue;
    }

    public float getGoldValueAmount() {
        return goldValueAmount;
    }

    public void setGoldValueAmount(float goldValueAmount) {
        this.goldValueAmount = goldValueAmount;
    }

    public float getProfitAmount() {
        return profitAmount;
    }

    public void setProfitAmount(float profitAmount) {
        this.profitAmount = profitAmount;
    }
}
