/*
 * Static key-value settings for the app, each getter and setter pair reading or writing one named
 * key in the single preference store "app_info" through the two-argument wrappers at the bottom,
 * which pass that store name to the inherited PreferenceUtils calls. Setters return the store's
 * success flag. A few entries carry logic: the core-data timestamp yields a three-state freshness
 * check, system-tip display is scheduled a random 1 to 4 days ahead, and numeric rates are kept as
 * text and parsed back with fallbacks.
 */
package com.torleto.client.config;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.model.RetryPolicy;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.PreferenceUtils;
import com.torleto.platform.libs.StringUtils;

import java.util.Date;
import java.util.Random;

public class AppSettings extends PreferenceUtils {
	/**
	 * Writes false under app_first_login and returns the result of that write, not the earlier
	 * flag; isFirstLoginDefault reads the same key and reports true until something has been
	 * stored there.
	 */
	public static boolean isFirstLogin() {
		return putBoolean("app_first_login", false);
	}

	public static boolean isFirstLoginDefault() {
		return getBoolean("app_first_login", true);
	}

	// 0: never stored, 1: older than 30 minutes, 2: still fresh
	public static int getCoreDataState() {
		// A stored 0 means no timestamp; e.g. a time stored 40 minutes ago gives 2,400,000 ms,
		// above the 1,800,000 ms limit, so state 1.
		long time = getLong("coreDataTime", 0);
		if ( time > 0 ) {
			return ((System.currentTimeMillis() - time) > 30*60*1000) ? 1 : 2;
		}
		return 0;
	}

	/**
	 * true stamps the current time; false stores 0, which getCoreDataState reports as state 0 and
	 * which ListFileCache writes when a cache file is missing.
	 */
	public static boolean setCoreDataTime(boolean clean) {
		return putLong("coreDataTime", clean ? System.currentTimeMillis() : 0);
	}

	public static long getPromotoId() { return getLong("promoto_id", 0); }
	public static boolean setPromotoId(long id) {
		return putLong("promoto_id", id);
	}

	public static long getSystemTipId() { return getLong("systemtip_id", 0); }
	public static boolean setSystemTipId(long id) { return putLong("systemtip_id", id); }

	/**
	 * Records which tip id was shown and schedules the next showing 1 to 4 days from today, since
	 * nextInt(4) yields 0 to 3 and 1 is added. If date handling throws, "0" is stored, which
	 * shouldShowSystemTip treats as never show. Returns true in both cases.
	 */
	public static boolean markSystemTipShown(long id) {
		try {
			putLong("systip_show_id", id);
			String day = DateUtils.addDays(new Date(), new Random().nextInt(getSystemTipIntervalDays())+1);
			putString("systip_nextday", day);
		} catch (Exception e) {
			putString("systip_nextday", "0");
		}
		return true;
	}
	/**
	 * Checks run in order: the "0" marker suppresses the tip, a tip id other than the last shown
	 * one shows it at once, a scheduled day equal to today shows it, and otherwise it shows when
	 * the day difference between today and the stored day reaches the interval.
	 */
	public static boolean shouldShowSystemTip() {
		String day = getString("systip_nextday", "");
		if (day.equals("0")) {
			return false;
		}

		if (getLong("systip_show_id", 0) != getSystemTipId()) {
			return true;
		}

		String today = DateUtils.formatDate(new Date());
		if (day.equals(today)) {
			return true;
		}

		long days = DateUtils.daysBetween(today, day);
		return days >= getSystemTipIntervalDays();
	}

	public static boolean isAppRunning() {
		return getBoolean("appRunState", true);
	}
	public static boolean markAppStopped() {
		return putBoolean("appRunState", false);
	}

	public static boolean setCopiedInvitationCode(String code) {
		return putString("copy_invitation_code", code);
	}

	public static String getCopiedInvitationCode() {
		return getString("copy_invitation_code", "inputed");
	}

	/**
	 * Rates are stored as text; the matching getters parse them back and fall back to 0.0, or to
	 * 100 for the transfer minimum, when nothing parsable is stored.
	 */
	public static boolean setUserTransRate(double value) {
		return putString("user_trans_rate", String.valueOf(value));
	}

	public static boolean setUserTaxRate(double value) {
		return putString("user_tax_rate", String.valueOf(value));
	}

	public static boolean setUserPayRate(double value) {
		return putString("user_pay_rate", String.valueOf(value));
	}

	public static boolean setUserTransMin(int value) {
		return putString("user_trans_min", String.valueOf(value));
	}

	public static double getUserTransRate() {
		String val = getString("user_trans_rate", "");
		return StringUtils.parseDoubleOr(val, 0.0);
	}

	public static double getUserTaxRate() {
		String val = getString("user_tax_rate", "");
		return StringUtils.parseDoubleOr(val, 0.0);
	}

	public static double getUserPayRate() {
		String val = getString("user_pay_rate", "");
		return StringUtils.parseDoubleOr(val, 0.0);
	}

	public static int getUserTransMin() {
		String val = getString("user_trans_min", "");
		return StringUtils.parseIntegerOr(val, Integer.valueOf(100));
	}

	public static boolean setUserLoginCodeTime(long time) {
		return putLong("user_login_code_time", time);
	}

	public static long getUserLoginCodeTime() {
		return getLong("user_login_code_time", 0);
	}

	public static boolean setUserConfigTvom(int code) {
		return putInt("user_config_tvom", code);
	}

	public static boolean setUserConfigTvim(int code) {
		return putInt("user_config_tvim", code);
	}

	public static boolean setUserConfigMckey(String code) {
		return putString("user_config_mckey", code);
	}

	public static String getUserConfigMckey() {
		return getString("user_config_mckey", "");
	}

	public static boolean setAppAdSplash(String json) {
		return putString("app_ad_splash", json);
	}

	/**
	 * Parses the stored JSON into a fresh RetryPolicy and returns it only when ResponseParser
	 * reports success, null otherwise.
	 */
	public static RetryPolicy getAppAdSplash() {
		JSONObject object = JsonUtils.parseJsonObject(getString("app_ad_splash", ""));
		RetryPolicy policy = new RetryPolicy();
		if (ResponseParser.parseUpgrade(object, policy)) {
			return policy;
		}
		return null;
	}

	public static boolean setUserConfigMutvo(int imgCount) {
		return putInt("user_config_mutvo", imgCount);
	}

	public static int getUserConfigMutvo() {
		return getInt("user_config_mutvo", 15);
	}

	public static boolean setUserConfigMutvi(int imgCount) {
		return putInt("user_config_mutvi", imgCount);
	}

	public static int getUserConfigMutvi() {
		return getInt("user_config_mutvi", 20);
	}

	public static boolean setUserDomainHosts(String hosts) {
		return putString("user_domain_hosts", hosts);
	}

	public static String getUserDomainHosts() {
		return getString("user_domain_hosts", "");
	}

	public static boolean setAppRechargeAdTip(String adUrl) {
		return putString("app_recharge_ad_tip", adUrl);
	}

	public static String getAppRechargeAdTip() {
		return getString("app_recharge_ad_tip", "");
	}

	public static boolean setUnkeyedString(String content) {
		return putString("", content);
	}

	public static String getUnkeyedString() {
		return getString("", "");
	}

	public static boolean setJifenMall(int flag) {
		return putInt("app_jifen_mall", flag);
	}

	/**
	 * Only a stored 1 counts as enabled; any other value, including the default 0, is off.
	 */
	public static boolean isJifenMallEnabled() {
		return getInt("app_jifen_mall", 0) == 1;
	}

	public static boolean setUserConfigTf(int flag) {
		return putInt("user_config_tf", flag);
	}

	public static int getUserConfigTf() {
		return getInt("user_config_tf", 0);
	}

	public static boolean setYxImFileSaveLocation(String path) {
		return putString("yxIm_file_save_location", path);
	}

	public static String getYxImFileSaveLocation() {
		return getString("yxIm_file_save_location", "");
	}

	/**
	 * Interval in days, used both as the random range for the next tip day and as the day
	 * difference that re-shows a tip.
	 */
	static int getSystemTipIntervalDays() { return 4; }

	public static String getSettingsName() { return "app_info"; }
	/**
	 * These overloads fix the store name to app_info, so every key in this class lands in one
	 * shared store that does not depend on the user id.
	 */
	public static boolean putBoolean(String key, boolean value) { return saveBoolean(getSettingsName(), key, value); }
	public static boolean getBoolean(String key, boolean defaultValue) { return getBoolean(getSettingsName(), key, defaultValue); }
	public static String getString(String key, String defaultValue) { return getString(getSettingsName(), key, defaultValue); }
	public static boolean putString(String key, String value) { return saveString(getSettingsName(), key, value); }
	public static boolean putLong(String key, long time) { return saveLong(getSettingsName(), key, time); }
	public static long getLong(String key, long defaultValue) { return getLong(getSettingsName(), key, defaultValue); }
	public static boolean putInt(String key, int value) { return saveInt(getSettingsName(), key, value); }
	public static int getInt(String key, int defaultValue) { return getInt(getSettingsName(), key, defaultValue); }
	public static float getFloat(String key, float defaultValue) { return getFloat(getSettingsName(), key, defaultValue); }
	public static boolean putFloat(String key, float value) { return saveFloat(getSettingsName(), key, value); }
}
