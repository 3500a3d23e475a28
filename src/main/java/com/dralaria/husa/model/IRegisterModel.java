/*
 * Registration network contract: request a verification code for a phone, then verify that code
 * with its token, with responses arriving asynchronously through HttpCallBack.
 */
package com.dralaria.husa.model;

import org.kymjs.kjframe.http.HttpCallBack;

/**
 * IRegisterModel interface
 * 注册接口
 */
public interface IRegisterModel {
    public void requestCheckCode(String phone, String version, HttpCallBack httpCallBack);

    public void submitCheckcode(String phone, String checkCode, String token, String version,HttpCallBack httpCallBack);

}
