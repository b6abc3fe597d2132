/*
 * Walks the invite flow from the Me tab. It finds the invite page's web view, fetches that page's
 * HTML from the URL it loaded, and hands an invite link of the wanted type to the page's
 * WebViewClient as a tap would. Installed apps are faked through Robolectric's package manager or
 * SystemSteps. Each test then waits with SystemSteps.nextOutside for the intent that leaves the
 * app, and checks that it carries the user's uid as the invite code and the user's name.
 */
package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Share the app from the Me tab's invite page: the board's WeChat and QQ, and SMS. */
@RunWith(RobolectricTestRunner.class)
public class ShareBoardDialogTest {
    /**
     * The Robolectric application, used for string resources and for its shadow package manager.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * A depth-first search that returns the first WebView in the view tree, or null when there is
     * none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // The loop condition checks for ViewGroup on each pass, so a plain view never enters the
        // loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** Opens the invite page and taps its link of this type, as the page's web view hands it to the app. */
    private AppDriver tapInvite(String type) throws Exception {
        AppDriver phone = Wallets.openMe();
        Wallets.clickText(phone, app.getString(R.string.main_me_setting_item_invite));
        WebView page = webView(phone.top().getWindow().getDecorView());
        String html;
        // Reads the page's HTML from the URL the web view last loaded. Try-with-resources closes
        // the stream.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The type goes into the regex as is, so app and sms match literally. The first invite_app
        // href with that type is the one used.
        Matcher link = Pattern.compile("href=\"(doutui://invite_app\\?type=" + type + "[^\"]*)\"").matcher(html);
        assertTrue(html, link.find());
        // Hands the link to the page's WebViewClient as the web view would on a tap, then runs 0.5
        // s so the board or the outgoing intent can appear.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        phone.run(500);
        return phone;
    }

    /** The share board, if it shows (another of the app's dialogs may show over it). */
    private static ShareBoardDialog board() {
        // Searches all shown dialogs, because AppDriver.dialog() may return a dialog shown over
        // the board.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ShareBoardDialog && d.isShowing()) {
                return (ShareBoardDialog) d;
            }
        }
        return null;
    }

    @Test
    public void boardSharesTheInvitationToWeChat() throws Exception {
        JSONObject user = Accounts.signedIn(1, "Ann");
        SystemSteps.settle();
        SystemSteps.installWeChat();
        tapInvite("app");

        assertNotNull(String.valueOf(AppDriver.dialog()), board());
        GridView targets = board().findViewById(R.id.widget_share_board_list);
        // The board has three share targets, and position 0 is WeChat.
        assertEquals(3, targets.getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);   // WeChat

        // Waits up to 5 s for an intent whose component is in the WeChat package, then reads its
        // extras.
        Intent toWeChat = SystemSteps.nextOutside(i -> i.getComponent() != null && "com.tencent.mm".equals(i.getComponent().getPackageName()), 5000);
        assertNotNull(toWeChat);
        String sent = toWeChat.getExtras().toString();
        assertTrue(sent, sent.contains("/webs/dc/invite.php?code=" + user.getString("uid")));
        assertTrue(sent, sent.contains("Ann invites you"));
    }

    @Test
    public void boardSharesTheInvitationToQq() throws Exception {
        JSONObject user = Accounts.signedIn(2, "Cai");
        SystemSteps.settle();
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registers a package under QQ's package name so the app sees QQ as installed.
        shadowOf(app.getPackageManager()).installPackage(qq);
        tapInvite("app");

        assertNotNull(String.valueOf(AppDriver.dialog()), board());
        GridView targets = board().findViewById(R.id.widget_share_board_list);
        // Position 2 is QQ.
        targets.performItemClick(targets.getChildAt(2), 2, 0);   // QQ
        Intent toQq = SystemSteps.nextOutside(i -> "com.tencent.mobileqq".equals(i.getPackage()), 5000);
        assertNotNull(toQq);
        String sent = toQq.getExtras().toString();
        assertTrue(sent, sent.contains("/webs/dc/invite.php?code=" + user.getString("uid")));
        assertTrue(sent, sent.contains("Cai invites you"));
    }

    @Test
    public void smsInvitationOpensTheMessagesApp() throws Exception {
        JSONObject user = Accounts.signedIn(2, "Bea");
        SystemSteps.settle();
        tapInvite("sms");
        Intent sms = SystemSteps.nextOutside(i -> Intent.ACTION_SENDTO.equals(i.getAction()), 5000);
        assertNotNull(sms);
        // Expects SENDTO with the data smsto: and no number. The sms_body extra must hold the
        // invite code, which is the user's uid.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("invite code " + user.getString("uid")));
    }
}
