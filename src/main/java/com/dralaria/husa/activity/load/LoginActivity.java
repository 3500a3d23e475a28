package com.dralaria.husa.activity.load;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.presenter.LoginPresenter;
import com.dralaria.husa.view.ILoginView;

import org.kymjs.kjframe.ui.BindView;

/**
 * 登录 activity
 */
public class LoginActivity extends BaseActivity implements ILoginView {

	@BindView(id = R.id.et_login_phone)
	private EditText phoneET;
	@BindView(id = R.id.et_login_pwd)
	private EditText pwdET;
	@BindView(id = R.id.iv_login_clean_phone, click = true)
	private ImageView cleanPhoneIV;
	@BindView(id = R.id.iv_login_clean_pwd, click = true)
	private ImageView cleanPwdIV;
	@BindView(id = R.id.tv_login_show_pwd, click = true)
	private TextView showPwdTV;
	@BindView(id = R.id.btn_login_submit, click = true)
	private Button submitBTN;
	@BindView(id = R.id.tv_login_forget_pwd, click = true)
	private TextView forgetPwdTV;
	@BindView(id = R.id.tv_login_register, click = true)
	private TextView registerTV;

	private LoginPresenter mLoginPresenter;
	private AlertDialog mProgressDialog;
	/** 登录请求是否进行中 **/
	private boolean isLoginLoading = false;
	/** 密码是否明文显示 **/
	private boolean isShowPassword = false;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_login);
	}

	@Override
	public void initData() {
		super.initData();
		mLoginPresenter = new LoginPresenter(this);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_login_act_title));
		rightTV.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.str_login_loading_msg));
		mProgressDialog = builder.create();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.iv_login_clean_phone:
			onCleanPhone();
			break;
		case R.id.iv_login_clean_pwd:
			onCleanPassWord();
			break;
		case R.id.tv_login_show_pwd:
			onChangePassWrod();
			break;
		case R.id.btn_login_submit:
			onLogin();
			break;
		case R.id.tv_login_forget_pwd:
			goForgetPassword();
			break;
		case R.id.tv_login_register:
			onRegister();
			break;
		}
	}

	@Override
	public String getUserPhone() {
		return phoneET.getText().toString().trim();
	}

	@Override
	public String getUserPassword() {
		return pwdET.getText().toString();
	}

	@Override
	public void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.str_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/** LoginPresenter calls this before the request and again when it ends: a toggle. */
	@Override
	public void showLoginLoading() {
		isLoginLoading = !isLoginLoading;
		if (!isLoginLoading) {
			mProgressDialog.dismiss();
		} else if (!isFinishing()) {
			mProgressDialog.show();
		}
	}

	@Override
	public void goForgetPassword() {
		startActivity(new Intent(this, ForgetPasswordActivity.class));
	}

	@Override
	public void onChangePassWrod() {
		isShowPassword = !isShowPassword;
		pwdET.setTransformationMethod(isShowPassword ? HideReturnsTransformationMethod.getInstance()
				: PasswordTransformationMethod.getInstance());
		pwdET.setSelection(pwdET.getText().length());
		showPwdTV.setText(isShowPassword ? R.string.str_login_act_hide_pwd : R.string.str_login_act_show_pwd);
	}

	@Override
	public void onCleanPassWord() {
		pwdET.setText("");
	}

	@Override
	public void onLogin() {
		mLoginPresenter.login(getUserPhone(), getUserPassword());
	}

	@Override
	public void onCleanPhone() {
		phoneET.setText("");
	}

	@Override
	public void loginFaile() {
		showToast(getString(R.string.str_net_erro));
	}

	@Override
	public void loginSuccess() {
		showToast(getString(R.string.str_login_act_success));
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	@Override
	public Context getContext() {
		return this;
	}

	/** No third-party login SDK is in this app, and this screen shows no control for it. */
	@Override
	public void onLoginWB() {
	}

	@Override
	public void onLoginQQ() {
	}

	@Override
	public void onLoginWX() {
	}

	/** 已登录时直接进入首页（ILoginView names it; nothing calls it） */
	@Override
	public void isLogin() {
		if (isLogin) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
	}

	@Override
	public void onRegister() {
		startActivity(new Intent(this, RegisterPhoneCheckActivity.class));
	}
}
