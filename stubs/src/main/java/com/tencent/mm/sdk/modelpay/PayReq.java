/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, old package), billing: a plain stand-in, not
 * rebuilt. The pay request with the fields that the app fills from its server's order.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    @Override
    public int getType() {
        return 5;
    }
}
