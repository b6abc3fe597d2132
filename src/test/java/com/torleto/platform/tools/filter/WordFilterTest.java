/*
 * Drives the app through phone registration up to the nickname step and checks that a nickname
 * holding a word from the backend's sensitive-word list shows the sensitive-content tip, while one
 * without it moves on to the header tip. The word list is static state on SystemEndpoints that
 * outlives a test, so it is emptied after each one.
 */
package com.torleto.platform.tools.filter;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.login.AccountSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountEndpoints;
import backend.SystemEndpoints;

/** The words the server's settings name are refused in a new user's nickname. */
@RunWith(RobolectricTestRunner.class)
public class WordFilterTest {

    @After
    public void noWords() {
        // Without this, the word stays listed for later tests and could refuse their nicknames.
        SystemEndpoints.sensitiveWords.clear();
    }

    @Test
    public void aNicknameWithAWordOfTheServersListIsRefusedAnOtherOneIsNot() {
        SystemEndpoints.sensitiveWords.add("badword");
        SystemSteps.newProcess();
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        String phone = "13700001111";
        type(group, R.id.et_username, phone);
        tap(group, R.id.commit);
        // waitUntil polls for up to 5000 ms until the code step's field is shown; if it never is,
        // the current screen becomes the failure message.
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone) != null && group.findViewById(R.id.et_phone).isShown(), 5000));
        tap(group, R.id.tv_send_code);
        // The code is read from the backend's store, as a user would read it on the phone; the
        // wait covers the request still being on its way.
        assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        type(group, R.id.et_phone, AccountEndpoints.smsCode(phone));
        type(group, R.id.et_phone_pwd, "abc12345");
        tap(group, R.id.commit);
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_nickname) != null && group.findViewById(R.id.et_nickname).isShown(), 5000));

        // "BadWord" differs in case from the listed "badword", so this line expects the match to
        // ignore case.
        type(group, R.id.et_nickname, "Mr BadWord");
        tap(group, R.id.tv_next);
        assertEquals(group.getString(R.string.name_content_sensitive_tips), AccountSteps.lastTip().trim());

        // The same nickname field is typed over; passing this time shows that only the listed word
        // caused the refusal.
        type(group, R.id.et_nickname, "Mr Good");
        tap(group, R.id.tv_next);
        assertEquals(group.getString(R.string.user_register_input_header_tip), AccountSteps.lastTip().trim());
    }
}
