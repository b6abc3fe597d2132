/*
 * Robolectric tests of the forgotten-password flow, in which the test reads the image code and the
 * SMS code that the backend's AccountEndpoints generated for a phone and types them back into the
 * app. openResetPage takes the app from the login screen to the reset page and leaves the
 * image-code dialog open. enterImageCode then fills in and confirms that dialog, which leads to
 * the SMS request. charactersShown counts characters by inspecting the code picture's pixels. One
 * test swaps a backend route for a failing one and restores the saved handler in a finally block,
 * so the real handler is back even if an assertion fails.
 */
package com.torleto.client.ui.login;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.tapInDialog;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiForgetPwd;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.widget.dialog.PickDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountEndpoints;

/** Reset a forgotten password (image code, SMS code, new password), then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    /** From the password page to the reset page, with the image code asked for the phone. */
    private static UiForgetPwd openResetPage(AppDriver app, String phone) {
        // On the first page the phone is submitted before the forgot-password link is tapped; the
        // wait polls until that link exists.
        UiNewRegisiterGroup group = openLoginScreen(app);
        type(group, R.id.et_username, phone);
        tap(group, R.id.commit);
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.tv_go_forget_pwd) != null, 5000));
        tap(group, R.id.tv_go_forget_pwd);
        UiForgetPwd reset = app.waitFor(UiForgetPwd.class, 5000);
        assertNotNull(app.screen(), reset);
        // The reset page asks for the phone again, and the value typed on the login screen is not
        // relied on.
        type(reset, R.id.et_forget_pwd_phone, phone);
        tap(reset, R.id.tv_forget_send_code);
        // Sending the code first opens a PickDialog for the image code, and the method returns
        // while it is still showing.
        assertTrue(app.screen(), app.waitUntil(() -> AppDriver.dialog() instanceof PickDialog, 5000));
        return reset;
    }

    private static void enterImageCode(AppDriver app, String code) {
        // Acts on whatever AppDriver.dialog() reports, so the image-code dialog must still be the
        // current one. OK is then found by its visible text.
        Dialog d = AppDriver.dialog();
        ((EditText) d.findViewById(R.id.layout_code_edit)).setText(code);
        tapInDialog("OK");
    }

    /** The dark marks the code's picture shows, counted as runs of columns with ink (one per character). */
    private static int charactersShown(android.widget.ImageView image) {
        // The ImageView must hold a BitmapDrawable; any other drawable throws ClassCastException
        // and fails the test.
        android.graphics.Bitmap bmp = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int runs = 0;
        boolean inMark = false;
        // A column has ink if any of its pixels has a red channel below 100, and each change from
        // a blank column to an inked one starts a new run. For example, columns blank, ink, ink,
        // blank, ink give 2. Characters whose columns touch merge into a single run.
        for (int x = 0; x < bmp.getWidth(); x++) {
            boolean ink = false;
            // The column scan stops at the first dark pixel, because one is enough.
            for (int y = 0; y < bmp.getHeight() && !ink; y++) {
                ink = android.graphics.Color.red(bmp.getPixel(x, y)) < 100;
            }
            runs += ink && !inMark ? 1 : 0;
            inMark = ink;
        }
        return runs;
    }

    @Test
    public void theNewPasswordLogsIn() {
        JSONObject user = Accounts.registered(1, "Eric");
        String phone = user.getString("phone");
        AppDriver app = AppDriver.launch();
        UiForgetPwd reset = openResetPage(app, phone);
        // The code picture must show exactly four separate marks.
        assertEquals(4, charactersShown(AppDriver.dialog().findViewById(R.id.layout_code_img)));
        // Takes the code the backend generated for this phone, so the test enters the right answer
        // without reading the picture.
        enterImageCode(app, AccountEndpoints.imageCode(phone));
        // The SMS code exists only after the image code is accepted, so it is polled for instead
        // of read at once.
        assertTrue(app.screen(), app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        type(reset, R.id.et_forget_pwd_code, AccountEndpoints.smsCode(phone));
        type(reset, R.id.et_fotget_new_pwd, "fresh2024");
        tap(reset, R.id.tv_next);
        // Success is judged on the stored account, whose pwd field must change to the new
        // password.
        assertTrue(app.screen(), app.waitUntil(() -> "fresh2024".equals(user.getString("pwd")), 5000));

        UiNewRegisiterGroup login = app.waitFor(UiNewRegisiterGroup.class, 5000);
        assertNotNull(app.screen(), login);
        // Login takes two submits: the phone first, which brings up the password field, then the
        // password.
        type(login, R.id.et_username, phone);
        tap(login, R.id.commit);
        // The result of this wait is not asserted; if the field never shows, the type call below
        // fails with its own message.
        app.waitUntil(() -> login.findViewById(R.id.et_phone_pwd) != null && login.findViewById(R.id.et_phone_pwd).isShown(), 5000);
        type(login, R.id.et_phone_pwd, "fresh2024");
        tap(login, R.id.commit);
        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        // The signed-in session must hold the uid the backend gave this account.
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }

    @Test
    public void aWrongImageCodeSendsNoSmsCodeAndThenThatPicturesCodeDoes() {
        JSONObject user = Accounts.registered(2, "Fay");
        String phone = user.getString("phone");
        AppDriver app = AppDriver.launch();
        openResetPage(app, phone);
        // The correct code is read first, and prefixing x makes the entered value certainly wrong.
        String shown = AccountEndpoints.imageCode(phone);
        enterImageCode(app, "x" + shown);
        assertTrue(app.screen(), app.waitUntil(() -> AccountSteps.lastTip().contains("wrong image code"), 5000));
        // The rejected attempt must leave no SMS code for the phone.
        assertEquals(null, AccountEndpoints.smsCode(phone));
        enterImageCode(app, shown);   // the dialog still shows the same picture
        assertTrue(app.screen(), app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
    }

    @Test
    public void aFailedRefreshOfTheCodePictureLeavesThePictureToTapAgain() {
        String phone = Accounts.registered(1, "Gus").getString("phone");
        AppDriver app = AppDriver.launch();
        openResetPage(app, phone);
        // The current handler is kept so the finally block can put it back.
        backend.Backend b = backend.Backend.get();
        backend.Backend.Handler picture = b.route("/apps/core/getImageIdentifyCode.php");
        // From here on, every image-code request fails with code 100500 and the message busy.
        b.on("/apps/core/getImageIdentifyCode.php", req -> {
            throw new backend.Backend.Fail(100500, "busy");
        });
        try {
            android.view.View image = AppDriver.dialog().findViewById(R.id.layout_code_img);
            // Tapping the picture asks for a new one, and that request hits the failing route.
            image.performClick();
            assertTrue(app.screen(), app.waitUntil(() -> "busy".equals(AccountSteps.lastTip().trim()), 5000));
            assertTrue(image.isShown());
            // The loading widget must be hidden again after the failure, and the earlier picture
            // stays visible so the user can tap it again.
            assertEquals(android.view.View.GONE, AppDriver.dialog().findViewById(R.id.widget_load).getVisibility());
        } finally {
            b.on("/apps/core/getImageIdentifyCode.php", picture);
        }
    }
}
