/*
 * Part of the backend stand-in (see Backend): voice and video calls.
 *
 * A call is opened by the caller (makeChatTalkCall: method 2 has the callee pay, else the caller
 * pays; a paying caller's coin balance "goldBean" must cover a minute of the other side's price
 * "talkVoiceMoney" / "talkVideoMoney", a paying callee's app checks its own at answering), marked
 * connected by the caller's app (makeUpChatTalkCall) and ended by the app of the side that hangs
 * up (hangUpChatTalkCall): the minutes talked, rounded up, move from the payer's balance to the
 * other side's "profitValue". The answer's sign is "callId|callee|maxDuration|minVal" in the
 * WorkEngine stand-in's encoding, as the callee's app checks it (CallSignHelper).
 * The other side of a call plays here too, as that user's app would: placeCall dials the app from
 * a stored user (through AVChat) and marks the call connected when the app accepts it, and the
 * peer's hang-up (AVChatManager.hangUpByPeer) ends the call with the app's own hang-up types (20
 * the caller cancelled a call not yet connected, else 2). endByServer ends a call with the
 * server's custom IM message 200003. Soul matching (autoMatchUser) pairs two waiting users the
 * same way.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CallEndpoints implements Backend.Module, AVChatManager.PeerApp {
    /** No coins for a minute of the call. */
    public static final int NO_BALANCE = 100062;
    /** The app's own account that the server's custom IM messages come from. */
    static final String SYSTEM = "70";

    private static CallEndpoints instance;

    /** Calls by id: id, caller, callee, callType (1 voice, 2 video), price, payer, connectedAt, ended. */
    public final Map<String, JSONObject> calls = new ConcurrentHashMap<>();
    /** Users waiting for a soul match: the kind of call (1 voice, 2 video) each asked for. */
    public final Map<Long, Integer> matching = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(500);
    private Backend backend;

    public static CallEndpoints get() {
        return instance;
    }

    @Override
    public void register(Backend b) {
        instance = this;
        backend = b;
        b.on("/apps/talk/makeChatTalkCall.php",
                req -> open(uid(b, req), req.decodedLong("toUid", 0),
                        req.intParam("callType", 1), "2".equals(req.decoded("method"))));
        b.on("/apps/talk/makeUpChatTalkCall.php", req -> connect(find(b, req)));
        b.on("/apps/social/autoMatchUser.php", req -> {
            match(uid(b, req), req.param("method"), req.intParam("chatType", 1));
            return null;
        });
        b.on("/apps/talk/hangUpChatTalkCall.php", req -> {
            JSONObject call = find(b, req);
            call.put("hangUpType", req.intParam("hangUpType", 0));
            return end(call);
        });
        AVChatManager.getInstance().setPeerApp(this);
    }

    @Override
    public void reset() {
        calls.clear();
        matching.clear();
    }

    /**
     * A user starts ("start") or stops soul matching. Two users waiting for the same kind of call
     * are matched: the one who waited gets the server's call command (custom IM message 200001)
     * to call the other.
     */
    public synchronized void match(long uid, String method, int chatType) {
        matching.remove(uid);
        if (!"start".equals(method)) {
            return;
        }
        for (Map.Entry<Long, Integer> waiting : matching.entrySet()) {
            if (waiting.getValue() == chatType) {
                matching.remove(waiting.getKey());
                String id = "m" + ids.incrementAndGet();
                JSONObject result = new JSONObject();
                result.put("callId", id);
                result.put("caller", uid);
                result.put("nickName", backend.users.get(uid).getString("nickName"));
                result.put("chatType", chatType);
                result.put("ptovs", 4);
                result.put("callSign", Req.encode(id + "|" + waiting.getKey() + "|7200|0", ""));
                JSONObject body = new JSONObject();
                body.put("type", 200001);
                body.put("result", result);
                NimStandIn.receiveCustom(SYSTEM, body.toJSONString());
                return;
            }
        }
        matching.put(uid, chatType);
    }

    /** Opens a call from caller to callee: what makeChatTalkCall answers. */
    synchronized JSONObject open(long caller, long callee, int callType, boolean calleePays) throws Backend.Fail {
        JSONObject to = backend.users.get(callee);
        if (to == null || callee == caller) {
            throw new Backend.Fail(404, "no such user");
        }
        // the payer pays the price of the other side
        long payer = calleePays ? callee : caller;
        int price = backend.users.get(calleePays ? caller : callee).getIntValue(callType == 1 ? "talkVoiceMoney" : "talkVideoMoney");
        double balance = backend.users.get(payer).getDoubleValue("goldBean");
        if (price > 0 && balance < price && !calleePays) {
            throw new Backend.Fail(NO_BALANCE, "not enough coins, recharge first");
        }
        int maxDuration = price > 0 ? (int) (balance / price * 60) : 7200;
        JSONObject call = new JSONObject();
        String id = String.valueOf(ids.incrementAndGet());
        call.put("id", id);
        call.put("caller", caller);
        call.put("callee", callee);
        call.put("callType", callType);
        call.put("price", price);
        call.put("payer", payer);
        call.put("maxDuration", maxDuration);
        call.put("minVal", price);
        call.put("sign", Req.encode(id + "|" + callee + "|" + maxDuration + "|" + price, ""));
        calls.put(id, call);
        return call;
    }

    /** The call named by "key" (the call id) that the signed-in user takes part in. */
    private JSONObject find(Backend b, Req req) throws Backend.Fail {
        long uid = uid(b, req);
        JSONObject call = calls.get(req.decoded("key"));
        if (call == null || (call.getLongValue("caller") != uid && call.getLongValue("callee") != uid)) {
            throw new Backend.Fail(404, "no such call");
        }
        return call;
    }

    private static long uid(Backend b, Req req) throws Backend.Fail {
        b.requireUser(req);
        return Long.parseLong(req.header("UID"));
    }

    /** Marks the call connected, once. */
    synchronized JSONObject connect(JSONObject call) {
        if (call.getLongValue("connectedAt") == 0) {
            call.put("connectedAt", System.currentTimeMillis());
        }
        return call;
    }

    /** The peer's app, as the caller, reports the call that the app accepted as connected. */
    @Override
    public void onAccepted(AVChatData data) {
        JSONObject call = byChat(data);
        if (call != null) {
            connect(call);
        }
    }

    /** The peer's app reports its hang-up: 20 when it cancels its own call before it connected, else 2. */
    @Override
    public synchronized void onHungUp(AVChatData data) {
        JSONObject call = byChat(data);
        if (call != null && !call.getBooleanValue("ended")) {
            boolean cancelled = call.getLongValue("connectedAt") == 0
                    && String.valueOf(call.getLongValue("caller")).equals(data.getAccount());
            call.put("hangUpType", cancelled ? 20 : 2);
            end(call);
        }
    }

    /** The call whose id the AVChat call carries (its extra's result.callId, as CallHelper writes it), or null. */
    private JSONObject byChat(AVChatData data) {
        JSONObject extra = data.getExtra() == null ? null : JSON.parseObject(data.getExtra());
        JSONObject result = extra == null ? null : extra.getJSONObject("result");
        return result == null ? null : calls.get(String.valueOf(result.get("callId")));
    }

    /** Ends the call once: the payer pays the minutes talked (at most the balance), the other side earns them. */
    synchronized JSONObject end(JSONObject call) {
        if (!call.getBooleanValue("ended")) {
            call.put("ended", true);
            long connectedAt = call.getLongValue("connectedAt");
            long ms = connectedAt > 0 ? System.currentTimeMillis() - connectedAt : 0;
            long payer = call.getLongValue("payer");
            long earner = payer == call.getLongValue("caller") ? call.getLongValue("callee") : call.getLongValue("caller");
            JSONObject from = backend.users.get(payer), to = backend.users.get(earner);
            double cost = Math.min((ms + 59999) / 60000 * call.getIntValue("price"), from.getDoubleValue("goldBean"));
            from.put("goldBean", from.getDoubleValue("goldBean") - cost);
            to.put("profitValue", to.getDoubleValue("profitValue") + cost);
            call.put("duration", ms / 1000);
            call.put("cost", cost);
        }
        return call;
    }

    /**
     * The stored user "from" calls the app's user "to" as from's app would: the call is opened
     * here, then dialed through AVChat with the call data the app reads (CallHelper.parseCallInfo).
     */
    public AVChatData placeCall(long from, long to, boolean video, boolean calleePays) throws Backend.Fail {
        JSONObject call = open(from, to, video ? 2 : 1, calleePays);
        JSONObject info = new JSONObject();
        info.put("nickName", backend.users.get(from).getString("nickName"));
        info.put("caller", from);
        info.put("callId", call.getString("id"));
        info.put("chatType", video ? 2 : 1);
        info.put("ptovs", 4);
        info.put("callSign", call.getString("sign"));
        info.put("mc", calleePays ? 1 : 0);
        JSONObject extra = new JSONObject();
        extra.put("type", 200000);
        extra.put("result", info);
        return AVChatManager.getInstance().placeIncomingCall(String.valueOf(from), video ? AVChatType.VIDEO : AVChatType.AUDIO,
                extra.toJSONString());
    }

    /** The server ends a call (e.g. a rule broken): it is settled and both sides get message 200003 with msg. */
    public void endByServer(String callId, String msg) {
        JSONObject call = end(calls.get(callId));
        JSONObject result = new JSONObject();
        result.put("callId", callId);
        result.put("caller", call.getLongValue("caller"));
        result.put("callee", call.getLongValue("callee"));
        result.put("msg", msg);
        JSONObject body = new JSONObject();
        body.put("type", 200003);
        body.put("result", result);
        NimStandIn.receiveCustom(SYSTEM, body.toJSONString());
    }
}
