package com.dralaria.husa.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 买单页面 (服务器页面 /shangjia/benefit) 与本地支付的 JavaScript 接口 ("myObj"):
 * 页面下单后调用 goAliPay / goWechatPay 把订单交给支付宝、微信, 或调用 goBack 返回.
 * 这些方法在 JavaBridge 线程上被调用, 界面上的事由 ShowProgressDialog 的实现放到主线程.
 */
public class HuSaPayJS {

    private static final String TAG = "com.dralaria.husa.ui.HuSaPayJS";

    /** 支付页面的回调 **/
    public interface ShowProgressDialog {
        void show();

        void dismiss();

        void goBack();

        void goAliPay(String payInfo, String orderId);

        void goWechatPay(JSONObject params, String orderId);
    }

    private ShowProgressDialog mShowProgressDialog;

    public HuSaPayJS(Context context, ShowProgressDialog showProgressDialog) {
        mShowProgressDialog = showProgressDialog;
    }

    /** 支付宝支付: payInfo 为服务器签好的订单串 **/
    @JavascriptInterface
    public void goAliPay(String payInfo, String orderId) {
        KJLoger.log(TAG, "=====goAliPay=====" + orderId);
        mShowProgressDialog.show();
        mShowProgressDialog.goAliPay(payInfo, orderId);
    }

    /** 微信支付: params 为 {appid,partnerid,prepayid,noncestr,timestamp,package_,sign} 的 JSON 串 **/
    @JavascriptInterface
    public void goWechatPay(String params, String orderId) {
        KJLoger.log(TAG, "=====goWechatPay=====" + orderId);
        mShowProgressDialog.show();
        try {
            mShowProgressDialog.goWechatPay(new JSONObject(params), orderId);
        } catch (JSONException e) {
            KJLoger.exception(e);
            mShowProgressDialog.dismiss();
        }
    }

    /** 返回 **/
    @JavascriptInterface
    public void goBack() {
        mShowProgressDialog.goBack();
    }
}
