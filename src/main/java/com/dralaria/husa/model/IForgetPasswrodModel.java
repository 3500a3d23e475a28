/*
 * Password-reset network contract: request a verification code, then submit it with the new
 * password, with results delivered through HttpCallBack.
 */
package com.dralaria.husa.model;

import org.kymjs.kjframe.http.HttpCallBack;

public interface IForgetPasswrodModel {

    public void requestCheckCode(String phone, String version, HttpCallBack httpCallBack);

    public void submit(String phone, String checkcode, String token, String version, String pwd, HttpCallBack httpCallBack);
}
