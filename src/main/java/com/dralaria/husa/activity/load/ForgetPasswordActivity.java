/*
 * Runs the forgot-password screen: the phone, new password and code are read from the fields and
 * handed to a presenter, which answers through the view callbacks. Requesting a code closes a flag
 * so that extra taps do nothing. doCheckcodeTimeDown then messages the handler, whose runnable
 * counts down on the button and reopens the flag at zero. A loading dialog is shown and hidden
 * around the submit, and a successful submit returns to the previous screen.
 */
package com.dralaria.husa.activity.load;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.presenter.ForgetPasswrodPresenter;
import com.dralaria.husa.view.IForgetPasswordView;

import org.kymjs.kjframe.ui.BindView;

/**
 * 忘记密码 activity
 * 
 */
public class ForgetPasswordActivity extends BaseActivity implements IForgetPasswordView {

	@BindView(id = R.id.et_forgetpassword_phone)
	private EditText phoneET;
	@BindView(id = R.id.et_forgetpassword_pw)
	private EditText pwET;
	@BindView(id = R.id.et_forgetpassword_checkcode)
	private EditText checkcodeET;
	@BindView(id = R.id.btn_forgetpassword_req_checkcode, click = true)
	private Button reqCheckcodeBTN;
	@BindView(id = R.id.btn_forgetpassword_submit, click = true)
	private Button submitBTN;

	private ForgetPasswrodPresenter mForgetPasswrodPresenter;
	/**
	 * Built in initWidget, so showLoading and dismissLoading rely on initWidget having run first.
	 */
	private AlertDialog mProgressDialog;
	/**
	 * Message code that the handler below maps to starting the countdown.
	 */
	private final int CHECKCODE_TIME_DOWN = 100;
	/**
	 * Seconds left in the countdown; it falls to 0 and is then put back to 60 for the next
	 * request.
	 */
	private int currentCheckcodeTime = 60;
	/**
	 * Created with the activity on the main thread, so the ticks it runs may update the button
	 * directly.
	 */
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
	 * True while a code may be requested; reqCheckcode clears it before calling the presenter, so
	 * a second tap during a request or countdown does nothing.
	 */
	private boolean isRequestCheckcode=true;
	

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_forgetpassword);
	}

	@Override
	public void initData() {
		super.initData();
		mForgetPasswrodPresenter = new ForgetPasswrodPresenter(this);
	}

	/**
	 * 倒计时刷新验证码时间
	 */
	private void downCheckcodeTime() {
		// Each tick waits 1050 ms. Starting from 60, the button shows 59 after the first tick and
		// 0 after the sixtieth, and the sixty-first tick resets it, so one countdown lasts about
		// 61 × 1050 = 64050 ms.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (currentCheckcodeTime > 0) {
					currentCheckcodeTime--;
					reqCheckcodeBTN.setText(String.format(
							getString(R.string.str_register_checkcode_timedown),
							currentCheckcodeTime));
					// Reposts this same runnable so the countdown keeps going until the counter
					// reaches 0.
					handler.postDelayed(this, 1050);
					reqCheckcodeBTN.setBackgroundColor(Color.parseColor("#b6b6b6"));
				} else {
					// Reopens requests and restores the button text and color once the countdown
					// ends.
					isRequestCheckcode=true;
					currentCheckcodeTime = 60;
					reqCheckcodeBTN
							.setText(getString(R.string.str_register_again_checkcode));
					reqCheckcodeBTN.setBackgroundColor(Color.parseColor("#fac535"));
				}
			}
		}, 1050);
	}

	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_login_forget_password));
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

	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.btn_forgetpassword_req_checkcode:
			reqCheckcode();
			break;
		case R.id.btn_forgetpassword_submit:
			submit();
			break;
		}
	}

	/**
	 * 登陆页面
	 */
	private void goLogin() {
		// Goes back rather than starting a new login screen, so the screen that opened this one is
		// shown again.
		onBackPressed();
	}



	@Override
	public String getPhone() {
		return phoneET.getText().toString();
	}


	@Override
	public String getPassword() {
		return pwET.getText().toString();
	}

	@Override
	public String getCheckcode() {
		return checkcodeET.getText().toString();
	}

	@Override
	public void reqCheckcode() {
		if(isRequestCheckcode){
			isRequestCheckcode=false;
			mForgetPasswrodPresenter.reqCheckcode();
		}
		
	}

	@Override
	public void submit() {
		mForgetPasswrodPresenter.submit();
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
	public void submitSuccess() {
		// Hides the loading dialog before leaving so that it is not left showing over a closing
		// activity.
		dismissLoading();
		goLogin();
	}

	@Override
	public void submitFaile() {
		dismissLoading();
	}

	@Override
	public void reqCheckcodeFiale() {
		// Reopens the flag after a failed request so the button works again without waiting for a
		// countdown.
		isRequestCheckcode=true;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void doCheckcodeTimeDown() {
		handler.sendEmptyMessage(CHECKCODE_TIME_DOWN);
		// Keeps requests closed for the whole countdown, even if the flag was reopened in the
		// meantime.
		isRequestCheckcode=false;
	}

	@Override
	public void showLoading() {
		mProgressDialog.show();
		
	}

	@Override
	public void dismissLoading() {
		mProgressDialog.dismiss();
		
	}

	@Override
	public void setIsRequestCheckcode(boolean ok) {
		isRequestCheckcode=ok;
		
	}

	@Override
	protected void onDestroy() {
		// Drops the pending tick runnable and any queued message, so the countdown stops touching
		// the button once the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
