/*
 * Login form popup. It checks the phone number and password locally, then posts them to the login
 * endpoint. On success it stores the token and profile fields in husa_config, finishes the host
 * and opens HomeActivity. The constructor inflates the layout and sets window properties, which
 * fills the screen size. It then sizes and wires the widgets and builds the busy dialog, and the
 * submit path needs that dialog. The forgot-password and register links start their screens and
 * close the popup.
 */
package com.dralaria.husa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.load.ForgetPasswordActivity;
import com.dralaria.husa.activity.load.RegisterPhoneCheckActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class LoginPopWindow extends PopupWindow implements View.OnClickListener {

    private String TAG = "com.dralaria.husa.ui.LoginPopWindow";
    private View conentView;
    private RelativeLayout loginUpRL;
    private RelativeLayout loginDownRL;
    private Button submitBTN;
    private TextView forgetPasswrodTV;
    private TextView registerTV;
    private EditText phoneET;
    private EditText pwdET;
    /**
     * Screen size in pixels, filled by iniSetting and read by initWidget to size both halves, so
     * initWidget must run after iniSetting.
     */
    private int w = 0;
    private int h = 0;
    private KJHttp mHttp = new KJHttp();
    private Activity context;
    /**
     * Busy indicator shown while login is in progress. Each outcome of the request callback
     * dismisses it: success, error code, parse error and network failure.
     */
    private AlertDialog mProgressDialog;

    @SuppressWarnings("deprecation")
    public LoginPopWindow(Activity context) {
        super(context);
        this.context = context;
        iniLayout(context);
        iniSetting(context);
        initWidget();
        initProgressDialog();
    }

    /**
     * 初始化弹出窗口控件
     */
    private void initWidget() {
        loginUpRL = (RelativeLayout) conentView
                .findViewById(R.id.rl_pop_home_login_up);
        loginDownRL = (RelativeLayout) conentView
                .findViewById(R.id.rl_pop_home_login_down);
        phoneET = (EditText) conentView
                .findViewById(R.id.et_home_login_phone);
        pwdET = (EditText) conentView
                .findViewById(R.id.et_home_login_pwd);
        submitBTN = (Button) conentView
                .findViewById(R.id.btn_home_login_submit);
        forgetPasswrodTV = (TextView) conentView
                .findViewById(R.id.tv_home_login_forgetpwd);
        registerTV = (TextView) conentView
                .findViewById(R.id.tv_home_login_register);
        initEvent();
        // Both halves get 90% of the screen width, and the upper half is 50 pixels shorter than
        // the lower. For example, on a 1080×1920 screen the upper half is 972×910 and the lower
        // 972×960. LinearLayout params are used, so the parent of these views must be a
        // LinearLayout.
        loginUpRL.setLayoutParams(new LinearLayout.LayoutParams((int) (w * 0.9), h / 2 - 50));
        loginDownRL.setLayoutParams(new LinearLayout.LayoutParams((int) (w * 0.9), h / 2));
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        submitBTN.setOnClickListener(this);
        forgetPasswrodTV.setOnClickListener(this);
        registerTV.setOnClickListener(this);
    }

    /**
     * 设置窗口的相关属性
     */
    @SuppressWarnings("deprecation")
    private void iniSetting(Activity context) {
        h = context.getWindowManager().getDefaultDisplay().getHeight();
        w = context.getWindowManager().getDefaultDisplay().getWidth();

        setContentView(conentView);
        setWidth((int) (w * 0.8));
        // The height follows the content, whose size comes from the layout params set in
        // initWidget.
        setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        setFocusable(true);
        setOutsideTouchable(true);
        // 刷新状态
        update();

        // Colour 0 is fully transparent. A background is still set so that touches outside the
        // window can dismiss it.
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.pop_anim_homt_login);
        // Resizes the window when the soft keyboard opens, so the input fields stay reachable.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 获取弹出窗口布局文件
     */
    private void iniLayout(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = inflater.inflate(R.layout.popup_home_login, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_home_login_submit:
                submit();
                break;
            case R.id.tv_home_login_forgetpwd:
                goForgetpwd();
                break;
            case R.id.tv_home_login_register:
                goRegisterPager();
                break;
        }
    }

    private void submit() {
        String phone = phoneET.getText().toString();
        String pwd = pwdET.getText().toString();
        // The checks run in order and stop at the first failure with a toast: empty phone, phone
        // rejected by isMobile, empty password, then a password under 6 characters. For example,
        // the password "12345" shows the length message and sends no request.
        if (TextUtils.isEmpty(phone)) {
            showToast(context.getString(R.string.str_login_phone_empty));
        } else if (!HuSaUtils.getInstance(context).isMobile(phone)) {
            showToast(context.getString(R.string.str_register_node_right_phone));
        } else if (TextUtils.isEmpty(pwd)) {
            showToast(context.getString(R.string.str_register_pw));
        } else {
            if (pwd.length() < 6) {
                showToast(context.getString(R.string.str_register_info_node_pw));
                return;
            }
            // The dialog is shown only after every check passes. "av" carries the app version
            // string from getVersion.
            mProgressDialog.show();
            HuSaHttpParams prarms = new HuSaHttpParams(context);
            prarms.put("mobile", phone);
            prarms.put("pwd", pwd);
            prarms.put("av", HuSaUtils.getInstance(context).getVersion());
            mHttp.post("http://203.0.113.10/app/member/login", prarms, false, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    try {
                        KJLoger.log(TAG, "=========" + t);
                        JSONObject jsonObject = new JSONObject(t);
                        // On code "000000", the token, the raw response text and the profile
                        // fields are written to husa_config before loginSuccess runs. The
                        // logged-in panel reads these keys, and its logout clears them.
                        if ("000000".equals(jsonObject.getString("code"))) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String token = dataObj.getString("token");
                            PreferenceHelper.write(context, "husa_config", "login_token", token);
                            //保存到本地
                            PreferenceHelper.write(context, "husa_config", "user_info", t);
                            //保存到本地
                            PreferenceHelper.write(context, "husa_config", "is_login", true);
                            //保存到本地
                            PreferenceHelper.write(context, "husa_config", "user_uid", dataObj.getString("uid"));
                            // Each getString throws if its key is missing, which jumps to the
                            // catch after earlier keys are already stored. For example, a missing
                            // address leaves the token, is_login and uid saved, but shows no toast
                            // and skips loginSuccess.
                            PreferenceHelper.write(context, "husa_config", "user_mobile", dataObj.getString("loginName"));
                            // Only the icon tolerates a JSON null, which is stored as an empty
                            // string.
                            PreferenceHelper.write(context, "husa_config", "user_icon", dataObj.isNull("icon") ? "" : dataObj.getString("icon"));
                            PreferenceHelper.write(context, "husa_config", "user_nickname", dataObj.getString("nickName"));
                            PreferenceHelper.write(context, "husa_config", "user_address", dataObj.getString("address"));
                            PreferenceHelper.write(context, "husa_config", "user_hsb", dataObj.getString("hsb"));
                            PreferenceHelper.write(context, "husa_config", "user_rmb", dataObj.getString("rmb"));
                            showToast(jsonObject.getString("msg"));
                            mProgressDialog.dismiss();
                            // The dialog is dismissed before the host activity is finished in
                            // loginSuccess.
                            loginSuccess();
                        } else {
                            // With any other code, the server's message is shown and the popup
                            // stays open for another attempt.
                            showToast(jsonObject.getString("msg"));
                            mProgressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    // The network error message goes straight to the user.
                    showToast(strMsg);
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    private void loginSuccess() {
        // Closes the popup, finishes the host and opens HomeActivity. finish only schedules
        // destruction, so the startActivity call on the same activity still runs.
        dismiss();
        context.finish();
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private void goForgetpwd() {
        Intent intent = new Intent(context, ForgetPasswordActivity.class);
        context.startActivity(intent);
        // Dismissed after the launch so the form is gone when the user comes back.
        dismiss();
    }

    private void goRegisterPager() {
        Intent intent = new Intent(context, RegisterPhoneCheckActivity.class);
        context.startActivity(intent);
        dismiss();
    }

    /**
     * 初始化加载对话框
     */
    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.str_login_loading_msg));
        mProgressDialog = builder.create();
    }
}
