/*
 * Part of the backend stand-in (see Backend): coins, VIP, gifts and wallet.
 * A user's wallet is kept on the shared user record (goldBean coins, goldValue points, money,
 * profitValue earnings, frozenProfitMoney; calls move the same fields); this module keeps the
 * orders (recharge, VIP, withdrawal) and the gifts sent. Billing stays unpaid: an order made
 * for WeChat, Alipay or UnionPay is paid only when a test calls pay(orderSn), as the pay
 * service's notice would; a recharge card (gateway 8) pays only when a test stored it with
 * addCard. Paying VIP from the account money (5) or the coins (6), gifts and gratuities move the
 * balances kept here, the giver's wealthValue (the coins given) and the receiver's charmValue.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PayEndpoints implements Backend.Module {

    /** The catalogue: recharge goods {id, salesMoney yuan, money coins}, VIP goods {id, vipGrade, salesMoney}. */
    static final int[][] RECHARGE = {{101, 6, 60}, {102, 30, 300}, {103, 98, 980}};
    static final int[][] VIP = {{201, 1, 30}, {202, 2, 68}, {203, 3, 128}};
    static final String[] RECHARGE_GATEWAYS = {"3", "2", "4", "8"}, VIP_GATEWAYS = {"3", "2", "4", "5", "6"};
    /** Gifts {id, coins, moneyType 1 coins / 2 points, guardLevel}. */
    static final int[][] GIFTS = {{1, 10, 1, 0}, {2, 50, 1, 0}, {3, 520, 1, 0}, {4, 20, 2, 0}};
    static final String[] GIFT_NAMES = {"Rose", "Bear", "Ring", "Star", "Hello"};
    /** The greeting gift a say-hello order sends to each user it greets. */
    static final int[] ACCOST = {5, 10, 1, 0};
    static final String[] PRIVILEGES = {"VIP badge", "Chat first", "See visitors", "Hide online", "Free calls", "Gift discount"};

    static PayEndpoints instance;
    final Map<Long, JSONObject> orders = new ConcurrentHashMap<>();
    final Map<String, JSONObject> cards = new ConcurrentHashMap<>();
    public final List<JSONObject> gifts = new ArrayList<>();
    final AtomicLong orderSns = new AtomicLong(880000);
    Backend b;

    public PayEndpoints() {
        instance = this;
    }

    /** The module the running backend uses (tests call pay and addCard on it). */
    public static PayEndpoints get() {
        Backend.get();
        return instance;
    }

    @Override
    public void reset() {
        orders.clear();
        cards.clear();
        synchronized (gifts) {
            gifts.clear();
        }
    }

    @Override
    public void register(Backend b) {
        this.b = b;
        b.on("/apps/wallet/getBaseAccounts.php", req -> wallet(uid(req)));
        b.on("/apps/wallet/getRechargeSkuList.php", req -> goods(false));
        b.on("/apps/wallet/getVipPrivlegeSkuList.php", req -> goods(true));
        b.on("/apps/wallet/payOrderRecharge.php", req -> payOrder(req, false));
        b.on("/apps/wallet/payOrderMember.php", req -> payOrder(req, true));
        b.on("/apps/wallet/getVipPrivilegeList.php", req -> privileges());
        b.on("/apps/wallet/getOpenVipService.php", this::openServices);
        b.on("/apps/wallet/extractProfitOrder.php", this::extract);
        b.on("/apps/wallet/paymentService.php", this::payItem);
        b.on("/apps/gift/getList.php", req -> giftCatalogue());
        b.on("/apps/gift/sendGift.php", req -> give(req, false));
        b.on("/apps/wallet/giveGratuity.php", req -> give(req, true));
        b.on("/apps/gift/getUserGiveGift.php", this::receivedGifts);
        b.on("/apps/wallet/chatGiveBackOrder.php", this::giveBack);
        b.on("/webs/wallet/showBillingLog.php", this::billingLog);
        b.on("/files/gift.png", req -> giftPicture(req.intParam("id", 0)));
    }

    long uid(Req req) throws Backend.Fail {
        b.requireUser(req);
        return Long.parseLong(req.header("UID"));
    }

    static final String[] WALLET = {"goldBean", "frozenGoldBean", "money", "profitValue", "frozenProfitMoney", "taxProfitMoney", "goldValue"};

    /** The user's wallet as the app reads it (getBaseAccounts). */
    JSONObject wallet(long uid) {
        JSONObject u = b.users.get(uid), w = new JSONObject();
        for (String key : WALLET) {
            w.put(key, u.getDoubleValue(key));
        }
        w.put("status", 1);
        return w;
    }

    void add(long uid, String key, double value) {
        JSONObject u = b.users.get(uid);
        u.put(key, u.getDoubleValue(key) + value);
    }

    /* ---- goods and orders ---- */

    static JSONObject goods(boolean vip) {
        JSONArray list = new JSONArray();
        for (int[] g : vip ? VIP : RECHARGE) {
            list.add(goodsItem(g, vip));
        }
        JSONObject r = new JSONObject();
        r.put("list", list);
        return r;
    }

    static JSONObject goodsItem(int[] g, boolean vip) {
        JSONObject o = new JSONObject();
        o.put("id", g[0]);
        o.put("goodsId", g[0]);
        o.put("salesMoney", vip ? g[2] : g[1]);
        if (vip) {
            o.put("vipGrade", g[1]);
            o.put("title", "VIP " + g[1] + " - 30 days");
        } else {
            o.put("money", g[2]);
            o.put("title", g[2] + " coins");
        }
        o.put("shortTitle", o.getString("title"));
        JSONArray gw = new JSONArray();
        for (String s : vip ? VIP_GATEWAYS : RECHARGE_GATEWAYS) {
            gw.add(s);
        }
        o.put("payGateway", gw);
        return o;
    }

    static int[] findGoods(long id, boolean vip) {
        for (int[] g : vip ? VIP : RECHARGE) {
            if (g[0] == id) {
                return g;
            }
        }
        return null;
    }

    Object payOrder(Req req, boolean vip) throws Backend.Fail {
        long uid = uid(req);
        int[] g = findGoods((long) parse(req.decodedUser("key")), vip);
        if (g == null) {
            throw new Backend.Fail(201, "No such goods");
        }
        String gateway = req.decodedUser("payGateway");
        if (!java.util.Arrays.asList(vip ? VIP_GATEWAYS : RECHARGE_GATEWAYS).contains(gateway)) {
            throw new Backend.Fail(202, "This way of paying is not offered");
        }
        int salesMoney = vip ? g[2] : g[1];
        JSONObject w = b.users.get(uid);
        if ("5".equals(gateway) && w.getDoubleValue("money") < salesMoney
                || "6".equals(gateway) && w.getDoubleValue("goldBean") < salesMoney * 10) {
            throw new Backend.Fail(203, "Not enough balance");
        }
        JSONObject card = null;
        if ("8".equals(gateway)) {
            card = cards.get(req.decodedUser("cardNo") == null ? "" : req.decodedUser("cardNo"));
            if (card == null || card.getBooleanValue("used") || !card.getString("pin").equals(req.decodedUser("cardPwd"))) {
                throw new Backend.Fail(204, "Wrong card number or password");
            }
        }
        JSONObject order = new JSONObject();
        long sn = orderSns.incrementAndGet();
        order.put("orderSn", sn);
        order.put("uid", uid);
        order.put("kind", vip ? "member" : "recharge");
        order.put("goodsId", g[0]);
        order.put("payGateway", Integer.parseInt(gateway));
        order.put("salesMoney", salesMoney);
        order.put("status", 0);
        order.put("createAt", System.currentTimeMillis() / 1000);
        orders.put(sn, order);
        if ("5".equals(gateway)) {
            add(uid, "money", -salesMoney);
            pay(sn);
        } else if ("6".equals(gateway)) {
            add(uid, "goldBean", -salesMoney * 10);
            pay(sn);
        } else if (card != null) {
            card.put("used", true);
            pay(sn);
        }
        // the pay SDKs' arguments, each in the user's encoding
        String token = req.header("TOKEN");
        JSONObject r = new JSONObject();
        r.put("orderSn", Req.encode(String.valueOf(sn), token));
        r.put("payGateway", Req.encode(gateway, token));
        if ("2".equals(gateway) || "3".equals(gateway)) {
            r.put("sign", Req.encode("order=" + sn + "&total=" + salesMoney, token));
        }
        // These WeChat-style fields hold values made up here: partnerid is the fixed word
        // "backend", prepayid is "prepay" plus the order number, and sign only covers the order
        // number and total. WeChat Pay's own SDK expects a prepay id issued by WeChat Pay and a
        // sign computed over all of its fields with the merchant's key, so it cannot complete a
        // payment with these values. An order paid this way stays unpaid until pay(orderSn) is
        // called.
        if ("3".equals(gateway)) {
            r.put("partnerid", Req.encode("backend", token));
            r.put("prepayid", Req.encode("prepay" + sn, token));
            r.put("noncestr", Req.encode(Long.toHexString(sn * 31), token));
            r.put("timestamp", Req.encode(String.valueOf(order.getLongValue("createAt")), token));
        }
        return r;
    }

    /** The pay service's notice that an order was paid: credits the coins or opens the VIP. */
    public synchronized JSONObject pay(long orderSn) {
        JSONObject order = orders.get(orderSn);
        if (order == null || order.getIntValue("status") == 1) {
            return order;
        }
        order.put("status", 1);
        long uid = order.getLongValue("uid");
        int[] g = findGoods(order.getLongValue("goodsId"), "member".equals(order.getString("kind")));
        if ("recharge".equals(order.getString("kind"))) {
            add(uid, "goldBean", g[2]);
        } else {
            JSONObject u = b.users.get(uid);
            long now = System.currentTimeMillis() / 1000;
            u.put("vipGrade", Math.max(g[1], u.getIntValue("vipGrade")));
            u.put("vipLevel", u.getIntValue("vipGrade"));
            u.put("vipStatus", 1);
            u.put("vipOpenAt", now);
            u.put("vipExpireAt", Math.max(now, u.getLongValue("vipExpireAt")) + 30 * 86400);
        }
        return order;
    }

    /** A recharge card as the card seller hands it out (test set-up). */
    public void addCard(String number, String pin, long goodsId) {
        JSONObject c = new JSONObject();
        c.put("pin", pin);
        c.put("goodsId", goodsId);
        cards.put(number, c);
    }

    public List<JSONObject> orders(long uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (o.getLongValue("uid") == uid) {
                list.add(o);
            }
        }
        list.sort((x, y) -> Long.compare(y.getLongValue("orderSn"), x.getLongValue("orderSn")));
        return list;
    }

    /** The gifts and gratuities given to the user, oldest first. */
    public List<JSONObject> giftsTo(long toUid) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (gifts) {
            for (JSONObject g : gifts) {
                if (g.getLongValue("toUid") == toUid) {
                    list.add(g);
                }
            }
        }
        return list;
    }

    /** source 56: a charged album item (key) of another user, paid once from the coins; its owner earns half. */
    Object payItem(Req req) throws Backend.Fail {
        long uid = uid(req), key = (long) parse(req.decoded("key"));
        if ((long) parse(req.decoded("source")) != 56) {
            throw new Backend.Fail(400, "Unknown source");
        }
        JSONObject item = null;
        for (String kind : new String[]{"photo", "video", "sound"}) {
            item = item != null ? item : CommunityEndpoints.get().post(kind, key);
        }
        if (item == null || item.getIntValue("isCharge") != 1 || item.getLongValue("uid") == uid) {
            throw new Backend.Fail(404, "No such album item");
        }
        for (JSONObject o : orders(uid)) {
            if ("album".equals(o.getString("kind")) && o.getLongValue("goodsId") == key) {
                return null;
            }
        }
        double money = item.getDoubleValue("money");
        if (b.users.get(uid).getDoubleValue("goldBean") < money) {
            throw new Backend.Fail(210, "Not enough coins");
        }
        add(uid, "goldBean", -money);
        add(item.getLongValue("uid"), "profitValue", money / 2);
        JSONObject order = new JSONObject();
        order.put("orderSn", orderSns.incrementAndGet());
        order.put("uid", uid);
        order.put("kind", "album");
        order.put("goodsId", key);
        order.put("salesMoney", money);
        order.put("status", 1);
        orders.put(order.getLongValue("orderSn"), order);
        return null;
    }

    /* ---- VIP ---- */

    static JSONObject privileges() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < PRIVILEGES.length; i++) {
            JSONObject p = new JSONObject();
            p.put("id", i + 1);
            p.put("name", PRIVILEGES[i]);
            p.put("vipGrade", 1 + i / 2);
            p.put("desc", PRIVILEGES[i] + " for VIP " + (1 + i / 2) + " and up");
            list.add(p);
        }
        JSONObject r = new JSONObject();
        r.put("list", list);
        return r;
    }

    Object openServices(Req req) throws Backend.Fail {
        JSONObject u = b.users.get(uid(req));
        JSONArray list = new JSONArray();
        if (u.getIntValue("vipStatus") == 1) {
            JSONObject s = new JSONObject();
            s.put("id", u.getIntValue("vipGrade"));
            s.put("name", "VIP " + u.getIntValue("vipGrade"));
            for (String k : new String[]{"vipGrade", "vipLevel", "vipStatus"}) {
                s.put(k, u.get(k));
            }
            s.put("status", 1);
            s.put("openAt", u.get("vipOpenAt"));
            s.put("expireAt", u.get("vipExpireAt"));
            s.put("systemAt", System.currentTimeMillis() / 1000);
            list.add(s);
        }
        JSONObject r = new JSONObject();
        r.put("list", list);
        return r;
    }

    /* ---- withdrawal ---- */

    Object extract(Req req) throws Backend.Fail {
        long uid = uid(req);
        JSONObject u = b.users.get(uid);
        double money = parse(req.decodedUser("money"));
        String pwd = u.getString("moneyPwd");
        if (pwd == null || !pwd.equals(req.decodedUser("pwd"))) {
            throw new Backend.Fail(205, "Wrong money password");
        }
        if (money <= 0 || money > u.getDoubleValue("profitValue")) {
            throw new Backend.Fail(206, "Not enough earnings to withdraw");
        }
        add(uid, "profitValue", -money);
        add(uid, "frozenProfitMoney", money);
        JSONObject order = new JSONObject();
        long sn = orderSns.incrementAndGet();
        order.put("orderSn", sn);
        order.put("uid", uid);
        order.put("kind", "extract");
        order.put("salesMoney", money);
        order.put("remark", req.param("remark", ""));
        order.put("status", 0);
        order.put("createAt", System.currentTimeMillis() / 1000);
        orders.put(sn, order);
        req.putRoot("msg", "Withdrawal order " + sn + " submitted");
        return null;
    }

    /** The bill: the signed-in user's orders, newest first, one row each. */
    Object billingLog(Req req) throws Backend.Fail {
        // wapSid: "net#uid#session#screen" in the client encoding
        String[] sid = Req.decode(req.param("wapSid", ""), "").split("#");
        if (sid.length < 3 || !String.valueOf(b.tokens.get(sid[2])).equals(sid[1])) {
            throw new Backend.Fail(888, "session expired", 888);
        }
        StringBuilder sb = new StringBuilder("<html><body><h3>Bill</h3><ul>");
        for (JSONObject o : orders(Long.parseLong(sid[1]))) {
            sb.append("<li>").append(o.getString("kind")).append(" #").append(o.getLongValue("orderSn"))
                    .append(" ").append(o.get("salesMoney")).append(o.getIntValue("status") == 1 ? " paid" : " unpaid").append("</li>");
        }
        return sb.append("</ul></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /* ---- gifts ---- */

    /** A gift's picture (icon and animation): a plain square of its own colour. */
    static byte[] giftPicture(int id) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.getHSBColor(id / 5f, 0.8f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    JSONObject giftInfo(int[] g, int index) {
        JSONObject o = new JSONObject();
        o.put("id", g[0]);
        o.put("icoUrl", "https://" + b.host() + "/files/gift.png?id=" + g[0]);
        o.put("animUrl", o.getString("icoUrl"));
        o.put("title", GIFT_NAMES[index]);
        o.put("money", g[1]);
        o.put("moneyType", g[2]);
        o.put("guardLevel", g[3]);
        o.put("charmValue", g[1] / 10.0);
        o.put("profitValue", g[1] / 2.0);
        return o;
    }

    JSONObject giftCatalogue() {
        JSONArray list = new JSONArray();
        JSONObject group = new JSONObject();
        group.put("id", 1);
        group.put("name", "Gifts");
        JSONArray items = new JSONArray();
        for (int i = 0; i < GIFTS.length; i++) {
            items.add(giftInfo(GIFTS[i], i));
        }
        group.put("list", items);
        list.add(group);
        JSONObject r = new JSONObject();
        r.put("list", list);
        return r;
    }

    /** A gift from the catalogue, or (gratuity) coins given as they are: count is the amount. */
    Object give(Req req, boolean gratuity) throws Backend.Fail {
        long uid = uid(req);
        long toUid = (long) parse(req.decoded("toUid"));
        int count = req.intParam("count", 0);
        if (!b.users.containsKey(toUid) || toUid == uid) {
            throw new Backend.Fail(207, "No such user");
        }
        if (count <= 0) {
            throw new Backend.Fail(208, "Give at least one");
        }
        int index = -1;
        for (int i = 0; i < GIFTS.length && !gratuity; i++) {
            if (GIFTS[i][0] == (long) parse(req.decoded("id"))) {
                index = i;
            }
        }
        if (!gratuity && index < 0) {
            throw new Backend.Fail(209, "No such gift");
        }
        double cost = gratuity ? count : GIFTS[index][1] * count;
        String currency = !gratuity && GIFTS[index][2] == 2 ? "goldValue" : "goldBean";
        if (b.users.get(uid).getDoubleValue(currency) < cost) {
            throw new Backend.Fail(210, "Not enough coins");
        }
        add(uid, currency, -cost);
        add(toUid, "profitValue", cost / 2);
        add(toUid, "charmValue", gratuity ? 0 : GIFTS[index][1] / 10.0 * count);
        add(uid, "wealthValue", cost);
        JSONObject gift = new JSONObject();
        gift.put("fromUid", uid);
        gift.put("toUid", toUid);
        gift.put("giftInfo", gratuity ? null : giftInfo(GIFTS[index], index));
        gift.put("piece", count);
        gift.put("source", (long) parse(req.decoded("source")));
        gift.put("key", (long) parse(req.decoded("key")));
        gift.put("createAt", System.currentTimeMillis() / 1000);
        synchronized (gifts) {
            gifts.add(gift);
        }
        return null;
    }

    /**
     * model order: greets the users of tos ("[uid,...]") with the greeting gift each, paid from the
     * coins; model consume: the greeted user takes the gift's profit by order (ordid) or by sender (fuid).
     */
    Object giveBack(Req req) throws Backend.Fail {
        long uid = uid(req);
        JSONObject r = new JSONObject();
        if ("order".equals(req.param("model"))) {
            JSONArray tos = new JSONArray();
            for (Object to : JSONArray.parseArray(req.param("tos", "[]"))) {
                long id = ((Number) to).longValue();
                if (id != uid && b.users.containsKey(id)) {
                    tos.add(id);
                }
            }
            if (tos.isEmpty()) {
                throw new Backend.Fail(207, "No such user");
            }
            if (b.users.get(uid).getDoubleValue("goldBean") < ACCOST[1] * tos.size()) {
                throw new Backend.Fail(210, "Not enough coins");
            }
            add(uid, "goldBean", -ACCOST[1] * tos.size());
            JSONArray ords = new JSONArray();
            for (Object to : tos) {
                JSONObject order = new JSONObject();
                order.put("orderSn", orderSns.incrementAndGet());
                order.put("uid", uid);
                order.put("toUid", to);
                order.put("kind", "accost");
                order.put("salesMoney", ACCOST[1]);
                order.put("status", 0);
                orders.put(order.getLongValue("orderSn"), order);
                JSONObject o = new JSONObject();
                o.put("uid", to);
                o.put("ordid", order.get("orderSn"));
                ords.add(o);
            }
            r.put("giftInfo", giftInfo(ACCOST, 4));
            r.put("ords", ords);
            r.put("profitValue", ACCOST[1] / 2.0);
            return r;
        }
        long ordid = (long) parse(req.decodedUser("ordid")), fuid = (long) parse(req.decodedUser("fuid"));
        int taken = 0;
        for (JSONObject o : orders.values()) {
            if ("accost".equals(o.getString("kind")) && o.getLongValue("toUid") == uid && o.getIntValue("status") == 0
                    && (o.getLongValue("orderSn") == ordid || o.getLongValue("uid") == fuid)) {
                o.put("status", 1);
                add(uid, "profitValue", o.getDoubleValue("salesMoney") / 2);
                taken++;
            }
        }
        if (taken == 0) {
            throw new Backend.Fail(211, "No such order");
        }
        return r;
    }

    Object receivedGifts(Req req) {
        long toUid = (long) parse(req.decoded("key"));
        List<JSONObject> list = new ArrayList<>();
        synchronized (gifts) {
            for (JSONObject g : gifts) {
                if (g.getLongValue("toUid") == toUid && g.get("giftInfo") != null) {
                    list.add(0, g);
                }
            }
        }
        return Backend.list(list, 1, Math.max(1, list.size()));
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
