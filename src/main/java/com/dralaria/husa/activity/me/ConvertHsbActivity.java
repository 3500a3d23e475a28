/*
 * Lets the user pick a preset coin amount or type a custom one, checks the typed amount against a
 * balance fetched from the member endpoint, and posts an exchange request. initData calls
 * loadBalance, which fills balance and its label, and initWidget builds the progress dialog and a
 * text watcher on the input box. currentHsb is the shared selection: a preset click sets it, while
 * editing or tapping the input clears it so requestConvert falls back to the typed text.
 * changeTextColor resets all five preset views before a click highlights one.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 兑换页面页面
 */
public class ConvertHsbActivity extends BaseActivity {

    /**
     * Built once in initProgressDialog, shown just before the exchange request and dismissed in
     * both of its callbacks.
     */
    private AlertDialog mProgressDialog;
    // 界面控件
    @BindView(click = true, id = R.id.tv_convert_hsb_100)
    private TextView hsb100TV;
    @BindView(click = true, id = R.id.tv_convert_hsb_200)
    private TextView hsb200TV;
    @BindView(click = true, id = R.id.tv_convert_hsb_500)
    private TextView hsb500TV;
    @BindView(click = true, id = R.id.tv_convert_hsb_1000)
    private TextView hsb1000TV;
    @BindView(click = true, id = R.id.tv_convert_hsb_2000)
    private TextView hsb2000TV;
    @BindView(id = R.id.tv_convert_hsb_balance)
    private TextView balanceTV;
    @BindView(click = true, id = R.id.et_convert_hsb_input)
    private EditText inputET;
    @BindView(click = true, id = R.id.btn_convert_hsb_submit)
    private Button submitBTN;
    // 变量
    private String currentHsb = "100";
    // balance -> 当前用户钱包余额
    private int balance;
    /**
     * Log tag passed to KJLoger in both request callbacks.
     */
    private String TAG = "com.dralaria.husa.activity.me.ConvertHsbActivity";


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_convert_hsb);
    }

    @Override
    public void showLoadingPW() {
        // The popup is anchored to balanceTV only to reach this window; it is centred on screen.
        mLoadingPW.showAtLocation(balanceTV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        loadBalance();
    }

    /**
     * Posts with no extra parameters and, on success, stores data.hsb in balance and shows it. A
     * missing field is caught and printed, so balance keeps its old value, which is 0 until a load
     * succeeds. At 0, every typed amount fails the balance check in requestConvert.
     */
    private void loadBalance() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        http.post("http://app.coinshop.example/app/member/my", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "==========" + jsonObject);
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    balance = data.getInt("hsb");
                    // The int is formatted through %s; a balance of 350 shows as 当前呼撒币为:350(个).
                    balanceTV.setText(String.format("当前呼撒币为:%s(个)", balance));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // A failed load only logs, leaving the label and balance unchanged.
                KJLoger.log(TAG, "==========" + strMsg);
            }
        });
    }

    @Override
    public void initWidget() {
        super.initWidget();
        initProgressDialog();
        titleTV.setText("兑换");
        rightTV.setVisibility(View.GONE);
        // afterTextChanged fires on every edit, clearing included, so any typing drops the preset
        // highlight and the preset amount and makes requestConvert read the input box.
        inputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changeTextColor();
                currentHsb = "";
            }
        });
    }

    /**
     * 初始化appProgressDialog
     */
    private void initProgressDialog() {
        // Message only, with no buttons, so it closes only when a request callback dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在加载数据,请稍等...");
        mProgressDialog = builder.create();
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        // Each preset case sets the amount, resets every preset view, hides the keyboard and then
        // highlights the clicked view. The reset must come first or it would undo the highlight.
        // Picking a preset leaves any typed text in place, but the set currentHsb takes precedence
        // in requestConvert.
        switch (v.getId()) {
            case R.id.tv_convert_hsb_100:
                currentHsb = "100";
                changeTextColor();
                retractKeyboard();
                hsb100TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                hsb100TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
                break;
            case R.id.tv_convert_hsb_200:
                currentHsb = "200";
                changeTextColor();
                retractKeyboard();
                hsb200TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                hsb200TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
                break;
            case R.id.tv_convert_hsb_500:
                currentHsb = "500";
                changeTextColor();
                retractKeyboard();
                hsb500TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                hsb500TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
                break;
            case R.id.tv_convert_hsb_1000:
                currentHsb = "1000";
                changeTextColor();
                retractKeyboard();
                hsb1000TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                hsb1000TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
                break;
            case R.id.tv_convert_hsb_2000:
                currentHsb = "2000";
                changeTextColor();
                retractKeyboard();
                hsb2000TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                hsb2000TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
                break;
            // Tapping the input box counts as choosing a custom amount, even before anything is
            // typed.
            case R.id.et_convert_hsb_input:
                changeTextColor();
                currentHsb = "";
                break;
            case R.id.btn_convert_hsb_submit:
                // Validation and the request both happen in requestConvert.
                requestConvert();
                break;
        }
    }

    /**
     * 请求兑换
     */
    private void requestConvert() {
        // currentHsb为空时,使用输入框中填写的数额
        if (TextUtils.isEmpty(currentHsb)) {
            // An empty currentHsb means no preset is active, so the amount comes from the input
            // box.
            String temp = inputET.getText().toString();
            if (TextUtils.isEmpty(temp)) {
                showToast("请选择要兑换的数额");
                return;
            }
            int t;
            try {
                // Text that is not an integer, or is too large for an int, throws here and gets
                // the same multiple-of-100 message.
                t = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                showToast("填写的数额必须是100的倍数");
                return;
            }
            // 判断输入框 -> 数值不小于100 且 能被100整除
            if (t < 100 || t % 100 != 0) {
                // Examples: 250 gives 250 % 100 = 50 and is rejected, 50 fails t < 100, and 300
                // passes both tests.
                showToast("填写的数额必须是100的倍数");
                return;
            }
            // 判断用户的余额
            if (t > balance) {
                showToast("您的余额不足");
                return;
            }
            // Stores the parsed value, so input 0300 is sent as 300. Until the text changes again,
            // a later submit takes the preset branch and skips these checks.
            currentHsb = String.valueOf(t);
        }
        // Shown before the post; both callbacks below dismiss it.
        mProgressDialog.show();
        HuSaHttpParams params = new HuSaHttpParams(this);
        // The amount is sent as a string, whether from a preset or from the parsed input.
        params.put("amount", currentHsb);
        http.post("http://app.coinshop.example/app/member/exchange", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "=============" + jsonObject);
                showToast("兑换完毕，请查看您的呼撒币");
                // HsbActivity opens this page with startActivityForResult and reloads its own data
                // in onActivityResult on any return.
                onBackPressed();
                loadBalance();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                mProgressDialog.dismiss();
                // On failure the dialog closes and the selection stays as it was, so the user can
                // submit again.
                KJLoger.log(TAG, "=============" + strMsg);
            }
        });
    }

    /**
     * 点击呼撒币 -> 收回键盘
     */
    private void retractKeyboard() {
        // Hides the keyboard through the decor view's window token, so no particular view needs
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 更换字体颜色
     */
    private void changeTextColor() {
        // Puts all five preset views back in the unselected colour and background. It runs before
        // a preset is highlighted and whenever the input box is used.
        hsb100TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
        hsb100TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_b));
        hsb200TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
        hsb200TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_b));
        hsb500TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
        hsb500TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_b));
        hsb1000TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
        hsb1000TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_b));
        hsb2000TV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
        hsb2000TV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_b));
    }
}
