/*
 * Models a sign-in state together with a list of banner items. fromJson first appends the entries
 * of the "list" array through fillItems. It then reads status and day numbers from the nested
 * "signIn" object, and the cycle, label and update time from the top level. isSigned reports the
 * parsed status.
 */
package com.torleto.client.model.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class SignInInfo {
    private int status;

    private int weekDay;
    private int monthDay;
    private int monthCycle;
    private String monthPlain;

    private long updateAt;

    /**
     * Stays null until fillItems receives a non-null array; it is public, so callers read it
     * directly.
     */
    public List<BannerItem> items = null;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }

    public int getMonthDay() {
        return monthDay;
    }

    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    public int getMonthCycle() {
        return monthCycle;
    }

    public void setMonthCycle(int monthCycle) {
        this.monthCycle = monthCycle;
    }

    public String getMonthPlain() {
        return monthPlain;
    }

    public void setMonthPlain(String monthPlain) {
        this.monthPlain = monthPlain;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public boolean fromJson(JSONObject jsonObj) {
        if (jsonObj != null) {
            JSONArray listJson = JsonUtils.getJsonArray(jsonObj, "list");
            fillItems(listJson);

            // status, weekDay and monthDay come from this nested object, while monthCycle,
            // monthPlain and updateAt below are read from the outer object.
            JSONObject signInfo = JsonUtils.getJsonObject(jsonObj, "signIn");
            this.status = JsonUtils.getIntegerOr(signInfo, "status",0);
            this.weekDay = JsonUtils.getIntegerOr(signInfo, "weekDay",0);
            this.monthDay = JsonUtils.getIntegerOr(signInfo, "monthDay",0);
            this.monthCycle = JsonUtils.getIntegerOr(jsonObj, "monthCycle",0);
            this.monthPlain = JsonUtils.getStringOr(jsonObj, "monthPlain","");
            this.updateAt = JsonUtils.getLongOr(jsonObj, "updateAt",0L);

            return true;
        }
        return false;
    }

    /**
     * Appends after any items already present, so parsing twice into the same instance yields each
     * entry twice. A null array returns false and leaves items untouched, while an empty array
     * still creates the list and returns true. Each element is cast to JSONObject, so an element
     * that is not an object throws ClassCastException.
     */
    public boolean fillItems(JSONArray array) {
        if (array != null) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }

            if (array != null && array.size() > 0) {
                int i = 0;
                while (i < array.size()) {
                    BannerItem info = new BannerItem();
                    JSONObject jsonObj2 = (JSONObject) array.get(i);
                    // A null element makes fromJson return false, but the item is still added with
                    // its default values.
                    info.fromJson(jsonObj2, info);
                    this.items.add(info);
                    i++;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Only the value 1 counts as signed; 0, the default when the key is missing, and any other
     * value do not.
     */
    public boolean isSigned() {
        return this.status == 1;
    }
}
