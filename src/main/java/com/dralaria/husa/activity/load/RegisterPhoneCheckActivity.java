/*
 * Runs the first registration step, where the user enters a phone number and the code sent to it;
 * both are read through IRegisterView by a RegisterPresenter. A flag blocks repeated code requests
 * while one is pending or counting down. The presenter's doCheckcodeTimeDown call posts a message
 * whose handler starts a countdown on the button, and requestCheckcodeFaile reopens the flag at
 * once. Queued ticks are removed in onDestroy.
 */
package com.dralaria.husa.activity.load;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.presenter.RegisterPresenter;
import com.dralaria.husa.view.IRegisterView;

import org.kymjs.kjframe.ui.BindView;

/**
 * 输入手机号码/验证码 activity
 * 
 */
public class RegisterPhoneCheckActivity extends BaseActivity implements
		IRegisterView {

	@BindView(id = R.id.et_register_phone)
	private EditText phoneET;
	@BindView(id = R.id.et_register_checkcode)
	private EditText checkcodeET;
	@BindView(id = R.id.btn_register_checkcode, click = true)
	private Button reqCheckcodeBTN;
	@BindView(id = R.id.btn_register_submit, click = true)
	private Button submitBTN;

	/**
	 * What code of the message that starts the countdown.
	 */
	private final int CHECKCODE_TIME_DOWN = 100;
	/**
	 * Remaining seconds; counted down to 0, then reset to 60 for the next request.
	 */
	private int currentCheckcodeTime = 60;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECKCODE_TIME_DOWN:
				downCheckcodeTime();
				break;
			}
		}
	};
	/**
	 * Gate for code requests: cleared before the presenter is called and set again at the end of a
	 * countdown, on failure, or through setIsRequestCheckcode.
	 */
	private boolean isRequestCheckcode=true;
	private RegisterPresenter mRegisterPresenter;
	/**
	 * Created in initWidget; showLoading and dismissLoading assume it already exists.
	 */
	private AlertDialog mProgressDialog;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_register);
	}



	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_a_register_checkphone));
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

	public void initData() {
		super.initData();
		mRegisterPresenter = new RegisterPresenter(this);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.btn_register_checkcode:
			doRequestCheckcode();
			break;
		case R.id.btn_register_submit:
			doSubmitCheckcode();
			break;
		}
	}

	/**
	 * 登陆页面
	 */
	private void goLoginPager() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public String getNickName() {
		// IRegisterView also serves RegisterUserInfoActivity, so the fields that this screen lacks
		// return null.
		return null;
	}

	@Override
	public String getPhone() {
		return phoneET.getText().toString();
	}

	@Override
	public String getPassWord() {
		return null;
	}

	@Override
	public String getPassWordAgain() {
		return null;
	}

	@Override
	public String getCheckcode() {
		return checkcodeET.getText().toString();
	}

	@Override
	public void doRequestCheckcode() {
		if(isRequestCheckcode){
			isRequestCheckcode=false;
			// The flag is already cleared, so taps made before the presenter answers are ignored.
			mRegisterPresenter.requestCheckcode();
		}
	
	}

	@Override
	public void doCheckcodeTimeDown() {
		// Leaves the flag closed; it stays false from doRequestCheckcode until the countdown ends.
		handler.sendEmptyMessage(CHECKCODE_TIME_DOWN);
	}

	/**
	 * 倒计时刷新验证码时间
	 */
	private void downCheckcodeTime() {
		// Ticks every 1050 ms: 60 becomes 59 on the first tick and 0 on the sixtieth, and the
		// sixty-first tick restores the button, about 64 s in all.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (currentCheckcodeTime > 0) {
					currentCheckcodeTime--;
					reqCheckcodeBTN.setText(String.format(
							getString(R.string.str_register_checkcode_timedown),
							currentCheckcodeTime));
					// Schedules the next tick with the same runnable.
					handler.postDelayed(this, 1050);
					reqCheckcodeBTN.setBackgroundColor(Color.parseColor("#b6b6b6"));
				} else {
					// End of the countdown: requests are allowed again and the counter goes back
					// to 60 before the button is restored.
					isRequestCheckcode=true;
					currentCheckcodeTime = 60;
					reqCheckcodeBTN
							.setText(getString(R.string.str_register_again_checkcode));
					reqCheckcodeBTN.setBackgroundColor(Color.parseColor("#fac535"));
				}
			}
		}, 1050);
	}

	@Override
	public void doSubmitCheckcode() {
		mRegisterPresenter.submitCheckcode();
	}

	@Override
	public void doSubmitUserInfo() {
		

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
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void requestCheckcodeFaile() {
		// Hides the loading dialog and reopens requests, so the user may try again right away.
		dismissLoading();
		isRequestCheckcode=true;
	}

	@Override
	public void dismissLoading() {
		mProgressDialog.dismiss();

	}

	@Override
	protected void onDestroy() {
		// Removes every queued tick and message so that no runnable updates the button after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void setIsRequestCheckcode(boolean ok) {
		isRequestCheckcode=ok;
		
	}

}
