/*
 * Holds two SqliteManager instances, a per-user session database and a default one, each opened on
 * first request and guarded by its own lock. Each is tied to the application object that was
 * current when it opened. getSessionClient reopens its client when the application, login state or
 * UserSession.nickname no longer matches, and resetClients releases both so the next request
 * reopens them. Cursor helpers close cursors quietly and parse a column's text as JSON.
 */
package com.torleto.platform.libs;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.storage.SqliteManager;
import com.torleto.platform.PlatformContext;

public class SessionCache {

	static SqliteManager sessionClient = null;
	static SqliteManager defaultClient = null;
	static Object defaultApp = null;
	static Object sessionApp = null;
	static Object defaultLock = new Object();
	static Object sessionLock = new Object();
	
	public static SqliteManager getSessionClient() {
		synchronized(sessionLock) {
			if(sessionClient!=null && sessionApp!=PlatformContext.getApplication()) {
				sessionClient.release();
				sessionClient = null;
			}
			if(sessionClient!=null) {
				// A client opened with an empty name is kept only while nobody is logged in; one
				// opened for a nickname is kept only while UserSession.nickname still equals it.
				if(TextUtils.isEmpty(sessionClient.dbName)) {
					if(!UserSession.isLoggedIn()) {
						return sessionClient;
					}
					else {
						sessionClient.release();
						sessionClient = null;
					}
				}
				else {
					String nickname = UserSession.nickname;
					if(nickname!=null && sessionClient.dbName.equals(nickname)) {
						return sessionClient;
					}
					else {
						sessionClient.release();
						sessionClient = null;
					}
				}
			}
			
			if(sessionClient==null) {
				// When the session has no nickname, it is loaded from ClientUserManager, and the
				// nickname becomes the database name.
				if(StringUtils.isEmptySafe(UserSession.nickname)) {
					UserSession.nickname = ClientUserManager.loadNickname();
				}
				sessionApp = PlatformContext.getApplication();
				sessionClient = new SqliteManager(PlatformContext.getApplication(), UserSession.nickname);
				sessionClient.ensureAvailable();
			}
		}
		return sessionClient;
	}
	
	/**
	 * Each client is released under its own lock, the session client first and then the default.
	 */
	public static void resetClients() {
		synchronized(sessionLock) {
			if(sessionClient!=null) {
				sessionClient.release();
			}
			sessionClient = null;
		}
		synchronized(defaultLock) {
			if(defaultClient!=null) {
				defaultClient.release();
			}
			defaultClient = null;
		}
	}
	
	public static SqliteManager getDefaultClient() {
		synchronized(defaultLock) {
			// A client belongs to the application that opened it; a new application instance (as
			// the test host makes for each test) opens its own. Likewise for the session client.
			if(defaultClient!=null && defaultApp!=PlatformContext.getApplication()) {
				defaultClient.release();
				defaultClient = null;
			}
			if(defaultClient==null) {
				defaultApp = PlatformContext.getApplication();
				defaultClient = new SqliteManager(PlatformContext.getApplication()
							.getApplicationContext(), true, null);
				defaultClient.ensureAvailable();
			}
		}
		return defaultClient;
	}
	
	public static void closeQuietly(Cursor cursor) {
		if(cursor!=null) {
			try {
				cursor.close();
			}catch(Exception ex){
			}
		}
	}
	
	public static JSONObject getJsonObject(Cursor cursor, String field) {
		if(cursor!=null) {
			// A null cursor, or a value that StringUtils.isEmptySafe reports empty, gives null
			// instead of a parse.
			int index = cursor.getColumnIndex(field);
			String value = cursor.getString(index);
			if(!StringUtils.isEmptySafe(value)) {
				return JsonUtils.parseJsonObject(value);
			}
		}
		return null;
	}
	
	public static JSONArray getJsonArray(Cursor cursor, String field) {
		if(cursor!=null) {
			int index = cursor.getColumnIndex(field);
			String value = cursor.getString(index);
			if(!StringUtils.isEmptySafe(value)) {
				return JsonUtils.parseJsonArray(value);
			}
		}
		return null;
	}
}
