/*
 * Sends call requests: one that ends a call and one that starts one. requestMediaInfo sends the
 * call request and copies the returned id, limits and sign into the same CallSession through
 * fillMediaInfo. The caller therefore reads the results from the session it passed in.
 */
package com.torleto.client.service;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.model.comment.CallSession;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;

/**
 * 继承 ParamService，提供 requestByIds、requestMediaInfo、fillMediaInfo
 */
public class ExtraService extends ParamService {

    /**
     * Success only when the response is enabled and successful; no message or code is set.
     */
    public static EventMessage requestByIds(String ids, String suffix, int page, int size) {
        EventMessage second = new EventMessage();
        ApiResponse hResponse = ApiRequests.hangUpCall(ids, suffix, page, size);
        if (hResponse.enabled && hResponse.isSuccess()) {
            second.setSuccess(true);
        }
        return second;
    }

    public static EventMessage requestMediaInfo(CallSession session) {
        EventMessage second = new EventMessage();

        ApiResponse hResponse = ApiRequests.makeCall(session);
        if (hResponse.enabled) {
            if (hResponse.isSuccess()) {
                try {
                    second.setSuccess(true);
                    fillMediaInfo(session, hResponse.getResult());
                    return second;
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            } else {
                second.setSecond(hResponse.getErrorMessage());
            }
        } else {
            second.setSecond(hResponse.jsonText);
        }

        // On failure, second ends up holding the whole response, replacing any message set above.
        if (!second.isSuccess()) {
            second.setSecond(hResponse);
        }

        return second;
    }

    public static void fillMediaInfo(CallSession session, JSONObject jResult) {
        if(jResult == null || session == null) {
            return;
        }

        session.sessionId = JsonUtils.getString(jResult,"id");
        // Missing keys give 7200 for timeoutSeconds and 0 for attempts; for example, a result
        // holding only id gives 7200 and 0.
        session.timeoutSeconds = JsonUtils.getIntegerOr(jResult,"maxDuration", 7200);
        session.attempts = JsonUtils.getIntegerOr(jResult,"minVal", 0);
        session.tag = JsonUtils.getString(jResult,"sign");
    }
}
