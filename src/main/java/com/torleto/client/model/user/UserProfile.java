/*
 * Core user profile on top of BaseProfile: identity, counters, location, balance and nested
 * settings such as privacy, relation and chat price. resolveDisplayName picks the name to show
 * from the relation label, the stored name, a fallback or the timestamp. Two age methods derive
 * whole years from the birthday stored in two different formats. The remaining checks compare
 * membership, rank and verifyStatus against fixed values or configured levels.
 */
package com.torleto.client.model.user;

import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.location.ActionResult;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// 用户信息
public class UserProfile extends BaseProfile {
    public String birthday;
    public int gender;
    public int memberType;
    public int level;
    public int score;
    public int coins;
    public int fans;
    public int follows;
    public int posts;
    public double distance;
    public double latitude;
    public double longitude;
    public double balance;
    public double rating;
    public double weight;
    public int visitCount;
    public int likeCount;
    public int viewCount;
    public String nickname;
    public CallSettings privacy;
    public VoiceMessage voice;
    public FollowState relation;
    public ChatPrice chatPrice;
    public ActionResult mediaInfo;
    public PaymentInfo paymentInfo;

    public int verifyStatus;
    public int rank;
    public int membershipDays;
    public int unreadCount;
    public int onlineFlag;
    public int lastSeenDay;
    public int hideFlag;

    public long lastActiveAt;

    /**
     * unreadCount and lastSeenDay start at -1 while the other counters start at 0, and all nested
     * objects start null.
     */
    public UserProfile() {
        this.gender = 0;
        this.memberType = 0;

        this.level = 0;
        this.score = 0;
        this.coins = 0;
        this.fans = 0;
        this.follows = 0;
        this.posts = 0;
        this.distance = 0;
        this.latitude = 0;
        this.longitude = 0;
        this.balance = 0;
        this.rating = 0;
        this.weight = 0;
        this.visitCount = 0;
        this.likeCount = 0;
        this.viewCount = 0;
        this.lastActiveAt = 0;

        this.nickname = null;
        this.privacy = null;
        this.voice = null;
        this.relation = null;
        this.chatPrice = null;
        this.mediaInfo = null;
        this.paymentInfo = null;

        this.verifyStatus = 0;
        this.rank = 0;
        this.membershipDays = 0;
        this.unreadCount = -1;
        this.onlineFlag = 0;
        this.lastSeenDay = -1;
        this.hideFlag = 0;
    }

    public String getDisplayName(boolean canUseTimestamp) {
        return resolveDisplayName(canUseTimestamp, null);
    }

    /**
     * After the relation label, the order is name, then fallbackName, then the timestamp as text
     * when canUseTimestamp is true. If nothing matches, name is returned as it is, which may be
     * empty or null.
     */
    public String resolveDisplayName(boolean canUseTimestamp, String fallbackName) {
        // the remark name from the relation is only used for other users
        if (this.timestamp != UserSession.userId) {
            if (this.relation != null && !StringUtils.isEmptySafe(this.relation.label)) {
                return this.relation.label;
            }
        }

        if (!StringUtils.isEmptySafe(this.name)) {
            return this.name;
        }

        if (!StringUtils.isEmptySafe(fallbackName)) {
            return fallbackName;
        }

        if (canUseTimestamp) {
            return String.valueOf(this.timestamp);
        }
        return this.name;
    }

    /**
     * Expects birthday to hold epoch seconds as a decimal string. The value is multiplied by 1000
     * for Date, formatted as yyyy-MM-dd and split back into year, month and day.
     */
    public String getAgeFromTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (!UiUtils.toBoolean(this.birthday)) {
            return "";
        }
        Date source = new Date(Long.parseLong(this.birthday) * 1000);
        String date1 = sdf.format(source);

        Calendar calendar = Calendar.getInstance();
        int gy = calendar.get(Calendar.YEAR);
        int i = calendar.get(Calendar.MONTH) + 1;
        int i2 = calendar.get(Calendar.DAY_OF_MONTH);
        String[] strs = date1.split("-");
        int year = Integer.parseInt(strs[0]);
        int m = Integer.parseInt(strs[1]);
        int d = Integer.parseInt(strs[2]);
        // Age is the year difference, reduced by one when this year's birthday is still ahead. For
        // example, with a year difference of 30, birth month 5 day 20 and today month 5 day 10,
        // the month difference is 0 and the day difference -10, giving 29.
        int age = gy - year;
        i -= m;
        int i3 = i2 - d;
        if (age <= 0) {
            age = 0;
        }
        if (i >= 0) {
            if (i == 0 && i3 < 0) {
                age--;
            }
        } else {
            age--;
        }
        return String.valueOf(age);
    }

    /**
     * Expects birthday as year, month and day separated by hyphens. Fewer than three parts throw
     * ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and an empty
     * birthday gives "0".
     */
    public String getAge() {
        if (StringUtils.isEmptySafe(this.birthday)) {
            return "0";
        }
        int age;
        Calendar calendar = Calendar.getInstance();
        int gy = calendar.get(Calendar.YEAR);
        int i = calendar.get(Calendar.MONTH) + 1;
        int i2 = calendar.get(Calendar.DAY_OF_MONTH);
        String[] strs = this.birthday.split("-");
        int year = Integer.parseInt(strs[0]);
        int m = Integer.parseInt(strs[1]);
        int d = Integer.parseInt(strs[2]);
        age = gy - year;
        i -= m;
        int i3 = i2 - d;
        if (age <= 0) {
            age = 0;
        }
        // A negative month difference, or a zero month difference with a negative day difference,
        // means the birthday has not yet come this year.
        if (i >= 0) {
            if (i == 0 && i3 < 0) {
                age--;
            }
        } else {
            age--;
        }
        return String.valueOf(age);
    }

    /**
     * Requires both memberType 1 and a positive day count, so a member with 0 days left reads as
     * inactive.
     */
    public boolean isMemberActive() {
        return this.memberType == 1 && this.membershipDays > 0;
    }


    public boolean isSeniorLevel() {
        return this.rank >= 6;
    }

    /**
     * Compares rank against a setting cached by PlatformContext; this check and the ConfigStore
     * one below are inclusive, so a rank equal to the threshold passes.
     */
    public boolean isAboveAppLevel() {
        return this.rank >= PlatformContext.getCachedSettingM();
    }

    public boolean isAboveTalkLevel() {
        return this.rank >= ConfigStore.getLevel();
    }

    /**
     * verifyStatus 1 and 3 both count as normal; 0, the default, does not.
     */
    public boolean isStatusNormal() {
        return this.verifyStatus == 1 || this.verifyStatus == 3;
    }
}
