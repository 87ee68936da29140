/*
 * Copies the resultStatus, result and memo entries of a string map into three read-only fields.
 */
package com.pribevel.wechatrestore.http.response;

import java.util.Map;

/**
 * Alipay's payV2 result map.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves all three fields null rather than throwing, so callers must null-check
        // the getters.
        if (rawResult == null) {
            return;
        }
        // A missing key gives null through Map.get, the same as a null map.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
