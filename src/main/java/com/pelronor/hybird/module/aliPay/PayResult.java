/*
 * Copies the three status strings out of the raw map once, at construction. A null map or a
 * missing key leaves the field null, and later changes to the map are not seen.
 */
package com.pelronor.hybird.module.aliPay;

import java.util.Map;

/**
 * 支付结果：resultStatus、result、memo
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
        memo = rawResult == null ? null : rawResult.get("memo");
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
