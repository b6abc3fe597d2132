package com.torleto.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

import backend.Backend;

/** What the profile and settings tests do on the phone: sign in, open a page, tap what shows a text. */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** Launches the app with a signed-in user; the main tabs show. */
    public static AppDriver launchSignedIn(JSONObject[] user) {
        Backend b = Backend.get();
        long uid = b.ids.incrementAndGet();
        JSONObject u = new JSONObject();
        u.put("uid", uid);
        u.put("phone", "138" + String.format("%08d", uid));
        u.put("nickName", "Tester");
        u.put("pwd", "secret123");
        u.put("sex", 1);
        b.users.put(uid, u);
        ExtendedUserDetail d = new ExtendedUserDetail();
        d.userId = uid;
        d.roomName = u.getString("phone");
        d.roomCover = "secret123";
        d.ownerNickname = b.newSession(uid);
        d.ownerAvatar = "im" + uid;
        ClientUserManager.saveUser(d);
        UserSession.saveUserInfo(d);
        com.torleto.client.storage.UserSettingsDao.ensureRow(uid);
        user[0] = u;
        AppDriver app = AppDriver.launch();
        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 15000));
        return app;
    }

    /** Opens the page as the screen on top does (ViewNavigator.startView) and waits for it. */
    public static Activity open(AppDriver app, ViewType type, Intent extras) {
        Activity below = app.top();
        ViewNavigator.getInstance().startView(type, below, extras);
        app.waitUntil(() -> app.top() != below, 5000);
        app.run(500);
        return app.top();
    }

    /** Taps the view that shows the text on the top screen (or its dialog). */
    public static void tapText(AppDriver app, String text) {
        app.waitUntil(() -> onScreen(app, text) != null, 3000);
        View v = onScreen(app, text);
        assertNotNull("no \"" + text + "\" on\n" + app.screen(), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
    }

    static View onScreen(AppDriver app, String text) {
        return find(AppDriver.dialog() != null ? AppDriver.dialog().getWindow().getDecorView() : app.top().getWindow().getDecorView(), text);
    }

    /** Long-presses the list row that shows the text. */
    public static void longPressText(AppDriver app, String text) {
        View v = find(app.top().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on\n" + app.screen(), v);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue(v.performLongClick());
    }

    /** Another user on the backend, with a filled-in profile. */
    public static JSONObject otherUser(Backend b, String nickName) {
        JSONObject u = new JSONObject();
        long uid = b.ids.incrementAndGet();
        u.put("uid", uid);
        u.put("nickName", nickName);
        u.put("sex", 2);
        u.put("birthday", "1998-03-01");
        b.users.put(uid, u);
        return u;
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
