/*
 * Walks a number that no step of the test registered through the new registration flow, on the
 * real screens against the in-process backend. The phone check leads to the code-and-password
 * step. Next comes the profile step: nickname, a photo picked from a prepared gallery, sex,
 * birthday and city. Then the main tabs open. The success test checks the stored user's fields and
 * the session user. The other test checks that a wrong code leaves the backend with no user for
 * that phone.
 */
package com.torleto.client.ui.register;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.activity.util.CitySelect;
import com.torleto.client.ui.login.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountEndpoints;
import backend.Backend;

/** Register in the new flow: phone check, SMS code and password, profile, then the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class NewRegisterTest {

    /**
     * On this path the code field shows on the same page as the password, so readiness means
     * et_phone is shown, not merely present in the view tree. The helper returns only after the
     * backend holds a code.
     */
    private static UiNewRegisiterGroup openCodeAndPasswordPage(AppDriver app, String phone) {
        UiNewRegisiterGroup group = openLoginScreen(app);
        type(group, R.id.et_username, phone);
        tap(group, R.id.commit);
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone) != null && group.findViewById(R.id.et_phone).isShown(), 5000));
        tap(group, R.id.tv_send_code);
        assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        return group;
    }

    /** Taps the first row of the list on the top screen. */
    private static void tapFirst(AppDriver app, View list) {
        // The leading run lets the list lay out its rows, since getChildAt(0) gives no row before
        // layout.
        app.run(300);
        if (list instanceof ListView) {
            ListView l = (ListView) list;
            l.performItemClick(l.getChildAt(0), 0, 0);
        } else {
            // In the picker's RecyclerView the first cell's first child is tapped, not the cell
            // itself.
            View cell = ((RecyclerView) list).getChildAt(0);
            View image = ((android.view.ViewGroup) cell).getChildAt(0);
            image.performClick();
        }
        app.run(300);
    }

    @Test
    public void aNewPhoneRegistersFillsTheProfileAndOpensTheMainTabs() throws Exception {
        // Puts one 640 by 640 image in the gallery so the picker grid has a cell to tap.
        AccountSteps.galleryHolds(640, 640);
        String phone = "13600005555";
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openCodeAndPasswordPage(app, phone);
        type(group, R.id.et_phone, AccountEndpoints.smsCode(phone));
        type(group, R.id.et_phone_pwd, "abc12345");
        tap(group, R.id.commit);
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_nickname) != null && group.findViewById(R.id.et_nickname).isShown(), 5000));

        type(group, R.id.et_nickname, "Mona");
        tap(group, R.id.iv_user_icon);
        Activity picker = app.waitFor(ImageSelectGridActivity.class, 5000);
        assertNotNull(app.screen(), picker);
        // Waits until the grid has laid out at least one cell, so tapFirst finds a child.
        app.waitUntil(() -> ((RecyclerView) picker.findViewById(R.id.recycler)).getChildCount() > 0, 5000);
        tapFirst(app, picker.findViewById(R.id.recycler));
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == group, 5000));
        tap(group, R.id.widget_user_sex_woman_layout);
        tap(group, R.id.rl_birthday);
        app.run(300);
        // Confirms the birthday dialog with its preset date, found by the platform's OK label.
        AccountSteps.tapInDialog(group.getString(android.R.string.ok));
        tap(group, R.id.rl_city);
        Activity cities = app.waitFor(CitySelect.class, 5000);
        assertNotNull(app.screen(), cities);
        // The same list is tapped twice, taking the first row each time, before the screen returns
        // to the group. The test waits for that return.
        tapFirst(app, cities.findViewById(R.id.city_select_list));
        tapFirst(app, cities.findViewById(R.id.city_select_list));
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == group, 5000));
        tap(group, R.id.tv_next);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 15000));
        JSONObject user = Backend.get().userByField("phone", phone);
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
        assertEquals("Mona", user.getString("nickName"));
        // Sex 2 is what tapping the woman layout should store.
        assertEquals(2, user.getIntValue("sex"));
        assertEquals(0, user.getIntValue("regStep"));
        // The uploaded photo's URL must point under the backend's /files/ path, which shows the
        // picked image was uploaded.
        assertTrue(user.getString("headerUrl"), user.getString("headerUrl").contains("/files/"));
    }

    @Test
    public void aWrongSmsCodeShowsTheServersMessageAndRegistersNobody() {
        String phone = "13600006666";
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openCodeAndPasswordPage(app, phone);
        // As in the code-login test, this picks the one of 111111 and 222222 that differs from the
        // sent code.
        String wrong = AccountEndpoints.smsCode(phone).equals("111111") ? "222222" : "111111";
        type(group, R.id.et_phone, wrong);
        type(group, R.id.et_phone_pwd, "abc12345");
        tap(group, R.id.commit);

        assertTrue(app.screen(), app.waitUntil(() -> AccountSteps.lastTip().contains("wrong verification code"), 5000));
        // A null lookup by phone shows the rejected code created no user record.
        assertEquals(null, Backend.get().userByField("phone", phone));
    }
}
