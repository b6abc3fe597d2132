/*
 * Collects device identity and runtime settings: a labelled device description, an MD5 fingerprint
 * of build properties, the app version code, a platform code derived from the app short name, and
 * a connection timeout. Each build property is read in its own try block, so one failing read does
 * not stop the rest.
 */
package com.torleto.client;

import java.lang.reflect.Field;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.libs.HashUtils;

/**
 * 日常工具类.
 * 
 */
public class DeviceInfo {
	/**
	 * 获得手机设备信息
	 * 
	 * @return
	 */
	public static StringBuilder buildDeviceInfo(boolean full) {
		// Output has the form c:maker;p:product;m:model;b:board;m_fileId:build id;n:network, and
		// when full is true ;sv:, ;sn: and ;cv: follow with the SDK level, the release name and
		// the app version code.
		final StringBuilder builder = new StringBuilder();
		builder.append("c:");
		try {
			// getBuildField returns null on failure, which StringBuilder appends as the text null.
			builder.append(getBuildField("MANUFACTURER"));// 厂商
		} catch (Exception e) {
		}
		builder.append(";p:");
		try {
			builder.append(android.os.Build.PRODUCT);// 产品名
		} catch (Exception e) {
		}
		builder.append(";m:");
		try {
			builder.append(android.os.Build.MODEL);// 型号
		} catch (Exception e) {
		}
		builder.append(";b:");
		try {
			builder.append(android.os.Build.BOARD);// 板
		} catch (Exception e) {
		}

		builder.append(";m_fileId:");
		try{
			builder.append(android.os.Build.ID);// 构建ID
		}catch(Exception e){
		}
		builder.append(";n:");
		// An unknown network name is written as no.
		builder.append(NetworkState.networkName == null ? "no" : NetworkState.networkName);

		if (full) {
			builder.append(";sv:");
			builder.append(android.os.Build.VERSION.SDK_INT);// 系统版本
			builder.append(";sn:");
			builder.append(android.os.Build.VERSION.RELEASE);// 系统版本号
			builder.append(";cv:");
			builder.append(getAppVersionCode());
		}

		return builder;
	}

	/**
	 * 获得手机设备hash
	 * 
	 * @return
	 */
	public static String getDeviceHash() {
		// Uses the same build fields as buildDeviceInfo plus SDK level and release, joined with no
		// separators and without the network name or app version, so the hash does not change when
		// either of those does.
		final StringBuilder builder = new StringBuilder();
		try {
			builder.append(getBuildField("MANUFACTURER"));// 厂商
		} catch (Exception e) {
		}
		try {
			builder.append(android.os.Build.PRODUCT);// 产品名
		} catch (Exception e) {
		}
		try {
			builder.append(android.os.Build.MODEL);// 型号
		} catch (Exception e) {
		}
		try {
			builder.append(android.os.Build.BOARD);// 板
		} catch (Exception e) {
		}

		try{
			builder.append(android.os.Build.ID);// 构建ID
		}catch(Exception e){
		}

		builder.append(android.os.Build.VERSION.SDK_INT);// 系统版本
		builder.append(android.os.Build.VERSION.RELEASE);// 系统版本号

		return HashUtils.md5Hex(builder.toString());
	}

	/**
	 * 得到系统Build信息
	 * 
	 * @param propName
	 * @return
	 */
	public static String getBuildField(String propName) {
		try {
			// Reads a public static field of Build by name; the argument to get is ignored for a
			// static field. A missing field, or a value that fails the String cast, yields null.
			final Class buildClass = Class.forName(android.os.Build.class.getName());
			final Field field = buildClass.getField(propName);
			return (String) field.get(buildClass);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获得app的版本
	 * 
	 * @return
	 */
	public static int getAppVersionCode() {
		// Stays 0 if the package lookup throws.
		int versionCode = 0;
		try {
			versionCode = PlatformContext.getApplication().getPackageManager().getPackageInfo(
					PlatformContext.getApplication().getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * 系统SDK版本.
	 */
	public static int sdkLevel = android.os.Build.VERSION_CODES.KITKAT;

	/**
	 * 获得地区.
	 * 
	 * @return
	 */
	public static String getLocale() {
		return "zh-cn";
	}

	/**
	 * 广播动作.
	 */
	public final static String globalPackInfoAction = "com.torleto.client." + PlatformContext.appName
			+ "GlobalPackInfo.action";

	/**
	 * 获得平台码代号.
	 * 
	 * @return
	 */
	public static int getPlatformCode() {
		// dt gives 0, my gives 3, and dc or any other name gives 1.
		if (PlatformContext.appShortName.equals("dt")) {
			return 0;
		} else if (PlatformContext.appShortName.equals("dc")) {
			return 1;
		} else if (PlatformContext.appShortName.equals("my")) {
			return 3;
		} else {
			return 1;
		}
	}

	/**
	 * 获得连接超时时间.
	 * 
	 * @param slow
	 * @return
	 */
	public static int getTimeout(boolean slow) {
		// Returns milliseconds: 20000 when slow is true, 25000 otherwise.
		if (slow) {
			return 20 * 1000;
		} else {
			return 25 * 1000;
		}
	}
}
