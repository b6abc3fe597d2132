/*
 * Part of the backend stand-in (see Backend): profiles, relations, settings, safety, feedback and reports.
 *
 * A user's profile fields live on the user (Backend.users) under the keys the app sends and reads:
 * nickName, headerUrl, sex, birthday, areaId, userSign, hobby, remark, height, weight, revenue,
 * emotionState, trystState, edu, bust, sexCup, occuId, occuName, carInfo, tags, talkTags (ids joined
 * by commas), signMedia {url, duration}, the call settings (talkName, talkVoiceStatus,
 * talkVoiceMoney, talkVideoStatus, talkVideoMoney, chatCharge), disturb, beeCome, spreadUid, cpCoverUrl
 * and the safety states (phoneStatus, idCardStatus, fullName, idCard, idCardPic, idCardBackPic,
 * aliAuthStatus, aliAuthCode, realUserlStatus, realPic, moneyPwd). Relations, praise and what users
 * sent (feedback) are kept here.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfileEndpoints implements Backend.Module {

    static final int PAGE = 20;
    /** Relation flags a user sets on another: model name -> key of the flag. */
    static final String[] RELATIONS = {"follow", "black", "dynamicMe", "dynamic", "disturb", "invisible"};
    /** The profile fields setInfo.php takes as they are sent. */
    static final String[] INFO_FIELDS = {"nickName", "userSign", "hobby", "remark", "areaId", "birthday", "occuId",
            "occuName", "height", "weight", "revenue", "emotionState", "trystState", "edu", "carInfo", "bust", "sexCup",
            "tags", "talkTags", "beeCome", "disturb"};

    /** from uid -> to uid -> {follow, black, ..., updateAt}. */
    public static final Map<Long, Map<Long, JSONObject>> relations = new ConcurrentHashMap<>();
    /** uid -> the users who praised them. */
    public static final Map<Long, Set<Long>> praises = new ConcurrentHashMap<>();
    /** uid -> the users who looked at their profile -> when (seconds). */
    public static final Map<Long, Map<Long, Long>> visits = new ConcurrentHashMap<>();
    /** Feedback and complaints users sent: {uid, type, content, phone, ..., mediaList}. */
    public static final List<JSONObject> feedbacks = new CopyOnWriteArrayList<>();

    @Override
    public void register(Backend b) {
        b.on("/apps/user/getInfoDetails.php", req -> profile(b, req, b.requireUser(req), req.decodedLong("key", 0)));
        b.on("/apps/user/getUserBaseInfo.php", req -> profile(b, req, b.requireUser(req), req.decodedLong("key", 0)));
        b.on("/apps/user/getBaseInfo.php", req -> {
            JSONObject me = b.requireUser(req);
            return profile(b, req, me, me.getLongValue("uid"));
        });
        b.on("/apps/user/getUserSafeAuth.php", req -> safeAuth(b.requireUser(req)));
        b.on("/apps/user/setPraise.php", req -> {
            JSONObject me = b.requireUser(req);
            JSONObject to = other(b, req.decodedLong("key", 0));
            Set<Long> by = praises.computeIfAbsent(to.getLongValue("uid"), k -> ConcurrentHashMap.newKeySet());
            if (Boolean.parseBoolean(req.param("status"))) {
                by.add(me.getLongValue("uid"));
            } else {
                by.remove(me.getLongValue("uid"));
            }
            return null;
        });
        b.on("/apps/user/setRelationUser.php", req -> {
            JSONObject me = b.requireUser(req);
            JSONObject to = other(b, req.decodedLong("toUid", 0));
            String model = req.param("model", "");
            JSONObject r = relation(me.getLongValue("uid"), to.getLongValue("uid"));
            if ("updateInfo".equals(model)) {
                for (String k : new String[]{"nickName", "phone", "remark"}) {
                    if (req.param(k) != null) {
                        r.put(k, req.param(k));
                    }
                }
            } else if (List.of(RELATIONS).contains(model)) {
                r.put(model, Boolean.parseBoolean(req.param("status")));
            } else {
                throw new Backend.Fail(100020, "unknown relation " + model);
            }
            r.put("updateAt", System.currentTimeMillis() / 1000);
            return null;
        });
        b.on("/apps/user/getRelationUserList.php", req -> relationList(b, req));
        b.on("/apps/user/setInfo.php", req -> {
            JSONObject me = b.requireUser(req);
            if (req.param("nickName") != null && req.param("nickName").trim().isEmpty()) {
                throw new Backend.Fail(100010, "nickname is empty");
            }
            for (String k : INFO_FIELDS) {
                if (req.param(k) != null) {
                    me.put(k, req.param(k));
                }
            }
            return null;
        });
        b.on("/apps/user/setChatTalkInfo.php", req -> {
            JSONObject me = b.requireUser(req);
            String[][] keys = {{"name", "talkName"}, {"voiceOnline", "talkVoiceStatus"}, {"voiceMoney", "talkVoiceMoney"},
                    {"videoOnline", "talkVideoStatus"}, {"videoMoney", "talkVideoMoney"}, {"chatCharge", "chatCharge"}};
            for (String[] k : keys) {
                if (req.param(k[0]) != null) {
                    me.put(k[1], k[0].equals("name") ? req.param(k[0]) : (Object) req.intParam(k[0], 0));
                }
            }
            return null;
        });
        b.on("/apps/core/getVirtualConfig.php", req -> {
            JSONObject r = new JSONObject();
            r.put("talk_voice", tiers(0, 10, 20, 50));
            r.put("talk_video", tiers(0, 20, 50, 100));
            r.put("chat", tiers(0, 1, 2, 5));
            return r;
        });
        b.on("/apps/tags/getSysList.php", req -> {
            JSONObject r = new JSONObject();
            r.put("list", tagCatalog(req.param("model", "user")));
            return r;
        });
        b.on("/apps/tags/getUserList.php", req -> {
            long tid = req.decodedLong("tid", 0);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject u : b.users.values()) {
                if (tid == 0 || hasTag(u.getString("tags"), tid) || hasTag(u.getString("talkTags"), tid)) {
                    JSONObject card = card(u);
                    card.put("updateAt", u.getLongValue("uid"));
                    found.add(card);
                }
            }
            found.sort(Comparator.comparingLong(u -> u.getLongValue("uid")));
            return Backend.list(found, (int) req.decodedLong("offset", 0) / PAGE + 1, PAGE);
        });
        b.on("/apps/core/userBindSpread.php", req -> {
            JSONObject me = b.requireUser(req);
            String key = req.decoded("key");
            JSONObject inviter = null;
            for (JSONObject u : b.users.values()) {
                if (key != null && (key.equals(u.getString("uid")) || key.equals(u.getString("inviteCode")))) {
                    inviter = u;
                }
            }
            if (inviter == null || inviter == me) {
                throw new Backend.Fail(100030, "no such invitation code");
            }
            if (me.getString("spreadUid") != null) {
                throw new Backend.Fail(100031, "an invitation code is bound already");
            }
            me.put("spreadUid", inviter.getString("uid"));
            return null;
        });
        b.on("/apps/social/getCpInfo.php", req -> {
            JSONObject me = b.requireUser(req);
            JSONObject r = new JSONObject();
            r.put("cpCoverUrl", me.getString("cpCoverUrl"));
            r.put("cpVideoUrl", me.getString("cpVideoUrl"));
            r.put("cpSoundUrl", me.getString("cpSoundUrl"));
            r.put("cpStatus", me.getIntValue("cpStatus"));
            return r;
        });
        b.on("/apps/system/about.php", req -> {
            JSONObject r = new JSONObject();
            r.put("content", "Packet: make friends, chat and call.");
            return r;
        });
        b.on("/apps/user/setPwd.php", req -> {
            JSONObject me = b.requireUser(req);
            String oldPwd = req.decoded("oldPwd");
            if (oldPwd == null || !oldPwd.equals(me.getString("pwd"))) {
                throw new Backend.Fail(100001, "wrong password");
            }
            checkSms(me.getString("phone"), req.param("code"));
            me.put("pwd", req.decoded("pwd"));
            AccountEndpoints.smsCodes.remove(me.getString("phone"));
            return AccountEndpoints.session(b, me);
        });
        Backend.Handler bindThirdPhone = b.route("/apps/user/setBind.php");
        b.on("/apps/user/setBind.php", req -> {
            String model = req.param("model", "");
            if (!"phone".equals(model) && !"accountpwd".equals(model)) {
                return bindThirdPhone.handle(req);
            }
            // the money password is set with the login password, the phone is changed with the money password;
            // the SMS code goes to the phone bound now
            JSONObject me = b.requireUser(req);
            String pwd = req.decodedUser("pwd");
            if (pwd == null || !pwd.equals(me.getString("accountpwd".equals(model) ? "pwd" : "moneyPwd"))) {
                throw new Backend.Fail(100001, "wrong password");
            }
            String value = req.decodedUser("bindValue");
            checkSms(me.getString("phone"), req.param("code"));
            if ("phone".equals(model)) {
                JSONObject other = b.userByField("phone", value);
                if (other != null && other != me) {
                    throw new Backend.Fail(100002, "the phone is bound to another account");
                }
            }
            AccountEndpoints.smsCodes.remove(me.getString("phone"));
            me.put("accountpwd".equals(model) ? "moneyPwd" : "phone", value);
            return null;
        });
        b.on("/apps/user/setSaftAliAuthReceivable.php", req -> {
            JSONObject me = b.requireUser(req);
            if (me.getIntValue("idCardStatus") != 1) {
                throw new Backend.Fail(100050, "verify your identity first");
            }
            String account = req.decoded("aliAuthCode");
            if (account == null || account.trim().isEmpty()) {
                throw new Backend.Fail(100051, "no Alipay account");
            }
            me.put("aliAuthCode", account);
            me.put("aliAuthStatus", 2);
            return null;
        });
        b.on("/apps/user/setSaftIDCardAuth.php", req -> {
            JSONObject me = b.requireUser(req);
            if (req.intParam("step", 1) == 1) {
                return AccountEndpoints.uploadTicket(b);
            }
            String[] keys = {"fullName", "idCard", "idCardPic", "idCardBackPic"};
            for (String k : keys) {
                if (req.decoded(k) == null || req.decoded(k).isEmpty()) {
                    throw new Backend.Fail(100052, "missing " + k);
                }
            }
            for (String k : keys) {
                me.put(k, req.decoded(k));
            }
            me.put("idCardStatus", 2);
            return new JSONObject();
        });
        b.on("/apps/user/setHeader.php", req -> {
            JSONObject me = b.requireUser(req);
            // step 1: an upload ticket; step 2: the uploaded picture's url becomes the avatar
            if (req.intParam("step", 1) == 1) {
                return AccountEndpoints.uploadTicket(b);
            }
            if (req.param("url", "").isEmpty()) {
                throw new Backend.Fail(100054, "no picture");
            }
            me.put("headerUrl", req.param("url"));
            return new JSONObject();
        });
        b.on("/apps/user/setSignSound.php", req -> {
            JSONObject me = b.requireUser(req);
            // step 1: an upload ticket; step 2: mediaSign is "uid@url" of the uploaded clip
            if (req.intParam("step", 1) == 1) {
                return AccountEndpoints.uploadTicket(b);
            }
            String sign = req.decodedUser("mediaSign");
            String prefix = me.getLongValue("uid") + "@";
            if (sign == null || !sign.startsWith(prefix) || sign.length() == prefix.length()) {
                throw new Backend.Fail(100055, "no voice");
            }
            JSONObject media = new JSONObject();
            media.put("url", sign.substring(prefix.length()));
            media.put("duration", req.intParam("duration", 0));
            me.put("signMedia", media);
            return new JSONObject();
        });
        b.on("/apps/user/setSaftRealUserAuth.php", req -> {
            JSONObject me = b.requireUser(req);
            if (req.intParam("step", 1) == 1) {
                return AccountEndpoints.uploadTicket(b);
            }
            if (req.param("realPic", "").isEmpty()) {
                throw new Backend.Fail(100053, "no photo");
            }
            me.put("realPic", req.param("realPic"));
            me.put("realUserlStatus", 2);
            return new JSONObject();
        });
        b.on("/apps/core/userFreeBack.php", req -> {
            JSONObject me = b.requireUser(req);
            int step = req.intParam("step", 3);
            JSONObject out = new JSONObject();
            if (step == 2) {
                // the pictures of the feedback sent at step 1
                long id = req.decodedLong("id", 0);
                for (JSONObject f : feedbacks) {
                    if (f.getLongValue("id") == id && f.getLongValue("uid") == me.getLongValue("uid")) {
                        f.put("mediaList", req.param("mediaList"));
                        out.put("id", id);
                        return out;
                    }
                }
                throw new Backend.Fail(100041, "no such feedback");
            }
            if (step == 1) {
                out = AccountEndpoints.uploadTicket(b);
            } else if (req.param("content", "").trim().isEmpty()) {
                throw new Backend.Fail(100040, "the feedback is empty");
            }
            JSONObject f = new JSONObject();
            f.put("id", step == 1 ? out.getLongValue("id") : b.ids.incrementAndGet());
            f.put("uid", me.getLongValue("uid"));
            f.put("type", req.intParam("type", 0));
            for (String k : new String[]{"content", "phone", "qq", "weixin", "contact"}) {
                f.put(k, req.param(k));
            }
            feedbacks.add(f);
            out.put("id", f.getLongValue("id"));
            return out;
        });
        b.on("/apps/system/freeback.php", req -> {
            if (req.param("body", "").trim().isEmpty()) {
                throw new Backend.Fail(100040, "the feedback is empty");
            }
            JSONObject f = new JSONObject();
            f.put("body", req.param("body"));
            f.put("qq", req.param("qq"));
            f.put("contact", req.param("contact"));
            feedbacks.add(f);
            return null;
        });
    }

    @Override
    public void reset() {
        relations.clear();
        praises.clear();
        visits.clear();
        feedbacks.clear();
    }

    /* ---- profiles ---- */

    static JSONObject other(Backend b, long uid) throws Backend.Fail {
        JSONObject u = b.users.get(uid);
        if (u == null) {
            throw new Backend.Fail(100035, "no such user");
        }
        return u;
    }

    public static JSONObject relation(long from, long to) {
        return relations.computeIfAbsent(from, k -> new ConcurrentHashMap<>()).computeIfAbsent(to, k -> new JSONObject());
    }

    static boolean flag(long from, long to, String model) {
        Map<Long, JSONObject> m = relations.get(from);
        return m != null && m.containsKey(to) && m.get(to).getBooleanValue(model);
    }

    /** What the lists show of a user (UserParser.fillUserCard / fillUserInfo). */
    static JSONObject card(JSONObject u) {
        JSONObject c = new JSONObject();
        for (String k : new String[]{"uid", "nickName", "headerUrl", "sex", "birthday", "userSign"}) {
            c.put(k, u.get(k));
        }
        c.put("level", u.getIntValue("level"));
        c.put("expValue", u.getIntValue("expValue"));
        return c;
    }

    static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The profile (userInfo) as UserDetailParser reads it, and the viewer's relation to the user. */
    static JSONObject profile(Backend b, Req req, JSONObject me, long uid) throws Backend.Fail {
        JSONObject u = other(b, uid);
        long self = me.getLongValue("uid");
        JSONObject info = new JSONObject();
        info.putAll(u);
        info.remove("pwd");
        info.remove("moneyPwd");
        info.remove("authToken");
        info.remove("imToken");
        info.put("age", age(u.getString("birthday")));
        info.put("fansNum", count(uid, "follow", false));
        info.put("followNum", count(uid, "follow", true));
        info.put("praiseNum", praises.getOrDefault(uid, Set.of()).size());
        info.put("tags", tagList(u.getString("tags"), "user"));
        info.put("talkTags", tagList(u.getString("talkTags"), "talk"));
        if (u.get("talkVoiceStatus") == null) {
            info.put("talkVoiceStatus", 0);
        }
        for (String k : new String[]{"vipGrade", "vipLevel", "vipYear", "vipStatus", "level", "expValue"}) {
            info.put(k, u.getIntValue(k));
        }
        info.put("userState", 1);
        info.put("onlineStatus", 1);
        info.put("loginAt", System.currentTimeMillis() / 1000);
        info.put("saftAuthInfo", safeAuth(u));
        JSONObject r = new JSONObject();
        r.put("userInfo", info);
        if (uid != self) {
            visits.computeIfAbsent(uid, k -> new ConcurrentHashMap<>()).put(self, System.currentTimeMillis() / 1000);
            JSONObject rel = new JSONObject();
            rel.put("isFollow", flag(self, uid, "follow") ? 1 : 0);
            rel.put("isBlack", flag(self, uid, "black") ? 1 : 0);
            rel.put("noDynamic", flag(self, uid, "dynamic") ? 1 : 0);
            rel.put("noDynamicMe", flag(self, uid, "dynamicMe") ? 1 : 0);
            rel.put("noDisturb", flag(self, uid, "disturb") ? 1 : 0);
            rel.put("invisible", flag(self, uid, "invisible") ? 1 : 0);
            rel.put("isFriend", flag(self, uid, "follow") && flag(uid, self, "follow") ? 1 : 0);
            rel.put("isPraise", praises.getOrDefault(uid, Set.of()).contains(self) ? 1 : 0);
            r.put("userRelation", rel);
        }
        return r;
    }

    /** How many users the user follows (mine true) or how many follow the user. */
    static int count(long uid, String model, boolean mine) {
        int n = 0;
        for (Map.Entry<Long, Map<Long, JSONObject>> e : relations.entrySet()) {
            for (Map.Entry<Long, JSONObject> r : e.getValue().entrySet()) {
                if (r.getValue().getBooleanValue(model) && (mine ? e.getKey() == uid : r.getKey() == uid)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The user's relation list of the model: who I follow (follow), who follows me (fans), whom I blocked (black) ... */
    static Object relationList(Backend b, Req req) throws Backend.Fail {
        long self = b.requireUser(req).getLongValue("uid");
        String model = req.param("model", "");
        List<JSONObject> items = new ArrayList<>();
        if ("praiseMe".equals(model) || "praiseTa".equals(model)) {
            for (Map.Entry<Long, Set<Long>> e : praises.entrySet()) {
                for (long by : e.getValue()) {
                    long other = "praiseMe".equals(model) ? (e.getKey() == self ? by : -1) : (by == self ? e.getKey() : -1);
                    if (other > 0 && b.users.containsKey(other)) {
                        items.add(item(b.users.get(other), other));
                    }
                }
            }
        } else if ("lookMe".equals(model) || "lookMeMain".equals(model) || "lookTa".equals(model)) {
            // who looked at my profile (lookMe, and the Me tab's preview lookMeMain), whose I looked at (lookTa)
            for (Map.Entry<Long, Map<Long, Long>> e : visits.entrySet()) {
                for (Map.Entry<Long, Long> v : e.getValue().entrySet()) {
                    long other = "lookTa".equals(model) ? (v.getKey() == self ? e.getKey() : -1) : (e.getKey() == self ? v.getKey() : -1);
                    if (other > 0 && b.users.containsKey(other)) {
                        items.add(item(b.users.get(other), v.getValue()));
                    }
                }
            }
        } else if ("fans".equals(model)) {
            for (Map.Entry<Long, Map<Long, JSONObject>> e : relations.entrySet()) {
                JSONObject r = e.getValue().get(self);
                if (r != null && r.getBooleanValue("follow") && b.users.containsKey(e.getKey())) {
                    items.add(item(b.users.get(e.getKey()), r.getLongValue("updateAt")));
                }
            }
        } else if (List.of(RELATIONS).contains(model)) {
            for (Map.Entry<Long, JSONObject> e : relations.getOrDefault(self, Map.of()).entrySet()) {
                if (e.getValue().getBooleanValue(model) && b.users.containsKey(e.getKey())) {
                    items.add(item(b.users.get(e.getKey()), e.getValue().getLongValue("updateAt")));
                }
            }
        } else {
            throw new Backend.Fail(100020, "unknown list " + model);
        }
        items.sort(Comparator.comparingLong((JSONObject i) -> i.getLongValue("updateAt")).reversed());
        return Backend.list(items, (int) req.decodedLong("offset", 0) / PAGE + 1, PAGE);
    }

    static JSONObject item(JSONObject u, long updateAt) {
        JSONObject i = new JSONObject();
        i.put("updateAt", updateAt);
        i.put("userInfo", card(u));
        return i;
    }

    /* ---- tags and prices ---- */

    static final String[][] USER_TAGS = {{"Character", "Cheerful", "Gentle", "Humorous"}, {"Hobbies", "Music", "Travel", "Sports"}};
    static final String[][] TALK_TAGS = {{"Topics", "Movies", "Games", "Food"}};

    /** The system's tags: groups {id, name, list[{id, pid, name, recomm}]}; ids 100s for user tags, 200s for talk tags. */
    static JSONArray tagCatalog(String model) {
        String[][] groups = "talk".equals(model) ? TALK_TAGS : USER_TAGS;
        int base = "talk".equals(model) ? 200 : 100;
        JSONArray list = new JSONArray();
        for (int g = 0; g < groups.length; g++) {
            JSONObject group = new JSONObject();
            long gid = base + g * 10;
            group.put("id", gid);
            group.put("name", groups[g][0]);
            JSONArray tags = new JSONArray();
            for (int t = 1; t < groups[g].length; t++) {
                JSONObject tag = new JSONObject();
                tag.put("id", gid + t);
                tag.put("pid", gid);
                tag.put("name", groups[g][t]);
                tag.put("recomm", 1);
                tags.add(tag);
            }
            group.put("list", tags);
            list.add(group);
        }
        return list;
    }

    static boolean hasTag(String ids, long tid) {
        return ids != null && List.of(ids.split(",")).contains(String.valueOf(tid));
    }

    static JSONArray tagList(String ids, String model) {
        JSONArray out = new JSONArray();
        for (Object group : tagCatalog(model)) {
            for (Object tag : ((JSONObject) group).getJSONArray("list")) {
                if (hasTag(ids, ((JSONObject) tag).getLongValue("id"))) {
                    out.add(tag);
                }
            }
        }
        return out;
    }

    static JSONArray tiers(int... prices) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < prices.length; i++) {
            JSONObject t = new JSONObject();
            t.put("price", prices[i]);
            t.put("level", i);
            t.put("grade", 0);
            a.add(t);
        }
        return a;
    }

    /* ---- safety ---- */

    /** The SMS code the account endpoints sent to the phone (getValidateCode) must match. */
    static void checkSms(String phone, String code) throws Backend.Fail {
        String sent = phone == null ? null : AccountEndpoints.smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            throw new Backend.Fail(100007, "wrong verification code");
        }
    }

    /** The safety states as UserDetailParser.parseAuth reads them (1 done, 2 under review, 0 not done). */
    static JSONObject safeAuth(JSONObject u) {
        JSONObject s = new JSONObject();
        s.put("idCardStatus", u.getIntValue("idCardStatus"));
        s.put("aliAuthStatus", u.getIntValue("aliAuthStatus"));
        s.put("realUserlStatus", u.getIntValue("realUserlStatus"));
        s.put("phoneStatus", u.getString("phone") == null ? 0 : 1);
        s.put("bindPhone", u.getString("phone"));
        s.put("fullName", u.getString("fullName"));
        s.put("idCard", u.getString("idCard"));
        s.put("aliAuthCode", u.getString("aliAuthCode"));
        s.put("moneyCipherStatus", u.getString("moneyPwd") == null ? 0 : 1);
        s.put("spreadUid", u.getString("spreadUid"));
        return s;
    }
}
