/*
 * Keeps the logged-in user's identity and session in static fields and decides whether a user is
 * logged in, either from memory or by restoring a stored user from the local database.
 * saveUserInfo and setSession fill the fields, clearSession empties them, and requireLogin builds
 * on checkLogin to open the login screen and close the current one. Profile and settings are
 * cached lazily, loaded from storage and, if still absent, requested through a background task.
 * Version and channel getters read PlatformContext.
 */
package com.torleto.client.constant;

import android.app.Activity;
import android.content.Context;

import com.torleto.client.AppConfig;
import com.torleto.client.VersionInfo;
import com.torleto.client.api.ClientSession;
import com.torleto.client.config.AppSettings;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;

/**
 * 用户会话.
 * 
 */
public class UserSession {
	/**
	 * 用户ID.
	 */
	public static Long userId = 0L;

	/**
	 * 最后用户ID.
	 */
	private static long lastUserId = 0;

	/**
	 * 用户会话.
	 */
	public static String sessionKey;

	/**
	 * 会话用户名.
	 */
	public static String userName;

	/**
	 * 用户昵称.
	 */
	public static String nickname = "";
	
	/**
	 * 用户头像缩略图.
	 */
	public static String avatarUrl = "";

	/**
	 * 用户状态.
	 */
	public static int userStatus = -1;

    /**
     * 用户收费标识11.
     */
	public static int flagState = -1;
	
	/**
	 * 用户信息.
	 */
	private static AmountInfo userProfile = null;

	/**
	 * 用户业务数据.
	 */
	private static CallSettings userSettings = null;

    /**
     * 用户是别已注销过.
     */
    public static boolean visibleFlag = false;
	
	public static int getVersionMajor() {
		return PlatformContext.getInstance().versionInfo.major;
	}

	public static int getVersionMinor() {
		return PlatformContext.getInstance().versionInfo.minor;
	}

	public static String getVersionName() {
		// E.g. major 3 and minor 2 give 3.2.
		return getVersionMajor() + "." + getVersionMinor();
	}

	public static String getChannelName() {
		// A non-empty mckey from the user config overrides the channel name built into the app
		// config.
		String mckey = AppSettings.getUserConfigMckey();
		if (!StringUtils.isEmptySafe(mckey)) {
			return mckey;
		}
		
		return PlatformContext.getInstance().appConfig.CHANNEL_NAME;
	}

	/**
	 * 要求用户登录.
	 * 
	 * @param action
	 *            1:启动登录界面,并关闭当前界面.0:仅关闭. 2:走无网络流程,给出提示. 3:启动登录界面
	 * @return 是否登录.
	 */
	public static boolean requireLogin(final Context context, boolean quick, final boolean second, final int action) {
		// Returns true at once if checkLogin, with notify on, succeeds. Otherwise action 1 or 3
		// opens login (login-or-register for the dt app), and action 0 or 1 closes context: action
		// 1 finishes a BaseActivity after 1000 ms, action 0 finishes at once. Action 2 does
		// neither here, so it simply returns false.
		if (checkLogin(quick, second, true)) {
			return true;
		} else {
			if (action == 1 || action == 3) {
				if ("dt".equals(PlatformContext.appShortName)) {
					DeepLinkRouter.navigate(context, ServerTag.open_login_reg, null);
				} else {
					DeepLinkRouter.navigate(context, ServerTag.open_login, null);
				}
			}
			
			if ((action == 0 || action == 1) && null != context) {
				try {
					if (action == 1) {
						if (context instanceof BaseActivity) {
							((BaseActivity) context).finishDelayed(1000);
						} else if (context instanceof Activity) {
							((Activity) context).finish();
						}
					} else {
						if (context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				} catch (final Exception ex) {
					/* ignored. */
				}
			}
			
			return false;
		}
	}

	/**
	 * 检查用户是否登录.
	 * 
	 * @param quick
	 *            true: 只检查会话信息. false: 走网络检查(没网不能判断).
	 * @return 是否登录
	 */
	public static boolean checkLogin(final boolean quick, final boolean second, final boolean notify) {
		// Quick mode returns true on a complete in-memory session; otherwise only the dt app goes
		// on to the database step. With quick false the memory check is skipped.
		if (quick) {
			/* 仅通过内存中的用户血检查 */
			if (isLoggedIn()) {
				return true;
			} else {
				/* 某些页面无须登录 */
				if (!"dt".equals(PlatformContext.appShortName)) {
					return false;
				}
			}
		}
		
		// The database step runs only when second is true.
		if (!second) {
			/* 不走第二步 */
			return false;
		}
		
		/* 尝试在数据库中获得已登录的用户信息 */
		final ExtendedUserDetail userDetail = ClientUserManager.getLoggedInUser(null);
		if (null == userDetail) {
			return false;
		} else {
			// With notify on, a stored user whose speakerEnabled is set is not accepted as logged
			// in.
			if (notify) {
			    if (userDetail.speakerEnabled) {
			        return false;
			    }
			}
			
			/* 找到个人信息 */
			saveUserInfo(userDetail);
			/* 通过数据库检查,更新内存缓存且发出通知 */
			PlatformContext.getInstance().callback.setFlag(true);
			return true;
		}
	}

	/**
	 * 用户是否登录.
	 * 
	 * @return
	 */
	public static Boolean isLoggedIn() {
		return isLoggedInCached(false);
	}

	/**
	 * 用户是否登录.
	 * 
	 * @param ensureUserInfo
	 *            确保读出了用户信息
	 * @return
	 */
	public static Boolean isLoggedInCached(boolean ensureUserInfo) {
		// All six fields must be set: status at least 0, id above 0, and non-empty user name,
		// session key, nickname and avatar. E.g. a session filled only by setSession is not logged
		// in unless nickname and avatar were set earlier.
		if (userStatus >= 0
				&& userId > 0L
				&& !StringUtils.isEmptySafe(userName)
				&& !StringUtils.isEmptySafe(sessionKey)
				&& !StringUtils.isEmptySafe(nickname)
				&& !StringUtils.isEmptySafe(avatarUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置会话信息.
	 * 
	 * @param userId
	 * @param sessionKey
	 * @param ownerUserName
	 */
	public static void setSession(long userId, String sessionKey, String ownerUserName) {
		// Sets only id, key and name; status, nickname and avatar keep their current values.
		UserSession.userId = userId;
		UserSession.sessionKey = sessionKey;
		UserSession.userName = ownerUserName;
	}

	public static String getUserIdText() {
		return String.valueOf(userId);
	}

	/**
	 * 保存用户信息.
	 * 
	 * @param userDetail
	 *            详细信息
	 */
	public static void saveUserInfo(final ExtendedUserDetail userDetail) {
		// sessionFlag is cleared even when userDetail is null.
		ClientSession.sessionFlag = false;
		if (null != userDetail) {
			// Each session field is copied from the detail field named on its line;
			// isLoggedInCached needs all of them set.
			UserSession.userId = userDetail.userId;
			UserSession.nickname = userDetail.roomName;
			UserSession.avatarUrl = userDetail.roomCover;
			UserSession.sessionKey = userDetail.ownerNickname; 
			UserSession.userName = userDetail.ownerAvatar;
			UserSession.userStatus = userDetail.chargeFlag; 
            UserSession.visibleFlag = userDetail.muted;

            // Pending messages are marked failed when the id differs from the last saved one;
            // since lastUserId starts at 0, the first save of any non-zero id in a process does
            // this too.
            if (UserSession.userId != lastUserId) {
                lastUserId = UserSession.userId;
                MessageDao.markPendingAsFailed();
            }
		}
	}

	public static void setUserProfile(AmountInfo profile) {
		userProfile = profile;
	}
	 
	public static void setUserSettings(CallSettings settings) {
		userSettings = settings;
	}

	public static AmountInfo getUserProfile(boolean autoFetch) {
		// Loaded from storage on first use. With autoFetch and nothing stored, task 2 is triggered
		// and this call returns null; the field stays null, so the next call reads storage again.
		if (null == userProfile) {
			userProfile = AccountRepository.loadAmountInfo(userId);
		}
		if (autoFetch) {
			if (null == userProfile) {
				/* 数据里面没有就强制从服务器拿 */
				TaskTrigger.triggerTaskNow(2, true, true);
			}
		}
		
		return userProfile;
	}

	public static CallSettings getUserSettings(boolean autoFetch) {
		// Same pattern as getUserProfile, triggering task 1 when nothing is stored.
		if (null == userSettings) {
			userSettings = UserProfileDao.loadStats(userId);
		}
		if (autoFetch) {
			if (null == userSettings) {
				/* 数据里面没有就强制从服务器拿 */
				TaskTrigger.triggerTaskNow(1, true, true);
			}
		}
		
		return userSettings;
	}

    /**
     * 清除由本用户引起的中间状态.
     * 
     * @param clearCached  true:清除密码和凭证. 
     */

    public static void clearSession(boolean clearCached) {
        // userStatus and visibleFlag are left unchanged; clearCached is stored into sessionFlag.
        UserSession.userName = "";
        UserSession.sessionKey = "";
        UserSession.nickname = "";
        UserSession.avatarUrl = "";
        UserSession.userId = 0L;
        flagState = -1;

        ClientSession.sessionFlag = clearCached;

        userProfile = null;
        userSettings = null;
    }

    /**
     * is flagged user.
     * 
     * @return
     */
    public static boolean isFlagged() {
        // flagState caches the lookup: -1 means unknown, so the first call reads storage and
        // stores 1 or 0, and clearSession resets it to -1.
        if (flagState > -1) {
            return flagState == 1;
        }

        flagState = UserSettingsDao.isFlag11() ? 1 : 0;
        return flagState != 0;
    }

    /**
     * 是否可见.
     * 
     * @return
     */
    public static boolean isVisible() {
        // Visible for any verifyStatus other than 1.
        return ChatCache.getInstance().loadUser(UserSession.userId, true).verifyStatus != 1;
    }

    /**
     * Adjust balance.
     *
     * @param costValue
     */
    public static void adjustBalance(double costValue) {
        // Subtracts from the stored balance, not the cached profile, then writes the result to
        // both; e.g. stored 100 and cost 30 give 70, and a negative cost adds.
        final double diamondVal = AccountRepository.getBalance() - costValue;

        if (null != userProfile) {
            userProfile.goldBean = diamondVal;
        }

        AccountRepository.saveBalance(diamondVal);
    }

    /**
     * 是否是特殊用户.
     *
     * @param uid
     * @return
     */
    public static boolean isSpecialUser(long uid){
        // Only uid 70 counts as special.
        return 70L == uid;
    }
}
