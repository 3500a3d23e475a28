/*
 * Second step of a phone-number change. The old number, code and token arrive as Intent extras,
 * the user asks for a verification code for a new number, and both sets of credentials are sent
 * together for verification. A code request passes through reqCheckCode, which uses
 * isRequestCheckcode as a one-shot gate, and then requestCheckcode. On an HTTP success,
 * requestCheckcode stores the server token in the token field and in preferences, and starts the
 * button countdown through the handler. submitCheckCode reads that token field, so mtoken is only
 * set if a code was requested first.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 设置 - 验证新手机
 *
 */
public class CheckNewPhoneActivity extends BaseActivity {

	private static final String TAG = "com.dralaria.husa.activity.me.CheckNewPhoneActivity";
	private EditText checkCodeET;
	private EditText phoneET;
	private Button reqCheckCodeBTN;
	private KJHttp http;
	/**
	 * The old* fields hold the credentials already verified for the current number, and they are
	 * sent back unchanged as the oldmobile, oldmtoken and oldmcode parameters on submit.
	 */
	private String oldPhone;
	private String oldCode;
	private String oldToken;
	/**
	 * Only a successful code request sets this; it stays null before that, and each later request
	 * overwrites it.
	 */
	private String token;
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_check_new_phone);
	}

	@Override
	public void initData() {
		super.initData();
		Intent intent = getIntent();
		// These keys match the extras CheckOldPhoneActivity puts after its own verify succeeds; a
		// missing extra leaves the field null.
		oldPhone = intent.getStringExtra("oldPhone");
		oldCode = intent.getStringExtra("oldCode");
		oldToken = intent.getStringExtra("oldToken");
		http = new KJHttp();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		checkCodeET = (EditText) findViewById(R.id.et_check_new_checkcode);
		phoneET = (EditText) findViewById(R.id.et_check_new_phone);
		reqCheckCodeBTN = (Button) findViewById(R.id.btn_check_new_checkcode);
		rightTV.setText("提交");
		reqCheckCodeBTN.setOnClickListener(this);
		// The dialog must exist before requestCheckcode calls show on it, so it is built during
		// widget setup.
		initProgressDialog();
	}
	// 获取验证码计时常量
	private final int CHECKCODE_TIME_DOWN = 100;
	/**
	 * Message 100 is the only one that does anything: it starts one countdown, and the posted
	 * runnable then drives itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECKCODE_TIME_DOWN:
				downCheckcodeTime();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Seconds left on the button; reset to 60 when a countdown ends so the next one starts fresh.
	 */
	private int currentCheckcodeTime = 60;

	private void downCheckcodeTime() {
		// The runnable reposts itself every 1050 ms. Starting from 60, sixty runs count down to 0,
		// and the 61st run sees 0 and resets, so one countdown lasts 61 × 1050 = 64050 ms.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (currentCheckcodeTime > 0) {
					currentCheckcodeTime--;
					reqCheckCodeBTN
							.setText(String
									.format(getString(R.string.str_register_checkcode_timedown),
											currentCheckcodeTime));
					handler.postDelayed(this, 1050);
					reqCheckCodeBTN.setBackgroundColor(Color
							.parseColor("#b6b6b6"));
				} else {
					// A request that got a response reopens the gate only here, so no new code can
					// be asked for mid-countdown.
					isRequestCheckcode = true;
					currentCheckcodeTime = 60;
					reqCheckCodeBTN
							.setText(getString(R.string.str_register_again_checkcode));
					reqCheckCodeBTN.setBackgroundColor(Color
							.parseColor("#fac535"));
				}
			}
		}, 1050);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.tv_title_right:
			submitCheckCode();
			break;
			
		case R.id.btn_check_new_checkcode:
			reqCheckCode();
			break;

		default:
			break;
		}
	}
	/**
	 * 提交验证码
	 */
	private void submitCheckCode() {
		// Both inputs are sent as typed, with no empty check.
		String code =checkCodeET.getText().toString();
		String phone  =phoneET.getText().toString();
		HuSaHttpParams params =new HuSaHttpParams(this);
		params.put("mobile", phone);
		params.put("mcode",code);
		// This is the token from the last successful code request, and it is still null if none
		// was made.
		params.put("mtoken", token);

		params.put("oldmobile", oldPhone);
		params.put("oldmtoken", oldToken);
		params.put("oldmcode", oldCode);
		http.post("http://203.0.113.10/app/mcode/verify", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject data = new JSONObject(t);
					String code =data.getString("code");
					// Only 000000 moves on. Any other code, a parse error or a network failure
					// leaves the user on this screen with no message.
					if("000000".equals(code)){
						Intent intent = new Intent(CheckNewPhoneActivity.this,CheckOldPhoneActivity.class);
						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
		
	}
	/**
	 * One-shot gate. A click that sends a request clears it, and either a network failure or the
	 * end of the countdown reopens it.
	 */
	private boolean isRequestCheckcode = true;
	private AlertDialog mProgressDialog;

	/**
	 * 点击获取验证码
	 */
	private void reqCheckCode() {
		if (isRequestCheckcode) {
			isRequestCheckcode = false;
			requestCheckcode();
		}
	}

	/**
	 * 请求获取验证码code
	 */
	private void requestCheckcode() {
		
		final String phone = phoneET.getText().toString();
		mProgressDialog.show();
		HuSaHttpParams  params =new HuSaHttpParams(this);
		params.put("mobile", phone);
		//请求验证码类型  0  验证新手机时    1验证旧手机
		params.put("exist", "0");
		http.post("http://203.0.113.10/app/mcode/get", params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "=============="+t);
				// The countdown starts on any HTTP success, even when the response code is not
				// 000000, so the button stays locked for the full countdown either way.
				handler.sendEmptyMessage(CHECKCODE_TIME_DOWN);
				mProgressDialog.dismiss();
				try {
					JSONObject data = new JSONObject(t);
					String code = data.getString("code");
					if ("000000".equals(code)) {
						JSONObject json = data.getJSONObject("data");
						token = json.getString("token");
						// The token is also saved under husa_config/checkcode_token; this class
						// reads back only the field.
						PreferenceHelper.write(CheckNewPhoneActivity.this,"husa_config", "checkcode_token", token);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 网络请求出错时操作
			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				mProgressDialog.dismiss();
				// No countdown was started, so the gate is reopened at once to allow a retry.
				isRequestCheckcode = true;
			}
		});

	}
	@Override
	protected void onDestroy() {
		// Removes the self-reposting countdown runnable and any queued message so they stop
		// touching the button after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 实例化加载框
	private void initProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.str_loading));
		mProgressDialog = builder.create();
	}
}
