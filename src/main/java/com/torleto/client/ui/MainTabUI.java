/*
 * Runs the app's main screen, a PageManager that first holds either a lone splash page (launch
 * type 0) or five tab pages driven by the bottom MainBarMenu. onCreate makes this the single
 * registered main activity. initTabs then either shows the splash and waits for
 * onLoginCheck/reloadUi, or builds the tabs at once. reloadUi wires the menu, picks the tab from
 * intent extras, saved state or push state, and starts a chain of permission requests. A shared
 * uiHandler runs delayed work by message code, and event id 169 brings intents whose "nofince"
 * extra picks an action such as a tab switch, logout or login prompt.
 */
package com.torleto.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.UserApi;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.overt.ClientUpgrateInfo;
import com.torleto.client.model.overt.PromotionsInfo;
import com.torleto.client.model.overt.SystemTipInfo;
import com.torleto.client.platform.location.LocationTracker;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.HomeNavigator;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.UpgradeManager;
import com.torleto.client.ui.base.SplashPresenter;
import com.torleto.client.ui.community2.CommunityPage;
import com.torleto.client.ui.community2.MePage;
import com.torleto.client.ui.community2.MessagePaperFragment;
import com.torleto.client.ui.community2.RankPaperFragment;
import com.torleto.client.ui.community2.SocialPaperFragment;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.MainBarMenu;
import com.torleto.client.widget.dialog.PromotionsDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.SystemTipDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.ActivityStatus;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.NotificationHelper;
import com.torleto.platform.ui.PageEntry;
import com.torleto.platform.ui.PageManager;
import com.torleto.platform.ui.PageView;
import com.torleto.platform.ui.SuperActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 主框架:多Tab
 *
 */
public class MainTabUI extends BaseActivity {
    /**
     * Holds the page entries; after createTabs an entry's position equals its tab index, because
     * entries are added in order 0 to 4.
     */
    private PageManager tabHost = null;
    /**
     * Static, so the chosen tab outlives any one instance; -1 means no tab chosen yet, and it is
     * saved under "i_" across recreation.
     */
    static int currentTabIndex = -1;
    /**
     * Updated by each lifecycle callback; handler messages 3 and 5 show their dialogs only while
     * it is Runing.
     */
    public ActivityStatus activityStatus = ActivityStatus.Create;
    public MainBarMenu bottomMenu = null;

    /**
     * Set by event 173 and cleared only once a promotion dialog is really shown; while true it
     * also blocks the system tip (message 5).
     */
    boolean promotionPending = false;

    /**
     * True while a system tip dialog is open; blocks both the promotion dialog and a second tip.
     */
    boolean systemTipShowing = false;

    /**
     * When true, onResume schedules the tip even after a restart; cleared whenever a tip is shown.
     */
    public boolean needRefresh = false;
    /**
     * True while only the splash page is shown; onNewIntent and onResume return early until
     * reloadUi clears it.
     */
    boolean tabsLoading = false;
    /**
     * Counts storage permission requests; only the first two passes through runStartupTasks ask
     * for storage.
     */
    int loadAttempts = 0;

    /**
     * Cleared each time createTabs rebuilds the pages.
     */
    SplashPresenter homeFragment = null;
    /**
     * 1 for a fresh create, 5 when restored from a saved bundle, 3 after onNewIntent, 4 after
     * onRestart; onResume skips the tip only in state 4 unless needRefresh is set.
     */
    int lifecycleState = 0;
    /**
     * Tab index read back from the saved bundle, used by setupViews as the fallback when the
     * intent gives no "index".
     */
    int restoredTabIndex = -1;
    /**
     * Parent layout for the hidden WebView; emptied when that view is torn down.
     */
    private RelativeLayout hideViewLayout;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt("i_", currentTabIndex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreateCompat(savedInstanceState, true, false);
        // A "type" of 0 (also the default) sends initTabs down the splash path; any other value
        // builds the tabs at once.
        launchType = getIntent().getIntExtra("type", 0);

        lifecycleState = 1;
        // A non-null bundle means the system is recreating the activity, so the saved tab is kept
        // and the state marked as restored.
        if (savedInstanceState != null) {
            restoredTabIndex = savedInstanceState.getInt("i_", -1);
            lifecycleState = 5;
        }
        // Only one main tab may exist: any previous instance is finished and unregistered before
        // this one takes its place, and errors are swallowed so registration still happens.
        if (AppController.mainTab != null) {
            try {
                AppController.mainTab.finish();
                AppController.mainTab = null;
                PlatformContext.getInstance().tag = null;
            } catch (Exception exception) {
            }
        }
        AppController.mainTab = this;
        PlatformContext.getInstance().tag = this;
        setContentView(R.layout.activity_main);
        this.tabHost = new PageManager(this);
        // The container must be set before initTabs adds entries, since showPage draws into it.
        this.tabHost.setContainer((FrameLayout) findViewById(R.id.main_tabhost_body));
        // The third argument is true here for a first launch, and false when onNewIntent re-parses
        // a later intent.
        PushManager.parsePushIntent(this, getIntent(), true);
        initTabs();

        registerIntentListener();
        disableHiddenApiWarning();
    }

    private void initTabs() {
        // The splash path shows only entry "main_0" fullscreen; the five real tabs come later,
        // when reloadUi runs.
        if (launchType == 0) {
            setFullscreen(true);
            tabsLoading = true;
            PageEntry entryLogin = tabHost.createEntry("main_0");
            entryLogin.setPageClass(SplashPresenter.class);
            tabHost.addEntry(entryLogin);
            tabHost.showPage(0);
        } else {
            reloadUi(true);
        }
        // Runs on both paths, after the first pages are set up, as does the clipboard check that
        // follows.
        NimSessionManager.getInstance().initialize();
        applyChannelTag();
    }

    public void onLoginCheck() {
        // Passes straight into the full tab UI when the session check succeeds; otherwise the
        // login screen is opened instead.
        if (UserSession.checkLogin(false, true, true)) {
            reloadUi(false);
        } else {
            openLogin();
        }
    }

    public void reloadUi(boolean newCreate) {
        // Leaves the splash's fullscreen mode and clears tabsLoading so onResume and onNewIntent
        // stop returning early. It then builds the views and tabs before starting the permission
        // chain and the online-duration timer.
        setFullscreen(false);
        StatusBarUtils.applyDefaultStatusBar(this);
        tabsLoading = false;
        setupViews();
        runStartupTasks();
        PlatformContext.startOnlineDuration();
    }

    private void runStartupTasks() {
        // With loadAttempts 0 or 1 the storage request is posted after 1000 ms. Its callback,
        // whatever the result, chains to the location request. Example: first call asks and sets
        // 1, second asks and sets 2, third goes straight to runDelayedTasks.
        if (loadAttempts <=1) {
            PermissionManager.from(MainTabUI.this).withStorage()
                    .setListener(new TripleArgEventCallback() {
                        @Override
                        public void onTripleEvent(int what, Object arg1, Object arg2, Object data) {
                            // A what of 1 is treated as granted; any other result still moves on
                            // to the location step.
                            if (what == 1) {
                                AppController.application.onStoragePermissionGranted();
                            }
                            runDelayedTasks();
                        }
                    }).postRequest(uiHandler, 1000);
            loadAttempts++;
        } else {
            runDelayedTasks();
        }
    }

    private void runDelayedTasks() {
        // Location is asked 500 ms later, and a fix is requested only when the callback reports 1.
        PermissionManager.from(this).withLocation()
                .setListener(new TripleArgEventCallback() {
                    @Override
                    public void onTripleEvent(int what, Object arg1, Object arg2, Object data) {
                        if (what == 1) {
                            LocationTracker.getInstance().requestLocation();
                        }
                    }
                }).postRequest(uiHandler, 500);
    }

    private void setupViews() {
        this.bottomMenu = (MainBarMenu) findViewById(R.id.ui_main_buttombar);
        // The menu reports taps through eventListener to switchTab; it is reset to tab 0 here
        // before the real tab is chosen below.
        bottomMenu.init(this);
        bottomMenu.fromTabHost = true;
        bottomMenu.tabSwitchListener = eventListener;
        bottomMenu.selectTab(0);
        bottomMenu.setVisibility(View.VISIBLE);
        hideViewLayout = (RelativeLayout) findViewById(R.id.rll_hide_view);

        // Order matters: take the index from the launching intent (or the restored index), run any
        // push deep link, then build the tabs and select one, and only then schedule the tip.
        resolveTabIndex(getIntent(), null, this.restoredTabIndex, false);
        handlePushTag(getIntent());
        selectSavedTab();
        scheduleSystemTip();
    }

    /**
     * 把已有的主界面调到前台.
     */
    public void bringToFront(boolean newTask) {
        // REORDER_TO_FRONT brings the existing instance forward, so the intent arrives through
        // onNewIntent rather than a new instance.
        Intent intent = new Intent(this, MainTabUI.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    public void showUpgradeDialog() {
        // Passes no upgrade info of its own; the check runs with this activity as the host.
        new UpgradeManager().checkUpgrade((SuperActivity) this, (ClientUpgrateInfo) null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents arriving while the splash is up are ignored entirely, including push parsing.
        if (tabsLoading) {
            return;
        }
        lifecycleState = 3;

        PushManager.parsePushIntent(this, intent, false);
        // Only a logged-in user gets the tab switch and deep link; the intent's action is passed
        // along but not read by resolveTabIndex.
        if (UserSession.isLoggedIn()) {
            resolveTabIndex(intent, intent == null ? null : intent.getAction(), -1, true);
            handlePushTag(intent);
        }
        try {
            // Action and data are cleared before the intent becomes the activity's own intent, but
            // its extras stay, so a later setupViews reads the same "index" and "uiTag" again.
            intent.setAction(null);
            intent.setData(null);
        } catch (Exception e) {
        }
        try {
            this.setIntent(intent);
        } catch (Exception e) {
        }
    }

    void resolveTabIndex(Intent intent, String action, int defaultIndex, boolean switchTab) {
        // The "index" extra wins when it is 0 or more. An index of exactly -1 falls back to
        // defaultIndex when that is not -1. Example: null intent with defaultIndex 2 sets the tab
        // to 2. Any other negative leaves currentTabIndex unchanged, and no switch happens unless
        // switchTab is set and the index is 0 or more.
        int tabIndex = intent == null ? -1 : intent.getIntExtra("index", -1);
        if (tabIndex > -1) {
            currentTabIndex = tabIndex;
        } else {
            tabIndex = tabIndex == -1 && defaultIndex != -1 ? defaultIndex : tabIndex;
            if(tabIndex != -1) {
                currentTabIndex = tabIndex;
            }
        }
        if (switchTab && tabIndex > -1) {
            selectTab(tabIndex, true);
        }
    }

    private void handlePushTag(Intent intent) {
        // A non-empty "uiTag" extra is parsed into a ServerTag; a real tag is routed and push
        // state cleared. Otherwise, or when parsing throws, a pending push is launched if push is
        // enabled.
        boolean handled = false;
        try {
            if (intent != null) {
                String uiTag = intent.getStringExtra("uiTag");
                if (!StringUtils.isEmptySafe(uiTag)) {
                    ServerTag tag = DeepLinkRouter.parseTag(uiTag);
                    if (tag != null && !tag.equals(ServerTag.NONE)) {
                        DeepLinkRouter.navigate(AppController.mainTab, tag, null);
                        PushManager.setPushState(false, null);
                        handled = true;
                    }
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        if (!handled && PushManager.isPushEnabled()) {
            PushManager.launchPendingPush(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the tabsLoading check so handler messages see the running state even during
        // the splash.
        this.activityStatus = ActivityStatus.Runing;
        if (tabsLoading) {
            return;
        }

        try {
            // Retries a promotion that event 173 asked for while the activity was not running.
            if (promotionPending) {
                uiHandler.sendEmptyMessage(3);
            }
            if (lifecycleState != 4 || needRefresh) {
                scheduleSystemTip();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        // A userId below 1 means no session, so the login screen is opened on every resume.
        if (UserSession.userId < 1) {
            DeepLinkRouter.navigate(AppController.mainTab, ServerTag.open_login, null);
        }
    }

    @Override
    protected void onRestart() {
        // Marks a restart so the next onResume skips scheduling the tip.
        this.lifecycleState = 4;

        // When a call is ready, the call screen is reopened; NEW_TASK is set because it is started
        // from the application context, which has no activity task.
        if (UserSession.userId > 0 && CallManager.getOrCreate(false) != null && CallManager.getOrCreate(false).ready) {
            Intent intent = IntentFactory.emptyUserInfoIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ViewNavigator.getInstance().startView(ViewType.ACallChating, getApplicationContext(), intent);
        }
        super.onRestart();
    }

    private void scheduleSystemTip() {
        if (UserSession.isLoggedIn()) {
            // Message 5 is checked again in the handler after 1500 ms against the running state,
            // dialog flags and settings.
            uiHandler.sendEmptyMessageDelayed(5, 1500);
        }
    }

    private void selectSavedTab() {
        // Rebuilds every tab page, so it must run after bottomMenu is bound in setupViews.
        bottomMenu.refreshShowMoney();
        createTabs();
        boolean pushEnabled = PushManager.isPushEnabled();
        int tabIndex = 0;
        if (pushEnabled) {
            // With a null intent and default -1 this leaves currentTabIndex as it was;
            // handlePushTag(null) then only launches a pending push.
            resolveTabIndex(null, null, -1, false);
            handlePushTag(null);
        }
        // Falls back to tab 0 when no index has been chosen yet.
        selectTab(currentTabIndex > -1 ? currentTabIndex : tabIndex, true);
    }

    public MainBarMenu getBottomMenu() {
        return this.bottomMenu;
    }

    public void registerIntentListener() {
        // Routes event id 169 to intentListener; the registry is handed to the base activity's
        // registerListener.
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(169, this.intentListener);
        registerListener(registry);
    }

    IdEventCallback intentListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer eventId, Object arg1, Object arg2) {
            if (arg1 instanceof Intent) {
                Intent intentVal = (Intent) arg1;
                // The "nofince" extra picks the action; unknown values, or a non-Intent argument,
                // do nothing.
                int actionTag = intentVal.getIntExtra("nofince", -1);
                switch (actionTag) {
                    case 168:
                        // Within action 168, "ui_tag" 1 asks to confirm exit and 2 logs out; other
                        // values are ignored.
                        switch (intentVal.getIntExtra("ui_tag", -1)) {
                            case 1:
                                AppController.showExitConfirm(AppController.mainTab);
                                break;
                            case 2:
                                ClientSession.logout();
                                break;
                        }
                        break;
                    case -1000:
                        String msg = intentVal.getStringExtra("msg");
                        DialogHelper.showTip(MainTabUI.this, msg);
                        break;
                    case 170:
                        DeepLinkRouter.navigate(AppController.mainTab, ServerTag.open_login, null);
                        break;
                    case 171:
                        // A missing "type" gives -1, which selectTab maps to tab 0.
                        int tabType = intentVal.getIntExtra("type", -1);
                        selectTab(tabType, true);
                        break;
                    case 172:
                        if (MainTabUI.this.bottomMenu != null) {
                            MainTabUI.this.bottomMenu.refreshShowMoney();
                            MainTabUI.this.bottomMenu.refreshMessageCount();
                        }
                        break;
                    case 173:
                        // Tries the promotion at once; if the activity is not running the flag
                        // stays set and onResume retries.
                        promotionPending = true;
                        uiHandler.sendEmptyMessage(3);
                        break;
                    case 174: {
                        // The login prompt goes on whatever activity is on top of the stack, so it
                        // shows over the current screen; the main tab is the fallback.
                        Object activity = ActivityStackBase.getInstance().getTop();
                        if (activity != null && activity instanceof Activity) {
                            UserSession.requireLogin((Activity) activity, true, true, 3);
                        } else {
                            UserSession.requireLogin(AppController.mainTab, true, true, 3);
                        }
                        break;
                    }
                    case 175:
                        // Same delay as scheduleSystemTip but without its login check.
                        uiHandler.sendEmptyMessageDelayed(5, 1500);
                        break;
                    case 177:
                        // The hidden WebView is attached to hideViewLayout and torn down 60 s
                        // later by message 7.
                        webView = ClientSession.createHiddenWebView(getApplicationContext());
                        if (webView != null) {
                            if (hideViewLayout != null) {
                                hideViewLayout.addView(webView);
                            }
                            uiHandler.sendEmptyMessageDelayed(7, 60000);
                        }
                        break;
                }
            }
        }
    };

    public MessagePaperFragment getTabFragment() {
        // Returns null when no message page exists yet, for example during the splash.
        PageView tab = this.tabHost.findPage(MessagePaperFragment.class);
        if (tab != null && (tab instanceof MessagePaperFragment)) {
            return (MessagePaperFragment) tab;
        }
        return null;
    }


    public boolean isThirdTabSelected() {
        // Index 3 is the message page in the order createTabs builds.
        return this.tabHost.getCurrentIndex() == 3;
    }

    private void createTabs() {
        // Existing pages are released first, so calling this again rebuilds all five from scratch.
        this.tabHost.releaseAll();
        this.homeFragment = null;
        // Entries are keyed "i_0" to "i_4" and added in order, so indices match the bottom menu:
        // social, community, rank, message, me.
        for (int i = 0; i < 5; i++) {
            PageEntry entry = null;
            switch (i) {
                case 0:
                  entry = this.tabHost.createEntry("i_" + i);
                  entry.setPageClass(SocialPaperFragment.class);
                  break;
                case 1:
                    entry = this.tabHost.createEntry("i_" + i);
                    entry.setPageClass(CommunityPage.class);
                    break;

                case 2:
                    entry = this.tabHost.createEntry("i_" + i);
                    entry.setPageClass(RankPaperFragment.class);
                    break;
                // 消息
                case 3:
                    entry = this.tabHost.createEntry("i_" + i);
                    entry.setPageClass(MessagePaperFragment.class);
                    break;
                case 4:
                    // 我的
                    entry = this.tabHost.createEntry("i_" + i);
                    entry.setPageClass(MePage.class);
                    break;
            }
            if (entry != null) {
                this.tabHost.addEntry(entry);
            }
        }
    }

    IntEventCallback eventListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int evt, Object subEvt) {
            // Codes 1000 and 1001 from the menu are not tab taps and are dropped; all other codes
            // are treated as tab indices.
            if (evt == 1000 || evt == 1001) {
                return;
            }
            // switchTab leaves the menu alone, since the tap already highlighted it.
            MainTabUI.this.switchTab(evt);
        }
    };

    boolean selectTab(int tabIndex, boolean updateUi) {
        // Any index outside 0 to 4 falls to 0; for example, selectTab(7, true) shows the first
        // tab.
        if (tabIndex < 0 || tabIndex >= 5) {
            tabIndex = 0;
        }
        try {
            // The static index is recorded even when the page is already showing or showPage
            // throws.
            currentTabIndex = tabIndex;
            if (tabHost.getCurrentIndex() != tabIndex) {
                tabHost.showPage(tabIndex);
                if (updateUi) {
                    this.bottomMenu.selectTab(tabIndex);
                    // Returns true only when the page changed and the menu was updated; staying on
                    // the same tab returns false without touching the menu.
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            AppLogs.logException(ex);
            return false;
        }
    }

    public void switchTab(int tabIndex) {
        selectTab(tabIndex, false);
    }

    private void openLogin() {
        UserSession.requireLogin(AppController.mainTab, true, true, 3);
    }

    @Override
    protected void onPause() {
        // Pausing clears Runing, so handler messages 3 and 5 stop showing dialogs until the next
        // onResume.
        activityStatus = ActivityStatus.Paused;
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.activityStatus = ActivityStatus.Stoped;
        super.onStop();
    }

    @Override
    public void finish() {
        // Killed is set before the platform finish, including when onCreate finishes an older
        // instance.
        this.activityStatus = ActivityStatus.Killed;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Loads a blank page, clears history and destroys the hidden WebView, the same teardown as
        // message 7; if message 7 has already run, webView is null and this is skipped.
        if (webView != null) {
            try {
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();
                webView.destroy();
                webView = null;
            } catch (Exception ex) {
            }
        }
        if (hideViewLayout != null) {
            hideViewLayout.removeAllViews();
        }
    }

    // 从剪贴板读取渠道邀请码
    private void applyChannelTag() {
        // Returns early for a null or empty clipboard. Otherwise the first marker found is removed
        // everywhere in the text and the rest is stored as the invitation code. Example:
        // "aregliaobaX7" stores "X7"; text with no marker stores nothing.
        if (StringUtils.getClipboardText() == null) return;

        String copyText = StringUtils.getClipboardText().toString();
        if (StringUtils.isEmptySafe(copyText)) return;

        String channelTag = "";
        if (copyText.contains("aregdouchat")) {
            channelTag = copyText.replace("aregdouchat", "");
        } else if (copyText.contains("aregdoutui")) {
            channelTag = copyText.replace("aregdoutui", "");
        } else if (copyText.contains("aregmeiyuepro")) {
            channelTag = copyText.replace("aregmeiyuepro", "");
        } else if (copyText.contains("aregmeiyue")) {
            channelTag = copyText.replace("aregmeiyue", "");
        } else if (copyText.contains("aregliaoba")) {
            channelTag = copyText.replace("aregliaoba", "");
        } else if (copyText.contains("aregflywindow")) {
            channelTag = copyText.replace("aregflywindow", "");
        } else if (copyText.contains("pbbrandsp")) {
            channelTag = copyText.replace("pbbrandsp","");
        }
        if (channelTag.length() > 0) {
            AppSettings.setCopiedInvitationCode(channelTag);
        }
    }

    /**
     * Built without a looper, so it runs on the thread that creates the activity; each message
     * code below is one kind of deferred UI work.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    // Code 200 shows msg.obj as a short toast.
                    Toast.makeText(MainTabUI.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Object topActivity = ActivityStackBase.getInstance().getTop();
                    // Code 1 shows an OK-only dialog on the top activity, falling back to the main
                    // tab.
                    Context context = topActivity == null ? AppController.mainTab : (Context) topActivity;
                    PickDialog pickDialog = new PickDialog(context);
                    pickDialog.setMessage(msg.obj.toString());
                    pickDialog.setButtons(DialogType.ok);
                    pickDialog.show();
                    break;
                case 3:
                    if (activityStatus == ActivityStatus.Runing
                            && MainTabUI.this.promotionPending
                            && !MainTabUI.this.systemTipShowing) {
                        // Only a result with a positive m_id is shown; otherwise promotionPending
                        // stays set so a later resume or event retries.
                        PromotionsInfo promotions = UserApi.parsePromotion((JSONObject) null, true);
                        if (promotions != null && promotions.m_id > 0) {
                            promotionPending = false;
                            PromotionsDialog promotionsDialog = new PromotionsDialog(MainTabUI.this);
                            promotionsDialog.setPromotion(promotions);
                            promotionsDialog.setListener(new PromotionsDialog.PickListener() {
                                @Override
                                public void onPick(DialogPick dialogPick, PromotionsDialog dialog) {
                                    if (dialogPick == DialogPick.ok) {
                                        PromotionsInfo promotionsInfo = dialog.getPromotion();
                                        if (promotionsInfo != null && promotionsInfo.m_links != null) {
                                            DeepLinkRouter.handleLink(MainTabUI.this, promotionsInfo.m_links, true, null);
                                        }
                                    }
                                    // The stored promotion is cleared after any choice, whether or
                                    // not a link was followed.
                                    UserApi.clearPromotion();
                                }
                            });
                            promotionsDialog.show();
                            NotificationHelper.getInstance().stopVibrate();
                        }
                    }
                    break;
                case 4:
                    // Code 4 rebuilds the tabs and reselects the current one.
                    MainTabUI.this.selectSavedTab();
                    break;
                case 6:
                    // Code 6 ends the 1500 ms window in which a second back press goes home.
                    exitPending = false;
                    break;
                case 5:
                    // A pending promotion takes priority over the tip, and only one tip dialog may
                    // be open at a time.
                    if (activityStatus == ActivityStatus.Runing
                            && !MainTabUI.this.promotionPending
                            && !MainTabUI.this.systemTipShowing
                            && AppSettings.shouldShowSystemTip()) {
                        SystemTipInfo tipInfo = UserApi.parseSystemTip((JSONObject) null, true);
                        if (tipInfo != null && tipInfo.m_id > 0) {
                            // The flag is set before the dialog opens so repeated message 5s are
                            // skipped, and the id is recorded through markSystemTipShown.
                            MainTabUI.this.systemTipShowing = true;
                            MainTabUI.this.needRefresh = false;
                            AppSettings.markSystemTipShown(tipInfo.m_id);
                            SystemTipDialog systemTipDialog = new SystemTipDialog(MainTabUI.this);
                            systemTipDialog.setTipInfo(tipInfo);
                            systemTipDialog.setListener(new SystemTipDialog.TipListener() {
                                @Override
                                public void onPick(DialogPick dialogPick, SystemTipDialog dialog) {
                                    if (dialogPick == DialogPick.ok) {
                                        SystemTipInfo tipInfo = dialog.getTipInfo();
                                        if (tipInfo != null && tipInfo.m_links != null) {
                                            DeepLinkRouter.handleLink(MainTabUI.this, tipInfo.m_links, true, null);
                                        }
                                    }
                                    // Cleared on any pick, letting the next message 5 or a
                                    // promotion show.
                                    MainTabUI.this.systemTipShowing = false;
                                }
                            });
                            systemTipDialog.show();
                            NotificationHelper.getInstance().stopVibrate();
                            return;
                        }
                    }
                    break;

                case 7:  // 移除隐藏的 WebView
                    // The field is left null, so onDestroy skips the WebView teardown afterwards.
                    if (webView != null) {
                        try {
                            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                            webView.clearHistory();
                            webView.destroy();
                            webView = null;
                        } catch (Exception ex) {
                        }
                    }
                    if (hideViewLayout != null) {
                        hideViewLayout.removeAllViews();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * True during the 1500 ms after a first back press; reset by message 6.
     */
    private boolean exitPending = false;
    /**
     * Launch mode read from the "type" extra in onCreate; 0 selects the splash path.
     */
    private int launchType = 0;
    /**
     * Hidden WebView created by event 177; null when none is attached.
     */
    private WebView webView = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First back press shows the exit hint and starts the 1500 ms window. A second press
            // inside it goes to the home screen instead of finishing. Back is always consumed.
            if (!exitPending) {
                DialogHelper.showTipById(getApplicationContext(), R.string.app_exit);
                exitPending = true;
                this.uiHandler.sendEmptyMessageDelayed(6, 1500);
            } else {
                // Above API 25 a home intent is started directly; older versions use
                // HomeNavigator.
                if (Build.VERSION.SDK_INT > 25) {
                    Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
                    mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mHomeIntent.addCategory(Intent.CATEGORY_HOME);
                    this.startActivity(mHomeIntent);
                } else {
                    HomeNavigator.goToHome();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void disableHiddenApiWarning() {
        try {
            // Makes the PackageParser$Package constructor accessible through reflection and
            // discards the result; the block is skipped where the class or constructor is absent.
            Class<?> packageParserClazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> packageConstructor = packageParserClazz.getDeclaredConstructor(String.class);
            packageConstructor.setAccessible(true);
        } catch (Exception ignored) {
        }

        try {
            // Gets the current ActivityThread and sets its mHiddenApiWarningShown flag to true, so
            // the platform treats its hidden-API warning dialog as already shown. Failures on
            // versions without this field are ignored.
            Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
            Method activityThreadMethod = activityThreadClazz.getDeclaredMethod("currentActivityThread");
            activityThreadMethod.setAccessible(true);
            Object activityThread = activityThreadMethod.invoke(null);
            Field hiddenField = activityThreadClazz.getDeclaredField("mHiddenApiWarningShown");
            hiddenField.setAccessible(true);
            hiddenField.setBoolean(activityThread, true);
        } catch (Exception ignored) {
        }
    }
}
