/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, old package), billing: a plain stand-in, not
 * rebuilt. A request handed to IWXAPI.sendReq; getType() tells its kind (5: pay).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
