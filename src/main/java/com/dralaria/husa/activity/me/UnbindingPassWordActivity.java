/*
 * Asks for the account password before a bank card binding is removed. The card id arrives as the
 * "husacard" extra in initData. Submit first checks for a stored user_uid: without one it shows
 * the login popup, and with one it posts the password and card id to the unbundling endpoint. On
 * success it broadcasts HskMyBankDataUpBean, sets Constants.gotoHere to "me" and reopens
 * HomeActivity. On failure it shows the server's message.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.load.ForgetPasswordActivity;
import com.dralaria.husa.bean.HskMyBankDataUpBean;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import net.sourceforge.simcpux.Constants;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 
 ************************************** 
    * @description  解绑需要填写密码
    * 
 **************************************
 */
public class UnbindingPassWordActivity extends BaseActivity {

	/**
	 * 密码
	 */
	@BindView(id = R.id.et_unbinding_pw_pw)
	private EditText pwET;

	/**
	 * 忘记密码
	 */
	@BindView(id = R.id.tv_unbinding_pw_forget, click = true)
	private TextView forgetTV;

	/**
	 * 提交
	 */
	@BindView(id = R.id.btn_unbinding_pw_submit, click = true)
	private Button submitBTN;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_unbinding_pw);
	}

	@Override
	public void showLoadingPW() {
		mLoadingPW.showAtLocation(submitBTN, Gravity.CENTER, 0, 0);
	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();
	}
	
	private String husacard;

	@Override
	public void initData() {
		super.initData();
		// Stored for later because the card id is needed only at submit time, as the "id"
		// parameter.
		husacard=getIntent().getStringExtra("husacard");
	}
	
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.tv_unbinding_pw_forget:
			goForget();
			break;
		case R.id.btn_unbinding_pw_submit:
			String uid = PreferenceHelper.readString(this, "husa_config",
					"user_uid");
			// An empty or missing user_uid means no one is logged in, so the login popup shows
			// instead of sending a request.
			if (TextUtils.isEmpty(uid)) {
				mLoginPopWindow.showAtLocation(pwET, Gravity.LEFT, 0, 0);
			} else {
				submitPW();
			}
			break;

		default:
			break;
		}
		
	}

	private void goForget() {
		Intent intent=new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);
		// This screen closes after it opens ForgetPasswordActivity, so coming back from there does
		// not return to the unbinding form.
		finish();
	}
	
	private void submitPW() {
		String pw = pwET.getText().toString();
		// Only an empty field is rejected here; any other check of the password happens on the
		// server.
		if (TextUtils.isEmpty(pw)) {
			showToast("请输入密码。");
		} else {
			HuSaHttpParams param = new HuSaHttpParams(this);
			param.put("pwd", pw);
			param.put("id", husacard);
			http.post("https://app.store.example/app/bank/unbundling", param, false, new HusaHttpCallBack(this) {

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
					// The message from the failed request is shown as is in a toast.
					UnbindingPassWordActivity.this.showToast(strMsg);
				}

				@Override
				public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
					super.onSuccesHusa(jsonObject);
					UnbindingPassWordActivity.this.showToast("银行卡绑定解除成功。");
					// The event lets listening bank-card views refresh. Then "me" is set in
					// gotoHere before HomeActivity starts, and finish removes this screen from the
					// stack.
					EventBus.getDefault().post(new HskMyBankDataUpBean());
					Intent intent = new Intent(UnbindingPassWordActivity.this, HomeActivity.class);
					Constants.gotoHere = "me";
					UnbindingPassWordActivity.this.startActivity(intent);
					UnbindingPassWordActivity.this.finish();
				}
			});
		}
	}
}
