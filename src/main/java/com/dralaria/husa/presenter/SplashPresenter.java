/*
 * Decides at startup whether a saved login stays valid. When the husa_config flag is_login is set,
 * it reads the stored user_info JSON and takes the first dot-separated segment of data.token. It
 * decodes that segment from Base64 and reads the text before its first dot as a time in
 * milliseconds.
 */
package com.dralaria.husa.presenter;

import android.text.format.DateUtils;
import android.util.Base64;

import com.dralaria.husa.model.ISplashModel;
import com.dralaria.husa.model.impl.SplashModel;
import com.dralaria.husa.view.ISplashView;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class SplashPresenter {
	private ISplashView mISplashView;
	private ISplashModel mISplashModel;

	public SplashPresenter(ISplashView mISplashView) {
		super();
		this.mISplashView = mISplashView;
		mISplashModel = new SplashModel();
	}

	public void isLogin() {
		boolean isLogin = PreferenceHelper.readBoolean(mISplashView
				.getContext(), "husa_config", "is_login");
		if (isLogin) {
				try {
					// 从保存的登录信息中取出 token
					String userInfo = PreferenceHelper.readString(mISplashView
							.getContext(), "husa_config", "user_info");
					JSONObject jsonObject = new JSONObject(userInfo);
					String token = jsonObject.getJSONObject("data").getString(
							"token");
					// 分割
					String[] tokens = token.split("\\.");
					String tokenBase64 = new String(Base64.decode(tokens[0]
							.getBytes(), Base64.DEFAULT));
					// A decoded segment shaped as "<millis>.<rest>" yields <millis>; a JSON error
					// in user_info leaves is_login as it was.
					String makeTimes = tokenBase64.split("\\.")[0];
					if (DateUtils.isToday(Long.valueOf(makeTimes))) {
						// token 首段时间为今天时清除登录记录
						PreferenceHelper.write(mISplashView.getContext(),
								"husa_config", "is_login", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}
}
