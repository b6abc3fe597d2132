/*
 * Builds the settings screen: four setting lists whose rows depend on login state and mode, plus
 * switches for do-not-disturb, a daily task reminder and a daily fate popup. bindData runs
 * initViews before loadSwitchStates and bindListeners because both use the views it finds. Switch
 * states are restored before any listener is attached, so restoring them fires no change handler.
 * List taps go through itemListener by row id and open other views or deep links. The fate row and
 * do-not-disturb changes run their work through EventDispatcher callbacks: the first loads
 * articles and shows a TodayFateDialog, the second sends the flag through UserApi.
 */
package com.torleto.client.ui.safety;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.TextStyle;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.FeedApi;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.BottomSelectDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.TodayFateDialog;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置 view
 */
public class SettingView extends BaseDialogPresenter {
    LinearLayout notDisturbLayout;
    LinearLayout todayFateLayout;
    RelativeLayout permissionLayout;
    Switch notDisturbSwitch;
    Switch todayTaskSwitch;
    Switch todayFateSwitch;
    TextView todayFateText;
    SettingListView listOne;
    SettingListView listTwo;
    SettingListView listThree;
    SettingListView listFour;
    /**
     * Mirrors the switch: set from UserSession.isFlagged on bind, then set true only after the
     * confirm dialog's OK and false when the switch is unchecked.
     */
    boolean notDisturbOn = false;

    public SettingView(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object param) {
        inflateLayout(R.layout.view_setting_list);
        initViews();
        loadSwitchStates();
        bindListeners();
    }

    private void initViews() {
        notDisturbLayout = (LinearLayout) findView(R.id.layout_msg_not_disturb);
        todayFateLayout = (LinearLayout) findView(R.id.layout_msg_today_fate);
        notDisturbSwitch = (Switch) findView(R.id.switch_msg_not_disturb);
        todayTaskSwitch = (Switch) findView(R.id.switch_msg_today_task);
        todayFateSwitch = (Switch) findView(R.id.switch_msg_today_fate);
        todayFateText = (TextView) findView(R.id.tv_msg_today_fate);

        listOne = (SettingListView) findView(R.id.ui_setting_one);
        listOne.lastLineHidden = true;
        listTwo = (SettingListView) findView(R.id.ui_setting_two);
        listTwo.lastLineHidden = true;
        listThree = (SettingListView) findView(R.id.ui_setting_three);
        listThree.lastLineHidden = true;
        listFour = (SettingListView) findView(R.id.ui_setting_four);
        listFour.lastLineHidden = true;
        listOne.itemListener = itemListener;
        listTwo.itemListener = itemListener;
        listThree.itemListener = itemListener;
        listFour.itemListener = itemListener;
        // Row ids 1, 2 and 9 go to list one, 3 to list two, 8 to list four, and 5 and 7 to list
        // three; itemListener switches on these same ids. When logged out, lists one, two and four
        // get no items here.
        ArrayList<TextStyle> styles = new ArrayList<>(4);
        if (UserSession.isLoggedIn()) {
            styles.add(new TextStyle(1, getResources2().getString(R.string.setting_user_safety), 0, false));
            styles.add(new TextStyle(2, getResources2().getString(R.string.setting_privacy), 0, false));
            // Mode 1 adds the social row with id 9.
            if (ConfigStore.getMode() == 1) {
                styles.add(new TextStyle(9, getResources2().getString(R.string.setting_make_friend), 0, false));
            }
            listOne.setItems(styles, 1);
            ArrayList<TextStyle> styles1 = new ArrayList<>(4);
            styles1.add(new TextStyle(3, getResources2().getString(R.string.setting_new_notify), 0, false));
            listTwo.setItems(styles1, 1);

            ArrayList<TextStyle> styles2 = new ArrayList<>(4);
            // The exit-login row uses the TextStyle constructor that takes a string, here empty,
            // in place of the trailing number and flag.
            styles2.add(new TextStyle(8, getResources2().getString(R.string.setting_exit_login), ""));
            listFour.setItems(styles2, 1);
            notDisturbLayout.setVisibility(View.VISIBLE);
        } else {
            notDisturbLayout.setVisibility(View.GONE);
        }

        // Built outside the login check, so help and about appear whether or not the user is
        // logged in.
        ArrayList<TextStyle> styles1 = new ArrayList<>(4);
        styles1.add(new TextStyle(5, getResources2().getString(R.string.setting_help_customer), 0, false));
        styles1.add(new TextStyle(7, getResources2().getString(R.string.setting_about), 0, false));
        listThree.setItems(styles1, 1);

        permissionLayout = (RelativeLayout) findView(R.id.layout_setting_permission);
    }

    private void loadSwitchStates() {
        notDisturbOn = UserSession.isFlagged();
        notDisturbSwitch.setChecked(notDisturbOn);
        todayTaskSwitch.setChecked(UserTipsPrefs.isUserTodayTaskOpen());

        // The hint text and the switch are set together so they start consistent; the switch
        // listener keeps them matched afterwards.
        if (UserTipsPrefs.isUserTodayFateOpen()) {
            todayFateText.setText(UiUtils.getString(R.string.setting_today_fate_hint1));
            todayFateSwitch.setChecked(true);
        } else {
            todayFateText.setText(UiUtils.getString(R.string.setting_today_fate_hint2));
            todayFateSwitch.setChecked(false);
        }
    }

    private void bindListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.layout_msg_today_fate:
                        // Loading stays shown and the row stays disabled until the sticky pass of
                        // fateListener re-enables it, so repeated taps cannot start parallel
                        // loads.
                        setLoading(true);
                        todayFateLayout.setEnabled(false);//防抖处理
                        EventDispatcher ed = new EventDispatcher();
                        ed.setCallbacks(fateListener, fateListener);
                        ed.dispatchDeferred();
                        break;
                    case R.id.layout_setting_permission:
                        DeepLinkRouter.navigate(getContext(), ServerTag.ui_callMissTip, null);
                        break;
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        todayFateLayout.setOnClickListener(clickListener);
        todayFateLayout.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);
        //--免打扰开关
        notDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on needs confirmation and only OK updates and saves. Cancel unchecks the
                // switch, which re-enters this listener with false and runs the off branch, saving
                // flagState 0 and setFlag11(false).
                if (isChecked) {
                    PickDialog confirmDialog = getConfirmDialog();
                    confirmDialog.setTitle(R.string.diao_title_string);
                    confirmDialog.setMessageRes(R.string.setting_no_disturb_btn);
                    // Not cancelable, so the dialog can only end through OK or Cancel, and each of
                    // them leaves the switch matching the saved state.
                    confirmDialog.setCancelable(false);
                    confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                        @Override
                        public void onPick(DialogPick btnType, PickDialog dialog, Object param, Object param2) {
                            if (btnType == DialogPick.ok) {
                                notDisturbOn = true;
                                // flagState is set before saveNotDisturb because the deferred
                                // callback reads UserSession.flagState when it runs: 1 here and 0
                                // in the off branch.
                                UserSession.flagState = 1;
                                saveNotDisturb();
                                UserSettingsDao.setFlag11(true);
                            } else {
                                notDisturbSwitch.setChecked(false);
                            }
                        }
                    });
                    confirmDialog.show();
                } else {
                    notDisturbOn = false;
                    UserSession.flagState = 0;
                    saveNotDisturb();
                    UserSettingsDao.setFlag11(false);
                }
            }
        });
        //--每天任务开关
        todayTaskSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored at once, with no confirmation and no server call.
                UserTipsPrefs.setUserTodayTaskOpen(isChecked);
            }
        });
        //--每天天命弹框
        todayFateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    UserTipsPrefs.setUserTodayFateOpen(true);
                    todayFateText.setText(UiUtils.getString(R.string.setting_today_fate_hint1));
                } else {
                    UserTipsPrefs.setUserTodayFateOpen(false);
                    todayFateText.setText(UiUtils.getString(R.string.setting_today_fate_hint2));
                }
            }
        });
    }

    void showClearCacheDialog() {
        // Opened from itemListener case 4; it is cancelable and shows OK and Cancel buttons.
        PickDialog codesDialog = getConfirmDialog();
        codesDialog.setTitle(R.string.diao_title_string);
        codesDialog.setIcoType(DialogsIco.Logo);
        codesDialog.setMessageRes(R.string.setting_clear_cache_dialog);
        codesDialog.setCancelable(true);
        codesDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick btnType, PickDialog dialog, Object param, Object param2) {
                if (btnType == DialogPick.ok) {
                }
            }
        });
        codesDialog.show();
    }


    private EventCallback fateListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                // Background pass: FeedApi.loadArticles(0) returns the message that is queued for
                // the sticky pass.
                EventMessage sticky = FeedApi.loadArticles(0);
                msg.getDispatcher().enqueue(sticky);
                msg.getDispatcher().sendToHandler();
            } else {
                // Loading and the row are restored before any check, so an empty or unsuccessful
                // result still re-enables the row.
                setLoading(false);
                todayFateLayout.setEnabled(true);
                // Treats getFirst as a Boolean success flag and getSecond as the user list; a
                // false flag, null list or empty list shows nothing.
                if (msg.getFirst() != null && (boolean) msg.getFirst()) {
                    List userList = (List) msg.getSecond();
                    if (userList != null && userList.size() > 0) {
                        TodayFateDialog sealTalkDialog;

                        // Mode 1 of TodayFateDialog is used only when the third value passes this
                        // check; otherwise mode 0 is used with the same auto-stop setting and
                        // users.
                        if (msg.getThird() != null && msg.getThird() instanceof Intent && (int) msg.getThird() == 1) {
                            sealTalkDialog = new TodayFateDialog(getContext(), 1);
                            sealTalkDialog.setAutoStopTask(false);
                            sealTalkDialog.showUsers(userList);
                            sealTalkDialog.show();
                        } else {
                            sealTalkDialog = new TodayFateDialog(getContext(), 0);
                            sealTalkDialog.setAutoStopTask(false);
                            sealTalkDialog.showUsers(userList);
                            sealTalkDialog.show();
                        }
                    }
                }
            }
        }
    };

    IntEventCallback itemListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int action, Object obj) {
            // Cases match the row ids built in initViews; case 8 re-checks login before showing
            // the switch-account sheet.
            switch (action) {
                case 3:
                    ViewNavigator.getInstance().startView(ViewType.VSettingNewNotify, getBaseActivity(), null);
                    break;
                case 4:
                    showClearCacheDialog();
                    break;
                case 8:
                    if (UserSession.isLoggedIn()) {
                        BottomSelectDialog bottomDialog = new BottomSelectDialog(getContext());
                        bottomDialog.addItem(UiUtils.getString(R.string.login_switch));
                        bottomDialog.setListener(logoutListener);
                        bottomDialog.show();
                    }
                    break;
                case 5:
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_help, null);
                    break;
                case 7://关于
                    ViewNavigator.getInstance().startView(ViewType.VSettingAbout, getBaseActivity(), null);
                    break;
                case 2://用户隐私
                    ViewNavigator.getInstance().startView(ViewType.VSettingPrivacyList, getBaseActivity(), null);
                    break;
                case 9://交友
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_setSocial, null);
                    break;
                case 1://账号与安全
                    ViewNavigator.getInstance().startView(ViewType.VSettingUserAndSafety, getBaseActivity(), null);
                    break;
                default:
                    break;
            }
        }
    };
    IntEventCallback logoutListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int action, Object obj) {
            // Index 0 is the only item added to the sheet; picking it logs out, routes to login
            // through AppController.mainTab and finishes this activity.
            if ((int) obj == 0) {
                ClientSession.logout();
                DeepLinkRouter.navigate(AppController.mainTab, ServerTag.open_login, null);
                getBaseActivity().finish();
            }
        }
    };

    @Override
    public void destroy() {
        super.destroy();
    }

    private void saveNotDisturb() {
        // Each call starts its own dispatcher; its callback acts only on the non-sticky pass and
        // sends the flagState current at that moment.
        EventDispatcher ed = new EventDispatcher();
        ed.setCallback(notDisturbListener);
        ed.dispatchDeferred();
    }

    private EventCallback notDisturbListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                UserApi.fetchCountById(UserSession.flagState);
            }
        }
    };
}
