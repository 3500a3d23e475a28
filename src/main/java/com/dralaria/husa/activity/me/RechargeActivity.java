/*
 * Lets the user top up a balance by choosing a preset or typed amount and paying through Alipay or
 * WeChat, and shows the current balance fetched in initData. On submit, the selected channel asks
 * the server for an order. The Alipay path passes the returned order string to PayTask on a worker
 * thread, hands the result to mHandler on the main thread, and on success reports the result back
 * through requestService. The WeChat path turns the returned fields into a PayReq for the WeChat
 * app and records the order id and operation in Constants. currentMoney, isChackAlipay, orderId
 * and mProgressDialog are shared by the click handler, both pay paths and the callbacks.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.sourceforge.simcpux.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * <pre>
 *     desc   : 充值
 * </pre>
 */

public class RechargeActivity extends BaseActivity {

    /**
     * Message code linking the Alipay worker thread to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Shown when submit is pressed; dismissed on an empty amount, on request failures and after a
     * payment outcome is handled.
     */
    private AlertDialog mProgressDialog;

    @BindView(id = R.id.tv_recharge_10, click = true)
    private TextView money10TV;
    @BindView(id = R.id.tv_recharge_20, click = true)
    private TextView money20TV;
    @BindView(id = R.id.tv_recharge_50, click = true)
    private TextView money50TV;
    @BindView(id = R.id.tv_recharge_100, click = true)
    private TextView money100TV;
    @BindView(id = R.id.tv_recharge_200, click = true)
    private TextView money200TV;
    @BindView(id = R.id.et_recharge_input)
    private EditText inputET;
    @BindView(id = R.id.ll_recharge_alipay, click = true)
    private LinearLayout alipayLL;
    @BindView(id = R.id.ll_recharge_wx, click = true)
    private LinearLayout wxpayLL;
    @BindView(id = R.id.iv_recharge_alipay_ischeck)
    private ImageView alipayChackIV;
    @BindView(id = R.id.iv_recharge_wx_ischeck)
    private ImageView wxpayChackIV;
    @BindView(id = R.id.btn_recharge_submit, click = true)
    private Button submitBTN;
    @BindView(id = R.id.tv_recharge_balance)
    private TextView balanceTV;


    /**
     * True selects Alipay and false selects WeChat; onStop also reads this flag.
     */
    private boolean isChackAlipay = true;
    /**
     * 订单id
     */
    private String orderId = "";
    /**
     * Tag
     */
    private String TAG = RechargeActivity.class.getName();
    /**
     * 充值金额
     */
    private String currentMoney = "10";
    /**
     * 微信支持类
     */
    private IWXAPI api;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_recharge);
    }

    @Override
    public void initData() {
        super.initData();
        // The balance is fetched once, when the screen is created.
        loadBalance();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Must run before any submit click, because widgetClick shows this dialog unconditionally.
        initProgressDialog();
        // Routes taps on the input field to widgetClick, where the preset amount is cleared.
        inputET.setOnClickListener(this);
        inputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit, including a deletion, un-highlights all presets and clears currentMoney,
            // so the typed text is used at submit.
            @Override
            public void afterTextChanged(Editable s) {
                changeTextColor();
                currentMoney = "";
            }
        });
        titleTV.setText("充值");
        rightTV.setVisibility(View.GONE);


    }

    /**
     * A plain message dialog with no buttons; it is only closed from code.
     */
    private void initProgressDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在加载数据,请稍等...");
        mProgressDialog = builder.create();
    }

    /**
     * 隐藏键盘
     */
    private void retractKeyboard() {

        // Hides the soft keyboard using the decor view's window token and does nothing when the
        // service is unavailable.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 得到InputMethodManager的实例
        if (imm != null) {
            // 隐藏软键盘
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);

        switch (v.getId()) {

            // Each preset case first resets all five buttons through changeTextColor and then
            // highlights the tapped one; in the reverse order the highlight would be overwritten.
            // The input text is not cleared, so a preset tapped after typing wins, because
            // currentMoney is then non-empty.
            case R.id.tv_recharge_10:
                currentMoney = "10";
                changeTextColor();
                retractKeyboard();
                money10TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_w_bg));
                money10TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_y));

                break;
            case R.id.tv_recharge_20:
                currentMoney = "20";
                changeTextColor();
                retractKeyboard();
                money20TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_w_bg));
                money20TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_y));

                break;
            case R.id.tv_recharge_50:
                currentMoney = "50";
                changeTextColor();
                retractKeyboard();
                money50TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_w_bg));
                money50TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_y));

                break;
            case R.id.tv_recharge_100:
                currentMoney = "100";
                changeTextColor();
                retractKeyboard();
                money100TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_w_bg));
                money100TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_y));

                break;
            case R.id.tv_recharge_200:
                currentMoney = "200";
                changeTextColor();
                retractKeyboard();
                money200TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_w_bg));
                money200TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_y));

                break;

            // Tapping the field clears the preset choice, even before anything is typed.
            case R.id.et_recharge_input:
                currentMoney = "";

                changeTextColor();

                break;

            case R.id.ll_recharge_alipay:
                // Both check icons are reset first, so exactly one shows as selected after either
                // case.
                changePay();
                isChackAlipay = true;
                alipayChackIV.setImageDrawable(ContextCompat.getDrawable(RechargeActivity.this, R.mipmap.ic_hsb_selected_balance));

                break;

            case R.id.ll_recharge_wx:
                changePay();
                isChackAlipay = false;
                wxpayChackIV.setImageDrawable(ContextCompat.getDrawable(RechargeActivity.this, R.mipmap.ic_hsb_selected_balance));

                break;
            case R.id.btn_recharge_submit:

                // The dialog is shown before the amount is checked; both pay methods dismiss it
                // themselves when no amount is available.
                mProgressDialog.show();
                if (isChackAlipay) {
                    goAlipay();
                } else {
                    goWxpay();
                }

                break;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();


        // With WeChat selected, any stop finishes this screen, including the one caused when the
        // WeChat app comes to the front after sendReq; with Alipay selected the screen stays.
        if (!isChackAlipay) {
            this.finish();
        }
    }

    private void goWxpay() {

        // An empty currentMoney means no preset is active, so the typed text is used and written
        // back into currentMoney. goAlipay uses a local copy instead.
        if (TextUtils.isEmpty(currentMoney)) {
            String temp = inputET.getText().toString();
            if (TextUtils.isEmpty(temp)) {
                mProgressDialog.dismiss();
                showToast("请选择要充值的金额");
                return;
            } else {
                currentMoney = temp;
            }
        }

        // The WeChat API object is created and registered again on every WeChat submit.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("amount", currentMoney);
        // The server replies with data.params, holding the WeChat request fields, and with
        // data.orderId.
        http.post("https://app.service.example/app/member/wechatrecharge", params, false, new HusaHttpCallBack(RechargeActivity.this) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);

                KJLoger.log(TAG, "=============" + t);
            }

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);

                KJLoger.log(TAG, "=============" + jsonObject);
                // Declared final so the Runnable below can read them.
                final JSONObject data = jsonObject.getJSONObject("data");
                final JSONObject params = data.getJSONObject("params");
                RechargeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        PayReq req = new PayReq();
                        try {

                            req.appId = params.getString("appid");
                            req.partnerId = params.getString("partnerid");
                            req.prepayId = params.getString("prepayid");
                            req.nonceStr = params.getString("noncestr");
                            req.timeStamp = params.getString("timestamp");
                            req.packageValue = params.getString("package_");
                            req.sign = params.getString("sign");
                            orderId = data.getString("orderId");
                            // The order id and operation are stored only when sendReq reports
                            // true. They go into Constants' static fields, so they outlive this
                            // activity, which onStop may finish.
                            boolean isSend = api.sendReq(req);
                            if(isSend){
                                Constants.orderId= orderId;
                                Constants.operation = "recharge";
                                mProgressDialog.dismiss();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "=============" + strMsg);
            }
        });
    }

    /**
     * Resets both channel icons to unchecked; callers then mark the chosen one.
     */
    private void changePay() {
        alipayChackIV.setImageDrawable(ContextCompat.getDrawable(RechargeActivity.this, R.mipmap.ic_hsb_unchecked_balance));
        wxpayChackIV.setImageDrawable(ContextCompat.getDrawable(RechargeActivity.this, R.mipmap.ic_hsb_unchecked_balance));

    }

    private void goAlipay() {
        // A local copy keeps a typed amount out of currentMoney, unlike goWxpay.
        String amount = currentMoney;
        if (TextUtils.isEmpty(amount)) {
            String temp = inputET.getText().toString();
            if (TextUtils.isEmpty(temp)) {
                mProgressDialog.dismiss();
                showToast("请选择要充值的金额");
                return;
            } else {
                amount = temp;
            }
        }

        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("amount", amount);
        // The server returns data.params as one order string, which is passed unchanged to
        // PayTask. data.orderId is kept for requestService when the SDK result string is empty.
        http.post("https://app.service.example/app/member/alipayrecharge", params, false, new HusaHttpCallBack(RechargeActivity.this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "=============" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                final String payInfo = data.getString("params");
                orderId = data.getString("orderId");

                KJLoger.log(TAG, "=============" + payInfo);
                // alipay starts its own worker thread, so this hop to the UI thread only decides
                // where that thread is started.
                RechargeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alipay(payInfo);
                    }
                });
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "=============" + strMsg);
            }
        });
    }

    /**
     * Created during construction on the main thread, so its messages are handled on the main
     * looper, where views and the dialog may be touched.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The raw SDK string is parsed by PayResult. On the success status the dialog
                    // stays open until requestService gets the server's reply; on every other
                    // status it is dismissed here.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                        requestService(payResult);

                    } else {
                        mProgressDialog.dismiss();

                        // “8000”代表支付结果还在确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void alipay(final String payInfo) {
        // PayTask.pay blocks until the payment finishes, so it runs on a new thread and its result
        // is posted to mHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(RechargeActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);
                KJLoger.log(TAG, "=============" + result);
                // The raw result string travels as msg.obj and is cast back in handleMessage.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void showLoadingPW() {
        // The loading popup is anchored to the Alipay row, which is centered in the window.
        mLoadingPW.showAtLocation(alipayLL, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    /**
     * 更新支付状态
     */
    private void requestService(PayResult payResult) {

        // Sends the Alipay result fields to the server as form parameters, or only the saved
        // orderId when the SDK returned an empty result.
        HuSaHttpParams params = new HuSaHttpParams(this);
        String s = payResult.getResult();
        String url = "https://app.service.example/app/member/alipayreturn";
        if (TextUtils.isEmpty(s)) {
            // With no result fields, the order id is concatenated onto the URL and no parameters
            // are sent.
            url += orderId;

        } else {


            // Each segment is split at its first '='; for example "a=1&b=x=y" gives a → "1" and b
            // → "x=y". A segment with no '=' makes substring throw.
            String[] split = s.split("&");

            for (int i = 0; i < split.length; i++) {

                String key = split[i].substring(0, split[i].indexOf("="));
                String value = split[i].substring(split[i].indexOf("=") + 1, split[i].length());
                KJLoger.log(TAG, "============name===" + key + "=========value==" + value);

                // notify_id 的值先做 URL 编码
                if (key.contains("notify_id")) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                params.put(key, value);

            }
        }

        KJLoger.log(TAG, "===============" + params.getUrlParams());
        http.post(url, params, false, new HusaHttpCallBack(RechargeActivity.this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "============" + jsonObject);
                mProgressDialog.dismiss();
                showToast("支付成功");
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);

                mProgressDialog.dismiss();
                KJLoger.log(TAG, "============" + strMsg);
            }
        });

    }

    /**
     * Puts all five preset buttons back into the unselected text color and background.
     */
    private void changeTextColor() {


        money10TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_text_color_two));
        money10TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_w_b));

        money20TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_text_color_two));
        money20TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_w_b));

        money50TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_text_color_two));
        money50TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_w_b));

        money100TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_text_color_two));
        money100TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_w_b));

        money200TV.setTextColor(ContextCompat.getColor(RechargeActivity.this, R.color.skin_changeskin_husa_text_color_two));
        money200TV.setBackground(ContextCompat.getDrawable(RechargeActivity.this, R.drawable.bg_round_rectangle_w_b));
    }

    private void loadBalance() {

        HuSaHttpParams params = new HuSaHttpParams(RechargeActivity.this);
        // No extra parameters are added, and data.rmb is shown as given; for example "12.50"
        // displays as 当前余额为:12.50(元).
        http.post("https://app.service.example/app/member/my", params, false, new HusaHttpCallBack(RechargeActivity.this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "==========" + jsonObject);

                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    balanceTV.setText(String.format("当前余额为:%s(元)", data.getString("rmb")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==========" + strMsg);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning result, whatever its codes, only shows this fixed toast.
        showToast("============onActivityResult===");

    }
}
