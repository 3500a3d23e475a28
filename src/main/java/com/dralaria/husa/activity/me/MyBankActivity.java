/*
 * Shows the last four characters of the bank card number passed in as a JSON string under the
 * "bankData" extra, and keeps that card's "id". The unbind button starts UnbindingPassWordActivity
 * with the id under the "husacard" extra.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 我的银行卡
 */
public class MyBankActivity extends BaseActivity {

    @BindView(id = R.id.tv_my_bank_number)
    private TextView bankNumberTV;
    @BindView(id = R.id.btn_my_bank_unbinding, click = true)
    private Button unBindingBTN;
    // JSON串转JSONObject（org.json 包中）
    private JSONObject bankData = new JSONObject();
    /**
     * Card id sent to the unbinding screen; stays null if bankData cannot be read.
     */
    private String husacard;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_my_bank);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(unBindingBTN, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        try {
            // The extra must be JSON holding "number" and "id". Because "number" is read first, a
            // missing number leaves husacard unset.
            String bData = getIntent().getStringExtra("bankData");
            bankData = new JSONObject(bData);
            String number = bankData.getString("number");
            // Displays only the tail of the number; for example, 6222000012345678 shows as 5678,
            // so the number needs at least four characters.
            bankNumberTV.setText(number.substring(number.length() - 4));
            husacard = bankData.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initWidget() {
        super.initWidget();
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.btn_my_bank_unbinding:
                goUnbinding();
                break;
        }
    }

    private void goUnbinding() {
        unBindingBank();
    }

    /**
     * 解绑银行卡
     */
    private void unBindingBank() {
        Intent intent = new Intent(MyBankActivity.this,
                UnbindingPassWordActivity.class);
        intent.putExtra("husacard", husacard);
        startActivity(intent);
    }
}
