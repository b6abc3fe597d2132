/*
 * Shows the about screen: the version name, a settings list with a contact row and an update row,
 * and links to the user agreement and privacy policy. The update row appears only when the channel
 * gate allows it. Tapping it checks the network, then either reuses cached upgrade info or loads
 * it through an EventDispatcher. The dispatcher's callback runs in two passes: the non-sticky pass
 * calls ConfigService.loadUpgradeInfo and queues the result, and the sticky pass chooses between a
 * success tip and the upgrade dialog. A found upgrade is kept in upgradeInfo, so later taps skip
 * the load and mark the update row as new with the version text.
 */
package com.torleto.client.ui.safety;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.model.TextStyle;
import com.torleto.client.model.overt.ClientUpgrateInfo;
import com.torleto.client.service.ConfigService;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.UpgradeManager;
import com.torleto.client.tools.appNewTip.AppNewTipStore;
import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.InstallUtils;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * 关于 view
 */
public class AboutView extends BaseDialogPresenter {
    private TextView versionText;
    SettingListView settingList;
    private String downloadUrl;
    private String savePath = MediaManager.getDir(MediaManager.MediaModel.USER, MediaManager.FileType.Text);
    /**
     * Null until a check returns an upgrade with a download URL and a state other than 0 or -1;
     * once set, checkUpdate opens the dialog without loading again.
     */
    ClientUpgrateInfo upgradeInfo = null;

    public AboutView(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object param) {
        inflateLayout(R.layout.view_setting_aboutus);
        initViews();
        bindClicks();
    }

    /**
     * Changes both the row's new marker and the stored tip flag, and only when the tip type isn't
     * NONE, the list exists and row is above 0; the caller passes 4, the id given to the update
     * row in initViews.
     */
    void updateNewTip(AppNewTipType tipType, SettingListView listView, int row, boolean showNew) {
        if (tipType != AppNewTipType.NONE) {
            if (listView != null && row > 0) {
                listView.setItemNewTipVisible(row, showNew);
                AppNewTipStore.setTip(tipType, showNew);
            }
        }
    }

    //region UI 点击事件
    /**
     * 初始化控件
     */
    private void initViews() {
        this.versionText = (TextView) findView(R.id.view_about_version_code);
        this.versionText.setText(com.torleto.client.tools.UiUtils.getVersionName());
        settingList = (SettingListView) findView(R.id.ui_setting_aboutus_list);
        settingList.lastLineHidden = false;
        settingList.itemListener = settingListener;

        // Ids 3 and 4 are the type codes settingListener switches on; the update row is added only
        // when ChannelVersionGate.isNotShieldedB returns true.
        ArrayList<TextStyle> styles = new ArrayList<>(3);
        styles.add(new TextStyle(3, getResources2().getString(R.string.about_contact_us), 0, false));
        if (ChannelVersionGate.isNotShieldedB())
            styles.add(new TextStyle(4, getResources2().getString(R.string.about_update), 0, false));
        settingList.setItems(styles, 1);
    }


    /**
     * 添加点击事件监听器
     */
    private void bindClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.about_private:
                        // 用户协议
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_agreement, null);
                        break;
                    case R.id.about_privacy_policy:
                        // 隐私政策说明
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.appInside_openPrivacyPolicy, null);
                        break;
                    default:
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        findView(R.id.about_private).setOnClickListener(clickListener);
        findView(R.id.about_privacy_policy).setOnClickListener(clickListener);

    }

    IntEventCallback settingListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int type, Object obj) {
            // Dispatches on the TextStyle ids set in initViews; without a network the update case
            // returns early, so no load or dialog starts.
            switch (type) {
                case 1:
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_function, null);
                    break;
                case 3://联系我们
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_contact, null);
                    break;
                case 4: //检测更新
                    if (!NetworkState.isNetworkReady()) {
                        com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
                        return;
                    }
                    checkUpdate();
                    break;

            }

        }
    };
    //endregion

    void checkUpdate() {
        // Cached info is shown directly; otherwise the load runs on a new dispatcher, and the same
        // listener handles both the background and the result pass.
        if (upgradeInfo != null) {
            showUpgradeDialog();
        } else {
            EventDispatcher ed = new EventDispatcher();
            ed.setCallbacks(upgradeListener, upgradeListener);
            ed.dispatchDeferred();
        }
    }

    void showUpgradeDialog() {
        // The upgrade prompt is delegated to UpgradeManager.checkUpgrade; afterwards row 4 gets
        // the new marker, persisted through AppNewTipStore, and shows m_newVersion.
        UpgradeManager um = new UpgradeManager();
        um.checkUpgrade(getBaseActivity(), upgradeInfo);
        updateNewTip(AppNewTipType.Set_About_Update, settingList, 4, true);
        settingList.setItemContext(4, upgradeInfo.m_newVersion);
    }

    private EventCallback upgradeListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // The non-sticky pass loads the info and queues it as a new message, so the sticky
            // pass can read it through getFirst.
            if (!msg.sticky) {
                ClientUpgrateInfo clientUpgrade = ConfigService.loadUpgradeInfo();
                msg.getDispatcher().enqueue(new EventMessage(clientUpgrade));
                msg.getDispatcher().sendToHandler();
            } else {
                // A null result ends here with no tip and no dialog.
                if (msg.getFirst() != null) {
                    ClientUpgrateInfo clientUpgrade = (ClientUpgrateInfo) msg.getFirst();

                    // A state of 0 or -1, or an empty download URL, counts as no upgrade: only the
                    // tip is shown, and upgradeInfo stays null so the next tap checks again.
                    if (clientUpgrade.m_updateState == 0 || clientUpgrade.m_updateState == -1 || StringUtils.isEmptySafe(clientUpgrade.m_downUrl)) {
                        DialogHelper.showTip(getContext(), UiUtils.getString(R.string.checkupload_success));
                    } else {
                        upgradeInfo = clientUpgrade;
                        showUpgradeDialog();
                    }
                }
            }
        }
    };

    /**
     * Handles download messages by code: 10001 puts msg.obj into the progress title, 10002 closes
     * progress and offers to install the file in msg.obj, 10003 closes progress and shows an error
     * message.
     */
    private Handler handler20 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10002:
                    getProgressDialog().cancel();
                    // The install listener reads this field when OK is picked, so a later 10002
                    // message would change which file gets installed.
                    downloadUrl = (String) msg.obj;
                    PickDialog mNewVersionDialog = new PickDialog(getContext());
                    mNewVersionDialog.setTitle(R.string.checkupload_tip);
                    mNewVersionDialog.setMessageRes(R.string.checkupload_insted_tip);

                    mNewVersionDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                        @Override
                        public void onPick(DialogPick btnType, PickDialog dialog, Object param, Object param2) {
                            if (btnType.equals(DialogPick.ok)) {
                                InstallUtils.installApk(getContext(), downloadUrl);
                            }
                        }
                    });
                    mNewVersionDialog.show();
                    break;
                case 10001:
                    getProgressDialog().setTitle(UiUtils.formatString(R.string.checkupload_download_process, msg.obj));
                    break;
                case 10003:
                    getProgressDialog().cancel();
                    showMessage(UiUtils.getString(R.string.checkupload_download_error));
                    break;
                default:
                    break;
            }
        }
    };

    // 展示提示框
    private void showMessage(String msg) {
        PickDialog codesDialog = new PickDialog(getContext());
        codesDialog.setIcoType(DialogsIco.Logo);
        codesDialog.setTitle(R.string.diao_title_string);
        codesDialog.setMessage(msg == null ? "" : msg);
        // A single OK button with no listener, so this dialog only informs; a null message is
        // shown as empty text.
        codesDialog.setButtonsWithListener(DialogType.ok, null);
        codesDialog.show();
    }
}
