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

/** Reporting a post, from its menu on the dynamic's page. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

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

    @Test
    public void aReportWithAReasonAndTextReachesTheServerButNotWithoutAReason() {
        long me = Community.signIn("Rita");
        JSONObject f = new JSONObject();
        f.put("content", "Buy cheap coins here");
        f.put("isRecomm", 1);
        JSONObject post = Community.server().add("dynamic", Community.user("Spammer"), f);
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Buy cheap coins here");
        Community.click(detail, R.id.bar_title_action_more);
        app.run(300);
        Community.clickText(app, detail.getString(R.string.menu_report));
        assertTrue(app.waitUntil(() -> app.top() != detail && app.top().findViewById(R.id.report_content) != null, 5000));
        Activity report = app.top();
        ProfileSteps.type(app, R.id.report_content, "Selling coins");
        report.findViewById(R.id.commit).performClick();
        assertEquals(report.getString(R.string.report_custom_reason), ProfileSteps.lastTip());

        report.findViewById(R.id.view_report_custom).performClick();
        ProfileSteps.tapText(app, report.getResources().getStringArray(R.array.array_core_userreport)[1]);
        assertNull(app.screen(), AppDriver.dialog());     // the reasons close on the choice
        report.findViewById(R.id.commit).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> reportBy(me) != null, 8000));
        assertEquals("Selling coins", reportBy(me).getString("content"));
        assertEquals(post.getLongValue("id"), reportBy(me).getLongValue("key"));
    }
}
