/*
 * Stand-in for the old WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase): the request type that
 * IWXAPI.sendReq takes (see openapi/WXAPIFactory). Nothing of it is called.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
