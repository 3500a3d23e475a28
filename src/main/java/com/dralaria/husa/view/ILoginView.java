/*
 * Declares the contract for a login screen. It covers phone and password getters, clearing or
 * changing inputs, loading and result callbacks, WB, QQ and WX login entry points, and
 * registration and forgotten password navigation.
 */
package com.dralaria.husa.view;

import android.content.Context;

public interface ILoginView {

    String getUserPhone();
    String getUserPassword();
    void showDialog(String msg);
    void showLoginLoading();
    void goForgetPassword();
    void onChangePassWrod();
    void onCleanPassWord();
    void onLogin();
    void onCleanPhone();
    void loginFaile();
    void loginSuccess();
    Context getContext();

    void onLoginWB();

    void onLoginQQ();

    void onLoginWX();

    void isLogin();

    void onRegister();
}
