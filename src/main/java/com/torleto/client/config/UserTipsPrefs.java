/*
 * Keeps per-user flags and timestamps for tips, bubbles, agreements and badges in a preference
 * store named "app_info" followed by the current user id. The typed wrappers at the end route
 * every key to that store; reads return the caller's default whenever no user is logged in, while
 * writes go to the store for whatever id is current. Bubble reminders are saved as ShareReminder
 * text and handed back only once marked shown, and two daily badges reappear 24 hours after their
 * last mark.
 */
package com.torleto.client.config;

import com.torleto.client.constant.UserSession;
import com.torleto.client.model.Share.ShareReminder;
import com.torleto.client.model.media.AuthToken;
import com.torleto.platform.libs.PreferenceUtils;

public class UserTipsPrefs extends PreferenceUtils {
	/**
	 * For user 42 this is "app_info42", a store separate from the shared "app_info" used by
	 * AppSettings; the prefix is rebuilt on each call, so a change of user switches stores.
	 */
	public static String getKeyPrefix() { return "app_info" + UserSession.userId; }
	
	/**
	 * A null token is stored as an empty string.
	 */
	public static boolean setInterimMedia(AuthToken value) {
		String val = ""; if (value != null) val = value.toString();
		return putString("interimMedia", val);
	}
	
	/**
	 * Only a parsed token that passes isValid is returned; anything else yields null.
	 */
	public static AuthToken getInterimMedia() {
		AuthToken newValue = AuthToken.parse(getString("interimMedia", null));
		if (newValue != null && newValue.isValid()) { return newValue; }
		return null;
	}
	
	public static boolean setCoterieContributeAgree( boolean value ) { return putBoolean("coterie_contribute_agree", value); }
	public static boolean isCoterieContributeAgree( ) { return getBoolean("coterie_contribute_agree", false); }
	
	public static boolean setDynamicContributeAgree( boolean value ) { return putBoolean("dynamic_contribute_agree", value); }
	public static boolean isDynamicContributeAgree( ) { return getBoolean("dynamic_contribute_agree", false); }
	
	public static boolean setAlbumContributeAgree( boolean value ) { return putBoolean("album_contribute_agree", value); }
	public static boolean isAlbumContributeAgree( ) { return getBoolean("album_contribute_agree", false); }
	
	public static boolean setDynamicRule(boolean value) { return putBoolean("dynamic_rule", value); }
	public static boolean isDynamicRule() { return getBoolean("dynamic_rule", false); }
	public static boolean setDynamicSetTopId(long feedId) { return putLong("dynamic_set_top_id", feedId); }

	public static long getDynamicSetTopId() { return getLong("dynamic_set_top_id", 0); }

	public static boolean markFateSayHello() {
		// Stored in seconds, unlike the millisecond timestamps used for the daily badges below.
		return putLong("fate_say_hello", System.currentTimeMillis()/1000);
	}

	public static long getFateSayHelloTime() { return getLong("fate_say_hello", 0);	}

	public static boolean enableUserAccstedGift( ) { return putBoolean("user_accsted_gift", true); }
	public static boolean isUserAccstedGift( ) { return getBoolean("user_accsted_gift", false); }

	public static boolean enableUserTipsTaskList( ) { return putBoolean("user_tips_task_list", true); }
	public static boolean isUserTipsTaskList( ) { return getBoolean("user_tips_task_list", false); }

	public static boolean isUserTodayFateOpen() { return getBoolean("user_today_fate_open", true); }
	public static boolean setUserTodayFateOpen(boolean open) { return putBoolean("user_today_fate_open", open); }

	public static boolean isUserTodayTaskOpen() { return getBoolean("user_today_task_open", false); }
	public static boolean setUserTodayTaskOpen(boolean open) { return putBoolean("user_today_task_open", open); }

	/**
	 * Parses the stored text into a fresh reminder and returns it only if that state says it has
	 * been shown, so otherwise the caller gets null.
	 */
	public static ShareReminder getDynamicShareTipsBubble() {
		ShareReminder share = new ShareReminder();
		share.fromJson(getString("dynamic_share_tips_bubble", null));
		if (!share.hasBeenShown()) { return null; }
		return share;
	}
	/**
	 * Each save advances the reminder's interval and marks it shown before writing, starting from
	 * a new reminder when given null.
	 */
	public static boolean setDynamicShareTipsBubble(ShareReminder share) {
		if (share == null) { share = new ShareReminder(); }
		share.advanceInterval();
		share.markShown();
		return putString("dynamic_share_tips_bubble", share.toString());
	}

	public static ShareReminder getUserinfoShareTipsBubble() {
		ShareReminder share = new ShareReminder();
		share.fromJson(getString("userinfo_share_tips_bubble", null));
		if (!share.hasBeenShown()) { return null; }
		return share;
	}
	public static boolean setUserinfoShareTipsBubble(ShareReminder share) {
		if (share == null) { share = new ShareReminder(); }
		share.advanceInterval();
		share.markShown();
		return putString("userinfo_share_tips_bubble", share.toString());
	}

	public static boolean isCreateDynamicTipsBubble() { return getBoolean("create_dynamic_tips_bubble", true); }
	public static boolean setCreateDynamicTipsBubble(boolean show) { return putBoolean("create_dynamic_tips_bubble", show); }

	public static boolean isCpOpenTipsBubble() { return getBoolean("cp_open_tips_bubble", true); }
	public static boolean setCpOpenTipsBubble(boolean show) { return putBoolean("cp_open_tips_bubble", show); }

	/**
	 * Uses the same reminder scheme as the share bubbles, on the user_album_tips_bubble key.
	 */
	public static ShareReminder getUserAlbumTipsBubble() {
		ShareReminder album = new ShareReminder();
		album.fromJson(getString("user_album_tips_bubble", null));
		if (!album.hasBeenShown()) { return null; }
		return album;
	}
	public static boolean setUserAlbumTipsBubble(ShareReminder album) {
		if (album == null) { album = new ShareReminder(); }
		album.advanceInterval();
		album.markShown();
		return putString("user_album_tips_bubble", album.toString());
	}

	public static boolean isGoToTalkTipsBubble() { return getBoolean("go_to_talk_tips_bubble", true); }
	public static boolean setGoToTalkTipsBubble(boolean show) { return putBoolean("go_to_talk_tips_bubble", show); }

	public static boolean isGoToTalkTipsBubble2() { return getBoolean("go_to_talk_tips_bubble2", true); }
	public static boolean setGoToTalkTipsBubble2(boolean show) { return putBoolean("go_to_talk_tips_bubble2", show); }

	public static boolean enableUserTipsAskForPhoto( ) { return putBoolean("user_tips_ask_for_photo", true); }
	public static boolean isUserTipsAskForPhoto( ) { return getBoolean("user_tips_ask_for_photo", false); }

	public static boolean enableUserTipsSelectPhoto( ) { return putBoolean("user_tips_select_photo", true); }
	public static boolean isUserTipsSelectPhoto( ) { return getBoolean("user_tips_select_photo", false); }

	public static boolean setUserWomenSpecialSigninTips( int amount ) { return putInt("user_women_special_signin_tips", amount); }
	public static int getUserWomenSpecialSigninTips( ) { return getInt("user_women_special_signin_tips", 0); }

	// shown again once a day has passed since the last mark
	public static boolean shouldShowTaskNew() {
		// 0 means never marked and shows at once; otherwise it shows after more than 86,400,000
		// ms, e.g. a mark made 25 hours ago gives 90,000,000 ms and returns true.
		long v = getLong("app_show_task_new_status", 0);
		if (v > 0) {
			return System.currentTimeMillis()-v > 24*60*60*1000;
		}
		return true;
	}

	public static boolean markTaskNewShown() {
		return putLong("app_show_task_new_status", System.currentTimeMillis());
	}

	/**
	 * Same 24-hour rule as shouldShowTaskNew, on its own key.
	 */
	public static boolean shouldShowInvitationNew() {
		long v = getLong("app_show_invitation_new_status", 0);
		if (v > 0) {
			return System.currentTimeMillis()-v > 24*60*60*1000;
		}
		return true;
	}

	public static boolean markInvitationNewShown() {
		return putLong("app_show_invitation_new_status", System.currentTimeMillis());
	}

	public static boolean isWalletNewStatus( ) { return getBoolean("app_show_wallet_new_status", false); }
	public static boolean setWalletNewStatus(boolean show) { return putBoolean("app_show_wallet_new_status", show); }

	public static boolean isSignInTipsBubble() { return getBoolean("sign_in_tips_bubble", true); }
	public static boolean setSignInTipsBubble(boolean show) { return putBoolean("sign_in_tips_bubble", show); }
	
	/**
	 * Writes carry no user-id check, so they go to the store for the current id as it stands,
	 * while the reads below return the default for ids of 0 or below.
	 */
	public static boolean putBoolean(String key, boolean value) { return saveBoolean(getKeyPrefix(), key, value); }
	public static boolean getBoolean(String key, boolean defaultValue) {
		// With no logged-in user the stored value is skipped and the caller's default returned,
		// e.g. the true default makes isUserTodayFateOpen report open.
		if (UserSession.userId <= 0) { return defaultValue; }
		return getBoolean(getKeyPrefix(), key, defaultValue);
	}
	public static String getString(String key, String defaultValue) {
		if (UserSession.userId <= 0) { return defaultValue; }
		return getString(getKeyPrefix(), key, defaultValue);
	}
	public static boolean putString(String key, String value) { return saveString(getKeyPrefix(), key, value); }
	public static boolean putLong(String key, long time) { return saveLong(getKeyPrefix(), key, time); }
	public static long getLong(String key, long defaultValue) {
		if (UserSession.userId <= 0) { return defaultValue; }
		return getLong(getKeyPrefix(), key, defaultValue);
	}
	public static boolean putInt(String key, int value) { return saveInt(getKeyPrefix(), key, value); }
	public static int getInt(String key, int defaultValue) {
		if (UserSession.userId <= 0) { return defaultValue; }
		return getInt(getKeyPrefix(), key, defaultValue);
	}
}
