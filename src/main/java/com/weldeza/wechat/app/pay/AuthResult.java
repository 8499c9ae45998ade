package com.weldeza.wechat.app.pay;

import java.util.Map;

/**
 * Result map of an auth call: keys resultStatus, result, memo; result holds
 * "key=value&key=value" pairs, among them result_code.
 */
public class AuthResult
{
    private String resultStatus;
    private String memo;
    private String resultCode;

    /**
     * A null map leaves every field null. When result holds several result_code pairs, the last
     * one wins.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                // A lone quote both starts and ends with a quote. The length check keeps it from
                // reaching substring(1, 0). With removeBrackets, "\"abc\"" gives abc.
                if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"") && resultCode.length() >= 2) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getMemo() {
        return memo;
    }
}
