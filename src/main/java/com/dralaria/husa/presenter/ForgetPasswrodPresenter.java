/*
 * Drives the forgot-password screen, sitting between the view and ForgetPasswrodModel.
 * reqCheckcode validates the phone, enforces a per-day limit on code requests kept in the
 * husa_config preferences, and stores the returned token when the reply succeeds. submit validates
 * the form and sends the phone, the code, that stored token and the new password, so a successful
 * reqCheckcode has to come before submit for the token to be present. All feedback goes back
 * through the view's dialog, toast, loading and flag methods. The daily counter lives in a static
 * field that every instance shares.
 */
package com.dralaria.husa.presenter;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dralaria.husa.R;
import com.dralaria.husa.model.IForgetPasswrodModel;
import com.dralaria.husa.model.impl.ForgetPasswrodModel;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.view.IForgetPasswordView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class ForgetPasswrodPresenter {
    /**
     * Holds the number of codes obtained today. Because it is static, every presenter instance
     * shares it; each reqCheckcode call reloads it from preferences and writes it back after every
     * change.
     */
    private static int checkCodeSize = 0;
    private String TAG = ForgetPasswrodPresenter.class.getName();
    private IForgetPasswrodModel mIForgetPasswrodModel;
    private IForgetPasswordView mIForgetPasswordView;

    /**
     * The presenter builds its own model from the view's context, so the view must already return
     * a usable Context when this constructor runs.
     */
    public ForgetPasswrodPresenter(IForgetPasswordView iForgetPasswordView) {
        this.mIForgetPasswordView = iForgetPasswordView;
        mIForgetPasswrodModel = new ForgetPasswrodModel(iForgetPasswordView.getContext());
    }

    public void reqCheckcode() {
        String phone = mIForgetPasswordView.getPhone().toString();
        //验证码重复判断的时间标记
        String checkCodeTime;
        // Each rejected input shows a dialog, hides loading and calls setIsRequestCheckcode(true);
        // the success path never makes that call.
        if (TextUtils.isEmpty(phone)) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_user_phone));
            mIForgetPasswordView.dismissLoading();
            mIForgetPasswordView.setIsRequestCheckcode(true);
            return;
        } else if (!HuSaUtils.getInstance(mIForgetPasswordView.getContext()).isMobile(phone)) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_register_node_right_phone));
            mIForgetPasswordView.dismissLoading();
            mIForgetPasswordView.setIsRequestCheckcode(true);
            return;
        } else {
            //验证获取验证码次数是否溢出
            checkCodeSize = PreferenceHelper.readInt(mIForgetPasswordView.getContext(), "husa_config", "request_checkcode_size", 0);
            //验证上次获取验证码的时间
            checkCodeTime = PreferenceHelper.readString(mIForgetPasswordView.getContext(), "husa_config", "request_checkcode_time", "0");
            //不是今天就重置
            if (!DateUtils.isToday(Long.valueOf(checkCodeTime))) {
                checkCodeSize = 0;
                checkCodeTime = String.valueOf(new Date().getTime());
                PreferenceHelper.write(mIForgetPasswordView.getContext(), "husa_config", "request_checkcode_time", checkCodeTime);
            }

            // Only counts 0 to 3 may request. The count rises only on a successful reply, so a
            // user gets four codes a day, and the fifth attempt, with count 4, ends here.
            if (checkCodeSize > 3) {
                mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_register_node_checkcode_overstep));
                mIForgetPasswordView.dismissLoading();
                mIForgetPasswordView.setIsRequestCheckcode(true);
            } else {
                mIForgetPasswordView.showLoading();
                // Writing before the call saves a count that was just reset to 0, even if the
                // request then fails.
                PreferenceHelper.write(mIForgetPasswordView.getContext(), "husa_config", "request_checkcode_size", checkCodeSize);
                mIForgetPasswrodModel.requestCheckCode(phone, HuSaUtils.getInstance(mIForgetPasswordView.getContext()).getVersion(), new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        KJLoger.log(TAG, "获取验证码===" + t);
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            String code = jsonObject.getString("code");
                            String msg = jsonObject.getString("msg");
                            // Only code "000000" counts as success. Any other code shows the
                            // server's msg and allows another request without touching the
                            // counter.
                            if ("000000".equals(code)) {
                                checkCodeSize++;
                                //保存当天已获取验证码的次数
                                PreferenceHelper.write(mIForgetPasswordView.getContext(), "husa_config", "request_checkcode_size", checkCodeSize);
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                String token = dataJson.getString("token");
                                // The token is saved under checkcode_token so that submit can read
                                // it back; each newer successful request overwrites it.
                                PreferenceHelper.write(mIForgetPasswordView.getContext(), "husa_config", "checkcode_token", token);
                                mIForgetPasswordView.showToast(msg);
                                mIForgetPasswordView.doCheckcodeTimeDown();
                                mIForgetPasswordView.dismissLoading();
                            } else {
                                mIForgetPasswordView.showToast(msg);
                                mIForgetPasswordView.dismissLoading();
                                mIForgetPasswordView.setIsRequestCheckcode(true);
                            }
                        } catch (JSONException e) {
                            // getString and getJSONObject throw when a key is missing, so a reply
                            // that lacks data or token reaches this block after the counter has
                            // already been raised and saved.
                            e.printStackTrace();
                            mIForgetPasswordView.showToast(mIForgetPasswordView.getContext().getString(R.string.str_net_erro));
                            mIForgetPasswordView.dismissLoading();
                            mIForgetPasswordView.setIsRequestCheckcode(true);
                        }
                    }

                    // A transport error shows the generic network message and allows another
                    // request, leaving the counter unchanged.
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        mIForgetPasswordView.showToast(mIForgetPasswordView.getContext().getString(R.string.str_net_erro));
                        mIForgetPasswordView.dismissLoading();
                        mIForgetPasswordView.setIsRequestCheckcode(true);
                    }
                });
            }
        }
    }

    /**
     * 提交数据到服务器
     */
    public void submit() {
        String phone = mIForgetPasswordView.getPhone();
        String pwd = mIForgetPasswordView.getPassword();
        String checkcode = mIForgetPasswordView.getCheckcode();
        // Checks run in this order and stop at the first failure: empty phone, bad phone format,
        // empty password, empty code, password under 6 characters. For example, a 5-character
        // password with every field filled fails only the last check. Loading is not shown until
        // all checks pass, so none needs hiding.
        if (TextUtils.isEmpty(phone)) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_user_phone));
            return;
        } else if (!HuSaUtils.getInstance(mIForgetPasswordView.getContext()).isMobile(phone)) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_register_node_right_phone));
            return;
        } else if (TextUtils.isEmpty(pwd)) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_register_pw));
            return;
        } else if (TextUtils.isEmpty(checkcode)) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_register_checkcode));
            return;
        } else if (pwd.length() < 6) {
            mIForgetPasswordView.showDialog(mIForgetPasswordView.getContext().getString(R.string.str_register_info_node_pw));
            return;
        } else {
            mIForgetPasswordView.showLoading();
            // Reads the token saved by the most recent successful reqCheckcode reply.
            String token = PreferenceHelper.readString(mIForgetPasswordView.getContext(), "husa_config", "checkcode_token");
            String version = HuSaUtils.getInstance(mIForgetPasswordView.getContext()).getVersion();
            mIForgetPasswrodModel.submit(phone, checkcode, token, version, pwd, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        KJLoger.log(TAG, "====忘记密码===" + t);
                        String code = jsonObject.getString("code");
                        // On code "000000" the server msg is toasted and then submitSuccess runs;
                        // any other code toasts msg and calls submitFaile.
                        if ("000000".equals(code)) {
                            mIForgetPasswordView.showToast(jsonObject.getString("msg"));
                            mIForgetPasswordView.submitSuccess();
                        } else {
                            mIForgetPasswordView.showToast(jsonObject.getString("msg"));
                            mIForgetPasswordView.submitFaile();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mIForgetPasswordView.submitFaile();
                    }
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    mIForgetPasswordView.submitFaile();
                }
            });
        }

    }
}
