/*
 * Part of the backend stand-in (see Backend): the app's settings, which the splash loads at the
 * start (ConfigService.loadSettings).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConfigEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
        b.on("/apps/core/main.php", req -> settings(b, req));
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
        return r;
    }
}
