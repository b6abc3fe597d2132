/*
 * Lets the user pick a birth date and saves the age computed from it. Tapping the single list row
 * hands ageText to a wheel date picker. Each change to ageText's text is turned into an age by
 * calcAge, stored in newAge and shown in that row. OK submits only when newAge differs from the
 * stored value and is not empty. The submit goes through an EventDispatcher whose callback first
 * queues the request and later gets its result; on success the page posts four EventBus notices,
 * shows a tip and closes.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.service.UserApi;
import com.torleto.client.model.TextStyle;
import com.torleto.client.tools.DateTimePicker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.client.widget.wheelpick.WheelDatePicker;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class AgeEditPage extends BaseDialogPresenter {

    private TextView titleText;
    private TextView ageText;
    private TextView ageHintText;

    SettingListView settingList;

    /**
     * savedAge holds the value read from UserProfileDao.loadGroup, and newAge holds the age
     * derived from the picked date. Both start empty, so pressing OK before any pick takes the
     * branch that only shows a tip and closes.
     */
    private String savedAge = "";
    private String newAge = "";

    private WheelDatePicker agePicker;
    ToastBuilder loadingDialog;

    /**
     * Row clicks from settingList arrive here with the TextStyle id as code, and id 1 is the only
     * row. Attaching the picker to ageText is what lets a picked date reach the text watcher in
     * bindListeners. The null check covers a click before loadData has created the picker.
     */
    IntEventCallback pipeListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int code, Object data) {
            switch (code) {
                case 1:
                    if (agePicker != null) {
                        agePicker.attachTo(ageText);
                    }
                    break;
            }
        }
    };

    public AgeEditPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object object) {
        // finish() does not end this method, so the layout is still inflated and bound below.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        // Order matters: inflateLayout must come before initViews looks views up. settingList must
        // be set up before loadData writes row 1, and ageText must exist before bindListeners
        // attaches its watcher.
        inflateLayout(R.layout.view_user_update_cityorage);
        initViews();
        loadData();
        bindListeners();
    }

    private void initViews() {
        titleText = (TextView) findView(R.id.bar_title_text);
        titleText.setText(getResources2().getString(R.string.userinfo_edit_age));
        ageText = (TextView) findView(R.id.ui_update_age);
        ageHintText = (TextView) findView(R.id.tv_age_hint);

        settingList = (SettingListView) findView(R.id.ui_update_list);
        settingList.lastLineHidden = false;
        settingList.itemListener = pipeListener;
        ArrayList<TextStyle> items = new ArrayList<>(1);
        items.add(new TextStyle(1, getResources2().getString(R.string.userinfo_edit_age), 0, false));
        settingList.setItems(items, 1);
    }

    private void loadData() {
        ageHintText.setVisibility(View.VISIBLE);
        savedAge = UserProfileDao.loadGroup();
        if (!StringUtils.isEmptySafe(savedAge)) {
            // Row 1 shows the stored value when there is one, otherwise a hint text.
            settingList.setItemContext(1, savedAge);
        } else {
            settingList.setItemContext(1, getResources2().getString(R.string.userinfo_edit_age_hint));
        }
        // The birthday picker is created once per bind and reused for every tap on row 1.
        agePicker = DateTimePicker.createBirthdayPicker(getBaseActivity());
    }

    private void bindListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_ok:
                        // Without a network the settings dialog is offered and the page stays
                        // open. When there is nothing new to send, the page shows the same success
                        // tip and closes without any request.
                        if (savedAge != newAge && newAge != "") {
                            if (NetworkState.isNetworkReady()) {
                                submitAge();
                            } else {
                                UiUtils.showNetworkSettingsDialog(getBaseActivity());
                            }
                        } else {
                            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                            getBaseActivity().finish();
                        }
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_ok).setOnClickListener(clickListener);
        ageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole trimmed text of ageText rather than s. The text must be in
                // year-month-day form separated by '-', as calcAge requires, and the row then
                // shows the age, not the date.
                String ss = ageText.getText().toString().trim();
                newAge = calcAge(ss);
                settingList.setItemContext(1, newAge);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void submitAge() {
        showLoading();

        // responseListener is passed as both callbacks and tells the two calls apart by
        // msg.sticky, so the request itself is built there, not here.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(responseListener, responseListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback responseListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Non-sticky call: builds the request from the raw date text and newAge, queues it on
            // the same dispatcher and sends it on. Sticky call: carries the reply, where getFirst
            // is a Boolean outcome and getSecond the error text. A null getFirst just closes the
            // loading dialog with no tip.
            if (!msg.sticky) {
                EventMessage request = UserApi.removeTagByName(ageText.getText().toString(), newAge);
                msg.getDispatcher().enqueue(request);

                msg.getDispatcher().sendToHandler();
            } else {
                loadingDialog.dismiss();
                if (msg.getFirst() != null) {
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    } else if (msg.getFirst().equals(true)) {
                        // Each notice is an Intent with a "nofince" extra posted to a numbered
                        // EventBus channel. AppointmentEditPage's channel-184 subscriber acts only
                        // on extra 177, so the 173 sent here on that channel does not make it
                        // reload.
                        Intent success = new Intent();
                        success.putExtra("nofince", 173);
                        EventBus.getDefault().postTo(184, success);
                        Intent success1 = new Intent();
                        success1.putExtra("nofince", 172);
                        EventBus.getDefault().postTo(176, success1);
                        Intent success2 = new Intent();
                        success2.putExtra("nofince", 170);
                        EventBus.getDefault().postTo(189, success2);
                        Intent success3 = new Intent();
                        success3.putExtra("nofince", 172);
                        EventBus.getDefault().postTo(172, success3);
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                        getBaseActivity().finish();
                    }
                }
            }
        }
    };

    /**
     * Returns whole years between strDate and today, and Calendar.MONTH counts from 0, hence
     * MonthNow1. Example: today is month 3, day 10, and the birth string is thirty years back with
     * month 3, day 20. age starts at 30, then the equal month and later day make it 29. Fewer than
     * three parts, or non-numeric parts, throw.
     */
    public String calcAge(String strDate) {
        Calendar cal = Calendar.getInstance();
        // 当前日期
        int YearNow = cal.get(Calendar.YEAR);
        int MonthNow = cal.get(Calendar.MONTH);
        int DayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        int MonthNow1 = MonthNow + 1;
        // 出生日期
        String[] ss = strDate.split("-");
        int yearBirth = Integer.parseInt(ss[0]);
        int monthBirth = Integer.parseInt(ss[1]);
        int dayOfMonthBirth = Integer.parseInt(ss[2]);
        // 当前年份与出生年份相减，初步计算年龄
        int age = YearNow - yearBirth;
        //age为负数的处理
        if (age <= 0) {
            age = 0;
        }
        // 当前月份与出生日期的月份相比，如果月份小于出生日期月份，则年龄上减1，表示不满多少周岁
        if (MonthNow1 < monthBirth) {
            age--;
            // 如果月份相等，在比较日期，如果当前日，小于出生日，也表示不满多少周岁
        } else if (MonthNow1 == monthBirth && DayOfMonthNow < dayOfMonthBirth) {
            age--;
        }
        return String.valueOf(age);
    }
    /**
     * Creates the loading dialog once and reuses it on later submits. responseListener and destroy
     * dismiss it.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.showForSeconds(0);
    }

    @Override
    public void destroy() {
        // Dismisses a loading dialog still on screen from a pending submit before the base
        // teardown runs.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        super.destroy();

    }

}
