/*
 * Remembers, per logged-in user, whether each feed has been voted on, storing one boolean per feed
 * id in a store named "userCoterieVote" followed by the user id.
 */
package com.torleto.client.config;

import com.torleto.client.constant.UserSession;
import com.torleto.platform.libs.PreferenceUtils;

public class CoterieVotePrefs extends PreferenceUtils {
	public static String getKeyPrefix() { return "userCoterieVote" + UserSession.userId; }
	
	/**
	 * Feed ids of 0 or below are ignored: the setter returns false and the check reports not
	 * voted.
	 */
	public static boolean setVoted(long feedId, boolean flag) {
		if (feedId > 0) {
			return setVotedFlag("" + feedId, flag);
		} else { return false; }
	}
	
	public static boolean isVoted(long feedId) {
		if (feedId > 0) {
			return getVotedFlag("" + feedId, false);
		} else { return false; }
	}
	
	public static boolean setVotedFlag(String keyName, boolean flag) {
		return saveBoolean(getKeyPrefix(), keyName, flag);
	}
	
	public static boolean getVotedFlag(String keyName, boolean defValue) {
		// without a logged-in user there is nothing stored
		if (UserSession.userId <= 0) { return defValue; }
		return getBoolean(getKeyPrefix(), keyName, defValue);
	}
}
