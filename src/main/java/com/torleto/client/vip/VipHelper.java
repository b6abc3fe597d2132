/*
 * Maps numeric user, VIP and guard values to display text, drawable resource ids and grade or
 * level numbers, and applies some of them to TextViews. Every method is static and keeps no state.
 * Results come from switch tables or ordered threshold chains, with a fallback value for numbers
 * outside the table. getGradeByAmount and getGradeGap share the same thresholds, so a grade from
 * the first gives the distance to the next grade in the second.
 */
package com.torleto.client.vip;

import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.user.UserProfile;
import com.torleto.platform.tools.UiUtils;

import java.util.Arrays;
import java.util.List;

public class VipHelper {

    /**
     * Builds the label from the profile's gender and memberType fields via formatLevel. A null
     * profile throws here, so callers must check for null first, as setLevelView does.
     */
    public static String getLevelLabel(UserProfile userProfile) {
        return formatLevel(userProfile.gender, userProfile.memberType);
    }

    /**
     * Prefixes the level with "Lv", so 3 gives "Lv3".
     */
    public static String formatLevel(int level, int vipState) {
        return "Lv" + level;
    }

    /**
     * Grades 1 to 4 each pick a fixed name, and any other grade keeps the default. When vipState
     * is true, a fixed suffix is appended to whichever name was chosen.
     */
    public static String getGradeName(int grade, boolean vipState) {
        String name = "非";
        switch (grade) {
            case 1:
                name = "银冠";
                break;
            case 2:
                name = "金冠";
                break;
            case 3:
                name = "钻石";
                break;
            case 4:
                name = "皇冠";
                break;
        }
        return vipState ? (name + "会员") : name;
    }

    /**
     * A null profile clears the text. Otherwise vipState decides the background first and
     * overrides memberType. Without it, memberType 2 picks one rounded shape and every other value
     * picks the other.
     */
    public static void setLevelView(TextView textView, UserProfile userProfile, boolean female, boolean vipState) {
        if (userProfile == null) {
            textView.setText("");
        } else {
            textView.setText(getLevelLabel(userProfile));
            if (vipState) {
                textView.setBackgroundResource(R.drawable.shape_round_violet);
            } else {
                if (userProfile.memberType == 2) {
                    textView.setBackgroundResource(R.drawable.shape_round_sex_women);
                } else {
                    textView.setBackgroundResource(R.drawable.shape_round_sex_man);
                }
            }
        }
    }

    /**
     * Same as setLevelView with vipState false, so the background follows memberType alone.
     */
    public static void setLevelViewDefault(TextView textView, UserProfile userProfile, boolean female) {
        setLevelView(textView, userProfile, female, false);
    }

    /**
     * Values 1 to 4 show their own grade-name string in the pink color. Zero, negatives and
     * anything above 4 fall to the default name in gray.
     */
    public static void setVipGradeText(int vipState, TextView vipView) {
        switch (vipState) {
            case 1:
                String vipGradeName1 = UiUtils.getString(R.string.vip_grade_name_1);
                vipView.setText(vipGradeName1);
                vipView.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                break;
            case 2:
                String vipGradeName2 = UiUtils.getString(R.string.vip_grade_name_2);
                vipView.setText(vipGradeName2);
                vipView.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                break;
            case 3:
                String vipGradeName3 = UiUtils.getString(R.string.vip_grade_name_3);
                vipView.setText(vipGradeName3);
                vipView.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                break;
            case 4:
                String vipGradeName4 = UiUtils.getString(R.string.vip_grade_name_4);
                vipView.setText(vipGradeName4);
                vipView.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                break;
            default:
                String vipGradeName0 = UiUtils.getString(R.string.vip_grade_name_0);
                vipView.setText(vipGradeName0);
                vipView.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
                break;
        }
    }

    /**
     * Level 1 reads the first title, 0 or a negative level also reads the first, and 20 reads the
     * thirteenth. The string array must hold at least 13 entries or get throws.
     */
    public static String getGuardLevelTitle(int level) {
        // Levels start at 1; clamp the index to the title array range
        level--;
        if (level < 0) level = 0;
        if (level > 12) level = 12;

        String[] levels = UiUtils.getStringArray(com.torleto.jtycore.R.array.guard_level_title);
        List<String> titles = Arrays.asList(levels);
        return titles.get(level);
    }


    /**
     * Returns how much value still needs to reach the lower bound of the next grade in
     * getGradeByAmount. For example, grade 2 with value 100 gives 149 - 100 = 49. Grade 13 is the
     * top and returns -1. Any unlisted grade, including 1, measures against 14. The result is
     * negative when value already exceeds the target.
     */
    public static double getGradeGap(double value, int grade) {
        int target;
        switch (grade) {
            case 2:
                target = 149;
                break;
            case 3:
                target = 499;
                break;
            case 4:
                target = 1999;
                break;
            case 5:
                target = 5999;
                break;
            case 6:
                target = 29999;
                break;
            case 7:
                target = 79999;
                break;
            case 8:
                target = 199999;
                break;
            case 9:
                target = 499999;
                break;
            case 10:
                target = 649999;
                break;
            case 11:
                target = 849999;
                break;
            case 12:
                target = 1999999;
                break;
            case 13:
                return -1;
            default:
                target = 14;
                break;
        }
        return (double) target - value;
    }

    /**
     * Tests half-open ranges [low, high) in ascending order. Amounts under 14, negatives and NaN
     * give grade 1, and 1999999 or more gives 13. Because each upper bound is exclusive, 149 lands
     * in grade 3 rather than 2.
     */
    public static int getGradeByAmount(double value) {
        if (value >= 14 && value < 149) {
            return 2;
        } else if (value >= 149 && value < 499) {
            return 3;
        } else if (value >= 499 && value < 1999) {
            return 4;
        } else if (value >= 1999 && value < 5999) {
            return 5;
        } else if (value >= 5999 && value < 29999) {
            return 6;
        } else if (value >= 29999 && value < 79999) {
            return 7;
        } else if (value >= 79999 && value < 199999) {
            return 8;
        } else if (value >= 199999 && value < 499999) {
            return 9;
        } else if (value >= 499999 && value < 649999) {
            return 10;
        } else if (value >= 649999 && value < 849999) {
            return 11;
        } else if (value >= 849999 && value < 1999999) {
            return 12;
        } else if (value >= 1999999) {
            return 13;
        }
        return 1;
    }

    /**
     * Values 1 to 4 each get their own icon. Anything else, including 0, gets the no-VIP icon.
     */
    public static int getVipIcon(int vip){
        switch (vip) {
            case 1:
                return R.drawable.ico_vip_a;
            case 2:
                return R.drawable.ico_vip_b;
            case 3:
                return R.drawable.ico_vip_c;
            case 4:
                return R.drawable.ico_vip_d;
        }
        return R.drawable.ico_vip_not;
    }

    /**
     * Tests ranges in order and returns on the first match, so the earlier branch settles
     * overlapping bounds: 2.5 passes the first two tests and gives 1. For whole numbers the ranges
     * do not overlap, so 100 gives 5 and 554999 gives 34. Negatives and NaN match nothing and
     * return 0, and anything above 554999 gives 35.
     */
    public static int getLevelByExp(double value) {
        if (value >= 0 && value < 3) {
            return 1;
        } else if (value > 2 && value < 15) {
            return 2;
        } else if (value > 14 && value < 50) {
            return 3;
        } else if (value > 49 && value < 100) {
            return 4;
        } else if (value > 99 && value < 180) {
            return 5;
        } else if (value > 179 && value < 280) {
            return 6;
        } else if (value > 279 && value < 450) {
            return 7;
        } else if (value > 449 && value < 650) {
            return 8;
        } else if (value > 649 && value < 950) {
            return 9;
        } else if (value > 949 && value < 1400) {
            return 10;
        } else if (value > 1399 && value < 2000) {
            return 11;
        } else if (value > 1999 && value < 2800) {
            return 12;
        } else if (value > 2799 && value < 3900) {
            return 13;
        } else if (value > 3899 && value < 5400) {
            return 14;
        } else if (value > 5399 && value < 7600) {
            return 15;
        } else if (value > 7599 && value < 10000) {
            return 16;
        } else if (value > 9999 && value < 14000) {
            return 17;
        } else if (value > 13999 && value < 19000) {
            return 18;
        } else if (value > 18999 && value < 25000) {
            return 19;
        } else if (value > 24999 && value < 30000) {
            return 20;
        } else if (value > 29999 && value < 36000) {
            return 21;
        } else if (value > 35999 && value < 43200) {
            return 22;
        } else if (value > 43199 && value < 54000) {
            return 23;
        } else if (value > 53999 && value < 69000) {
            return 24;
        } else if (value > 68999 && value < 90000) {
            return 25;
        } else if (value > 89999 && value < 117000) {
            return 26;
        } else if (value > 116999 && value < 152000) {
            return 27;
        } else if (value > 151999 && value < 189998) {
            return 28;
        } else if (value > 189997 && value < 235000) {
            return 29;
        } else if (value > 234999 && value < 285000) {
            return 30;
        } else if (value > 284999 && value < 340000) {
            return 31;
        } else if (value > 339999 && value < 400000) {
            return 32;
        } else if (value > 399999 && value < 470000) {
            return 33;
        } else if (value > 469999 && value < 555000) {
            return 34;
        } else if (value > 554999) {
            return 35;
        }
        return 0;
    }

    /**
     * Levels 1 to 4 pick their own background, and every other value keeps the initial no-grade
     * background.
     */
    public static int getVipBackground(int level) {
        int drawable = R.drawable.bg_vip_grade_not;
        switch (level){
            case 1:
                drawable =  R.drawable.bg_vip_grade_a;
                break;
            case 2:
                drawable =  R.drawable.bg_vip_grade_b;
                break;
            case 3:
                drawable =  R.drawable.bg_vip_grade_c;
                break;
            case 4:
                drawable =  R.drawable.bg_vip_grade_d;
                break;
        }

        return drawable;
    }

    /**
     * Gives the same mapping as getVipBackground for every level.
     */
    public static int getVipBgDrawable(int level) {
        int drawable = R.drawable.bg_vip_grade_not;
        switch (level){
            case 1:
                drawable =  R.drawable.bg_vip_grade_a;
                break;
            case 2:
                drawable =  R.drawable.bg_vip_grade_b;
                break;
            case 3:
                drawable =  R.drawable.bg_vip_grade_c;
                break;
            case 4:
                drawable =  R.drawable.bg_vip_grade_d;
                break;
        }

        return drawable;
    }

}
