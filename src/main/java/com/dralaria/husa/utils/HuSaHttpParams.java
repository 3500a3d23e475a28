package com.dralaria.husa.utils;

import android.content.Context;

import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 用于公共请求参数填充
 */
public class HuSaHttpParams extends HttpParams {
	
	private Context mContext;
	
	public HuSaHttpParams(Context mContext) {
		super();
		this.mContext = mContext;
		
		String token = PreferenceHelper.readString(mContext, "husa_config", "login_token", "");
		String uid = PreferenceHelper.readString(mContext, "husa_config", "user_uid", "");
		boolean isLogin = PreferenceHelper.readBoolean(mContext, "husa_config", "is_login");
		
		if(isLogin){
			this.put("token", token);
			this.put("uid", uid);
		}
		
		this.put("av", HuSaUtils.getInstance(mContext).getVersion());
	}
}
