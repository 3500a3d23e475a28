/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, old package), billing: a plain stand-in, not
 * rebuilt. WeChat's answer to a request, handed to IWXAPIEventHandler.onResp: errCode 0 done,
 * -1 failed, -2 cancelled by the user; getType() tells its kind (5: pay).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public abstract int getType();
}
