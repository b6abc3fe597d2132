/*
 * Part of the backend stand-in (see Backend): background jobs: online time, logs, updates, shares.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SystemEndpoints implements Backend.Module {

    /** Crash reports the app sent (debugBack): {debug, body}. */
    public static final List<JSONObject> crashReports = new CopyOnWriteArrayList<>();
    /** Log files uploaded to the backup host: {username, log}. */
    public static final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    /**
     * The online-time settings the server hands the app ("on|rank|memberType|maxDuration|interval",
     * OnlineDurationManager); "" (off) unless set.
     */
    public static volatile String onlineTime = "";
    /** The online time each user's app reported: uid -> ["start:length|gap:length...", ...]. */
    public static final Map<Long, List<String>> online = new ConcurrentHashMap<>();

    /** The words the server's settings add to the app's word filters (full list; the light list is kept empty). */
    public static final List<String> sensitiveWords = new CopyOnWriteArrayList<>();

    /** The settings' "sensitiveFilter" object. */
    static JSONObject sensitiveFilter() {
        JSONObject f = new JSONObject();
        f.put("status", 1);
        f.put("list", new JSONArray(new ArrayList<Object>(sensitiveWords)));
        f.put("list2", new JSONArray());
        f.put("list3", new JSONArray());
        f.put("version", String.valueOf(sensitiveWords.hashCode()));
        return f;
    }

    /** The newest release the server offers ({version, msg, force} and the package bytes "apk"), or null. */
    public static volatile JSONObject release;

    /**
     * The settings' "upgrate" object: status 1 (or 2 when forced) when the stored release is newer
     * than the version the app names in its User-Agent ("Version/x.y"), else 0.
     */
    static JSONObject upgrade(Backend b, Req req) {
        JSONObject u = new JSONObject();
        JSONObject r = release;
        String ua = req.header("User-Agent");
        int at = ua.indexOf("Version/");
        String version = at < 0 ? "0" : ua.substring(at + 8).split("[;)]")[0].trim();
        if (r == null || compareVersions(r.getString("version"), version) <= 0) {
            u.put("status", 0);
            return u;
        }
        u.put("status", r.getBooleanValue("force") ? 2 : 1);
        u.put("msg", r.getString("msg"));
        u.put("version", r.getString("version"));
        u.put("downurl", "https://" + b.host() + "/apps/download/packet.apk?v=" + r.getString("version"));
        u.put("length", ((byte[]) r.get("apk")).length);
        return u;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * The share page the app shows in its web page (WebPage 21): for the user its wapSid names, an
     * invitation to share to the board ("app") and one to send by SMS, as the app's own links
     * (invite_app) that the page's taps hand to the app.
     */
    static byte[] sharePage(Backend b, Req req) throws Backend.Fail {
        String[] sid = Req.decode(req.param("wapSid", ""), "").split("#");
        Long uid = sid.length > 2 ? b.tokens.get(sid[2]) : null;
        if (uid == null || !String.valueOf(uid).equals(sid[1])) {
            throw new Backend.Fail(888, "session expired", 888);
        }
        JSONObject user = b.users.get(uid);
        String invite = "https://" + b.host() + "/webs/dc/invite.php?code=" + uid;
        String common = "&url=" + enc(invite) + "&title=" + enc(user.getString("nickName") + " invites you")
                + "&resume=" + enc("Chat and meet new friends") + "&content=" + enc("Invite code {InviteCode}");
        String html = "<html><body>"
                + "<a href=\"doutui://invite_app?type=app" + common + "&sms=\">Invite friends</a>"
                + "<a href=\"doutui://invite_app?type=sms" + common + "&sms=" + enc("Join me, invite code " + uid + ": " + invite) + "\">By SMS</a>"
                + "</body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Override
    public void register(Backend b) {
        b.on("/webs/dc/shareApp.php", req -> sharePage(b, req));
        // a ticket for a chat message's picture (a location's map shot), uploaded like any other file
        b.on("/apps/core/getInterimMedia.php", req -> {
            b.requireUser(req);
            return AccountEndpoints.uploadTicket(b);
        });
        b.on("/apps/core/updateWorkAt.php", req -> {
            JSONObject user = b.requireUser(req);
            byte[] zipped = Base64.getMimeDecoder().decode(req.param("list", ""));
            String list = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
            online.computeIfAbsent(user.getLong("uid"), k -> new CopyOnWriteArrayList<>()).addAll(JSON.parseArray(list, String.class));
            return new JSONObject();
        });
        b.on("/apps/core/upgrate.php", req -> {
            JSONObject r = new JSONObject();
            r.put("upgrate", upgrade(b, req));
            return r;
        });
        b.on("/apps/download/packet.apk", req -> {
            JSONObject r = release;
            if (r == null) {
                throw new Backend.Fail(404, "no release", 404);
            }
            return r.get("apk");
        });
        b.on("/apps/core/debugBack.php", req -> {
            JSONObject report = new JSONObject();
            report.put("debug", req.intParam("debug", 0));
            report.put("body", req.param("body", ""));
            crashReports.add(report);
            return null;
        });
        b.on("/im_api/log_upload.php", req -> {
            byte[] log = req.files.get("log");
            if (log == null || log.length == 0) {
                throw new Backend.Fail(400, "no log");
            }
            JSONObject upload = new JSONObject();
            upload.put("username", req.param("username", ""));
            // the app sends the log's tail gzipped (ZipUtils.copyMediaToCache)
            if (log.length > 2 && (log[0] & 0xff) == 0x1f && (log[1] & 0xff) == 0x8b) {
                log = new GZIPInputStream(new ByteArrayInputStream(log)).readAllBytes();
            }
            upload.put("log", new String(log, StandardCharsets.UTF_8));
            logs.add(upload);
            return null;
        });
    }

    @Override
    public void reset() {
        release = null;
        onlineTime = "";
        sensitiveWords.clear();
        online.clear();
        crashReports.clear();
        logs.clear();
    }
}
