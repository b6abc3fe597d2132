package com.torleto.client.ui.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account tests do on the phone's screens: type, tap, read the tips the app shows. */
public final class AccountSteps {

    private AccountSteps() {
    }

    /** Launches the app with no user stored and waits for the register/login screen. */
    public static UiNewRegisiterGroup openLoginScreen(AppDriver app) {
        UiNewRegisiterGroup group = app.waitFor(UiNewRegisiterGroup.class, 15000);
        assertNotNull(app.screen(), group);
        app.run(1200);
        return group;
    }

    public static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        assertTrue("no input " + id + " on " + a, v instanceof EditText && v.isShown());
        ((EditText) v).setText(text);
    }

    public static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no button " + id + " on " + a, v != null && v.isShown());
        v.performClick();
    }

    /** Taps the view of the showing dialog that shows the text (the newest such dialog). */
    public static void tapInDialog(String text) {
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && find(shown.getWindow().getDecorView(), text) != null) {
                d = shown;
            }
        }
        assertNotNull("no dialog shows \"" + text + "\"", d);
        tapText(d.getWindow().getDecorView(), text);
    }

    /** Taps what shows the text on the screen (the view, or the row around it that takes the tap). */
    public static void tapText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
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

    /** The text of the last tip (toast) the app showed, or "". */
    public static String lastTip() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return "";
        }
        if (t.getView() != null) {
            StringBuilder sb = new StringBuilder();
            collect(t.getView(), sb);
            return sb.toString();
        }
        String s = ShadowToast.getTextOfLatestToast();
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
}
