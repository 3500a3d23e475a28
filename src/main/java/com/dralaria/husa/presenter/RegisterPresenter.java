/*
 * Drives a three-step phone sign-up for an IRegisterView. First, requestCheckcode sends a
 * verification code under a per-day limit. Next, submitCheckcode checks the code and opens the
 * user-info screen. Last, submitUserInfo posts the nickname and password and opens the home
 * screen. The first two steps go through IRegisterModel, while the last posts directly with
 * KJHttp. The steps are linked by stored state: the token from requestCheckcode is saved under
 * checkcode_token in the husa_config preferences and read back by submitCheckcode, which passes
 * phone, code and token on to the next screen as intent extras.
 */
package com.dralaria.husa.presenter;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.load.RegisterUserInfoActivity;
import com.dralaria.husa.model.IRegisterModel;
import com.dralaria.husa.model.impl.RegisterModel;
import com.dralaria.husa.utils.ErrorCode;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.view.IRegisterView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class RegisterPresenter {
	private IRegisterModel mIRegisterModel;
	private IRegisterView mIRegisterView;
	/**
	 * Used only by submitUserInfo; the code request and the code check go through the model
	 * instead.
	 */
	private KJHttp http = new KJHttp();
	private static final String TAG = RegisterPresenter.class.getName();
	/**
	 * Static, so every instance shares it; it mirrors the daily count stored under
	 * request_checkcode_size and is reloaded from preferences at the start of each
	 * requestCheckcode call.
	 */
	private static int checkCodeSize = 0;

	public RegisterPresenter(IRegisterView mIRegisterView) {
		super();
		this.mIRegisterView = mIRegisterView;
		mIRegisterModel = new RegisterModel(mIRegisterView.getContext());
	}

	/**
	 * Validates the phone, applies the daily limit, then asks the model to send a code. Every exit
	 * other than success calls setIsRequestCheckcode(true) so the view can offer the request
	 * again; success starts the view's countdown instead.
	 */
	public void requestCheckcode() {
		String phone = mIRegisterView.getPhone().toString();
		if (TextUtils.isEmpty(phone)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_user_phone));
			mIRegisterView.setIsRequestCheckcode(true);
			return;
		}
		if (!HuSaUtils.getInstance(mIRegisterView.getContext()).isMobile(phone)) {
			mIRegisterView
					.showDialog(mIRegisterView
							.getContext()
							.getString(R.string.str_register_node_right_phone));
			mIRegisterView.setIsRequestCheckcode(true);
			return;
		}
		// The count and its day stamp are kept in preferences so the limit survives restarts.
		checkCodeSize = PreferenceHelper.readInt(
				mIRegisterView.getContext(), "husa_config",
				"request_checkcode_size", 0);
		String checkCodeTime = PreferenceHelper.readString(
				mIRegisterView.getContext(), "husa_config",
				"request_checkcode_time", "0");
		// A stamp from an earlier day, or the default "0" on first use, starts a new day: the
		// count resets to 0 and the current time becomes the stamp, which is rewritten only here.
		if (!DateUtils.isToday(Long.valueOf(checkCodeTime))) {
			checkCodeSize = 0;
			checkCodeTime = String.valueOf(new Date().getTime());
			PreferenceHelper.write(mIRegisterView.getContext(), "husa_config",
					"request_checkcode_time", checkCodeTime);
		}
		// Stops once more than three codes have gone out today, so a count of 3 still passes. For
		// example, a stored 3 lets a request through, success stores 4, and the next call stops
		// here, giving up to four codes per day.
		if (checkCodeSize > 3) {
			mIRegisterView
					.showDialog(mIRegisterView
							.getContext()
							.getString(
									R.string.str_register_node_checkcode_overstep));
			mIRegisterView.setIsRequestCheckcode(true);
			return;
		}
		mIRegisterView.showLoading();
		// Writing before the request keeps a day reset even if the request then fails.
		PreferenceHelper.write(mIRegisterView.getContext(), "husa_config",
				"request_checkcode_size", checkCodeSize);
		mIRegisterModel.requestCheckCode(phone, HuSaUtils.getInstance(
				mIRegisterView.getContext()).getVersion(), new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "获取验证码===" + t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					String code = jsonObject.getString("code");
					String msg = jsonObject.getString("msg");
					// Only a "000000" code counts as sent: the count is raised and saved, and the
					// token is kept in preferences for submitCheckcode to read, so a code must be
					// requested before one can be submitted.
					if ("000000".equals(code)) {
						// 成功
						checkCodeSize++;
						PreferenceHelper.write(mIRegisterView.getContext(),
								"husa_config", "request_checkcode_size",
								checkCodeSize);
						String token = jsonObject.getJSONObject("data")
								.getString("token");
						PreferenceHelper.write(
								mIRegisterView.getContext(), "husa_config",
								"checkcode_token", token);
						mIRegisterView.showToast(msg);
						mIRegisterView.doCheckcodeTimeDown();
						mIRegisterView.dismissLoading();
					} else {
						// 失败
						mIRegisterView.dismissLoading();
						mIRegisterView.showToast(msg);
						mIRegisterView.requestCheckcodeFaile();
						mIRegisterView.setIsRequestCheckcode(true);
					}
				} catch (JSONException e) {
					// A body that is not JSON, or lacks code, msg or data.token, is reported as a
					// network error. If only data.token is missing, the count has already been
					// raised and saved by this point.
					e.printStackTrace();
					mIRegisterView.dismissLoading();
					mIRegisterView.showToast(mIRegisterView.getContext()
							.getString(R.string.str_net_erro));
					mIRegisterView.requestCheckcodeFaile();
					mIRegisterView.setIsRequestCheckcode(true);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				mIRegisterView.showToast(mIRegisterView.getContext().getString(
						R.string.str_net_erro));
				mIRegisterView.requestCheckcodeFaile();
				mIRegisterView.dismissLoading();
				mIRegisterView.setIsRequestCheckcode(true);
			}
		});
	}

	/**
	 * Validates phone and code, then has the model check them along with the token saved by
	 * requestCheckcode; success hands off to submitPhoneSuccess. Failures only show a message and
	 * leave the view open, and unlike requestCheckcode no path here calls setIsRequestCheckcode.
	 */
	public void submitCheckcode() {
		final String phone = mIRegisterView.getPhone().toString();
		final String checkCode = mIRegisterView.getCheckcode().toString();
		if (TextUtils.isEmpty(phone)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_user_phone));
			return;
		}
		if (!HuSaUtils.getInstance(mIRegisterView.getContext()).isMobile(phone)) {
			mIRegisterView
					.showDialog(mIRegisterView
							.getContext()
							.getString(R.string.str_register_node_right_phone));
			return;
		}
		if (TextUtils.isEmpty(checkCode)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_register_checkcode));
			return;
		}
		mIRegisterView.showLoading();
		// Captured as final so the callback can forward the same token to the next screen.
		final String token = PreferenceHelper.readString(mIRegisterView
				.getContext(), "husa_config", "checkcode_token");
		final String version = HuSaUtils.getInstance(
				mIRegisterView.getContext()).getVersion();
		mIRegisterModel.submitCheckcode(phone, checkCode, token, version,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							String code = jsonObject.getString("code");
							String msg = jsonObject.getString("msg");
							if ("000000".equals(code)) {
								// 成功
								mIRegisterView.showToast(msg);
								// Starts the next screen and finishes this one before the loader
								// is dismissed.
								submitPhoneSuccess(token, checkCode, phone);
								mIRegisterView.dismissLoading();
							} else {
								// 失败
								mIRegisterView.showToast(msg);
								mIRegisterView.dismissLoading();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mIRegisterView.dismissLoading();
							mIRegisterView.showToast(mIRegisterView
									.getContext()
									.getString(R.string.str_net_erro));
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						mIRegisterView.dismissLoading();
						mIRegisterView.showToast(mIRegisterView.getContext()
								.getString(R.string.str_net_erro));
					}
				});
	}

	/**
	 * Passes phone, code and token to RegisterUserInfoActivity under the keys mobile, mcode and
	 * mtoken, the same names as submitUserInfo's parameters, then finishes the current view.
	 */
	private void submitPhoneSuccess(String token, String checkCode, String phone) {
		Intent intent = new Intent(mIRegisterView.getContext(),
				RegisterUserInfoActivity.class);
		intent.putExtra("mobile", phone);
		intent.putExtra("mcode", checkCode);
		intent.putExtra("mtoken", token);
		mIRegisterView.getContext().startActivity(intent);
		mIRegisterView.finish();
	}

	/**
	 * Checks the form in a fixed order, and each failure shows one dialog and stops. The order is:
	 * nickname, password and repeated password all filled, password at least six characters (so
	 * "abc12" stops here), then both entries equal. It then posts the account with the code and
	 * token from the earlier steps.
	 */
	public void submitUserInfo(final String mtoken, final String mobile,
			final String mcode) {
		String nickName = mIRegisterView.getNickName();
		String pw = mIRegisterView.getPassWord();
		String pwa = mIRegisterView.getPassWordAgain();
		if (TextUtils.isEmpty(nickName)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_register_info_nickname));
			return;
		}
		if (TextUtils.isEmpty(pw)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_register_info_pw));
			return;
		}
		if (TextUtils.isEmpty(pwa)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_register_info_pw_again));
			return;
		}
		if (pw.length() < 6) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_register_info_node_pw));
			return;
		}
		if (!pw.equals(pwa)) {
			mIRegisterView.showDialog(mIRegisterView.getContext().getString(
					R.string.str_register_pw_no_equals));
			return;
		}
		mIRegisterView.showLoading();
		final HuSaHttpParams params = new HuSaHttpParams(
				mIRegisterView.getContext());
		params.put("mobile", mobile);
		params.put("pwd", pw);
		params.put("mcode", mcode);
		// Sends platform, SDK level and app version with the account; openId and openType go out
		// as empty strings.
		params.put("st", "Android");
		params.put("sv", Build.VERSION.SDK_INT);
		params.put("av", HuSaUtils.getInstance(mIRegisterView.getContext())
				.getVersion());
		// Only the first element of getInfo() is sent as uuid.
		params.put("uuid", HuSaUtils.getInstance(mIRegisterView.getContext())
				.getInfo()[0]);
		params.put("nickName", nickName);
		params.put("openId", "");
		params.put("openType", "");
		params.put("mtoken", mtoken);
		KJLoger.log(TAG, "===submitUserInfo===" + mobile);
		http.post("http://203.0.113.10/app/member/add", params, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					String me = jsonObject.getString("code");
					// Success is judged through ErrorCode here, not by the raw "000000" string the
					// other two calls compare.
					if (ErrorCode.C_000000 == ErrorCode.getByCode(me)) {
						// 成功返回
						submitUserInfoSuccess();
						mIRegisterView.dismissLoading();
					} else {
						// 失败返回
						mIRegisterView.showToast(jsonObject.getString("msg"));
						mIRegisterView.dismissLoading();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mIRegisterView.dismissLoading();
					mIRegisterView.showToast(mIRegisterView.getContext()
							.getString(R.string.str_net_erro));
				}
				// Logged after the try block, so it runs on success, on a server error and on a
				// parse failure alike.
				KJLoger.log(TAG, "==用户信息提交成功返回响应信息==" + t);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				mIRegisterView.dismissLoading();
				mIRegisterView.showToast(mIRegisterView.getContext().getString(
						R.string.str_net_erro));
				KJLoger.log(TAG, "==用户信息提交成功返回响应信息==" + strMsg);
			}
		});
	}

	private void submitUserInfoSuccess() {
		mIRegisterView.dismissLoading();
		Intent intent = new Intent(mIRegisterView.getContext(),
				HomeActivity.class);
		mIRegisterView.getContext().startActivity(intent);
		mIRegisterView.finish();
	}
}
