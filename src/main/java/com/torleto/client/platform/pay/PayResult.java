package com.torleto.client.platform.pay;

import java.util.Map;

/**
 * 支付宝支付结果: the map that PayTask.payV2 returns. resultStatus "9000" is paid, "8000" is
 * being processed; result holds the signed order reply.
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
        parse();
    }

    public void parse() {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
