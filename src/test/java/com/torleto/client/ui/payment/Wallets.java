package com.torleto.client.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.raldedor.packet.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torleto.client.api.ClientSession;
import com.torleto.client.ui.MainTabUI;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;
import backend.PayEndpoints;
import backend.SocialEndpoints;

/**
 * Helpers of the coins, VIP, gifts and wallet tests: a signed-in user whose wallet the backend
 * holds before the app's login reads it, the Me tab, taps on what shows, and the answers of the
 * pay service (to the backend) and of WeChat (to the app).
 */
public final class Wallets {

    private Wallets() {
    }

    /** A signed-in man whose backend record holds the given wallet fields ("goldBean", 500, ...). */
    public static JSONObject signedIn(Object... wallet) {
        return signedInAs(1, wallet);
    }

    /** As Accounts.signedIn, with the wallet stored before the app's login reads it. */
    public static JSONObject signedInAs(int sex, Object... wallet) {
        JSONObject user = Accounts.registered(sex, sex == 1 ? "Tester" : "Testa");
        SocialEndpoints.signedIn(user.getLongValue("uid"), java.time.LocalDate.now());   // the wallet holds the day's reward
        for (int i = 0; i < wallet.length; i += 2) {
            user.put((String) wallet[i], wallet[i + 1]);
        }
        AppDriver.freshProcess();
        if (!ClientSession.getInstance().login(user.getString("phone"), Accounts.PASSWORD, true, false, false, false, false)) {
            throw new IllegalStateException("the app's login failed");
        }
        settle();
        return user;
    }

    /**
     * Waits until the app's queued background work (the refreshes a login starts) is done: a start
     * (AppDriver.launch) clears the session in memory, and a request still out then is answered 888
     * and makes the app log in again.
     */
    static void settle() {
        try {
            java.lang.reflect.Field f = Class.forName("com.torleto.client.task.TaskManager").getDeclaredField("runningTasks");
            f.setAccessible(true);
            java.util.Map<?, ?> running = (java.util.Map<?, ?>) f.get(null);
            for (int i = 0; i < 200 && !running.isEmpty(); i++) {
                Thread.sleep(25);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The app from its start, showing the Me tab once the start's permission requests (storage, then
     * location) have come and gone and its own login has ended: a wait dialog of theirs that showed
     * over a later screen's dialog would hide it, and the login reopens the database.
     */
    public static AppDriver openMe() {
        AppDriver app = AppDriver.launch();
        app.waitUntil(() -> app.top() instanceof MainTabUI && app.top().findViewById(R.id.widgettview_tabbuttombar_4) != null, 15000);
        app.waitUntil(() -> permissionWaits(false) >= 2 && permissionWaits(true) == 0 && AppDriver.loginSettled(), 5000);
        click(app, R.id.widgettview_tabbuttombar_4);
        return app;
    }

    /** The permission library's wait dialogs that showed in this test, or only those that still show. */
    static long permissionWaits(boolean showing) {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof com.yanzhenjie.permission.task.WaitDialog && (!showing || d.isShowing())).count();
    }

    /** Taps the view of the top screen (or the showing dialog) and lets the app run. */
    public static void click(AppDriver app, int id) {
        View v = AppDriver.dialog() != null ? AppDriver.dialog().findViewById(id) : null;
        if (v == null) {
            v = app.top().findViewById(id);
        }
        v.performClick();
        app.run(300);
    }

    /** Taps the first shown view with this text (showing dialogs first, newest first), or its nearest clickable parent. */
    public static void clickText(AppDriver app, String text) {
        View v = null;
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && v == null; i--) {
            if (dialogs.get(i).isShowing()) {
                v = find(dialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        if (v == null) {
            v = find(app.top().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on\n" + app.screen());
        }
        while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        app.run(300);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The text of the newest toast (the app's tips). */
    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        StringBuilder sb = new StringBuilder();
        texts(t == null ? null : t.getView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Waits for a dialog that shows the text. */
    public static boolean dialogShows(AppDriver app, String text) {
        return app.waitUntil(() -> AppDriver.dialog() != null && app.texts().contains(text), 10000);
    }

    /** The user's newest order on the backend. */
    public static JSONObject lastOrder(JSONObject user) {
        List<JSONObject> orders = PayEndpoints.get().orders(user.getLongValue("uid"));
        return orders.isEmpty() ? null : orders.get(0);
    }

    public static JSONObject stored(JSONObject user) {
        return Backend.get().users.get(user.getLongValue("uid"));
    }

    /** WeChat's answer to the app's pay request, as WeChat hands it to the app's pay result screen. */
    public static Intent weChatPayResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        int sdk = 0x28000000;
        return new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdk, "com.tencent.mm"));
    }
}
