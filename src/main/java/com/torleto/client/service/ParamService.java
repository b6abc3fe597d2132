/*
 * Handles uploads for a SessionParam: a single upload and one that takes a list of file paths,
 * both following the same steps. Each sends the request, then JsonModelParser.parseFileInfo fills
 * the same params object from the result. first turns true only when that parse succeeds. On
 * failure, second carries the server message, or the response text when the response is not
 * enabled; parse failures and exceptions leave second unset.
 */
package com.torleto.client.service;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.tools.KeyBuilder;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

public class ParamService extends KeyBuilder {

    public static EventMessage sendParamRequest(SessionParam params , Handler mainHandler){

        EventMessage second = new EventMessage();
        // Starts as failure, so every path that does not parse file info returns first false.
        second.setFirst(false);

        ApiResponse hResponse = ApiRequests.uploadStream(params);
        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {
                try {
                    JSONObject jResult = hResponse.getResult();

                    if(jResult != null){
                        // Results are written into params, so the caller reads them from the
                        // object it passed.
                        if (JsonModelParser.parseFileInfo(params, jResult)){
                            second.setFirst(true);
                            return second;
                        }
                    }
                } catch (Exception e){
                    AppLogs.logException(e);
                }
            } else {
                second.setSecond(hResponse.getErrorMessage());
            }
        } else {
            second.setSecond(hResponse.jsonText);
        }

        return second;
    }

    public static EventMessage sendParamListRequest(SessionParam params, List<String> listPaths){

        EventMessage second = new EventMessage();
        second.setFirst(false);

        // Same steps as sendParamRequest, with the listed paths sent in one request.
        ApiResponse hResponse = ApiRequests.uploadStreamFiles(params, listPaths);
        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {
                try {
                    JSONObject jResult = hResponse.getResult();
                    if(jResult != null){
                        if (JsonModelParser.parseFileInfo(params, jResult)){
                            second.setFirst(true);
                            return second;
                        }
                    }
                } catch (Exception e){
                    AppLogs.logException(e);
                }
            } else {
                second.setSecond(hResponse.getErrorMessage());
            }
        } else {
            second.setSecond(hResponse.jsonText);
        }

        return second;
    }
}
