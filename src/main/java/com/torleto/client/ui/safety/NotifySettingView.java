/*
 * Shows the new-message notification switches, filling them from UserSettingsDao and writing each
 * toggle straight back to it. bindData inflates the layout, looks up the views and sets their
 * state from storage, and only then attaches listeners, so the initial setChecked calls save
 * nothing and leave notifyMode alone. Several listeners call setChecked on other switches. A
 * CompoundButton notifies only when its state really changes, so those calls run the other
 * switches' own listeners, which save their values and adjust visibility. notifyMode is shared by
 * the two type listeners and records which of typeSwitchA and typeSwitchB are on.
 */
package com.torleto.client.ui.safety;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;

/**
 * 新消息提醒
 */
public class NotifySettingView extends BaseUiView {

    /**
     * Each layout's visibility follows one switch: mainLayout and typeLayoutA follow mainSwitch,
     * typeLayoutB follows typeSwitchA, groupLayoutA and groupExtraLayout follow groupSwitchA, and
     * groupLayoutB follows groupSwitchB; refreshSwitches and the listeners both keep to this
     * pairing.
     */
    private RelativeLayout mainLayout;
    private Switch mainSwitch;
    private RelativeLayout typeLayoutA;
    private Switch typeSwitchA;
    private Switch soundSwitch;
    private RelativeLayout typeLayoutB;
    private Switch typeSwitchB;

    private RelativeLayout groupLayoutA;
    private Switch groupSwitchA;
    private RelativeLayout groupExtraLayout;
    private Switch vibrateSwitch;

    private RelativeLayout groupLayoutB;
    private Switch groupSwitchB;
    private Switch detailSwitch;

    /**
     * Any value other than 1, 2 or 3, 0 included, means neither type switch is on. The two type
     * listeners change this field and call setCount3 in the same step, so the field matches
     * storage after every toggle.
     */
    private int notifyMode;  // 1：typeSwitchA 开启 2：typeSwitchB 开启 3：两者都开启

    public NotifySettingView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // A failed checkPermission(1) asks the hosting activity to finish.
        if (!this.checkPermission(1)) {
            getBaseActivity().finish();
        }

        // The layout must be inflated before bindViews, since every findView lookup reads from it.
        inflateLayout(R.layout.view_setting_new_notify);

        bindViews();
        // refreshSwitches runs before bindListeners so that applying the stored state does not
        // fire the listeners, which would write the same values back or set other switches.
        refreshSwitches();
        bindListeners();
    }

    private void bindViews() {
        mainSwitch = (Switch)findView(R.id.new_notify_1);
        typeSwitchA = (Switch) findView(R.id.new_notify_2);
        soundSwitch = (Switch) findView(R.id.new_notify_7);
        typeSwitchB = (Switch) findView(R.id.new_notify_6);
        groupSwitchA = (Switch) findView(R.id.new_notify_3);
        groupSwitchB = (Switch) findView(R.id.new_notify_4);
        detailSwitch = (Switch) findView(R.id.new_notify_8);
        vibrateSwitch = (Switch) findView(R.id.new_notify_5);

        mainLayout = (RelativeLayout)findView(R.id.view_switch_layout2);
        typeLayoutB = (RelativeLayout) findView(R.id.view_switch_layout7);
        typeLayoutA = (RelativeLayout) findView(R.id.view_switch_layout6);
        groupLayoutA = (RelativeLayout) findView(R.id.view_switch_layout4);
        groupLayoutB = (RelativeLayout) findView(R.id.view_switch_layout8);
        groupExtraLayout = (RelativeLayout) findView(R.id.view_switch_layout5);
    }

    /**
     * Copies the stored settings onto the switches and shows or hides the dependent layouts to
     * match; nothing is saved here.
     */
    private void refreshSwitches() {
        if(UserSettingsDao.isFlag2()){
            mainSwitch.setChecked(true);
            mainLayout.setVisibility(View.VISIBLE);
            typeLayoutA.setVisibility(View.VISIBLE);
        }else{
            mainSwitch.setChecked(false);
            mainLayout.setVisibility(View.GONE);
            typeLayoutA.setVisibility(View.GONE);
        }

        // The mode read here sets both type switches and typeLayoutB. For example, 2 checks only
        // typeSwitchB and hides typeLayoutB, because that layout is shown only while typeSwitchA
        // is on.
        notifyMode = UserSettingsDao.getCount3(3);
        switch (notifyMode) {
            case 1:
                typeSwitchA.setChecked(true);
                typeSwitchB.setChecked(false);
                typeLayoutB.setVisibility(View.VISIBLE);
                break;
            case 2:
                typeSwitchA.setChecked(false);
                typeSwitchB.setChecked(true);
                typeLayoutB.setVisibility(View.GONE);
                break;
            case 3:
                typeSwitchA.setChecked(true);
                typeSwitchB.setChecked(true);
                typeLayoutB.setVisibility(View.VISIBLE);
                break;
            default:
                typeSwitchA.setChecked(false);
                typeSwitchB.setChecked(false);
                typeLayoutB.setVisibility(View.GONE);
                break;
        }

        soundSwitch.setChecked(UserSettingsDao.getFlag5());

        if (UserSettingsDao.isFlag10()) {
            groupSwitchA.setChecked(true);
            groupLayoutA.setVisibility(View.VISIBLE);
            groupExtraLayout.setVisibility(View.VISIBLE);
        } else {
            groupSwitchA.setChecked(false);
            groupLayoutA.setVisibility(View.GONE);
            groupExtraLayout.setVisibility(View.GONE);
        }

        if (UserSettingsDao.isFlag8()) {
            groupSwitchB.setChecked(true);
            groupLayoutB.setVisibility(View.VISIBLE);
        } else {
            groupSwitchB.setChecked(false);
            groupLayoutB.setVisibility(View.GONE);
        }

        vibrateSwitch.setChecked(UserSettingsDao.isFlag9());
        detailSwitch.setChecked(UserSettingsDao.isFlag6());
    }

    private void bindListeners() {
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.bar_title_action_back) {
                    getBaseActivity().finish();
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(backListener);

        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the main switch on saves setFlag2 and then checks both type switches,
                // whose listeners save the mode. From mode 0, typeSwitchA turning on sets 1, then
                // typeSwitchB sees 1 and sets 3. Turning it off runs the reverse: from 3,
                // typeSwitchA off gives 2, then typeSwitchB off gives 0. A type switch already in
                // the target state fires no listener.
                if(isChecked){
                    UserSettingsDao.setFlag2(true);
                    mainLayout.setVisibility(View.VISIBLE);
                    typeLayoutA.setVisibility(View.VISIBLE);
                    typeSwitchA.setChecked(true);
                    typeSwitchB.setChecked(true);
                }else{
                    UserSettingsDao.setFlag2(false);
                    mainLayout.setVisibility(View.GONE);
                    typeLayoutA.setVisibility(View.GONE);
                    typeSwitchA.setChecked(false);
                    typeSwitchB.setChecked(false);
                }
            }
        });

        typeSwitchA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Adds this switch to the mode when on (2 becomes 3, anything else becomes 1) and
                // removes it when off (3 becomes 2, anything else becomes 0); typeLayoutB is shown
                // exactly while this switch is on.
                if (isChecked) {
                    if (notifyMode == 2 || notifyMode == 3) {
                        notifyMode = 3;
                        UserSettingsDao.setCount3(3);
                    } else {
                        notifyMode = 1;
                        UserSettingsDao.setCount3(1);
                    }

                    typeLayoutB.setVisibility(View.VISIBLE);
                } else {
                    if (notifyMode == 3) {
                        notifyMode = 2;
                        UserSettingsDao.setCount3(2);
                    } else {
                        notifyMode = 0;
                        UserSettingsDao.setCount3(0);
                    }

                    typeLayoutB.setVisibility(View.GONE);
                }
            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is stored as it stands through setFlag5, which refreshSwitches
                // reads back with getFlag5.
                if (isChecked) {
                    UserSettingsDao.setFlag5(true);
                } else {
                    UserSettingsDao.setFlag5(false);
                }
            }
        });

        typeSwitchB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same merge as typeSwitchA with the roles swapped: on turns 1 or 3 into 3 and
                // anything else into 2, off turns 3 into 1 and anything else into 0. typeLayoutB
                // is left untouched here, since it follows typeSwitchA.
                if (isChecked) {
                    if (notifyMode == 1 || notifyMode == 3) {
                        notifyMode = 3;
                        UserSettingsDao.setCount3(3);
                    } else {
                        UserSettingsDao.setCount3(2);
                        notifyMode = 2;
                    }
                } else {
                    if (notifyMode == 3) {
                        notifyMode = 1;
                        UserSettingsDao.setCount3(1);
                    } else {
                        notifyMode = 0;
                        UserSettingsDao.setCount3(0);
                    }
                }
            }
        });

        groupSwitchA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves setFlag10 and sets groupSwitchB and vibrateSwitch to the same state.
                // Through their listeners this also saves setFlag8 and setFlag9 and shows or hides
                // groupLayoutB.
                if (isChecked) {
                    UserSettingsDao.setFlag10(true);
                    groupLayoutA.setVisibility(View.VISIBLE);
                    groupExtraLayout.setVisibility(View.VISIBLE);
                    groupSwitchB.setChecked(true);
                    vibrateSwitch.setChecked(true);
                } else {
                    UserSettingsDao.setFlag10(false);
                    groupLayoutA.setVisibility(View.GONE);
                    groupExtraLayout.setVisibility(View.GONE);
                    groupSwitchB.setChecked(false);
                    vibrateSwitch.setChecked(false);
                }
            }
        });

        groupSwitchB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reached by a direct tap or through groupSwitchA; saves setFlag8 and keeps
                // groupLayoutB visible only while this switch is on.
                if (isChecked) {
                    UserSettingsDao.setFlag8(true);
                    groupLayoutB.setVisibility(View.VISIBLE);
                } else {
                    UserSettingsDao.setFlag8(false);
                    groupLayoutB.setVisibility(View.GONE);
                }
            }
        });

        detailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored through setFlag6 and read back by refreshSwitches with isFlag6.
                if (isChecked) {
                    UserSettingsDao.setFlag6(true);
                } else {
                    UserSettingsDao.setFlag6(false);
                }
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on a direct tap or when groupSwitchA changes this switch; either way
                // setFlag9 follows the switch.
                if (isChecked) {
                    UserSettingsDao.setFlag9(true);
                } else {
                    UserSettingsDao.setFlag9(false);
                }
            }
        });
    }
}
