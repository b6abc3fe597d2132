package com.torleto.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

/** What the profile and settings tests do on the phone: sign in, open a page, tap what shows a text. */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** The signed-in user of the last launchSignedIn (the backend's record). */
    public static JSONObject me;

    /** Signs a user in (Accounts) and launches the app; the main tabs show and the start's own login has ended. */
    public static AppDriver launchSignedIn() {
        return launchSignedIn(1);
    }

    /** The same for a user of the sex (1 man, 2 woman). */
    public static AppDriver launchSignedIn(int sex) {
        me = Accounts.signedIn(sex, "Tester");
        AppDriver app = AppDriver.launch();
        // the splash shows first, then the tabs
        boolean ok = app.waitUntil(() -> app.top() instanceof MainTabUI
                && app.top().findViewById(com.raldedor.packet.R.id.ui_main_buttombar) != null
                && app.top().findViewById(com.raldedor.packet.R.id.ui_main_buttombar).isShown() && AppDriver.loginSettled(), 40000);
        assertTrue(app.top() + " " + (app.top() == null ? "" : app.top().findViewById(com.raldedor.packet.R.id.ui_main_buttombar)) + app.screen(), ok);
        return app;
    }

    /** From the main tabs: the Me tab, then its row or button that shows the text of the string. */
    public static Activity openFromMe(AppDriver app, int stringRes) {
        tapText(app, "Me");
        app.run(300);
        Activity below = app.top();
        tapText(app, below.getString(stringRes));
        app.waitUntil(() -> app.top() != below, 5000);
        app.run(500);
        return app.top();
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
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                assertTrue(list.performItemClick(v, at, list.getItemIdAtPosition(at)));
                return;
            }
            v = (View) v.getParent();
        }
        assertTrue("tapping " + v + " did nothing", v.performClick());
    }

    public static View onScreen(AppDriver app, String text) {
        return find(AppDriver.dialog() != null ? AppDriver.dialog().getWindow().getDecorView() : app.top().getWindow().getDecorView(), text);
    }

    /** Types into the input of the top screen (a plain EditText or the app's password field). */
    public static void type(AppDriver app, int id, String text) {
        app.waitUntil(() -> app.top().findViewById(id) != null && app.top().findViewById(id).isShown(), 3000);
        View v = app.top().findViewById(id);
        if (v instanceof com.torleto.client.widget.PwdEditText) {
            v = v.findViewById(com.raldedor.packet.R.id.widget_edit);
        }
        assertTrue("no input " + id + " on\n" + app.screen(), v instanceof android.widget.EditText && v.isShown());
        ((android.widget.EditText) v).setText(text);
    }

    /** Asks for the SMS code (the picture code dialog first) and types the code the phone got into the input. */
    public static void smsCode(AppDriver app, int codeInput, String model, String phone) {
        tapText(app, app.top().getString(com.raldedor.packet.R.string.profile_send_code));
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(com.raldedor.packet.R.id.layout_code_edit) != null, 5000));
        ((android.widget.EditText) AppDriver.dialog().findViewById(com.raldedor.packet.R.id.layout_code_edit)).setText(backend.AccountEndpoints.imageCode(model));
        tapText(app, "OK");
        assertTrue(app.waitUntil(() -> backend.AccountEndpoints.smsCode(phone) != null, 5000));
        type(app, codeInput, backend.AccountEndpoints.smsCode(phone));
    }

    /** The text of the last tip (toast) the app showed, or "". */
    public static String lastTip() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) {
            return "";
        }
        if (t.getView() != null) {
            StringBuilder sb = new StringBuilder();
            collect(t.getView(), sb);
            return sb.toString();
        }
        String s = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return s == null ? "" : s;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Long-presses the list row that shows the text. */
    public static void longPressText(AppDriver app, String text) {
        View v = find(app.top().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on\n" + app.screen(), v);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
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
