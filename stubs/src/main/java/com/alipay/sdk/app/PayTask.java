/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app), written from this app's calls:
 * new PayTask(Activity).pay(orderInfo, true) on a worker thread, answering the raw result string
 * "resultStatus={..};memo={..};result={..}" that utils/PayResult parses. Alipay is billing and can't
 * be had: it answers unpaid, as a user who leaves the cashier (resultStatus={6001}). Only test code
 * sets paid: then it answers resultStatus={9000} with the order string and success="true" as its
 * result, as Alipay's synchronous answer does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** Set by tests only: answer paid (9000) instead of unpaid (6001). */
	public static volatile boolean paid;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
