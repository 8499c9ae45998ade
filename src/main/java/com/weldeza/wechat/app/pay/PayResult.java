package com.weldeza.wechat.app.pay;

import java.util.Map;

/**
 * Result map of PayTask.payV2: keys resultStatus, result, memo.
 */
public class PayResult
{
    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A null map leaves every getter returning null. result is kept whole, not split into pairs.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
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
