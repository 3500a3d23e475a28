/*
 * Login contract: sends phone, password and app version, and reports the server response to the
 * HttpCallBack.
 */
package com.dralaria.husa.model;

import org.kymjs.kjframe.http.HttpCallBack;

/**
 * IUserModel interface
 * 操作用户实体类接口
 */
public interface IUserModel {
    public void login(String userPhone, String userPassword, String version, HttpCallBack httpCallBack);

}
