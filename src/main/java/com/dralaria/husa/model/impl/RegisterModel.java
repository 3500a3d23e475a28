/*
 * Implements the registration network calls with a single KJHttp instance and the Context given at
 * construction. requestCheckCode asks the server for a code, and submitCheckcode then posts the
 * phone, the code the user typed and the token from that earlier request for verification. Both
 * methods pass the caller's HttpCallBack through unchanged.
 */
package com.dralaria.husa.model.impl;

import android.content.Context;

import com.dralaria.husa.model.IRegisterModel;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;

public class RegisterModel implements IRegisterModel {
    private KJHttp mHttp = new KJHttp();
    private String TAG = RegisterModel.class.getName();
    private Context mContext;

    public RegisterModel(Context context) {
        this.mContext=context;
    }

    @Override
    public void requestCheckCode(String phone,String version, HttpCallBack httpCallBack) {
        // Logs the phone and version under the class name before the request is built.
        KJLoger.log(TAG,"==requestCheckCode=="+phone+"=="+version);
        HuSaHttpParams params = new HuSaHttpParams(mContext);
        params.put("mobile",phone);
        params.put("av",version);
        //0：注册  1：找回密码
        params.put("exist",0);
        // Shares its endpoint with ForgetPasswrodModel, and exist set to 0 marks this request as a
        // registration.
        mHttp.post("http://203.0.113.10/app/mcode/get", params, false,
                httpCallBack);
    }

    @Override
    public void submitCheckcode(String phone, String checkCode, String token,String version, HttpCallBack httpCallBack) {
        HuSaHttpParams params = new HuSaHttpParams(mContext);
        params.put("mobile",phone);
        params.put("mcode",checkCode);
        params.put("mtoken",token);
        mHttp.post("http://203.0.113.10/app/mcode/verify", params, false, httpCallBack);

    }


}
