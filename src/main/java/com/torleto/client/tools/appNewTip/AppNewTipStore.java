/*
 * Persists per-type badge flags and optional string values in a private SharedPreferences file.
 * The file is opened lazily and cached in a static field by whichever accessor runs first. Each
 * type's flag is stored under its enum name and its value under that name plus "_value". Errors
 * are logged, and the methods then return false or the caller's default.
 */
package com.torleto.client.tools.appNewTip;

import android.content.Context;
import android.content.SharedPreferences;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

/**
 * 存储头标管理
 **/
public class AppNewTipStore {
	private static SharedPreferences prefs;
	/**
	 * 设置新标
	 * @param type 类型
	 * @param val 是否显示
	 */
	public static boolean setTip(AppNewTipType type, boolean val) {
		return setTipWithValue(type, val, null);
	}

	public static boolean setTipWithValue(AppNewTipType type, boolean val, String value) {
		try {
			if(prefs == null) {
				prefs = PlatformContext.getApplication().getSharedPreferences("app_new_tip",
						Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(type.name(), val);
			// A null value writes only the flag, which is what setTip relies on.
			if(value != null) {
				editor.putString(type.name() + "_value", value);
				// An about-update that carries a value also sets the comment and about badges to
				// the same flag.
				if(type.equals(AppNewTipType.Set_About_Update)) {
					editor.putBoolean(AppNewTipType.Set_Me_Comment.name(), val);
					editor.putBoolean(AppNewTipType.Set_Me_About.name(), val);
				}
			}
			// commit writes synchronously and returns whether the write succeeded.
			return editor.commit();
		} catch (Exception e) {
			AppLogs.logException(e);
		}
		return false;
	}

	public static boolean getTip(AppNewTipType type) {
		try {
			if(prefs == null) {
				prefs = PlatformContext.getApplication().getSharedPreferences("app_new_tip",
						Context.MODE_PRIVATE);
			}
			return prefs.getBoolean(type.name(), false);
		} catch (Exception e) {
			AppLogs.logException(e);
		}
		return false;
	}

	public static String getTipValue(AppNewTipType type, String defVal) {
		try {
			if(prefs == null) {
				prefs = PlatformContext.getApplication().getSharedPreferences("app_new_tip",
						Context.MODE_PRIVATE);
			}
			return prefs.getString(type.name() + "_value", defVal);
		} catch (Exception e) {
			AppLogs.logException(e);
		}
		return defVal;
	}
}
