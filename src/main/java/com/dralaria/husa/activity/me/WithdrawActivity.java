/*
 * Lets the user withdraw their balance to an Alipay account or a bank card. On start it fetches
 * the balance and keeps it as a string, which submitRequest later parses to check the amount, so a
 * submit before that load succeeds only shows a retry toast. The two option views switch isAlipay
 * and show or hide the phone row. Submit checks the fields against the balance and a 50 to 1000
 * range, then posts the request with type "Alipay" or "Bank" and shows a confirmation dialog on
 * success.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 提现界面
 */
public class WithdrawActivity extends BaseActivity {
    private String TAG = WithdrawActivity.class.getName();
    @BindView(id = R.id.et_withdraw_account)
    private EditText accountET;
    @BindView(id = R.id.et_withdraw_money)
    private EditText moneyET;
    @BindView(click = true, id = R.id.btn_withdraw_submit)
    private Button submitBTN;
    @BindView(click = true, id = R.id.tv_withdraw_bank)
    private TextView bankTV;
    @BindView(click = true, id = R.id.tv_withdraw_alipay)
    private TextView alipayTV;
    @BindView(id = R.id.tv_withdraw_balance)
    private TextView balanceTV;
    @BindView(id = R.id.ll_withdraw_phone)
    private LinearLayout phoneLL;
    @BindView(id = R.id.et_withdraw_name)
    private EditText nameET;
    /**
     * Starts in Alipay mode; only a tap on the bank option sets it false, which also makes
     * submitRequest validate the account as a bank card.
     */
    private boolean isAlipay = true;
    private String account;
    private String money;
    private String name = "";
    /**
     * Holds the "rmb" string from the last successful balance load; submitRequest parses it, so it
     * must be numeric by then.
     */
    private String balance = "";

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_withdraw);
    }

    @Override
    public void showLoadingPW() {
        // The phone row is the anchor view for the loading popup, which is centred on the screen.
        mLoadingPW.showAtLocation(phoneLL, Gravity.CENTER, 0, 0);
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

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText("提现");
        rightTV.setVisibility(View.GONE);
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        // Each option branch first styles both views as selected through changeSelect, then resets
        // the other one to the plain look; calling changeSelect last would leave both highlighted.
        switch (v.getId()) {
            case R.id.tv_withdraw_alipay:
                selectAlipay();
                changeSelect();
                bankTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
                bankTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_w));
                break;
            case R.id.tv_withdraw_bank:
                selectBank();
                changeSelect();
                alipayTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_two));
                alipayTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_w_w));
                break;
            case R.id.btn_withdraw_submit:
                submitRequest();
                break;
            default:
                break;
        }
    }

    /**
     * Applies the selected text colour and background to both options; the caller must undo it on
     * the option that was not chosen.
     */
    private void changeSelect() {
        alipayTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
        alipayTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
        bankTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
        bankTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_y));
    }

    /**
     * 提交申请
     */
    private void submitRequest() {
        account = accountET.getText().toString();
        money = moneyET.getText().toString();
        name = nameET.getText().toString();
        // Checks run in a fixed order and only the first failure is shown: empty account, empty
        // amount, unparsable balance, then balance, minimum and maximum.
        if (TextUtils.isEmpty(account)) {
            showToast("请输入账号");
        } else if (TextUtils.isEmpty(money)) {
            showToast("请输入金额");
        } else {
            double b;
            try {
                b = Double.valueOf(balance);
            } catch (NumberFormatException e) {
                showToast("余额获取失败,请稍后重试");
                return;
            }
            double m = Double.valueOf(money);
            // The balance check comes before the range checks, so 30 against a balance of 20
            // reports a low balance rather than the 50 minimum. With a balance of 100.5, 60 passes
            // every check and 1200 fails as above the balance.
            if (m > b) {
                showToast("您的余额不足");
            } else if (m < 50) {
                showToast("金额不足50元");
            } else if (m > 1000) {
                showToast("金额超过1000元");
            } else {
                if (isAlipay) {
                    requestWithdraw("Alipay");
                } else {
                    // The bank-card format check runs only in bank mode; an Alipay account is sent
                    // as typed.
                    boolean isBankCard = HuSaUtils.getInstance(this).checkBankCard(account);
                    if (!isBankCard) {
                        showToast("请填写正确的银行卡。");
                    } else {
                        requestWithdraw("Bank");
                    }
                }
            }
        }
    }

    /**
     * 提现接口
     *
     * @param wType 转账类型
     */
    private void requestWithdraw(String wType) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("amount", money);
        params.put("number", account);
        params.put("wType", wType);
        params.put("name ", name);

        // The amount, account and name are the values that submitRequest stored in the fields just
        // before this call.
        http.post("https://app.shop.example/app/member/addwithdrawals", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "===============" + t);
            }

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "===============" + jsonObject);
                // The dialog appears only on the success callback; a failure is only logged here.
                showDelDialog("您的提现申请已提交,工作人员将会尽快处理您的申请。");
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "===============" + strMsg);
            }
        });
    }

    /**
     * 提示对话框
     */
    private void showDelDialog(String message) {
        View view = View.inflate(this, R.layout.dialog_note_message, null);
        TextView messageTV, canclTV, submitTV;
        messageTV = (TextView) view.findViewById(R.id.tv_note_message);
        canclTV = (TextView) view.findViewById(R.id.tv_note_message_cancl);
        submitTV = (TextView) view.findViewById(R.id.tv_note_message_submit);

        messageTV.setText(message);
        // The cancel button is hidden, so the dialog has a single button, and that button
        // dismisses it.
        canclTV.setVisibility(View.GONE);
        submitTV.setText("知道了");

        AlertDialog.Builder builder = new AlertDialog.Builder(WithdrawActivity.this);

        builder.setView(view);
        final AlertDialog delDialog = builder.create();
        delDialog.show();
        submitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDialog.dismiss();
            }
        });
    }

    /**
     * 选择银行卡
     */
    private void selectBank() {
        // Bank mode shows the phone row; Alipay mode hides it as INVISIBLE, so it keeps its space
        // in the layout.
        phoneLL.setVisibility(View.VISIBLE);
        isAlipay = false;
    }

    /**
     * 选择支付宝
     */
    private void selectAlipay() {
        phoneLL.setVisibility(View.INVISIBLE);
        isAlipay = true;
    }

    /**
     * 请求余额
     */
    private void loadBalance() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        http.post("http://app.shop.example/app/member/my", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "==========" + jsonObject);
                JSONObject data;
                try {
                    data = jsonObject.getJSONObject("data");
                    // The raw string is stored for validation and shown in the label; if "data" or
                    // "rmb" is missing, the exception is printed and the previous balance stays.
                    balance = data.getString("rmb");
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
}
