/*
 * Part of the backend stand-in (see Backend): IM support: the IM token, chat payments, notices and say-hello lists (issue: chat).
 * The push token a device reports is kept on its user's record ("pushType", "pushToken").
 */
package backend;

public class ChatEndpoints implements Backend.Module {
    Backend b;

    @Override
    public void register(Backend b) {
        this.b = b;
        b.on("/apps/core/updatePushInfo.php", this::updatePushInfo);
    }

    /** udid, token, open, pushType: the device's push token, for the signed-in user. */
    Object updatePushInfo(Req req) throws Backend.Fail {
        String token = req.param("token", "");
        if (token.isEmpty()) {
            throw new Backend.Fail(201, "No push token");
        }
        com.alibaba.fastjson.JSONObject user = b.requireUser(req);
        user.put("pushType", req.intParam("pushType", 0));
        user.put("pushToken", token);
        return null;
    }
}
