/*
 * Runs the second registration step, where the user enters a nickname and a password twice. On
 * submit, the token, phone and code passed in through the launching Intent go to
 * RegisterPresenter.submitUserInfo; the presenter reads the typed fields back through the getters.
 * The code-related members of IRegisterView are empty or return null here, because that step
 * belongs to RegisterPhoneCheckActivity.
 */
package com.dralaria.husa.activity.load;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.presenter.RegisterPresenter;
import com.dralaria.husa.view.IRegisterView;

import org.kymjs.kjframe.ui.BindView;

/**
 * 输入基本信息 activity
 * 
 */
public class RegisterUserInfoActivity extends BaseActivity implements
		IRegisterView {

	@BindView(id = R.id.et_register_info_nickname)
	private EditText nickNmaeET;
	@BindView(id = R.id.et_register_info_pw)
	private EditText pwET;
	@BindView(id = R.id.et_register_info_pw_again)
	private EditText pwAET;
	@BindView(id = R.id.btn_register_info_submit, click = true)
	private Button submitBTN;

	private RegisterPresenter mRegisterPresenter;
	/**
	 * Built in initWidget; showLoading and dismissLoading depend on that.
	 */
	private AlertDialog mProgressDialog;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_register_userinfo);
	}

	@Override
	public void initData() {
		super.initData();
		mRegisterPresenter = new RegisterPresenter(this);
	}



	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_a_register_userinfo));
		rightTV.setVisibility(View.GONE);
		initProgressDialog();
	}

	/**
	 * 加载对话框
	 */
	private void initProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.str_loading));
		mProgressDialog = builder.create();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.btn_register_info_submit:
			doSubmitUserInfo();
			break;
		}
	}

	@Override
	public String getNickName() {
		return nickNmaeET.getText().toString();
	}

	@Override
	public String getPhone() {
		// The phone is not typed on this screen; it arrives as the "mobile" extra in
		// doSubmitUserInfo.
		return null;
	}

	@Override
	public String getPassWord() {
		return pwET.getText().toString();
	}

	@Override
	public String getPassWordAgain() {
		return pwAET.getText().toString();
	}

	@Override
	public String getCheckcode() {
		return null;
	}

	@Override
	public void doRequestCheckcode() {

	}

	@Override
	public void doSubmitCheckcode() {

	}

	@Override
	public void doSubmitUserInfo() {
		// The extras are read on each submit; getStringExtra returns null for any key that the
		// launching Intent did not carry.
		String mtoken = getIntent().getStringExtra("mtoken");
		String mobile = getIntent().getStringExtra("mobile");
		String mcode = getIntent().getStringExtra("mcode");
		mRegisterPresenter.submitUserInfo(mtoken, mobile, mcode);

	}

	@Override
	public void doCheckcodeTimeDown() {

	}

	@Override
	public void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.str_btn_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void showLoading() {
		mProgressDialog.show();
	}

	@Override
	public Context getContext() {

		return this;
	}

	@Override
	public void showToast(String msg) {
		// Uses the BaseActivity toast rather than building one here.
		super.showToast(msg);
	}

	@Override
	public void requestCheckcodeFaile() {

	}

	@Override
	public void dismissLoading() {
		mProgressDialog.dismiss();

	}

	@Override
	public void setIsRequestCheckcode(boolean ok) {
		
	}
}
