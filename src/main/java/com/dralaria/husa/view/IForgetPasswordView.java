/*
 * Declares the contract for a password reset screen. It has getters for phone, checkcode and new
 * password, plus loading, dialog, toast, checkcode countdown and submit result callbacks, and a
 * Context.
 */
package com.dralaria.husa.view;

import android.content.Context;

public interface IForgetPasswordView {

    String getPhone();
    String getCheckcode();
    String getPassword();
    void showDialog(String msg);
    void showLoading();
    void dismissLoading();
    void reqCheckcode();
    void reqCheckcodeFiale();
    void doCheckcodeTimeDown();
    void submit();
    Context getContext();

    void setIsRequestCheckcode(boolean isRequestCheckcode);

    void submitSuccess();

    void submitFaile();

    void showToast(String result);
}
