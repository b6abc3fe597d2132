/*
 * Holds application-wide static state and the startup wiring. initialize binds the application,
 * sets up PlatformContext with config, string and factory objects and fixes the app names;
 * registerReceivers subscribes to media and network broadcasts and may install the crash handler.
 * It also lazily caches the shield configuration and per-type rules, shows an exit confirmation
 * that finishes all tracked screens before exiting, and brings the global main tab forward or
 * starts it. mainTab is the shared main screen reference that ActivityStack and the nested
 * AppNavigator consult.
 */
package com.torleto.client.constant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.raldedor.packet.AppConfig;
import com.raldedor.packet.R;
import com.torleto.client.ApplicationBase;
import com.torleto.client.AppStrings;
import com.torleto.client.ClientFactory;
import com.torleto.client.CrashHandler;
import com.torleto.client.DeviceInfo;
import com.torleto.client.service.ConfigService;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.overt.ClientShieldInfo;
import com.torleto.client.platform.BRExt;
import com.torleto.client.platform.GloadReceiver;
import com.torleto.client.platform.navigation.UiNavigator;
import com.torleto.client.task.usage.OnlineDurationManager;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.base.UiReset;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.AppLogs;

/**
 * App运行控制类
 * 
 */
public class AppController {
	/**
	 * 广播动作.
	 */
    public static final String packAction = "com.torleto.client." + AppConfig.class.getName() + ".action";

    /**
	 * SDK版本.
	 */
    public static int minSdkLevel = android.os.Build.VERSION_CODES.KITKAT;

    /**
	 * 是调试.
	 */
    public static boolean debuggable = false;

    /**
	 * 默认连接超时.
	 */
    public static int timeoutMillis = 15 * 1000;

    /**
	 * 最后检查时间.
	 */
    public static long lastCheckTime = 0;

    public static long lastSyncTime = 0;

    /**
     * Caches for getCachedType; -1 marks an unloaded slot, so a rule value below zero is looked up
     * again on every call.
     */
    private static int cachedSlot0 = -1;
    private static int cachedSlot1 = -1;
    private static int cachedSlot2 = -1;
    /**
     * 60 * 60 = 3600 seconds, one hour.
     */
    public static long cacheTtlSeconds = 60 * 60;

    private static int cachedSlot3 = -1;

    private static int cachedSlot4 = -1;

    /**
     * 错误码.
     */
    public static int errorCodeA = -1;
    public static int errorCodeB = -1;

    /**
     * 错误重试次数.
     */
    public static int retryLimit = 5;

    /**
     * App在运行.
     */
    public static boolean bootDone = false;

    /**
     * 是否前景.
     */
    public static boolean foreground = false;

    /**
     * 禁止绑定.
     */
    public static boolean stopped = false;

    /**
     * 应用类.
     */
	public static ApplicationBase application;

    /**
     * 启动量加载任务.
     */
    public static OnlineDurationManager currentTask = null;

    public static int pendingCount = 0;

    /**
     * 获得应用.
     * 
     * @param applicationA
     *            应用
     */
    public static void attach(ApplicationBase applicationA) {
        application = applicationA;
        // Forces debuggable back to false, and initialize then passes that value to setSession.
        debuggable = false;
    }

    /**
     * 初始化.
     * 
     * @param applicationA
     */
    public static void initialize(ApplicationBase applicationA) {
        stopped = false;
        // The application is attached only the first time; a later call with another object keeps
        // the first one for ScreenAdapter, while PlatformContext is still initialized with the new
        // argument.
        if (null == application) {
            attach(applicationA);
        }

        PlatformContext.getInstance().init(applicationA, new UiNavigator());
        PlatformContext.getInstance().initComponents(new AppConfig(), new AppStrings(), new ClientFactory());
        PlatformContext.getInstance().setSession(debuggable, null);

        // Replaces DeviceInfo's KITKAT default with the running SDK level.
        DeviceInfo.sdkLevel = android.os.Build.VERSION.SDK_INT;
        // Code that reads these names, such as DeviceInfo.getPlatformCode, which gives 1 for dc,
        // and the dt checks in UserSession, depends on initialize having run.
        PlatformContext.appName = "raldedor";
        PlatformContext.appShortName = "dc";

        ScreenAdapter.init(application);

        AppLogs.loadLevels();
    }

    /**
     * 重置UI引用.
     */
    public static void resetUi() {
        // ActivityStack.init creates the stack only if none exists, so an existing instance
        // survives a reset.
        UiReset.reset();
        ActivityStack.init();
    }

    /**
     * 注册必要的事件接收器.
     */
    public static void registerReceivers() {
        {
            // 注册外部媒体事件接收器:
            application.mediaReceiver = new GloadReceiver();
            // Media broadcasts carry a data URI, and a filter matches such intents only when it
            // lists their scheme, so the file and package schemes are added below.
            final IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_NOFS);
            filter.addDataScheme("file");
            filter.addDataScheme("package");
            application.registerReceiver(application.mediaReceiver, filter);
        }
        {
            // 注册网络变化事件接收器:
            application.networkReceiver = new GloadReceiver();
            // A second receiver instance handles connectivity, screen on and off, and the app's
            // own BRExt action.
            final IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(BRExt.GLOAD_ACTION);
            application.registerReceiver(application.networkReceiver, filter);
        }
        {
            // 启动CrashHandler:
            installCrashHandler();
        }
    }

    /**
     * 安装崩溃处理器.
     */
    private static void installCrashHandler() {
        // 启动CrashHandler:
        try {
            // The handler is registered only when no user is logged in; any exception during
            // registration is swallowed.
            if (!PlatformContext.isLoggedIn()) {
                CrashHandler.getInstance().register(application.getApplicationContext());
            }
        } catch (final Exception ex) {}
    }

    /**
     * 应用屏蔽信息.
     * 
     */

    private static ClientShieldInfo shieldInfo;
    
    public static synchronized ClientShieldInfo getShieldInfo() {
        // Parsed once under the class lock; if parsing yields null a default ClientShieldInfo is
        // used, so the method never returns null.
        if (null == shieldInfo) {
            shieldInfo = ConfigService.parseShield(null, true);
            if (null == shieldInfo) {
                shieldInfo = new ClientShieldInfo();
            }
        }
        return shieldInfo;
    }

    /**
     * 退出确认对话框.
     * 
     * @param context
     */
    public static void showExitConfirm(Context context) {
        showExitConfirm(context, null);
    }

    /**
     * 退出确认对话框.
     * 
     * @param context
     * @param callback
     */
    public static void showExitConfirm(Context context, final IntEventCallback callback) {
        // Choosing OK finishes every tracked screen and exits the application; any other pick is
        // passed to callback as event 0 with the pick, when a callback is given.
        final PickDialog pickDialog = new PickDialog(context);
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(R.string.app_exit_string);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(final DialogPick clicked, final PickDialog dialog, final Object arg1, final Object arg2) {
                // 点击了YES:
                if (clicked.equals(DialogPick.ok)) {
                    // force=true finishes BaseActivity entries even when they are marked ready.
                    ActivityStackBase.getInstance().finishAll(true);
                    application.exit();
                } else {
                    if (null != callback) {
                        callback.onIntEvent(0, clicked);
                    }
                }
            }
        });
        pickDialog.show();
    }

    /**
     * 启动页完成后的去向.
     */
    public static class AppNavigator {
        /**
         * 进入主界面: 已登录显示主Tab, 否则去登录.
         */
        public static void openMainPage() {
            // Does nothing while no main tab exists.
            if (null != mainTab) {
                mainTab.onLoginCheck();
            }
        }

        /**
         * 检查升级.
         */
        public static void checkUpgrade() {
            if (null != mainTab) {
                mainTab.showUpgradeDialog();
            }
        }
    }

    /**
     * 全局主界面.
     */
    public static MainTabUI mainTab;

    /**
     * 显示主界面.
     * 
     * @param context
     */
    public static void showMainTab(Context context) {
        // A live main tab is brought to front; otherwise a new one is started.
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it, and the extra
        // type is set to 1.
        if (null != AppController.mainTab && !AppController.mainTab.isDestroyedOrFinished()) {
            AppController.mainTab.bringToFront(true);
        } else {
            final Intent intent = new Intent();
            intent.setClass(context, MainTabUI.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 1);

            context.startActivity(intent);
        }
    }
    
    /**
     * Types 0, 1 and 2 read their rule from ConfigStore on first use and cache it; any other type
     * returns 0 with no lookup. E.g. if ConfigStore gives 4 for type 1, later calls return 4
     * without reading again, but a result of -1 is read again next time.
     */
    public static int getCachedType(int t) {
        switch (t) {
            case 0:
                if (cachedSlot0 < 0) {
                    cachedSlot0 = ConfigStore.getRuleForType(t);
                }
                return cachedSlot0;
            case 1:
                if (cachedSlot1 < 0) {
                    cachedSlot1 = ConfigStore.getRuleForType(t);
                }
                return cachedSlot1;
            case 2:
                if (cachedSlot2 < 0) {
                    cachedSlot2 = ConfigStore.getRuleForType(t);
                }
                return cachedSlot2;
            default:
                return 0;
        }
    }
}
