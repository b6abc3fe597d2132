/*
 * Part of the backend stand-in (see Backend): home user lists, ranks, guard relations, sign-in, tasks and rewards.
 * The lists answer from the users stored in Backend.users (the app's own keys: uid, nickName, headerUrl, sex, ...).
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import com.alibaba.fastjson.JSONArray;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class SocialEndpoints implements Backend.Module {

    static final int PAGE = 20;
    /** Keys of a stored user that are not shown to others. */
    static final String[] PRIVATE = {"phone", "pwd", "imToken", "authToken", "regStep"};

    /** Intimacy from one user to another (what gifts and calls add up to): from uid -> to uid -> value. */
    public static final Map<Long, Map<Long, Double>> intimacy = new ConcurrentHashMap<>();
    /** The days each user signed in: uid -> dates. */
    static final Map<Long, List<LocalDate>> signIns = new ConcurrentHashMap<>();

    @Override
    public void register(Backend b) {
        b.on("/apps/social/getCategoryUserList.php", req -> categoryUsers(b, req));
        b.on("/apps/social/getRecommbyUserList.php", req -> recommendUsers(b, req));
        b.on("/apps/social/getNearbyUserList.php", req -> nearbyUsers(b, req));
        b.on("/apps/social/userLbsChange.php", req -> {
            JSONObject me = b.requireUser(req);
            me.put("latitude", Double.parseDouble(req.param("la", "200")));
            me.put("longitude", Double.parseDouble(req.param("lo", "200")));
            me.put("lbsAt", System.currentTimeMillis() / 1000);
            return null;
        });
        b.on("/apps/social/getSocialCpList.php", req -> cpUsers(b, req));
        b.on("/apps/social/setCpInfo.php", req -> setCp(b, req));
        b.on("/apps/social/todayRecomm.php", req -> todayUsers(b, req));
        b.on("/apps/social/userRankList.php", req -> rank(b, req));
        b.on("/apps/user/intimacyRankList.php", req -> intimacyRank(b, req));
        b.on("/apps/user/getSignIn.php", req -> signIn(b.requireUser(req)));
        b.on("/apps/task/getUserEveryDayTask.php", req -> tasks(b.requireUser(req)));
    }

    @Override
    public void reset() {
        intimacy.clear();
        signIns.clear();
    }

    /** The user signed in that day already (the day's reward is in the coins): reading the sign-in credits no more. */
    public static void signedIn(long uid, LocalDate day) {
        signIns.computeIfAbsent(uid, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(day);
    }

    /** What a gift or a call adds to the intimacy between two users. */
    public static void addIntimacy(long from, long to, double value) {
        intimacy.computeIfAbsent(from, k -> new ConcurrentHashMap<>()).merge(to, value, Double::sum);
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

    /**
     * Users near the caller: those who shared a location within the time window (lbsAt seconds)
     * and pass the filter, the nearest first. The caller's own position is what the app sent
     * (la/lo) or else the one it stored.
     */
    static Object nearbyUsers(Backend b, Req req) throws Backend.Fail {
        JSONObject me = b.requireUser(req);
        double la = Double.parseDouble(req.param("la", me.getString("latitude") == null ? "200" : me.getString("latitude")));
        double lo = Double.parseDouble(req.param("lo", me.getString("longitude") == null ? "200" : me.getString("longitude")));
        if (la == 200 || lo == 200) {
            throw new Backend.Fail(100040, "your location is unknown");
        }
        long since = System.currentTimeMillis() / 1000 - req.intParam("lbsAt", 259200);
        int sex = req.intParam("sex", -1), ageS = req.intParam("ageS", 0), ageE = req.intParam("ageE", 0);
        List<JSONObject> list = others(b, req, u -> u.get("latitude") != null && u.getLongValue("lbsAt") >= since
                && (sex <= 0 || u.getIntValue("sex") == sex)
                && (ageS <= 0 || age(u) >= ageS) && (ageE <= 0 || age(u) <= ageE)
                && (req.intParam("isVip", 0) <= 0 || u.getIntValue("vipGrade") > 0));
        list.sort(Comparator.comparingDouble(u -> distance(la, lo, u.getDoubleValue("latitude"), u.getDoubleValue("longitude"))));
        return page(list, req);
    }

    static double distance(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The CP cards that are open and online (cpOpen 1), with their cover, filtered as sent. */
    static Object cpUsers(Backend b, Req req) {
        int sex = req.intParam("sex", -1), ageS = req.intParam("ageS", 0), ageE = req.intParam("ageE", 0);
        List<JSONObject> list = others(b, req, u -> u.getIntValue("cpOpen") == 1
                && (sex <= 0 || u.getIntValue("sex") == sex)
                && (ageS <= 0 || age(u) >= ageS) && (ageE <= 0 || age(u) <= ageE)
                && (req.intParam("isVip", 0) <= 0 || u.getIntValue("vipGrade") > 0)
                && (req.intParam("realAuth", 0) <= 0 || u.getIntValue("realStatus") == 1));
        for (JSONObject u : list) {
            u.put("cpCoverUrl", u.getString("cpCoverUrl") == null ? u.getString("headerUrl") : u.getString("cpCoverUrl"));
        }
        return page(list, req);
    }

    /**
     * The caller's CP card: step 1 a media upload session, step 2 the cover (and video) it made,
     * which then counts as checked (cpStatus 1), step 3 puts the card online (open 1) or takes it
     * off (open 2); a card with no cover can't go online.
     */
    static Object setCp(Backend b, Req req) throws Backend.Fail {
        JSONObject me = b.requireUser(req);
        switch (req.intParam("step", 0)) {
            case 1:
                // a ticket the upload endpoint takes
                return AccountEndpoints.uploadTicket(b);
            case 2:
                if (req.param("coverUrl") == null && req.param("videoUrl") == null) {
                    throw new Backend.Fail(100041, "no cover");
                }
                if (req.param("coverUrl") != null) {
                    me.put("cpCoverUrl", req.param("coverUrl"));
                }
                if (req.param("videoUrl") != null) {
                    me.put("cpVideoUrl", req.param("videoUrl"));
                }
                me.put("cpStatus", 1);
                return null;
            case 3: {
                int open = req.intParam("open", 0);
                if (open != 1 && open != 2) {
                    throw new Backend.Fail(100042, "open is 1 or 2");
                }
                if (open == 1 && me.getIntValue("cpStatus") != 1) {
                    throw new Backend.Fail(100043, "the card has no checked cover yet");
                }
                me.put("cpOpen", open);
                return null;
            }
            default:
                throw new Backend.Fail(100044, "unknown step");
        }
    }

    /** Today's fate: users of the other sex, the most recently active first; index pages them by six. */
    static Object todayUsers(Backend b, Req req) throws Backend.Fail {
        JSONObject me = b.requireUser(req);
        int index = (int) req.decodedLong("index", 0);
        List<JSONObject> list = others(b, req, u -> u.getIntValue("sex") != me.getIntValue("sex"));
        JSONObject r = new JSONObject();
        r.put("list", new JSONArray(new ArrayList<Object>(list.subList(Math.min(index * 6, list.size()), Math.min(index * 6 + 6, list.size())))));
        return r;
    }

    /**
     * A ranking (model charm, wealth, know, startup; godman and goddess are the charm of men and of
     * women) of the users with a value, the highest first; cycle "new" keeps the users registered in
     * the last 30 days. Cycles day, week (the week page sends an empty cycle) and month rank charm
     * and wealth by the gift records since the cycle began (gifted); all, new and the values with no
     * records (know, startup) rank by the stored value (a gift raises it as it is given).
     * selfRankValue is the caller's own value.
     */
    static Object rank(Backend b, Req req) throws Backend.Fail {
        String model = req.decoded("model"), cycle = req.decoded("cycle");
        String key;
        int sex = 0;
        switch (model == null ? "" : model) {
            case "charm": key = "charmValue"; break;
            case "wealth": key = "wealthValue"; break;
            case "know": key = "knowValue"; break;
            case "startup": key = "startupValue"; break;
            case "godman": key = "charmValue"; sex = 1; break;
            case "goddess": key = "charmValue"; sex = 2; break;
            default: throw new Backend.Fail(100045, "unknown ranking " + model);
        }
        final int s = sex;
        long since = "new".equals(cycle) ? System.currentTimeMillis() / 1000 - 30 * 86400L : 0;
        LocalDate today = LocalDate.now();
        LocalDate from = "day".equals(cycle) ? today : "month".equals(cycle) ? today.withDayOfMonth(1)
                : "week".equals(cycle) || "".equals(cycle) ? today.with(java.time.DayOfWeek.MONDAY) : null;
        long start = from == null ? 0 : from.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        boolean dated = from != null && ("charmValue".equals(key) || "wealthValue".equals(key));
        java.util.function.ToDoubleFunction<JSONObject> value = u -> dated ? gifted(u.getLongValue("uid"), key, start) : u.getDoubleValue(key);
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject u : b.users.values()) {
            if (value.applyAsDouble(u) > 0 && (s == 0 || u.getIntValue("sex") == s) && u.getLongValue("regAt") >= since) {
                ranked.add(u);
            }
        }
        ranked.sort(Comparator.comparingDouble(value).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject u : ranked.subList(0, Math.min(50, ranked.size()))) {
            JSONObject item = new JSONObject();
            item.put("userInfo", card(u));
            item.put("listRankValue", String.valueOf(value.applyAsDouble(u)));
            item.put("updateAt", u.getLongValue("uid"));
            list.add(item);
        }
        JSONObject r = new JSONObject();
        r.put("list", list);
        JSONObject me = caller(b, req);
        r.put("selfRankValue", String.valueOf(me == null ? 0 : value.applyAsDouble(me)));
        return r;
    }

    /** What the gift records since then (seconds) add to the user's charm (the charm of the gifts received) or wealth (the coins given). */
    static double gifted(long uid, String key, long since) {
        double sum = 0;
        List<JSONObject> gifts = PayEndpoints.instance.gifts;
        synchronized (gifts) {
            for (JSONObject g : gifts) {
                JSONObject info = g.getJSONObject("giftInfo");
                if (g.getLongValue("createAt") < since) {
                    continue;
                }
                if ("charmValue".equals(key) && info != null && g.getLongValue("toUid") == uid) {
                    sum += info.getDoubleValue("charmValue") * g.getIntValue("piece");
                } else if ("wealthValue".equals(key) && g.getLongValue("fromUid") == uid) {
                    sum += (info == null ? 1 : info.getDoubleValue("money")) * g.getIntValue("piece");
                }
            }
        }
        return sum;
    }


    /**
     * passive 1: the users who are intimate with the user of key (the user's guards), the most
     * intimate first; passive 0: the users the caller is intimate with (the ones the caller guards).
     */
    static Object intimacyRank(Backend b, Req req) throws Backend.Fail {
        JSONObject me = b.requireUser(req);
        boolean passive = req.intParam("passive", 0) == 1;
        long target = passive ? req.decodedLong("key", 0) : me.getLongValue("uid");
        if (!b.users.containsKey(target)) {
            throw new Backend.Fail(100048, "no such user");
        }
        Map<Long, Double> values = new java.util.HashMap<>();
        if (passive) {
            for (Map.Entry<Long, Map<Long, Double>> e : intimacy.entrySet()) {
                Double v = e.getValue().get(target);
                if (v != null) {
                    values.put(e.getKey(), v);
                }
            }
        } else {
            values.putAll(intimacy.getOrDefault(target, Map.of()));
        }
        List<JSONObject> items = new ArrayList<>();
        values.forEach((uid, v) -> {
            JSONObject u = b.users.get(uid);
            if (u != null) {
                JSONObject item = new JSONObject();
                item.put("userInfo", card(u));
                item.put("intimacy", v);
                items.add(item);
            }
        });
        items.sort(Comparator.comparingDouble((JSONObject i) -> i.getDoubleValue("intimacy")).reversed());
        return page(items, req);
    }

    /**
     * Reading the sign-in signs the user in for today (status 0: signed) and credits the day's
     * reward; the answer is the week's rewards, the days in a row (weekDay) and this month's count.
     */
    static Object signIn(JSONObject me) {
        List<LocalDate> days = signIns.computeIfAbsent(me.getLongValue("uid"), k -> new java.util.concurrent.CopyOnWriteArrayList<>());
        LocalDate today = LocalDate.now();
        boolean signs;
        synchronized (days) {
            signs = !days.contains(today) && days.add(today);
        }
        int weekDay = weekDay(days);
        if (signs) {
            // the day's reward of the list below goes to the coins, once a day
            me.put("goldBean", me.getDoubleValue("goldBean") + weekDay * 10);
        }
        int monthDay = 0;
        for (LocalDate d : days) {
            monthDay += d.getMonth() == today.getMonth() && d.getYear() == today.getYear() ? 1 : 0;
        }
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 7; i++) {
            JSONObject item = new JSONObject();
            item.put("id", i);
            item.put("index", i);
            item.put("title", "Day " + i);
            item.put("remark", (i * 10) + " coins");
            list.add(item);
        }
        JSONObject sign = new JSONObject();
        sign.put("status", 0);
        sign.put("weekDay", weekDay);
        sign.put("monthDay", monthDay);
        JSONObject r = new JSONObject();
        r.put("list", list);
        r.put("signIn", sign);
        r.put("monthCycle", today.lengthOfMonth());
        r.put("monthPlain", monthDay + " of " + today.lengthOfMonth() + " days this month");
        r.put("updateAt", System.currentTimeMillis() / 1000);
        return r;
    }

    /** The day of the week's rewards (1 to 7) today's sign-in gives: the days signed in a row up to today, today counted. */
    static int weekDay(List<LocalDate> days) {
        int streak = 1;
        for (LocalDate d = LocalDate.now().minusDays(1); days.contains(d); d = d.minusDays(1)) {
            streak++;
        }
        return (streak - 1) % 7 + 1;
    }

    /** The daily tasks and how far the user got today. */
    static Object tasks(JSONObject me) {
        JSONArray list = new JSONArray();
        JSONObject sign = new JSONObject();
        sign.put("id", 1);
        sign.put("modelType", 1);
        sign.put("cycleType", 1);
        sign.put("taskName", "Daily sign-in");
        sign.put("title", "Sign in once a day");
        sign.put("maxLimit", 1);
        sign.put("completeLimit", 1);
        sign.put("current", signIns.getOrDefault(me.getLongValue("uid"), List.of()).contains(LocalDate.now()) ? 1 : 0);
        sign.put("unitName", "time");
        sign.put("goldBean", weekDay(signIns.getOrDefault(me.getLongValue("uid"), List.of())) * 10);
        list.add(sign);
        JSONObject r = new JSONObject();
        r.put("list", list);
        return r;
    }
}
