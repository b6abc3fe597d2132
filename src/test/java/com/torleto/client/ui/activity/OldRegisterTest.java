/*
 * Drives the old registration screen end to end under Robolectric against the in-process backend.
 * The shared helper walks the nickname and profile steps, including the picture picker and two
 * rounds of the city list, and hands the same screen back at the phone step. Each test then goes
 * its own way: it completes with an SMS code, is refused for a phone already taken, or presses
 * back twice to reach the leave-confirmation dialog.
 */
package com.torleto.client.ui.activity;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.activity.util.CitySelect;
import com.torleto.client.ui.login.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountEndpoints;
import backend.Backend;

/** The old four-step registration (UiRegisiterGroup): nickname, profile, phone and password, SMS code. */
@RunWith(RobolectricTestRunner.class)
public class OldRegisterTest {

    /** Opens the flow and goes through the nickname and profile steps to the phone step. */
    private static UiRegisiterGroup toPhoneStep(AppDriver app) throws Exception {
        // The picker later expects at least one picture to show, so one 600 by 600 picture is
        // placed in the gallery before anything opens.
        AccountSteps.galleryHolds(600, 600);
        Activity login = openLoginScreen(app);
        // The group is started over the login screen so that it has an activity to return its
        // result to.
        UiRegisiterGroup group = (UiRegisiterGroup) app.start(new Intent(login, UiRegisiterGroup.class), 173);
        app.run(300);
        type(group, R.id.et_nickname, "Nora");
        tap(group, R.id.tv_next);
        app.run(300);

        tap(group, R.id.iv_user_icon);
        // The picker fills its grid asynchronously, so the helper waits for a first child before
        // clicking that cell's inner view.
        Activity picker = app.waitFor(ImageSelectGridActivity.class, 5000);
        app.waitUntil(() -> ((RecyclerView) picker.findViewById(R.id.recycler)).getChildCount() > 0, 5000);
        ((ViewGroup) ((RecyclerView) picker.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
        // Picking a picture should close the picker, so the helper asserts that the group is on
        // top again before it touches the sex and birthday fields.
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == group, 5000));
        tap(group, R.id.widget_user_sex_man_layout);
        tap(group, R.id.rl_birthday);
        app.run(300);
        AccountSteps.tapInDialog(group.getString(android.R.string.ok));
        tap(group, R.id.rl_city);
        Activity cities = app.waitFor(CitySelect.class, 5000);
        // The city list is drilled through twice. Each pass takes the first row of whatever list
        // is shown at that point, so the chosen area is never hard-coded.
        for (int level = 0; level < 2; level++) {
            app.run(300);
            ListView list = cities.findViewById(R.id.city_select_list);
            list.performItemClick(list.getChildAt(0), 0, 0);
        }
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == group, 5000));
        tap(group, R.id.tv_next);
        app.run(300);
        return group;
    }

    @Test
    public void theFourStepsRegisterAndOpenTheMainTabs() throws Exception {
        String phone = "13500007777";
        AppDriver app = AppDriver.launch();
        UiRegisiterGroup group = toPhoneStep(app);
        type(group, R.id.et_phone, phone);
        type(group, R.id.et_phone_pwd, "abc12345");
        tap(group, R.id.tv_next);
        // The code request reaches the backend asynchronously. The test therefore polls until the
        // endpoint has recorded a code for this phone and then types that exact code.
        assertTrue(app.screen(), app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        type(group, R.id.pet_phone_number_code, AccountEndpoints.smsCode(phone));
        tap(group, R.id.tv_next);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        JSONObject user = Backend.get().userByField("phone", phone);
        // The signed-in session has to belong to the user the backend created for this phone, not
        // just any user.
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
        assertEquals("Nora", user.getString("nickName"));
        assertEquals(1, user.getIntValue("sex"));
        assertTrue(user.getIntValue("areaId") > 0);
    }

    @Test
    public void aRegisteredPhoneGoesBackToThePhoneStep() throws Exception {
        JSONObject taken = Accounts.registered(2, "Olga");
        AppDriver app = AppDriver.launch();
        UiRegisiterGroup group = toPhoneStep(app);
        type(group, R.id.et_phone, taken.getString("phone"));
        type(group, R.id.et_phone_pwd, "abc12345");
        tap(group, R.id.tv_next);
        // There is no screen change to wait for on a refusal, so a fixed 1.5 seconds lets the
        // server's reply arrive before the test checks.
        app.run(1500);

        assertTrue(app.screen(), group.findViewById(R.id.et_phone).isShown());
        // Exactly one backend user may hold the phone, which proves the refused attempt did not
        // create a second account.
        assertEquals(1, Backend.get().users.values().stream().filter(u -> taken.getString("phone").equals(u.getString("phone"))).count());
    }

    @Test
    public void backOnTheFirstStepAfterALaterOneAsksAndStays() throws Exception {
        AppDriver app = AppDriver.launch();
        Activity login = openLoginScreen(app);
        login.startActivityForResult(new Intent(login, UiRegisiterGroup.class), 173);
        UiRegisiterGroup group = app.waitFor(UiRegisiterGroup.class, 2000);
        app.run(300);
        type(group, R.id.et_nickname, "Nora");
        tap(group, R.id.tv_next);
        app.run(300);

        // Each press sends a down event followed by an up event, which is how a real back key
        // reaches the activity.
        for (int i = 0; i < 2; i++) {   // back to the nickname step, then back on it
            group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            app.run(300);
        }
        // The second press, made on the first step, must raise the confirmation dialog rather than
        // finish the activity.
        assertNotNull(app.screen(), SystemSteps.showing(group.getString(R.string.reg_submit_callback)));
        assertFalse(group.isFinishing());
        assertTrue(app.screen(), group.findViewById(R.id.et_nickname).isShown());
    }
}
