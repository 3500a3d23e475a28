/*
 * Sends login requests: login packs phone, password and app version into HuSaHttpParams built from
 * the stored Context and posts them with KJHttp, leaving the response to the given callback.
 */
package com.dralaria.husa.model.impl;

import android.content.Context;

import com.dralaria.husa.model.IUserModel;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;

public class UserModel implements IUserModel {
    private Context mContext;
    private KJHttp http = new KJHttp();

    public UserModel(Context context) {
        this.mContext = context;
    }

    @Override
    public void login(String userPhone, String userPassword, String version, HttpCallBack httpCallBack) {
        HuSaHttpParams prarms = new HuSaHttpParams(mContext);
        prarms.put("mobile", userPhone);
        prarms.put("pwd", userPassword);
        prarms.put("av", version);
        http.post("http://203.0.113.10/app/member/login", prarms, false, httpCallBack);
    }


}
