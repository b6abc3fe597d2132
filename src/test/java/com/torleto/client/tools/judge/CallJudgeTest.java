/*
 * Exercises CallJudge on UserDetail objects built in memory, with no network or screen involved.
 * Several inputs together choose between CALL, NEED_REAL, NEED_FRIEND and NEED_REAL_FRIEND: the
 * callee's chatPrice voice and video status codes, the caller's verifyStatus, the callee's
 * relation flag1, and the AppSettings user config value.
 */
package com.torleto.client.tools.judge;

import static org.junit.Assert.assertEquals;

import com.torleto.client.config.AppSettings;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a call is started by: the callee's voice and video settings against the caller. */
@RunWith(RobolectricTestRunner.class)
public class CallJudgeTest {

    /**
     * Only the voice and video status are set, on a fresh ChatPrice; every other field keeps its
     * default.
     */
    private static UserDetail callee(int voiceStatus, int videoStatus) {
        UserDetail callee = new UserDetail();
        callee.chatPrice = new ChatPrice();
        callee.chatPrice.voiceStatus = voiceStatus;
        callee.chatPrice.videoStatus = videoStatus;
        return callee;
    }

    @Test
    public void aCalleeWhoTakesOnlyVerifiedCallersWantsTheCallerVerified() {
        UserDetail callee = callee(4, 4);
        UserDetail me = new UserDetail();
        assertEquals(CallJudgeStatus.NEED_REAL, CallJudge.judgeCallStatus(callee, me));
        // Setting verifyStatus to 1 on the caller turns NEED_REAL into CALL for both voice and
        // video.
        me.verifyStatus = 1;
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeCallStatus(callee, me));
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeVideoCallStatus(callee, me));
    }

    @Test
    public void aCalleeWhoTakesOnlyFriendsWantsTheRelationAFriendship() {
        UserDetail callee = callee(2, 2);
        callee.relation = new FollowState();
        assertEquals(CallJudgeStatus.NEED_FRIEND, CallJudge.judgeCallStatus(callee, new UserDetail()));
        assertEquals(CallJudgeStatus.NEED_FRIEND, CallJudge.judgeVideoCallStatus(callee, new UserDetail()));
        // With flag1 set on the callee's relation, the voice result becomes CALL for any caller.
        callee.relation.flag1 = true;
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeCallStatus(callee, new UserDetail()));
    }

    @Test
    public void theVerifiedOrFriendRuleHoldsForVoiceOrVideoAsTheServerSettingSays() {
        UserDetail callee = callee(1, 1);
        AppSettings.setUserConfigTf(1);   // the rule holds for voice calls only
        // The same callee gives different results for voice and video depending only on the user
        // config value, so the rule is switched per call type and not per user.
        assertEquals(CallJudgeStatus.NEED_REAL_FRIEND, CallJudge.judgeCallStatus(callee, new UserDetail()));
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeVideoCallStatus(callee, new UserDetail()));
        AppSettings.setUserConfigTf(2);   // video only
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeCallStatus(callee, new UserDetail()));
        assertEquals(CallJudgeStatus.NEED_REAL_FRIEND, CallJudge.judgeVideoCallStatus(callee, new UserDetail()));
        AppSettings.setUserConfigTf(0);
    }

    @Test
    public void aCalleeWithoutSettingsIsCalledAtOnce() {
        // With both statuses 0 and an empty caller the voice result is CALL; judgeMeSideStatus on
        // two empty users also gives CALL.
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeCallStatus(callee(0, 0), new UserDetail()));
        assertEquals(CallJudgeStatus.CALL, CallJudge.judgeMeSideStatus(new UserDetail(), new UserDetail()));
    }
}
