/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, old package), billing: a plain stand-in, not
 * rebuilt. See WXAPIFactory for what it answers.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
