/*
 * Sets the report screen's layout and leaves both loading-popup hooks empty, so no loading popup
 * ever appears here.
 */
package com.dralaria.husa.activity.me;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;

/**
 * 对内容进行举报和反馈
 */

public class ReportActivity extends BaseActivity {
    @Override
    public void setRootView() {
        setContentView(R.layout.activity_report);
    }



    @Override
    public void showLoadingPW() {

    }

    @Override
    public void dismissLoadingPW() {

    }
}
