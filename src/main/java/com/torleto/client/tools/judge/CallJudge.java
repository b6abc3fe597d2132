/*
 * Decides whether the local user may voice or video call another user, and whether the other side
 * pays. hasCallInfo must pass first. The voice and video judges then branch on fromME's
 * voiceStatus or videoStatus (4, 2, 1, else CALL). Each allowed outcome goes through
 * judge_call_for_pay, which picks TA_PAY_CALL or CALL. judgeMeSideStatus reports the first
 * requirement userTA fails whenever canCallBetween holds.
 */
package com.torleto.client.tools.judge;

import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.config.AppSettings;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.user.UserDetail;
import com.torleto.platform.PlatformContext;

public class CallJudge {
	/**
	 * Only fromME is checked. judgeCallStatus and judgeVideoCallStatus read chatPrice without a
	 * null check, so call this first.
	 */
	public static boolean hasCallInfo(UserDetail fromME, UserDetail userTA) {
		// userTA is ignored here, and the result is false whenever fromME has no chatPrice.
		return fromME.chatPrice != null;//没聊天信息
	}

	/***
	 * 判断可否聊天
	 */
	public static CallJudgeStatus judgeCallStatus(UserDetail fromME, UserDetail userTA) {
		// A null medal counts as allowed, so only verifyStatus must equal 1.
		if (fromME.chatPrice.voiceStatus == 4) {//需要实名
			if (userTA.verifyStatus == 1//已经实名
					&& (userTA.medal == null || userTA.medal.value5 == 1)//开放微信
					)
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			else
				return CallJudgeStatus.NEED_REAL;
		}

		if (fromME.chatPrice.voiceStatus == 2)//需要符合好友条件
		{
			// A null relation satisfies this check, whereas under status 1 a null relation fails
			// the friend check.
			if (fromME.relation == null
					|| fromME.relation.flag1
					)//需要符合好友条件
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			else
				return CallJudgeStatus.NEED_FRIEND;
		}

		//需要实名且符合好友条件
		if (fromME.chatPrice.voiceStatus == 1) {
			// Since && binds tighter than ||, the call is allowed when nConfigTf is neither 1 nor
			// 3, or when userTA is verified with an allowed medal. For example, nConfigTf 2 allows
			// the call with no further checks.
			int nConfigTf = AppSettings.getUserConfigTf();
			if (nConfigTf != 1 && nConfigTf != 3//本端未启用该限制
					|| userTA.verifyStatus == 1//已经实名
					&& (userTA.medal == null || userTA.medal.value5 == 1)//开放微信
					)
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			// Failing verification, a set flag1 alone is still enough.
			if (fromME.relation != null
					&& fromME.relation.flag1
					)//符合好友条件
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			return CallJudgeStatus.NEED_REAL_FRIEND;
		}

		// Any other voiceStatus allows the call and skips the pay check.
		return CallJudgeStatus.CALL;
	}

	/***
	 * 判断可否视频聊天
	 */
	public static CallJudgeStatus judgeVideoCallStatus(UserDetail fromME, UserDetail userTA) {
		if (fromME.chatPrice.videoStatus == 4)//需要实名
		{
			if (userTA.verifyStatus == 1//已经实名
					&& (userTA.medal == null || userTA.medal.value5 == 1)//开放微信
					)
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			else
				return CallJudgeStatus.NEED_REAL;
		}

		if (fromME.chatPrice.videoStatus == 2)//需要符合好友条件
		{
			if (fromME.relation == null
					|| fromME.relation.flag1
					)//需要符合好友条件
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			else
				return CallJudgeStatus.NEED_FRIEND;
		}

		//需要实名且符合好友条件
		if (fromME.chatPrice.videoStatus == 1) {
			int nConfigTf = AppSettings.getUserConfigTf();
			// For video, the restriction is active for nConfigTf values 2 and 3 instead of 1 and
			// 3.
			if (nConfigTf != 2 && nConfigTf != 3//本端未启用该限制
					|| userTA.verifyStatus == 1//已经实名
					&& (userTA.medal == null || userTA.medal.value5 == 1)//开放微信
					)
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			if (fromME.relation != null
					&& fromME.relation.flag1
					)//符合好友条件
				return judge_call_for_pay(userTA, fromME) ? CallJudgeStatus.TA_PAY_CALL : CallJudgeStatus.CALL;
			return CallJudgeStatus.NEED_REAL_FRIEND;
		}

		return CallJudgeStatus.CALL;
	}

	/**
	 * 我端设置的
	 */
	public static CallJudgeStatus judgeMeSideStatus(UserDetail fromME, UserDetail userTA) {
		// Checks run in a fixed order, and the first failure decides the result. For example, a
		// userTA with normal status, setting Y equal to 1 and weekRank 3 gets NEED_HEADURL_NORMAL.
		if (canCallBetween(userTA, fromME)) {
			if (PlatformContext.getCachedSettingX() == 1 && !userTA.isStatusNormal()) {//需要实名
				return CallJudgeStatus.ME_NEED_REAL;
			} else if (PlatformContext.getCachedSettingY() == 1 && userTA.weekRank < 5)//需要正常头像
			{
				return CallJudgeStatus.NEED_HEADURL_NORMAL;
			} else if (!userTA.isAboveTalkLevel()) {//影响力
				return CallJudgeStatus.ME_NEED_SYSAUTH_LEVEL;
			} else if (userTA.photoCount < PlatformContext.getCachedSettingL()) {//相册
				return CallJudgeStatus.ME_NEED_CREATE_ALBUM;
			} else//可以立即聊天
				return CallJudgeStatus.TA_PAY_CALL;
		} else
			return CallJudgeStatus.CALL;//可以立即聊天
	}

	/***
	 * 是否可以直播双向聊天
	 * 对方女性, 本端男性且设置可见, 且开关开启才视为可以双向聊天
	 */
	private static boolean canCallBetween(UserDetail pay_user, UserDetail self_user) {
		// These are the conditions judge_call_for_pay applies at its end, plus the
		// ChannelVersionGate check.
		return ChannelVersionGate.isNotShieldedC()
				&& pay_user.memberType == 2
				&& ConfigStore.getWindow() == 1
				&& self_user.memberType == 1
				&& self_user.onlineFlag == 1;
	}

	/**
	 * 费用是否需要对方付费
	 */
	private static boolean judge_call_for_pay(UserDetail pay_user, UserDetail self_user) {
		// This applies the same order of checks as judgeMeSideStatus but answers false at the
		// first failure. It returns true only when all checks pass and the window, memberType and
		// onlineFlag conditions hold.
		if (pay_user.memberType != 2) return false;//对方不是女性
		//对方设置的
		if (PlatformContext.getCachedSettingX() == 1
				&& !pay_user.isStatusNormal()) {//需要实名
			return false;
		} else if (PlatformContext.getCachedSettingY() == 1
				&& pay_user.weekRank < 5)//需要正常头像
		{
			return false;
		} else if (!pay_user.isAboveTalkLevel()) {//影响力
			return false;
		} else if (pay_user.photoCount < PlatformContext.getCachedSettingL()) {//相册
			return false;
		} else//可以立即聊天
		{
			return (ConfigStore.getWindow() == 1 && self_user.memberType == 1 && self_user.onlineFlag == 1);//对方付费
		}
	}
}
