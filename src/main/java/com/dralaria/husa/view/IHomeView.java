/*
 * Declares the contract for a home screen: filling a ConvenientBanner, adding hot thread item
 * views, opening login, search and message pages, and supplying a Context.
 */
package com.dralaria.husa.view;

import android.content.Context;
import android.view.View;

import com.bigkoo.convenientbanner.ConvenientBanner;

public interface IHomeView {

    void loadViewPageData(ConvenientBanner convenientBanner);
    void refurbishViewPage();
    Context getContext();
    void addHotThread(View view);
    View getHotThreadItem();
    void showHomeLogin();
    void goSearchPage();
    void goMessagePage();
}
