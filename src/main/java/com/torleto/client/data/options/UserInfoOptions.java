/*
 * Builds option lists for profile selectors, most of them by copying a string-array resource into
 * a new ArrayList. The numeric getters build ranges in loops, and the age list puts a localized
 * secrecy entry first. Each call returns a fresh list, and the class holds no state.
 */
package com.torleto.client.data.options;

import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Option lists for the user-profile selectors.
 */
public class UserInfoOptions {
    public List<String> getRevenueOptions() {
        // The ArrayList copy matters because Arrays.asList alone is fixed-size, so a caller's add
        // or remove would throw; changes to the copy also leave the resource array untouched.
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_userinfo_revenue)));
        return options;
    }

    public List<String> getSexCupOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_userinfo_sexcup)));
        return options;
    }

    public List<String> getEmotionOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_userinfo_emotion)));
        return options;
    }

    public List<String> getTrystOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_userinfo_tryst)));
        return options;
    }

    public List<String> getEduOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_userinfo_edu)));
        return options;
    }

    public List<String> getFreebackOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_core_userfreeback)));
        return options;
    }

    public List<String> getReportOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_core_userreport)));
        return options;
    }

    /** Integers from 50 to 250. */
    public List<Integer> getIntegerRangeOptions() {
        List<Integer> options = new ArrayList<>();
        // j counts 0 to 200 inclusive, giving 201 values while i runs from 50 to 250.
        for (int i = 50, j = 0; j <= 200; j++,i++) {
            options.add(i);
        }
        return options;
    }

    /** Values from 25.0 to 125.0 in steps of 0.5. */
    public List<Double> getDecimalRangeOptions() {
        List<Double> options = new ArrayList<>();
        // There are 201 steps of 0.5 from 25.0, and index 200 gives 25.0 + 200 × 0.5 = 125.0.
        // Since 0.5 is exact in binary, the running sum does not drift.
        for (double i = 25.0, j = 0; j <= 200; j++,i+=0.5) {
            options.add(i);
        }
        return options;
    }

    /** A secrecy entry followed by the numbers 70 to 110. */
    public List<String> getAgeOptions() {
        List<String> ages = new ArrayList<>();
        // The secrecy string is read through the application context rather than UiUtils, and it
        // sits at index 0.
        ages.add(PlatformContext.getApplication().getString(
                R.string.userinfo_edit_secrecy));
        // j runs from 1 to 41, adding the numbers 70 to 110. The list thus holds 42 entries, with
        // age 70 at index 1.
        for (int i = 70, j = 1; j <= 41; j++, i++) {
            ages.add(String.valueOf(i));
        }
        return ages;
    }

    public List<String> getSexOptions() {
        // Same copy pattern as the other resource-backed getters, so the sex list is mutable too.
        List<String> sexes = new ArrayList<>();
        sexes.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_user_sex)));
        return sexes;
    }

    public List<String> getChatTypeOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_chat_type)));
        return options;
    }

    public List<String> getFindUserTimeOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_find_user_time)));
        return options;
    }

    public List<String> getDynamicContributeOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_dynamic_contribute)));
        return options;
    }

    public List<String> getCoteriePaperOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_coterie_paper_contribute)));
        return options;
    }

    public List<String> getCityOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                UiUtils.getStringArray(R.array.array_user_select_city)));
        return options;
    }
}
