/*
 * Answers channel and version questions: the channel id is read once and cached, and several
 * checks compare the major version from UserSession against fixed numbers, treating a matching
 * version as shielded only when the shield info's m_versionShield is set.
 */
package com.torleto.client.constant;

import com.torleto.client.natives.WorkFactory;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;

/**
 * 版本控制.
 * 
 */
public class ChannelVersionGate {
	/**
	 * 获得渠道.
	 * 
	 * @return
	 */
	static String channelCache;

	public static String getChannelId() {
		if (null != channelCache) {
			return channelCache;
		}
		// Computed on first call and kept; an empty or missing value falls back to the default
		// name, which is cached as well, so the source is not asked again.
		String channel = WorkFactory.a();
		channelCache = StringUtils.isEmptySafe(channel) ? "meiyue" : channel;
		return channelCache;
	}

	/**
	 * getDefaultCode returns 0, so the result is original followed by 0, e.g. abc becomes abc0.
	 */
	public static String appendChannel(String original) {
		/* 获得后缀 */
		return original + getDefaultCode();
	}

	public static boolean isChannel1016() {
		return 1016 == UserSession.getVersionMajor();
	}

	public static boolean isNotShieldedA() {
		// Only major versions 1002 and 1011 consult the shield flag; any other version counts as
		// not shielded.
		if (1002 == UserSession.getVersionMajor() || 1011 == UserSession.getVersionMajor()) {
            return !PlatformContext.getShieldInfo().m_versionShield;
        } else {
            return true;
        }
    }

	public static boolean isNotShieldedB() {
		if (1016 == UserSession.getVersionMajor()) {
			return !PlatformContext.getShieldInfo().m_versionShield;
		} else {
			return true;
		}
	}
	
	public static boolean isNotShieldedC() {
		if (1010 == UserSession.getVersionMajor()) {
			return !PlatformContext.getShieldInfo().m_versionShield;
		} else {
			return true;
		}
	}
	
	public static boolean isPlatformSpecial() {
		return 1016 == UserSession.getVersionMajor();
	}

	public static boolean isNotShieldedD() {
		if (1001 == UserSession.getVersionMajor()) {
			return !PlatformContext.getShieldInfo().m_versionShield;
		} else {
			return true;
		}
	}

	/**
	 * 获得叠加码.
	 * 
	 * @return
	 */
	public static int getDefaultCode() {
		return 0;
	}
}
