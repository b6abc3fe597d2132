/*
 * Reports a post and a user and checks the records that the server keeps in its reports list.
 * reportFromMore opens the screen's More menu, checks that the first entry is Report, taps it and
 * waits for the report page. Both tests then type a text, pick a reason and commit, then poll
 * reportBy until the record appears. The record's key is the id of what was reported: the post's
 * id in one test, the user's uid in the other.
 */
package com.torleto.client.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reporting a post, from its menu on the dynamic's page, and a user, from the chat's menu. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Scans the reports under their own lock, since the server may add a report while the test
     * polls. It returns the first report by that uid, or null.
     */
    static JSONObject reportBy(long uid) {
        synchronized (Community.server().reports) {
            for (JSONObject r : Community.server().reports) {
                if (r.getLongValue("uid") == uid) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The screen's More button, then Report in its menu: the report page. */
    static Activity reportFromMore(AppDriver app, Activity screen) {
        // Opens the More menu and lets it settle for 300 ms before the menu's list is read.
        Community.click(screen, R.id.bar_title_action_more);
        app.run(300);
        // the menu among the shown dialogs: the permission library's wait dialog may show and close after it
        android.widget.ListView menu = com.torleto.client.ui.MainTabs.shown(com.torleto.client.widget.dialog.DriftDialog.class)
                .findViewById(R.id.widgetwview_dialog_drift_list_menu);
        // Row 0 of the menu must read Report, so the tap below starts a report and not another
        // action.
        assertEquals(screen.getString(R.string.menu_report), Community.firstOf(menu.getChildAt(0), android.widget.TextView.class).getText().toString());
        // Passes the adapter's item id for position 0 so that the menu's click listener receives
        // the same arguments as a real tap.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        // The report page counts as open only when the top activity has changed and shows a
        // report_content field.
        assertTrue(app.waitUntil(() -> app.top() != screen && app.top().findViewById(R.id.report_content) != null, 5000));
        return app.top();
    }

    @Test
    public void aReportWithAReasonAndTextReachesTheServerButNotWithoutAReason() {
        long me = Community.signIn("Rita");
        JSONObject f = new JSONObject();
        f.put("content", "Buy cheap coins here");
        f.put("isRecomm", 1);
        JSONObject post = Community.server().add("dynamic", Community.user("Spammer"), f);
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Buy cheap coins here");
        Activity report = reportFromMore(app, detail);
        ProfileSteps.type(app, R.id.report_content, "Selling coins");
        report.findViewById(R.id.commit).performClick();
        // A report without a reason shows the report_custom_reason tip and is not sent.
        assertEquals(report.getString(R.string.report_custom_reason), ProfileSteps.lastTip());

        report.findViewById(R.id.view_report_custom).performClick();
        ProfileSteps.tapText(app, report.getResources().getStringArray(R.array.array_core_userreport)[1]);
        assertNull(app.screen(), AppDriver.dialog());     // the reasons close on the choice
        report.findViewById(R.id.commit).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> reportBy(me) != null, 8000));
        assertEquals("Selling coins", reportBy(me).getString("content"));
        // The report's key is the reported post's id.
        assertEquals(post.getLongValue("id"), reportBy(me).getLongValue("key"));
    }

    @Test
    public void aUserReportedFromTheChatWithTheFirstReasonReachesTheServer() {
        // Registers the user who will be reported, and her uid is kept to compare with the
        // report's key.
        long her = com.raldedor.packet.Accounts.registered(2, "Pushy Pam").getLongValue("uid");
        AppDriver app = ProfileSteps.launchSignedIn();
        long me = ProfileSteps.me.getLongValue("uid");
        // Opens the chat with her through the open_chat deep link, passing only her uid with an
        // empty name.
        com.torleto.client.tools.TextTagContext.DeepLinkRouter.navigate(app.top(),
                com.torleto.client.tools.TextTagContext.ServerTag.open_chat, com.torleto.client.uiBase.IntentFactory.uidWithEmptyNameIntent(her));
        assertTrue(app.waitUntil(() -> app.top() instanceof com.torleto.client.ui.activity.UiChating, 5000));
        Activity chat = app.top();
        app.run(1000);
        Activity report = reportFromMore(app, chat);
        ProfileSteps.type(app, R.id.report_content, "Keeps asking for money");
        // Reads the prompt the page shows before any reason is picked. The reason list starts with
        // this same text.
        String prompt = ((android.widget.TextView) report.findViewById(R.id.view_report_custom_content)).getText().toString();
        report.findViewById(R.id.view_report_custom).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null, 3000));
        android.widget.ListView reasons = AppDriver.dialog().findViewById(R.id.widgetwview_dialog_drift_list_menu);
        // the list opens with the prompt the page shows, which is no reason; the first reason follows it
        assertEquals(prompt, ((android.widget.TextView) reasons.getChildAt(0).findViewById(R.id.dialog_list_item_one_text)).getText().toString());
        // Taps position 1, the first real reason, and the server stores it as type 1.
        reasons.performItemClick(reasons.getChildAt(1), 1, reasons.getItemIdAtPosition(1));
        report.findViewById(R.id.commit).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> reportBy(me) != null, 8000));
        assertEquals(1, reportBy(me).getIntValue("type"));
        // For a user report, the key is the reported user's uid.
        assertEquals(her, reportBy(me).getLongValue("key"));
    }
}
