/*
 * Declares the contract for a splash screen: a Context and a login status check.
 */
package com.dralaria.husa.view;

import android.content.Context;

public interface ISplashView {

    Context getContext();

    void isLogin();
}
