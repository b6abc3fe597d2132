/*
 * Part of the backend stand-in (see Backend): chat: the push token and chat payments.
 * The push token a device reports is kept on its user's record ("pushType", "pushToken"). A message
 * to a user who charges for chat ("chatCharge" coins, set with setChatTalkInfo) is paid from the
 * sender's coins ("goldBean" on the user, the wallet PayEndpoints keeps); half of it goes to the
 * receiver's earnings ("profitValue"). The chat orders made are kept here (chatOrders).
 * The IM server knows each account by its user's nickname (NimStandIn.nicknames), as the server keeps it there.
 */
package backend;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ChatEndpoints implements Backend.Module {
    Backend b;
    static ChatEndpoints instance;
    public final Map<Long, JSONObject> chatOrders = new ConcurrentHashMap<>();
    final AtomicLong orderIds = new AtomicLong(660000);

    public ChatEndpoints() {
        instance = this;
    }

    /** The module the running backend uses. */
    public static ChatEndpoints get() {
        Backend.get();
        return instance;
    }

    @Override
    public void reset() {
        chatOrders.clear();
    }

    @Override
    public void register(Backend b) {
        this.b = b;
        b.on("/apps/core/updatePushInfo.php", this::updatePushInfo);
        b.on("/apps/wallet/paymentChatService.php", this::payChat);
        NimStandIn.nicknames = account -> {
            JSONObject u = account.matches("\\d+") ? b.users.get(Long.valueOf(account)) : null;
            return u == null ? null : u.getString("nickName");
        };
    }

    /** udid, token, open, pushType: the device's push token, for the signed-in user. */
    Object updatePushInfo(Req req) throws Backend.Fail {
        String token = req.param("token", "");
        if (token.isEmpty()) {
            throw new Backend.Fail(201, "No push token");
        }
        JSONObject user = b.requireUser(req);
        user.put("pushType", req.intParam("pushType", 0));
        user.put("pushToken", token);
        return null;
    }

    /**
     * key: the user written to. Answers chatCharge, ordid, ordSign and profitValue (the receiver's
     * share); without enough coins, a refusal whose link opens the recharge page.
     */
    Object payChat(Req req) throws Backend.Fail {
        JSONObject me = b.requireUser(req);
        long uid = me.getLongValue("uid");
        long peer = (long) PayEndpoints.parse(req.decodedUser("key"));
        JSONObject to = b.users.get(peer);
        if (to == null) {
            throw new Backend.Fail(201, "No such user");
        }
        int charge = to.getIntValue("chatCharge");
        JSONObject r = new JSONObject();
        r.put("chatCharge", charge);
        if (charge <= 0) {
            return r;
        }
        if (me.getDoubleValue("goldBean") < charge) {
            req.putRoot("code", 202);
            req.putRoot("msg", "Not enough coins");
            r.put("link", "doutui://open_recharge");
            return r;
        }
        me.put("goldBean", me.getDoubleValue("goldBean") - charge);
        to.put("profitValue", to.getDoubleValue("profitValue") + charge / 2.0);
        JSONObject order = new JSONObject();
        order.put("ordid", orderIds.incrementAndGet());
        order.put("uid", uid);
        order.put("toUid", peer);
        order.put("chatCharge", charge);
        chatOrders.put(order.getLongValue("ordid"), order);
        r.put("ordid", order.get("ordid"));
        r.put("ordSign", Long.toHexString(order.getLongValue("ordid") * 31 + peer));
        r.put("profitValue", charge / 2.0);
        return r;
    }
}
