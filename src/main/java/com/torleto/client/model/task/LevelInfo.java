/*
 * Describes one level entry: four counters come from JSON while titles, links, icon, style and
 * layout numbers arrive through setters. parse and the setters write the same id, maxLimit,
 * completeLimit and current fields, so whichever call runs last decides them.
 */
package com.torleto.client.model.task;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class LevelInfo
{
    private int id;
    private int group;
    private int stage;
    /**
     * These display strings stay null until their setters are called; parse never fills them.
     */
    private String title;
    private String subtitle;
    private String tagLink;
    private String icon;
    /**
     * current, maxLimit and completeLimit are plain ints with no range check, so current can hold
     * a value above either limit.
     */
    private int current;
    private String label;
    private int maxLimit;
    private int completeLimit;
    private String style;
    /**
     * The layout floats and the int x and y start at 0 and change only through their setters.
     */
    private float scale;
    private float offset;
    private float width;
    private float height;
    private float ratio;
    private int x;
    private int y;
    private float speed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTagLink(String tagLink) {
        this.tagLink = tagLink;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public int getCompleteLimit() {
        return completeLimit;
    }

    public void setCompleteLimit(int completeLimit) {
        this.completeLimit = completeLimit;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A null object returns at once and leaves every field as it was.
     */
    public void parse(JSONObject jsonAct) {
        if (jsonAct == null) {
            return;
        }
        // Each of the four keys falls back to 0 when absent, so parsing {"id":3,"current":2} sets
        // maxLimit and completeLimit to 0 even if setters gave them values earlier.
        id = JsonUtils.getIntegerOr(jsonAct, "id", 0);
        maxLimit = JsonUtils.getIntegerOr(jsonAct, "maxLimit", 0);
        completeLimit = JsonUtils.getIntegerOr(jsonAct, "completeLimit", 0);
        current = JsonUtils.getIntegerOr(jsonAct, "current", 0);
    }
}
