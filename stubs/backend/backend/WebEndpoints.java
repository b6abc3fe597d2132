/*
 * Part of the backend stand-in (see Backend): the fixed web pages that the app's WebPage opens by
 * number, each at its own path (the bill and the share page live with the wallet and the shares):
 * the content pages with their title, the user's level, daily tasks (also the task center) and
 * points (the points shop) from the stored state, the VIP privilege that the
 * page's id names.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

public class WebEndpoints implements Backend.Module {

    /** Each content page's path and title. */
    static final String[][] PAGES = {
            {"/webs/dc/userAgreement.php", "User agreement"},
            {"/webs/help/help.php", "Help"},
            {"/webs/dc/rechargeRemark.php", "About recharging"},
            {"/webs/dc/memberAgreement.php", "Member agreement"},
            {"/webs/dc/contact.php", "Contact us"},
            {"/webs/dc/introduction.php", "Features"},
            {"/webs/dc/goldBeanDescribe.php", "About coins"},
            {"/webs/dc/extractProfitDescribe.php", "About withdrawals"},
            {"/webs/dc/userDisclaimer.php", "Disclaimer"},
            {"/web/base/notice.php", "Notice"},
            {"/webs/dc/openVipRemark.php", "About VIP"},
            {"/webs/dc/userLevelRemark.php", "About levels"},
            {"/webs/dc/vipYearRemark.php", "About yearly VIP"},
            {"/webs/paperPublishRule.php", "Publishing rules"},
            {"/webs/dc/seekGoddree.php", "Find a goddess"},
            {"/webs/dc/femaleRight.php", "How to earn"},
            {"/webs/help/UserSignInRemark.php", "About signing in"},
            {"/webs/dc/userDynamicExp.php", "Dynamic rules"},
            {"/webs/help/UserGuardRemark.php", "About guards"},
            {"/webs/help/talkCallMissTip.php", "Missed calls"},
            {"/webs/paperOriginal.php", "Original content statement"},
            {"/webs/rank/giftWeekStart.php", "Gift stars of the week"},
            {"/webs/tags/userTagIndex1.php", "Apps"},
            {"/webs/tags/userTagIndex2.php", "Apps"},
            {"/webs/tags/userTagIndex3.php", "Apps"},
            {"/webs/tags/userTagIndex4.php", "Apps"},
            {"/webs/user/specification.php", "User rules"},
            {"/webs/dc/disclaimer.php", "Privacy policy"},
            {"/webs/user/userGmCenter.php", "Game center"},
            {"/webs/user/setSocial.php", "Making friends"},
            {"/webs/activitys/anchor_apply/index.php", "Become an anchor"},
    };

    @Override
    public void register(Backend b) {
        for (String[] page : PAGES) {
            b.on(page[0], req -> html(page[1], ""));
        }
        b.on("/webs/wallet/showVipPrivilegItemInfo.php", req -> {
            long id = req.decodedLong("id", 0);
            if (id < 1 || id > PayEndpoints.PRIVILEGES.length) {
                throw new Backend.Fail(404, "No such privilege");
            }
            return html("VIP privilege", "<p>" + PayEndpoints.PRIVILEGES[(int) id - 1] + "</p>");
        });
        b.on("/webs/user/userLeveInfo.php", req -> {
            user(b, req);
            JSONObject u = b.users.get(req.decodedLong("key", 0));
            if (u == null) {
                throw new Backend.Fail(100035, "no such user");
            }
            return html("Level", "<p>" + u.getString("nickName") + ": level " + u.getIntValue("level")
                    + ", " + u.getIntValue("expValue") + " points</p>");
        });
        b.on("/webs/user/userRoutineTask.php", req -> html("Daily tasks", tasks(user(b, req))));
        b.on("/webs/user/userRobRoutineTask.php", req -> html("Task center", tasks(user(b, req))));
        b.on("/webs/mall/jifenIndex.php", req -> {
            JSONObject u = user(b, req);
            return html("Points shop", "<p>" + u.getString("nickName") + ": " + u.getIntValue("goldValue") + " points</p>");
        });
    }

    /** The user's daily tasks and how far the user got today, as a list. */
    static String tasks(JSONObject me) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Object o : ((JSONObject) SocialEndpoints.tasks(me)).getJSONArray("list")) {
            JSONObject t = (JSONObject) o;
            sb.append("<li>").append(t.getString("taskName")).append(" ").append(t.getIntValue("current"))
                    .append("/").append(t.getIntValue("maxLimit")).append(", ").append(t.getIntValue("goldBean"))
                    .append(" coins</li>");
        }
        return sb.append("</ul>").toString();
    }

    /** The user the page's wapSid ("net#uid#session#screen" in the client encoding) names, or HTTP 888. */
    static JSONObject user(Backend b, Req req) throws Backend.Fail {
        String[] sid = Req.decode(req.param("wapSid", ""), "").split("#");
        if (sid.length < 3 || !String.valueOf(b.tokens.get(sid[2])).equals(sid[1])) {
            throw new Backend.Fail(888, "session expired", 888);
        }
        return b.users.get(Long.parseLong(sid[1]));
    }

    static byte[] html(String title, String body) {
        return ("<html><head><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }
}
