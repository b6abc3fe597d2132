/*
 * Part of the backend stand-in (see Backend): home user lists, ranks, guard relations, sign-in, tasks and rewards (issue: main tabs).
 * The lists answer from the users stored in Backend.users (the app's own keys: uid, nickName, headerUrl, sex, ...).
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class SocialEndpoints implements Backend.Module {

    static final int PAGE = 20;
    /** Keys of a stored user that are not shown to others. */
    static final String[] PRIVATE = {"phone", "pwd", "imToken", "authToken", "regStep"};

    @Override
    public void register(Backend b) {
        b.on("/apps/social/getCategoryUserList.php", req -> categoryUsers(b, req));
        b.on("/apps/social/getRecommbyUserList.php", req -> recommendUsers(b, req));
    }

    /* ---- users as the lists show them ---- */

    /** The user of the request's session, or null when the request carries none. */
    static JSONObject caller(Backend b, Req req) {
        Long uid = b.tokens.get(req.header("TOKEN"));
        return uid == null ? null : b.users.get(uid);
    }

    /** A stored user as another user sees it. */
    static JSONObject card(JSONObject u) {
        JSONObject c = new JSONObject(new java.util.LinkedHashMap<>(u));
        for (String k : PRIVATE) {
            c.remove(k);
        }
        c.put("age", age(u));
        for (String k : new ArrayList<>(c.keySet())) {
            if (k.startsWith("third_")) {
                c.remove(k);
            }
        }
        return c;
    }

    /** The users other than the caller that pass the filter, the most recently active first. */
    static List<JSONObject> others(Backend b, Req req, Predicate<JSONObject> filter) {
        JSONObject me = caller(b, req);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : b.users.values()) {
            if ((me == null || !u.getLong("uid").equals(me.getLong("uid"))) && u.getIntValue("regStep") == 0 && filter.test(u)) {
                list.add(card(u));
            }
        }
        list.sort(Comparator.comparingLong((JSONObject u) -> u.getLongValue("loginAt")).thenComparingLong(u -> u.getLongValue("uid")).reversed());
        return list;
    }

    /** One page of the list, from the offset the app sent (encoded). */
    static JSONObject page(List<JSONObject> items, Req req) {
        long offset = req.decodedLong("offset", 0);
        return Backend.list(items.subList((int) Math.min(offset, items.size()), items.size()), 1, PAGE);
    }

    /* ---- endpoints ---- */

    /**
     * A category's users (method: comm the recent list, new the newest, voice those with a voice
     * intro, video those who take video calls, hot the most charming first, excellent the ones
     * marked as such (userQuality); any other the recent list); sex, when sent, is the
     * caller's, and the list holds the other sex.
     */
    static Object categoryUsers(Backend b, Req req) {
        String method = req.param("method", "comm");
        int sex = req.intParam("sex", 0);
        List<JSONObject> list = others(b, req, u -> (sex <= 0 || u.getIntValue("sex") != sex)
                && (!"voice".equals(method) || u.get("signMedia") != null)
                && (!"video".equals(method) || u.getIntValue("talkVideoStatus") > 0)
                && (!"excellent".equals(method) || u.getIntValue("userQuality") > 0));
        if ("new".equals(method)) {
            list.sort(Comparator.comparingLong((JSONObject u) -> u.getLongValue("uid")).reversed());
        } else if ("hot".equals(method)) {
            list.sort(Comparator.comparingLong((JSONObject u) -> u.getLongValue("charmValue")).reversed());
        }
        return page(list, req);
    }

    /**
     * The "all" list, with the filter the user picked: sex (-1 any), age range, VIP, verified
     * (auth) and real-person (realAuth) accounts, call type (1 voice, 2 video), the caller's area.
     */
    static Object recommendUsers(Backend b, Req req) {
        int ageS = req.intParam("ageS", 0), ageE = req.intParam("ageE", 0);
        int sex = req.intParam("sex", -1), chatType = req.intParam("chatType", 0);
        return page(others(b, req, u -> (sex <= 0 || u.getIntValue("sex") == sex)
                && (ageS <= 0 || age(u) >= ageS) && (ageE <= 0 || age(u) <= ageE)
                && (req.intParam("isVip", 0) <= 0 || u.getIntValue("vipGrade") > 0)
                && (req.intParam("auth", 0) <= 0 || u.getIntValue("realStatus") == 1 || u.getIntValue("realStatus") == 3)
                && (req.intParam("realAuth", 0) <= 0 || u.getIntValue("realStatus") == 1)
                && (chatType != 1 || u.getIntValue("talkVoiceStatus") > 0)
                && (chatType != 2 || u.getIntValue("talkVideoStatus") > 0)
                && (req.intParam("areaId", 0) <= 0 || req.param("areaId").equals(u.getString("areaId")))), req);
    }

    static int age(JSONObject u) {
        String birthday = u.getString("birthday");
        if (birthday == null || birthday.length() < 4) {
            return 0;
        }
        return java.time.Year.now().getValue() - Integer.parseInt(birthday.substring(0, 4));
    }
}
