package com.torleto.client.ui.system;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.service.ConfigService;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.model.TextStyle;
import com.torleto.client.model.overt.ClientUpgrateInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.UpgradeManager;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.appNewTip.AppNewTipStore;
import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.client.ui.activity.UiProperty;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.Media.FileUtil;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.InstallUtils;
import com.torleto.platform.tools.MediaManager;

import java.util.ArrayList;

public class AboutPage extends BaseUiView {
    private String userDir = MediaManager.getDir(MediaManager.MediaModel.USER, MediaManager.FileType.Text);
    /**
     * The cache file sits in userDir under a channel-specific name; loadAboutInfo, infoCallback
     * and the write after a successful fetch all use this one path.
     */
    private String infoPath = userDir + ChannelVersionGate.appendChannel("about.info");
    /**
     * Set once when loading starts, before the fetch rewrites the file, so a later fetch error is
     * shown only when nothing cached could have been displayed.
     */
    private boolean hasCache = false;

    private TextView versionText;
    private TextView copyrightText;
    private TextView sinaText;
    private TextView qqZoneText;
    private TextView weixinText;
    private TextView qqText;
    private TextView privateText;
    private SettingListView settingList;
    UiProperty uiProperty;

    /**
     * initViews must run before loadAboutInfo because the callbacks it starts write into the views
     * and settingList; bindListeners attaches click handlers to views initViews has already found.
     */
    public AboutPage(UiProperty property) {
        super((Context) property);
        uiProperty = property;
        inflateLayout(R.layout.show_sys_about);
        initViews();
        loadAboutInfo();
        bindListeners();
    }

    @Override
    public void bindData(Object param) {
    }

    @Override
    public void destroy() {
    }

    /**
     * Toggles the new-tip marker on one list row and saves the same flag, so initViews restores it
     * the next time the page is built. It does nothing for NONE, for a null list, or for an index
     * of 0 or below; the rows here carry ids 1 to 4, and the upgrade row is 4.
     */
    void updateNewTip(AppNewTipType typeId, SettingListView setView, int index, boolean show) {
        if (typeId == AppNewTipType.NONE || setView == null || index <= 0)
            return;
        setView.setItemNewTipVisible(index, Boolean.valueOf(show));
        AppNewTipStore.setTip(typeId, show);
    }

    private void initViews() {
        versionText = (TextView) findView(R.id.about_version);
        copyrightText = (TextView) findView(R.id.about_copyright);
        sinaText = (TextView) findView(R.id.about_t_sina);
        qqZoneText = (TextView) findView(R.id.about_t_qq);
        weixinText = (TextView) findView(R.id.about_weixin);
        qqText = (TextView) findView(R.id.about_qq);
        privateText = (TextView) findView(R.id.about_private);
        settingList = (SettingListView) findView(R.id.about_set_list);
        settingList.setDividerPadding(8, 8);
        // Row taps go to settingListener, which switches on the row id given to each TextStyle
        // below.
        settingList.itemListener = settingListener;
        settingList.lastLineHidden = false;
        settingList.showArrow = false;
        ArrayList<TextStyle> items = new ArrayList<TextStyle>(4);
        items.add(new TextStyle(1, com.torleto.platform.tools.UiUtils.getString(R.string.sys_about_wellcome), 0, false));
        items.add(new TextStyle(2, com.torleto.platform.tools.UiUtils.getString(R.string.sys_about_function), 0, false));
        items.add(new TextStyle(3, com.torleto.platform.tools.UiUtils.getString(R.string.sys_about_help), 0, false));
        //new tip
        boolean showNewTip = AppNewTipStore.getTip(AppNewTipType.Set_About_Update);
        // The upgrade row shows the value saved with the tip (written by showInfo through
        // setTipWithValue) as its side text only while the tip flag is set; otherwise the side
        // text is empty and no marker shows.
        TextStyle item = new TextStyle(4, com.torleto.platform.tools.UiUtils.getString(R.string.sys_about_upload), showNewTip ? AppNewTipStore.getTipValue(AppNewTipType.Set_About_Update, UiUtils.getVersionName()) : "", 0, showNewTip, false);
        items.add(item);
        settingList.setItems(items, 1);
    }
    /*************
     ui events
     ***************/

    View.OnClickListener viewClickLis = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Each contact view's tag holds the bare value that showInfo stored, so the clipboard
            // receives the value without the formatted label around it.
            switch (arg0.getId()) {
                case R.id.about_t_sina:
                case R.id.about_t_qq:
                case R.id.about_weixin:
                case R.id.about_qq:
                    StringUtils.copyToClipboard(arg0.getTag().toString());
                    DialogHelper.showTipById(uiProperty, R.string.clipboard_copy_success);
                    break;
                case R.id.about_private:
                    DeepLinkRouter.navigate(uiProperty, ServerTag.open_agreement, null);
                    break;
            }
        }
    };

    IntEventCallback settingListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int itemIndex, Object tag) {
            // Row 1 has no case, so tapping it does nothing. Row 4 needs a network connection
            // before checkUpgrade runs.
            switch (itemIndex) {
                case 2:
                    DeepLinkRouter.navigate(uiProperty, ServerTag.open_function, null);
                    break;
                case 3:
                    DeepLinkRouter.navigate(uiProperty, ServerTag.open_help, null);
                    break;
                case 4:
                    if (!NetworkState.isNetworkReady()) {
                        UiUtils.showNetworkPromptDefault(uiProperty);
                        return;
                    }
                    checkUpgrade(itemIndex);
                    break;

            }
        }
    };

    void bindListeners() {
        // All five text views share one listener, which tells them apart by view id.
        View.OnClickListener viewLis = this.viewClickLis;
        sinaText.setOnClickListener(viewLis);
        qqZoneText.setOnClickListener(viewLis);
        qqText.setOnClickListener(viewLis);
        weixinText.setOnClickListener(viewLis);
        privateText.setOnClickListener(viewLis);
    }

    /******************
     server action
     *******************/
    private void loadAboutInfo() {
        // The cache check happens here, before the deferred pass can replace the file.
        hasCache = MediaManager.fileExists(infoPath, true);
        EventDispatcher dispatcher = new EventDispatcher();
        // One callback serves both passes. dispatchDeferred starts the non-sticky pass, which
        // reads the cache and calls the server. That pass's sendToHandler then starts the sticky
        // pass, which applies the server result to the views.
        dispatcher.setCallbacks(infoCallback, infoCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback infoCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // Non-sticky pass: load the cache, call the server, save the result, and queue the
            // outcome for the sticky pass.
            if (!event.sticky) {
                //get cache
                if (MediaManager.fileExists(infoPath, true)) {
                    JSONObject res = JsonUtils.parseJsonObject(FileUtil.readTextFile(infoPath));
                    if (res != null) {
                        // The cached record is posted through cacheHandler with what 1, so
                        // showInfo runs on the handler's thread with fromCache true while the
                        // server call is still pending.
                        cacheHandler.sendMessage(cacheHandler.obtainMessage(1, res));
                    }
                }
                //get server
                ApiResponse res = ApiRequests.fetchAbout();
                if (res.enabled) {
                    if (res.isSuccess()) {
                        if (MediaManager.fileExists(infoPath, true)) {
                            // The old file is removed first so the new response fully replaces it
                            // rather than mixing with stale content.
                            MediaManager.deleteFile(infoPath);         //delete old
                        }
                        // The directory may not exist yet, for example on first use, so it is
                        // created before writing.
                        FileUtil.ensureDir(userDir);
                        // The raw response text is saved, so the next load parses it the same way
                        // the cache branch above does.
                        FileUtil.writeText(infoPath, res.jsonText);
                        // On success, first is true and second is the result object; the sticky
                        // pass casts second to JSONObject.
                        event.getDispatcher().enqueue(new EventMessage(true, res.getResult()));           //1:success 2:data
                    } else {
                        event.getDispatcher().enqueue(new EventMessage(false, res.getErrorMessage()));   //1:error 2:tip
                    }
                } else {
                    // When the response is not enabled, its raw text is passed on as the message
                    // to show.
                    event.getDispatcher().enqueue(new EventMessage(false, res.jsonText));            //1:error 2:tip
                }
                event.getDispatcher().sendToHandler();
            } else {
                // Sticky pass: a true first value means fresh data; anything else is an error
                // message in second.
                if (event.getFirst().equals(true)) {
                    showInfo((JSONObject) event.getSecond(), false);
                } else {
                    // If the cache existed when loading started, its contents were already shown,
                    // so the error stays silent.
                    if (!hasCache) {  //has no cache, show err
                        uiProperty.showMessage(event.getSecond().toString());
                    }
                }
            }
        }
    };
    /**
     * This Handler is created with no explicit Looper, so it binds to the thread that constructs
     * the page; only message what 1 is handled.
     */
    private Handler cacheHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    showInfo((JSONObject) msg.obj, true);
                } catch (Exception err) {
                }
            }
        }
    };

    /**
     * A null record is a no-op. The version line adds the version code in brackets only for a
     * logged-in user. Each contact view is hidden when its value is empty, gets a formatted label
     * with a fixed leading span colored, and keeps the bare value as its tag for copying.
     */
    private void showInfo(JSONObject res, boolean fromCache) {
        if (res == null)
            return;
        try {
            if (PlatformContext.isLoggedIn()) {
                versionText.setText(com.torleto.platform.tools.UiUtils.getString(R.string.nofince_app_name) + " " + UiUtils.getVersionName() + "(" + UiUtils.getVersionCode() + ")");
            } else {
                versionText.setText(com.torleto.platform.tools.UiUtils.getString(R.string.nofince_app_name) + " " + UiUtils.getVersionName());
            }
            final String copyRight = JsonUtils.getStringOr(res, "company", "");
            copyrightText.setText(copyRight);

            String temp = JsonUtils.getStringOr(res, "weixin", "");
            weixinText.setVisibility(StringUtils.isEmptySafe(temp) ? View.GONE : View.VISIBLE);
            TextTagHelper.setColoredText(weixinText, com.torleto.platform.tools.UiUtils.formatString(R.string.sys_about_me_weixin, temp), 0, 4, 0);
            weixinText.setTag(temp);

            temp = JsonUtils.getStringOr(res, "qq", "");
            qqText.setVisibility(StringUtils.isEmptySafe(temp) ? View.GONE : View.VISIBLE);
            TextTagHelper.setColoredText(qqText, com.torleto.platform.tools.UiUtils.formatString(R.string.sys_about_me_qq, temp), 0, 5, 0);
            qqText.setTag(temp);

            temp = JsonUtils.getStringOr(res, "t_sina", "");
            sinaText.setVisibility(StringUtils.isEmptySafe(temp) ? View.GONE : View.VISIBLE);
            TextTagHelper.setColoredText(sinaText, com.torleto.platform.tools.UiUtils.formatString(R.string.sys_about_me_t_sina, temp), 0, 5, 0);
            sinaText.setTag(temp);

            temp = JsonUtils.getStringOr(res, "", "");
            qqZoneText.setVisibility(StringUtils.isEmptySafe(temp) ? View.GONE : View.VISIBLE);
            TextTagHelper.setColoredText(qqZoneText, com.torleto.platform.tools.UiUtils.formatString(R.string.sys_about_me_t_qq, temp), 0, 5, 0);
            qqZoneText.setTag(temp);
            // version check
            if (!fromCache) {
                ClientUpgrateInfo upgradeInfo = ConfigService.parseUpgradeInfo(res, false);
                // A positive update state is kept in upgradeInfo, so a later tap on row 4 in the
                // non-UpgradeManager path shows the upgrade without checking again.
                if (upgradeInfo.m_updateState > 0) {
                    this.upgradeInfo = upgradeInfo;
                    updateNewTip(AppNewTipType.Set_About_Update, settingList, 4, true);
                    settingList.setItemContext(4, upgradeInfo.m_newVersion);
                    // The tip is saved together with the new version so initViews can show both
                    // the marker and the version text after a restart.
                    AppNewTipStore.setTipWithValue(AppNewTipType.Set_About_Update, true, upgradeInfo.m_newVersion);
                }
            }
        } catch (Exception e) {
        }
    }
    /******************
     * upgrade
     *******************/

    ProgressDialog progressDialog;

    /**
     * Created lazily on first use and then reused for every download message.
     */
    ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(uiProperty);
        }
        return progressDialog;
    }

    /**
     * A null text becomes an empty message; the dialog has a single OK button with no listener.
     */
    public void showAlert(String text) {
        PickDialog dialog = new PickDialog(uiProperty);
        dialog.setIcoType(DialogsIco.Logo);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessage(text != null ? text : "");
        dialog.setButtonsWithListener(DialogType.ok, null);
        dialog.show();
    }

    /**
     * Shared by showInfo, upgradeCallback and checkUpgrade; once set, checkUpgrade goes straight
     * to showUpgrade.
     */
    ClientUpgrateInfo upgradeInfo = null;

    EventCallback upgradeCallback = new EventCallback() {
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                // Non-sticky pass: load the upgrade info and pass it to the sticky pass as first.
                ClientUpgrateInfo upgradeInfo = ConfigService.loadUpgradeInfo();

                event.getDispatcher().enqueue(new EventMessage(upgradeInfo));
                event.getDispatcher().sendToHandler();
            } else {
                // This closes the loading prompt that checkUpgrade opened before dispatching,
                // whatever the outcome.
                uiProperty.showLoading(0, true);
                if (event.getFirst() != null) {
                    ClientUpgrateInfo upgradeInfo = (ClientUpgrateInfo) event.getFirst();
                    // An update state of 0 or -1, or an empty download URL, counts as up to date.
                    // For example, state 1 with an empty URL still shows the up-to-date message.
                    if (upgradeInfo.m_updateState == 0 || upgradeInfo.m_updateState == -1 || StringUtils.isEmptySafe(upgradeInfo.m_downUrl)) {
                        UiUtils.showMessageDialog(uiProperty, com.torleto.platform.tools.UiUtils.getString(R.string.checkupload_success));
                    } else {
                        AboutPage.this.upgradeInfo = upgradeInfo;
                        showUpgrade();
                    }
                }
            }
        }
    };

    /**
     * Callers reach this only when upgradeInfo is non-null. It runs the upgrade dialog flow and
     * re-marks row 4 with the new version.
     */
    void showUpgrade() {
        new UpgradeManager().checkUpgrade(uiProperty, upgradeInfo);
        updateNewTip(AppNewTipType.Set_About_Update, settingList, 4, true);
        settingList.setItemContext(4, upgradeInfo.m_newVersion);
    }

    private void checkUpgrade(int itemIndex) {
        // When UpgradeManager handles upgrades itself, it is given an empty callback and
        // downloadHandler to receive its progress and result messages.
        if (UpgradeManager.isUpgradeEnabled()) {
            UpgradeManager.UpgradeCallback upgradeCallback = new UpgradeManager.UpgradeCallback() {
            };
            UpgradeManager upgradeManager = new UpgradeManager();
            upgradeManager.upgradeCallback = upgradeCallback;
            upgradeManager.startUpgrade(uiProperty, downloadHandler);        //start upgrade
        } else {
            if (upgradeInfo != null) {
                // An upgrade found earlier, by showInfo or a previous check, is shown again
                // without a new request.
                showUpgrade();       //already checked
                return;
            }
            // The row's tip is cleared before the check; showUpgrade sets it again if an upgrade
            // turns out to be available.
            updateNewTip(AppNewTipType.Set_About_Update, settingList, itemIndex, false);       //remove checking tip
            if (!NetworkState.isNetworkReady()) {
                UiUtils.showNetworkPromptDefault(uiProperty);
                return;
            }

            // The loading prompt opened here stays up until upgradeCallback's sticky pass closes
            // it.
            uiProperty.showLoadingRes(R.string.checkupload_wait, false);
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.setCallbacks(upgradeCallback, upgradeCallback);
            dispatcher.dispatchDeferred();
        }
    }

    /**
     * Kept in a field because the install dialog's listener reads it after handleMessage has
     * returned.
     */
    private String downloadPath;

    private Handler downloadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 10001:
                    // A progress message: msg.obj is formatted into the progress dialog title.
                    getProgressDialog().setTitle(com.torleto.platform.tools.UiUtils.formatString(R.string.checkupload_download_process, msg.obj));
                    break;
                // A finished download: msg.obj is the file path. The progress dialog closes and
                // the user is asked to install; only OK starts the install.
                case 10002:
                    getProgressDialog().cancel();
                    downloadPath = (String) msg.obj;
                    PickDialog dialog = new PickDialog(uiProperty);
                    dialog.setTitle(R.string.checkupload_tip);
                    dialog.setMessageRes(R.string.checkupload_insted_tip);
                    dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

                        @Override
                        public void onPick(DialogPick pickId, PickDialog dialog,
                                           Object first, Object second) {
                            if (pickId.equals(DialogPick.ok)) {
                                InstallUtils.installApk(uiProperty, downloadPath);
                            }
                        }
                    });
                    dialog.show();
                    break;
                case 10003:
                    // A download failure closes the progress dialog and shows an error alert.
                    getProgressDialog().cancel();
                    showAlert(com.torleto.platform.tools.UiUtils.getString(R.string.checkupload_download_error));
                    break;
                default:
                    break;
            }
        }
    };
}
