/*
 * Implements the password-reset calls as POST requests through one KJHttp instance. Each method
 * builds a HuSaHttpParams from the stored Context, adds its fields and passes the caller's
 * callback straight to KJHttp, so the caller parses the reply. The code request has to come first,
 * because submit needs the token that request returns.
 */
package com.dralaria.husa.model.impl;

import android.content.Context;

import com.dralaria.husa.model.IForgetPasswrodModel;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;

public class ForgetPasswrodModel implements IForgetPasswrodModel {
    private Context mContext;
    private String TAG = ForgetPasswrodModel.class.getName();
    private KJHttp mHttp = new KJHttp();

    public ForgetPasswrodModel(Context context) {
        this.mContext = context;
    }

    @Override
    public void requestCheckCode(String phone, String version, HttpCallBack
            httpCallBack) {
        KJLoger.log(TAG, "==requestCheckCode==" + phone + "==" + version);
        HuSaHttpParams params = new HuSaHttpParams(mContext);
        params.put("mobile", phone);
        params.put("av", version);
        //0：注册  1：找回密码
        params.put("exist", 1);
        // Uses the same code endpoint as RegisterModel; the exist value of 1 is the only thing
        // that marks this as a reset rather than a sign-up.
        mHttp.post("http://203.0.113.10/app/mcode/get", params, false, httpCallBack);
    }

    @Override
    public void submit(String phone, String checkcode, String token, String version, String pwd, HttpCallBack httpCallBack) {
        HuSaHttpParams params = new HuSaHttpParams(mContext);
        params.put("mobile", phone);
        params.put("mcode", checkcode);
        params.put("mtoken", token);
        params.put("av", version);
        params.put("pwd",pwd);
        // Phone, typed code, the token from the code request, app version and the new password all
        // go out together in one POST.
        mHttp.post("http://203.0.113.10/app/member/forgetpwd", params, false, httpCallBack);
    }
}
