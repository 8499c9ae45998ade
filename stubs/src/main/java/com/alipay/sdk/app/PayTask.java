// Stand-in for the Alipay SDK's PayTask (billing stand-in): no real payment is made. Every answer is "6001"
// (the user left the payment); only a test's own call to setPaidForTest(true) makes the next answers "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paidForTest = false;

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (paidForTest) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "paid (set by a test)");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "user left the payment");
        }
        return result;
    }
}
