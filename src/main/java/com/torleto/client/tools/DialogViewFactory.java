/*
 * Builds each filter row from one inflated layout holding a SelectionBoxGroupLayout, and mirrors
 * every choice in a plain field. A setter stores the value and, once its row exists, also selects
 * it in the box. A getter reads the box when its row was built and the field otherwise, so setters
 * may run before or after the create methods. Indexes in the boxes are the values themselves,
 * except sex, age and the two auth checks, which are mapped both ways.
 */
package com.torleto.client.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.widget.SelectionBoxGroupLayout;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the rows of the user filter dialog (place, gender, age, chat mode, members, verified,
 * last seen) or one multiple-choice option row, and reads the choices back. A value whose row is
 * not shown keeps what was set, so a condition that came in goes out unchanged.
 */
public class DialogViewFactory {

    private final Context context;
    private final UserInfoOptions options = new UserInfoOptions();
    /**
     * Entry 0 is the "any" choice and is never parsed; entries from 1 on must read "min-max", or
     * Integer.parseInt throws in findAgeRange and ageBound.
     */
    private final String[] ageRanges = UiUtils.getStringArray(R.array.array_filter_age);

    /**
     * Each box stays null until its create method runs; the getters use that null to choose
     * between the box and the stored field.
     */
    private SelectionBoxGroupLayout locationBox, sexBox, ageBox, chatBox, vipBox, authBox, lbsBox, optionBox;

    private long raldedorNum;
    /**
     * -1 stands for either gender, which the sex row shows as index 0.
     */
    private int sex = -1;
    private int ageMin, ageMax, chatType, vip, auth, realAuth;
    /**
     * Index selected in the last-seen row when setLbsAt was never called.
     */
    private int lbsAt = 3;
    private List<Integer> selectedIds = new ArrayList<>();

    public DialogViewFactory(Context context) {
        this.context = context;
    }

    /** Where the users are: index 0 anywhere, 1 the user's own area (needs the permission of VIP). */
    public View createLocationRow() {
        View row = createRow(R.string.user_screen_city, options.getCityOptions(), false);
        locationBox = row.findViewById(R.id.select_row_box);
        locationBox.setSelectionLimit(true, 2);
        // The long is narrowed to int and used directly as the selected index.
        locationBox.setSelectItem((int) raldedorNum);
        return row;
    }

    /** Index 0 either gender, then the gender codes 1 and 2. */
    public View createSexRow() {
        View row = createRow(R.string.filter_row_sex, options.getSexOptions(), false);
        sexBox = row.findViewById(R.id.select_row_box);
        // sex -1 selects index 0; sex 2 selects index 2.
        sexBox.setSelectItem(Math.max(sex, 0));
        return row;
    }

    /** Age ranges written "from-to"; index 0 any age. */
    public View createAgeRow() {
        View row = createRow(R.string.filter_row_age, Arrays.asList(ageRanges), false);
        ageBox = row.findViewById(R.id.select_row_box);
        // A min and max that match no listed range select index 0.
        ageBox.setSelectItem(findAgeRange(ageMin, ageMax));
        return row;
    }

    public View createChatRow() {
        View row = createRow(R.string.user_screen_chat_type, options.getChatTypeOptions(), false);
        chatBox = row.findViewById(R.id.select_row_box);
        chatBox.setSelectionLimit(true, 1);
        chatBox.setSelectItem(chatType);
        return row;
    }

    public View createVipRow() {
        View row = createRow(R.string.filter_row_vip, Arrays.asList(UiUtils.getStringArray(R.array.array_filter_vip)), false);
        vipBox = row.findViewById(R.id.select_row_box);
        vipBox.setSelectItem(vip);
        return row;
    }

    /** Two independent choices: verified account, real-person check. */
    public View createAuthRow() {
        View row = createRow(R.string.filter_row_auth, Arrays.asList(UiUtils.getStringArray(R.array.array_filter_auth)), true);
        authBox = row.findViewById(R.id.select_row_box);
        List<Integer> checked = new ArrayList<>();
        // auth and realAuth become checkbox indexes 0 and 1; only the value 1 checks them.
        if (auth == 1) {
            checked.add(0);
        }
        if (realAuth == 1) {
            checked.add(1);
        }
        authBox.setSelectItem_list(checked);
        return row;
    }

    public View createLbsRow() {
        View row = createRow(R.string.filter_row_time, options.getFindUserTimeOptions(), false);
        lbsBox = row.findViewById(R.id.select_row_box);
        lbsBox.setSelectItem(lbsAt);
        return row;
    }

    /** A row of options where several may be picked; getSelectedIds gives their indexes. */
    public View createOptionRow(List<String> items) {
        // A title resource of 0 makes createRow hide the title.
        View row = createRow(0, items, true);
        optionBox = row.findViewById(R.id.select_row_box);
        optionBox.setSelectItem_list(selectedIds);
        return row;
    }

    private View createRow(int titleRes, List<String> items, boolean multiple) {
        // Inflated with no parent, so the caller must add the row to its dialog.
        View row = LayoutInflater.from(context).inflate(R.layout.dialog_select_row, null);
        TextView title = row.findViewById(R.id.tv_select_row_title);
        if (titleRes != 0) {
            title.setText(titleRes);
        } else {
            title.setVisibility(View.GONE);
        }
        SelectionBoxGroupLayout box = row.findViewById(R.id.select_row_box);
        // Checkbox mode lets the box return several indexes through getSelectItem_list.
        box.setIsCheckbox(multiple);
        box.setItems(items);
        return row;
    }

    private int findAgeRange(int min, int max) {
        // Returns the first index whose bounds equal both arguments, e.g. min 18 and max 25
        // against an entry "18-25" at index 2 gives 2; no match gives 0.
        for (int i = 1; i < ageRanges.length; i++) {
            String[] bounds = ageRanges[i].split("-");
            if (Integer.parseInt(bounds[0]) == min && Integer.parseInt(bounds[1]) == max) {
                return i;
            }
        }
        return 0;
    }

    private int ageBound(int part) {
        // Without the age row the index is recomputed from ageMin and ageMax, so a pair matching
        // no entry reads back as 0 for both bounds.
        int index = ageBox == null ? findAgeRange(ageMin, ageMax) : ageBox.getSelectItem();
        // Index 0 and any index outside the array both give 0, as does the "any" entry.
        if (index <= 0 || index >= ageRanges.length) {
            return 0;
        }
        return Integer.parseInt(ageRanges[index].split("-")[part]);
    }

    public long getRaldedorNum() {
        return locationBox == null ? raldedorNum : locationBox.getSelectItem();
    }

    public int getLocationMode() {
        return (int) getRaldedorNum();
    }

    public int getSexValue() {
        if (sexBox == null) {
            return sex;
        }
        // Index 0 maps back to -1; indexes 1 and 2 are returned as the gender codes.
        return sexBox.getSelectItem() == 0 ? -1 : sexBox.getSelectItem();
    }

    public int getAgeMin() {
        return ageBound(0);
    }

    public int getAgeMax() {
        return ageBound(1);
    }

    public int getChatType() {
        return chatBox == null ? chatType : chatBox.getSelectItem();
    }

    public int getVip() {
        return vipBox == null ? vip : vipBox.getSelectItem();
    }

    public int getAuth() {
        // contains checks whether index 0, the verified-account box, is among the checked ones.
        return authBox == null ? auth : (authBox.getSelectItem_list().contains(0) ? 1 : 0);
    }

    public int getRealAuth() {
        // The same check for index 1, the real-person box.
        return authBox == null ? realAuth : (authBox.getSelectItem_list().contains(1) ? 1 : 0);
    }

    public int getLbsAt() {
        return lbsBox == null ? lbsAt : lbsBox.getSelectItem();
    }

    public List<Integer> getSelectedIds() {
        // Without the option row, this is the list last passed to setSelectedIds, or the empty
        // one.
        return optionBox == null ? selectedIds : optionBox.getSelectItem_list();
    }

    public void setRaldedorNum(long raldedorNum) {
        this.raldedorNum = raldedorNum;
        // Keeps an already built row in step with the field.
        if (locationBox != null) {
            locationBox.setSelectItem((int) raldedorNum);
        }
    }

    public void setSexCode(int sex) {
        setSex(sex);
    }

    public void setSex(int sex) {
        this.sex = sex;
        if (sexBox != null) {
            sexBox.setSelectItem(Math.max(sex, 0));
        }
    }

    public void setAgeRange(int min, int max) {
        ageMin = min;
        ageMax = max;
        if (ageBox != null) {
            ageBox.setSelectItem(findAgeRange(min, max));
        }
    }

    public void setVip(int vip) {
        this.vip = vip;
        if (vipBox != null) {
            vipBox.setSelectItem(vip);
        }
    }

    public void setAuth(int auth) {
        this.auth = auth;
        // The field always takes the new value, but only a 1 changes the box, by checking index 0.
        if (authBox != null && auth == 1) {
            authBox.setSelectItem_list(Arrays.asList(0));
        }
    }

    public void setRealAuth(int realAuth) {
        this.realAuth = realAuth;
        if (authBox != null && realAuth == 1) {
            // As in setAuth, only a 1 changes the box, here checking index 1.
            authBox.setSelectItem_list(Arrays.asList(1));
        }
    }

    public void setLbsAt(int lbsAt) {
        this.lbsAt = lbsAt;
        if (lbsBox != null) {
            lbsBox.setSelectItem(lbsAt);
        }
    }

    public void setSelectedIds(List<Integer> ids) {
        // A null list becomes an empty one, so createOptionRow and getSelectedIds never see null
        // from the field.
        selectedIds = ids == null ? new ArrayList<Integer>() : ids;
        if (optionBox != null) {
            optionBox.setSelectItem_list(selectedIds);
        }
    }
}
