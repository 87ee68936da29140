// Stand-in for the Alipay SDK's PayTask: the real one waits on an Alipay app or pay page that
// cannot run here. payV2 answers a user cancel unless a test set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String nextResultStatus;

    public PayTask(Activity activity) {
    }

    // Test-only: the next payV2 call answers this status, then the cancel answer is back.
    public static void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        String status = nextResultStatus;
        nextResultStatus = null;
        if (status == null) {
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消");
        } else {
            result.put("resultStatus", status);
            result.put("memo", "");
        }
        result.put("result", "");
        return result;
    }
}
