/*
 * Robolectric tests drive the signed-in app through the account and safety screens with AppDriver
 * and ProfileSteps. They check two things: the tips the app shows, and the JSON record of the
 * account that the backend endpoints update. A test sets up state first, such as a signed-in
 * account, pictures on the device or fields on that record. It then reaches the safety overview
 * through openSafety or a deep link, fills fields by view id and submits. Most tests try a refused
 * input first, which must leave the record as it was, and then the right input, which must change
 * it within a timeout.
 */
package com.torleto.client.ui.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account and safety: the overview and what its rows open (password, phone, money password, Alipay). */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest {

    /** Me, Settings, Account and safety: the rows show the states the server keeps. */
    private static AppDriver openSafety(AppDriver app) {
        // The path is Me, then Settings, then the account and safety row; the caller must already
        // be signed in and on the main screen.
        ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
        ProfileSteps.tapText(app, app.top().getString(R.string.setting_user_safety));
        // The binding row's text marks the overview as loaded. The wait's result is not asserted,
        // so a screen that never appears shows up as a failure in the caller's next step.
        app.waitUntil(() -> app.texts().contains(app.top().getString(R.string.user_safety_binding)), 5000);
        return app;
    }

    @Test
    public void changeTheLoginPasswordWithTheSmsCode() {
        AppDriver app = openSafety(ProfileSteps.launchSignedIn());
        // The account record the backend reads and writes; later assertions poll it to see what
        // the server accepted.
        JSONObject me = ProfileSteps.me;
        ProfileSteps.tapText(app, app.top().getString(R.string.user_safety_pwd_update));
        ProfileSteps.type(app, R.id.safety_update_pwd_1, Accounts.PASSWORD);
        ProfileSteps.type(app, R.id.safety_update_pwd_2, "better456");
        ProfileSteps.type(app, R.id.safety_update_pwd_3, "better456");
        // a wrong picture code sends no SMS code
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_send_code));
        // Asking for an SMS code first opens a dialog with a picture-code field; the test waits
        // until that field exists before typing.
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.layout_code_edit) != null, 5000));
        // Putting "x" in front of the real picture code makes it wrong for certain, whatever the
        // code is.
        AppDriver.dialog().<android.widget.EditText>findViewById(R.id.layout_code_edit).setText("x" + backend.AccountEndpoints.imageCode("uppwd"));
        ProfileSteps.tapText(app, "OK");
        assertTrue(app.waitUntil(() -> ProfileSteps.lastTip().contains("wrong image code"), 5000));
        // No SMS code was recorded for the phone, so the wrong picture code stopped the request
        // before any SMS was sent.
        assertNull(backend.AccountEndpoints.smsCode(me.getString("phone")));
        // Cancelling the dialog lets the next SMS request start from a clean screen.
        AppDriver.dialog().cancel();
        ProfileSteps.smsCode(app, R.id.safety_update_pwd_4, "uppwd", me.getString("phone"));
        // The real SMS code that the helper left in the field is read back so it can be restored
        // after the wrong-code attempt.
        String code = app.top().<android.widget.EditText>findViewById(R.id.safety_update_pwd_4).getText().toString();
        // A six-digit code sure to differ from the real one: if the real code is "000000" the test
        // types "111111", and otherwise "000000".
        ProfileSteps.type(app, R.id.safety_update_pwd_4, code.equals("000000") ? "111111" : "000000");
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        assertTrue(app.waitUntil(() -> ProfileSteps.lastTip().contains("wrong verification code"), 5000));
        // A rejected submit leaves the stored password as it was.
        assertEquals(Accounts.PASSWORD, me.getString("pwd"));

        // Only the code field is retyped; the three password fields keep what was typed earlier.
        ProfileSteps.type(app, R.id.safety_update_pwd_4, code);
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // The last tip is the assertion's message, so a timeout shows what the app said.
        assertTrue(ProfileSteps.lastTip(), app.waitUntil(() -> "better456".equals(me.getString("pwd")), 5000));
        assertTrue(app.waitUntil(() -> "better456".equals(UserSession.avatarUrl), 3000));
    }

    @Test
    public void setTheMoneyPasswordThenTheOverviewShowsItSet() {
        AppDriver app = openSafety(ProfileSteps.launchSignedIn(2));
        JSONObject me = ProfileSteps.me;
        ProfileSteps.tapText(app, app.top().getString(R.string.user_safety_money));
        // her note, not a man's
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(app.top().getString(R.string.safety_pwd_money_note_women)), 3000));
        ProfileSteps.type(app, R.id.safety_money_1, Accounts.PASSWORD);
        ProfileSteps.type(app, R.id.safety_money_2, "1234");
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_send_code));
        // A four-character money password is refused when the code is requested, with the
        // six-digit hint as the tip, so no code is requested.
        assertEquals(app.top().getString(R.string.safety_pwd_money_6hint), ProfileSteps.lastTip());

        ProfileSteps.type(app, R.id.safety_money_2, "123456");
        ProfileSteps.smsCode(app, R.id.safety_money_3, "accountpwd", me.getString("phone"));
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        assertTrue(ProfileSteps.lastTip(), app.waitUntil(() -> "123456".equals(me.getString("moneyPwd")), 5000));
        // After the money password is stored, the overview shows the middle safety level.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(app.top().getString(R.string.user_safety_level_middle)), 5000));
    }

    @Test
    public void changeTheBoundPhoneWithTheMoneyPassword() {
        AppDriver app = ProfileSteps.launchSignedIn();
        JSONObject me = ProfileSteps.me;
        // The money password is stored before the overview opens, so the phone change screen can
        // check against it.
        me.put("moneyPwd", "123456");
        openSafety(app);
        ProfileSteps.tapText(app, app.top().getString(R.string.user_safety_bind_phone));
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_change_phone));
        ProfileSteps.type(app, R.id.safety_phone_1, "654321");
        ProfileSteps.type(app, R.id.safety_phone_2, "13712345678");
        String oldPhone = me.getString("phone");
        ProfileSteps.smsCode(app, R.id.safety_phone_3, "bind", oldPhone);
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // A wrong money password is refused even though the SMS code is right, and the bound phone
        // stays the same.
        assertTrue(app.waitUntil(() -> ProfileSteps.lastTip().contains("wrong password"), 5000));
        assertEquals(oldPhone, me.getString("phone"));

        // The SMS code field keeps its value, so only the password is corrected before submitting
        // again.
        ProfileSteps.type(app, R.id.safety_phone_1, "123456");
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        assertTrue(ProfileSteps.lastTip(), app.waitUntil(() -> "13712345678".equals(me.getString("phone")), 5000));
    }

    @Test
    public void bindAlipayOnceTheIdentityIsVerified() {
        JSONObject me = Accounts.signedIn(2, "Her");
        // These identity fields are set on the record before the app launches, so the first load
        // already sees them.
        me.put("idCardStatus", 1);
        me.put("fullName", "Li Na");
        AppDriver app = AppDriver.launch();
        app.waitFor(com.torleto.client.ui.MainTabUI.class, 15000);
        openSafety(app);
        ProfileSteps.tapText(app, app.top().getString(R.string.user_safety_alipay));
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // Submitting with an empty account is refused with the account hint, and nothing about
        // Alipay is written to the record.
        assertEquals(app.top().getString(R.string.safety_alipay_num_hint), ProfileSteps.lastTip());
        assertNull(me.get("aliAuthStatus"));

        ProfileSteps.type(app, R.id.safety_alipay_1, "lina@example.com");
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // Once an account is typed, the record gets aliAuthStatus 2, and aliAuthCode holds the
        // account text as typed.
        assertTrue(app.waitUntil(() -> me.getIntValue("aliAuthStatus") == 2, 5000));
        assertEquals("lina@example.com", me.getString("aliAuthCode"));
    }

    /** A link to the Alipay binding before the phone keeps the identity state: the identity screen opens instead. */
    @Test
    public void anAlipayLinkSendsAnUnverifiedUserToTheIdentityFirst() {
        AppDriver app = ProfileSteps.launchSignedIn();
        // Opening the Alipay tag directly skips the safety overview, and the null argument passes
        // no extra data.
        DeepLinkRouter.navigate(app.top(), ServerTag.open_auth_ali, null);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(app.top().getString(R.string.profile_id_front)), 5000));
        // The tip explains why the identity screen opened instead of the Alipay one.
        assertEquals(app.top().getString(R.string.safety_alipay_no_identity), ProfileSteps.lastTip());
    }

    @Test
    public void verifyTheIdentityWithTwoPhotos() throws Exception {
        // Puts two pictures on the device, one for each side of the card.
        Community.picturesOnDevice(2);
        AppDriver app = openSafety(ProfileSteps.launchSignedIn());
        JSONObject me = ProfileSteps.me;
        ProfileSteps.tapText(app, app.top().getString(R.string.user_safety_identity));
        ProfileSteps.type(app, R.id.safety_identity_1, "Wang Lei");
        ProfileSteps.type(app, R.id.safety_identity_2, "11010519491231002X");
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_id_front));
        // Lets the picker open before a picture is chosen from it.
        app.run(1000);
        Community.pickPictures(app, 0);
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // With only the front picture, submitting is refused with the back-picture tip.
        assertEquals(app.top().getString(R.string.safety_identity_upload_idcard2), ProfileSteps.lastTip());

        ProfileSteps.tapText(app, app.top().getString(R.string.profile_id_back));
        app.run(1000);
        Community.pickPictures(app, 1);
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // After both pictures are in, the record gets idCardStatus 2 and the typed name; the two
        // picture URLs must differ, so the front and back were uploaded separately.
        assertTrue(ProfileSteps.lastTip(), app.waitUntil(() -> me.getIntValue("idCardStatus") == 2, 8000));
        assertEquals("Wang Lei", me.getString("fullName"));
        assertTrue(me.getString("idCardPic").startsWith("https://"));
        assertTrue(!me.getString("idCardPic").equals(me.getString("idCardBackPic")));
    }

    @Test
    public void sendARealPersonPhoto() throws Exception {
        Community.picturesOnDevice(1, 600, 600);
        AppDriver app = openSafety(ProfileSteps.launchSignedIn());
        JSONObject me = ProfileSteps.me;
        ProfileSteps.tapText(app, app.top().getString(R.string.user_authentication_title));
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_auth_start));
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // Submitting before a photo is picked is refused with the commit error tip.
        assertEquals(app.top().getString(R.string.user_authentication_photo_commit_error), ProfileSteps.lastTip());

        ProfileSteps.tapText(app, app.top().getString(R.string.profile_auth_pick_photo));
        app.run(1000);
        Community.pickPictures(app, 0);
        ProfileSteps.tapText(app, app.top().getString(R.string.profile_submit));
        // The picked photo is uploaded, and the record gets realUserlStatus 2 and an https URL for
        // the picture.
        assertTrue(ProfileSteps.lastTip(), app.waitUntil(() -> me.getIntValue("realUserlStatus") == 2, 8000));
        assertTrue(me.getString("realPic").startsWith("https://"));
    }
}
