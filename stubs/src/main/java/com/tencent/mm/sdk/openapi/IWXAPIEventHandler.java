/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, old package), billing: a plain stand-in, not
 * rebuilt. Gets what IWXAPI.handleIntent reads from WeChat's call-back intent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
