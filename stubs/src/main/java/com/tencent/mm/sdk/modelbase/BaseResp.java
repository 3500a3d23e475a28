/*
 * Stand-in for the old WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase), written from this
 * app's calls in wxapi/WXPayEntryActivity: getType() (5 for a payment) and errCode (0 paid, -1
 * failed, -2 cancelled).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public int errCode;

	public abstract int getType();
}
