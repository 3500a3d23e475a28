/*
 * Declares the contract for a registration screen. It has getters for phone, nickname, password,
 * repeated password and checkcode, plus checkcode request, countdown and submit actions, loading,
 * dialog and toast feedback, and finish.
 */
package com.dralaria.husa.view;

import android.content.Context;

public interface IRegisterView {

    String getPhone();
    String getNickName();
    String getPassWord();
    String getPassWordAgain();
    String getCheckcode();

    void requestCheckcodeFaile();

    void setIsRequestCheckcode(boolean isRequestCheckcode);

    void showDialog(String msg);
    void showLoading();
    void dismissLoading();

    void doRequestCheckcode();
    void doCheckcodeTimeDown();
    void doSubmitUserInfo();
    void doSubmitCheckcode();

    void finish();

    Context getContext();

    void showToast(String s);
}
