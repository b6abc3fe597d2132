/*
 * Part of the backend stand-in (see Backend): the app's settings, which the splash loads at the start
 * (ConfigService.loadSettings), and the ad slots it asks for after them (ConfigService.requestConfig).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConfigEndpoints implements Backend.Module {

    /**
     * What an operator of the server sets of the settings, sent as set (none by default: the app
     * keeps its own defaults): manTalkPay (1: a man may pay for the calls women make to him),
     * rankDisplay (1: day, week and month ranks; 2: also the god ranks), userListStyle (the
     * community tab's list: 1 new, 2 popularity, 3 audio, 4 video, 6 small square, else grid),
     * videoResolution (480, 720), makeFriend (1: the settings' make-friend entry), privilegeCoins,
     * chatConfig ("type|limit|free|offset|expire|privilege|interval"), talkLevel (the lowest rank at
     * which a woman takes paid talk), talkNeeds ("realName|normalHeader|photos|appLevel"),
     * loginStatus ("showRest|onlineSeconds|recentSeconds"), remindSettings (seven fields; the
     * sixth, 1 or 3, prompts a new chat partner, the seventh: 1 women, 2 everyone), jifenMall (1:
     * the wallet's points-shop entry), rechargeAdTip and vipHint (the payment dialog's recharge tip
     * and VIP hint).
     */
    public static final JSONObject settings = new JSONObject();
    /** The ad slots an operator set, by name (splash: {status, url, link, time, count}); none by default. */
    public static final JSONObject adSlots = new JSONObject();

    @Override
    public void register(Backend b) {
        b.on("/apps/core/main.php", req -> settings(b, req));
        b.on("/apps/ad/getList.php", req -> (JSONObject) adSlots.clone());
    }

    @Override
    public void reset() {
        settings.clear();
        adSlots.clear();
    }

    static JSONObject settings(Backend b, Req req) {
        JSONObject r = new JSONObject();
        // the category lists come with each start: the topic types
        r.put("update", 1);
        r.put("coterieList", CommunityEndpoints.COTERIES);
        r.put("transRate", 0.1);
        r.put("taxRate", 0.2);
        r.put("payRate", 10);
        r.put("transMin", 100);
        r.put("upgrate", SystemEndpoints.upgrade(b, req));
        r.put("onlineTime", SystemEndpoints.onlineTime);
        r.put("sensitiveFilter", SystemEndpoints.sensitiveFilter());
        // the home header's function buttons: soul match, meet men, meet women, meet new users, ranks, tasks
        r.put("funBtns", new JSONArray(java.util.Arrays.asList(1, 2, 3, 4, 5, 6)));
        // the API hosts, in the WorkEngine stand-in's encoding: this server
        JSONObject domain = new JSONObject();
        JSONArray hosts = new JSONArray();
        hosts.add(Req.encode(b.host(), ""));
        domain.put("hosts", hosts);
        r.put("domain", domain);
        r.putAll(settings);
        return r;
    }
}
