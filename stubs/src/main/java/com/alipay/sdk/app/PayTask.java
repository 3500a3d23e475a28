/*
 * Stand-in for Alipay's SDK (com.alipay.sdk.app.PayTask), billing: a plain stand-in, not rebuilt.
 * pay(payInfo, showLoading) answers at once, on the caller's thread, with the raw result string in
 * Alipay's form resultStatus={..};memo={..};result={..}. It answers unpaid, as when the buyer
 * leaves the cashier (resultStatus 6001, empty result), unless test code has set `paid`; then it
 * answers as a finished payment: resultStatus 9000 and result = the order string plus
 * &success="true", which the app hands on to its server to check.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Set only by test code: true answers the next payments as paid. */
    public static boolean paid = false;

    public PayTask(Activity activity) {
    }

    public String pay(String payInfo, boolean isShowPayLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={操作已经取消。};result={}";
    }
}
