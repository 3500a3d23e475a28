/*
 * Loads the signed-in user's profile and fills the profile view. loadData posts the stored
 * user_uid and login_token. On a "000000" reply it hands the data object to setDataWidget, which
 * copies each field into the matching view setter. Any other code, a parse error or a network
 * failure leaves the view unchanged.
 */
package com.dralaria.husa.presenter;

import com.dralaria.husa.model.IUserModel;
import com.dralaria.husa.model.impl.UserModel;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.view.IUserCorevView;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class UserCorePresenter {
	private IUserCorevView mIUserCorevView;
	private IUserModel mIUserModel;
	private KJHttp http = new KJHttp();
	private String TAG = UserCorePresenter.class.getName();
	
	public UserCorePresenter(IUserCorevView mIUserCorevView) {
		super();
		this.mIUserCorevView = mIUserCorevView;
		mIUserModel = new UserModel(mIUserCorevView.getContext());
	}
	
	public void loadData(){
		// The credentials come from the husa_config preferences, not from the view.
		String uid = PreferenceHelper.readString(mIUserCorevView.getContext(), "husa_config", "user_uid");
		String token = PreferenceHelper.readString(mIUserCorevView.getContext(), "husa_config", "login_token");
		final HuSaHttpParams params = new HuSaHttpParams(mIUserCorevView.getContext());
		params.put("uid", uid);
		params.put("token", token);
		http.post("http://203.0.113.10/app/member/moreinfo", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "===获取用户信息==="+t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					String code = jsonObject.getString("code");
					if ("000000".equals(code)) {
						JSONObject data = jsonObject.getJSONObject("data");
						// 写数据 
						setDataWidget(data);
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
	 * Every field is read before any setter runs, so one missing key throws before the view
	 * changes, and the caller's catch swallows it. A value that reads as the text "null", which
	 * org.json's getString returns for a JSON null, is shown as an empty string.
	 */
	private void setDataWidget(JSONObject jsonObject) throws JSONException{
		String gender = jsonObject.getString("gender");
		String nickName = jsonObject.getString("nickName");
		String mobile = jsonObject.getString("mobile");
		String birthday = jsonObject.getString("birthday");
		String address = jsonObject.getString("address");
		String jycd = jsonObject.getString("jycd");
		String srsp = jsonObject.getString("srsp");
		String zy = jsonObject.getString("zy");
		String memo = jsonObject.getString("memo");
		String email = jsonObject.getString("email");
		String icon = jsonObject.getString("icon");
		mIUserCorevView.setNickName("null".equals(nickName) ? "" : nickName);
		mIUserCorevView.setPhone("null".equals(mobile) ? "" : mobile);
		mIUserCorevView.setBirthday("null".equals(birthday) ? "" : birthday);
		mIUserCorevView.setAddress("null".equals(address) ? "" : address);
		mIUserCorevView.setGender("null".equals(gender) ? "" : gender);
		mIUserCorevView.setJycd("null".equals(jycd) ? "" : jycd);
		mIUserCorevView.setSrsp("null".equals(srsp) ? "" : srsp);
		mIUserCorevView.setZy("null".equals(zy) ? "" : zy);
		mIUserCorevView.setMemo("null".equals(memo) ? "" : memo);
		mIUserCorevView.setEmail("null".equals(email) ? "" : email);
		mIUserCorevView.setPhoto("null".equals(icon) ? "" : icon);
		
	}
}
