/*
 * Holds one shared context, created on first use, that carries the Application, the navigation
 * callback, login state and config components. It also keeps static caches that load lazily.
 * getApplication and the callback are only usable after init has run on the shared instance.
 * Shield info is parsed once under the class lock and rebuilt after resetShieldInfo. Setting
 * getters fill a -1 slot from ConfigStore on first read. reportError counts calls and sends a
 * synthetic exception to ErrorLog on every fourth call.
 */
package com.torleto.platform;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torleto.client.AppConfig;
import com.torleto.client.AppConfig2;
import com.torleto.client.VersionInfo;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.callback.NavigationHandler;
import com.torleto.client.config2.ShieldInfoParser;
import com.torleto.client.model.overt.ClientShieldInfo;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.task.usage.OnlineDurationManager;
import com.torleto.client.vip.ChatCache;

/**
 * 应用上下文环境
 */
public class PlatformContext {
	static PlatformContext instance;

	/**
	 * 获取App上下文
	 * 
	 * @return App上下文
	 */
	public static PlatformContext getInstance() {
		// The instance is created on the first call, and every later call returns that same
		// object.
		if (instance == null) {
			instance = new PlatformContext();
		}
		return instance;
	}

	/**
	 * 获取Application环境
	 * 
	 * @return 当前App应用环境上下文
	 */
	public static Application getApplication() {
		// This is null until init has stored the Application on the shared instance.
		PlatformContext ctx = PlatformContext.getInstance();
		return ctx.application;
	}

	/**
	 * 应用程序
	 */
	private Application application;
	public Object tag;
	public boolean loggedIn = false;
	protected String session = null;

	public ChatCache serviceConfig = null;
	public boolean initialized = false;
	/**
	 * 业务处理的回调接口
	 */
	public NavigationHandler callback = null;
	public AppConfig appConfig = null;
	public AppConfig2 appStrings = null;
	public VersionInfo versionInfo = null;
	/**
	 * 应用程序的名称
	 */
	public static String appName = "raldedor";
	/**
	 * 应用程序简称
	 */
	public static String appShortName = "dc";
	static String processName;
	public static long startTimeMillis;
	public static long lastUpdateMillis;
	/**
	 * 60 * 60 gives 3600 seconds, which is one hour.
	 */
	public static long cacheTimeoutSeconds = 60 * 60;
	public static com.torleto.client.task.usage.OnlineDurationManager onlineDuration;
	private static ClientShieldInfo shieldInfo;
	/**
	 * -1 means not loaded yet; each getter below replaces it with the ConfigStore value on first
	 * read.
	 */
	public static int cachedSettingK = -1;
	private static int cachedSettingX = -1;
	private static int cachedSettingY = -1;
	public static int cachedSettingL = -1;
	public static int cachedSettingM = -1;
	static private int cachedSettingZ = -1;
	static private int cachedSettingA = -1;
	static private int cachedSettingB = -1;

	/**
	 * 初始化
	 * 
	 * @param application 当前环境的Application
	 * @param callback 业务处理的回调接口
	 */
	public void init(Application application, NavigationHandler callback) {
		this.application = application;
		this.callback = callback;
	}

	/**
	 * 设置应用组件
	 */
	public void initComponents(com.torleto.client.AppConfig appConfig, com.torleto.client.AppConfig2 appStrings, com.torleto.client.VersionInfo versionInfo) {
		this.appConfig = appConfig;
		this.appStrings = appStrings;
		this.versionInfo = versionInfo;
	}

	/**
	 * 设置登录状态与会话号
	 * 
	 * @param loggedIn 是否已登录
	 * @param session 会话号
	 */
	public void setSession(boolean loggedIn, String session) {
		this.loggedIn = loggedIn;
		this.session = session;
	}

	/**
	 * 获取当前用户的登录状态
	 * 
	 * @return 是否已登录
	 */
	public static boolean isLoggedIn() {
		return getInstance().loggedIn;
	}

	/**
	 * This returns "" when the package lookup throws, for example when getApplication is still
	 * null before init.
	 */
	public static String getVersionName() {
		String result = "";
		try {
			PackageManager manager = getApplication().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getApplication().getPackageName(), 0);
			result = info.versionName;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The class lock makes concurrent first callers parse only once. A failed parse is replaced by
	 * a default ClientShieldInfo, so callers never get null.
	 */
	public synchronized static ClientShieldInfo getShieldInfo() {
		if (shieldInfo == null) {
			shieldInfo = ShieldInfoParser.parseShieldInfo(null,true);
			if (shieldInfo == null) {
				shieldInfo = new ClientShieldInfo();
			}
		}

		return shieldInfo;
	}

	/**
	 * 重置屏蔽的信息
	 */
	public synchronized static void resetShieldInfo() {
		// The next getShieldInfo call parses again.
		shieldInfo = null;
	}

	public static int getCachedSettingX() {
		// If ConfigStore itself returns -1, the slot stays unloaded and the lookup repeats on
		// every call.
		if (cachedSettingX == -1) {
			cachedSettingX = com.torleto.client.storage.ConfigStore.getConfigTextFirst();
		}

		return cachedSettingX;
	}

	public static int getCachedSettingY() {
		if (cachedSettingY == -1) {
			cachedSettingY = com.torleto.client.storage.ConfigStore.getConfigTextSecond();
		}

		return cachedSettingY;
	}

	public static int getCachedSettingL() {
		if (cachedSettingL == -1) {
			cachedSettingL = com.torleto.client.storage.ConfigStore.getConfigTextThird();
		}

		return cachedSettingL;
	}

	public static int getCachedSettingM() {
		if (cachedSettingM == -1) {
			cachedSettingM = com.torleto.client.storage.ConfigStore.getConfigTextFourth();
		}

		return cachedSettingM;
	}

	public static void startOnlineDuration() {
		// Replaces any previous reference. stopOnlineDuration() nulls it, so a second stop does nothing.
		onlineDuration = com.torleto.client.task.usage.OnlineDurationManager.getInstance();
		if (onlineDuration != null) {
			// The pending-report check runs before the new session starts.
			onlineDuration.checkReportDue(true);
			onlineDuration.startSession();
		}
	}

	public static void stopOnlineDuration() {
		if (onlineDuration != null) {
			// The session is reset before the reference is dropped, so the manager is not left
			// with a live session.
			onlineDuration.resetSession();
			onlineDuration = null;
		}
	}

	public int errorCount = 0;
	/**
	 * 上报平台的错误，每累计超过三次上报一次
	 */
	public void reportError(Object errType) {
		// Calls 1 to 3 only increment the counter. On call 4 the count of 4 exceeds 3, so the
		// error is logged and the counter returns to 0, which means logging happens on calls 4, 8,
		// 12 and so on.
		errorCount++;
		if (errorCount > 3) {
			try {
				Exception fakeException = new Exception();
				// A one-frame stack trace carries the error type: an Integer code or a Throwable
				// message goes in the method-name slot, and anything else gets a placeholder. A
				// null message makes the StackTraceElement constructor throw, and the catch below
				// then logs that exception instead.
				StackTraceElement[] tags = new StackTraceElement[1];
				StackTraceElement tag = null;
				if (errType != null) {
					if (errType instanceof Integer) {
						tag = new StackTraceElement("失败码", errType.toString(), "呼叫异常失败", 0);
					} else if (errType instanceof Throwable) {
						tag = new StackTraceElement("异常信息", ((Throwable) errType).getMessage(), "呼叫异常失败", 0);
					} else {
						tag = new StackTraceElement("无", "未知错误", "呼叫异常失败", 0);
					}

				} else {
					tag = new StackTraceElement("无", "未知错误", "呼叫异常失败", 0);
				}
				tags[0] = tag;

				fakeException.setStackTrace(tags);
				com.torleto.client.api.ErrorLog.logException(2019, fakeException);
			} catch (Exception ex) {
				com.torleto.client.api.ErrorLog.logException(2019, ex);
			}

			// The counter resets even when logging went through the catch branch.
			errorCount = 0;
		}
	}

}
