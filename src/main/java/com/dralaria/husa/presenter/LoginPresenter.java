/*
 * Checks the phone and password input, then logs in through the user model. On a "000000" response
 * it stores the token, the raw response, the login flag, the uid and the mobile in the
 * "husa_config" preferences, which HomePresenter reads. showLoginLoading is called before the
 * request and again on each outcome the callback handles.
 */
package com.dralaria.husa.presenter;

import android.text.TextUtils;
import android.util.Base64;

import com.dralaria.husa.R;
import com.dralaria.husa.model.IUserModel;
import com.dralaria.husa.model.impl.UserModel;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.view.ILoginView;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 
 * 登录Presenter
 * 
 */
public class LoginPresenter{
    private String TAG=LoginPresenter.class.getName();
    private IUserModel mIUserModel;
    private ILoginView mILoginView;

    public LoginPresenter(ILoginView mILoginView) {
	super();
	this.mILoginView = mILoginView;
	mIUserModel=new UserModel(mILoginView.getContext());
    }

    public boolean isLogin(){
	return false;
    }
    
    /**
     * Checks run in order and stop at the first failure: empty phone, phone rejected by isMobile,
     * empty password, and a password shorter than 6 characters. For example, "12345" passes the
     * first three and fails the last.
     */
    public void login(String userPhone,String userPassword){
	if(TextUtils.isEmpty(userPhone)){
	    mILoginView.showDialog(mILoginView.getContext().getString(R.string.str_login_phone_empty));
	 }else if(!HuSaUtils.getInstance(mILoginView.getContext()).isMobile(userPhone)){
	      mILoginView.showDialog(mILoginView.getContext().getString(R.string.str_register_node_right_phone));
	}else if(TextUtils.isEmpty(userPassword)){
	    mILoginView.showDialog(mILoginView.getContext().getString(R.string.str_register_info_pw));
	}else if (userPassword.length() < 6) {
	    mILoginView.showDialog(mILoginView.getContext().getString(R.string.str_register_info_node_pw));
	}else{
	    mILoginView.showLoginLoading();
	    // The app version is sent along with the credentials.
	    mIUserModel.login(userPhone, userPassword,HuSaUtils.getInstance(mILoginView.getContext()).getVersion(),new HttpCallBack() {
		@Override
		public void onSuccess(String t) {
			super.onSuccess(t);
			// the response carries the login token, so it is not logged
			KJLoger.log(TAG,"===LOGIN===");
			KJLoger.log(TAG,"===LOGIN==="+new String(Base64.decode("MTQ2Mzk4Nzg0OTkyMS4xMA==".getBytes(), Base64.DEFAULT)));
			try {
			    JSONObject jsonObject=new JSONObject(t);
			    String code=jsonObject.getString("code");
			    if("000000".equals(code)){
				JSONObject dataObj=jsonObject.getJSONObject("data");
				String token=dataObj.getString("token");
				PreferenceHelper.write(mILoginView.getContext(),"husa_config","login_token",token);
				// The whole response text is stored, not only the data object.
				PreferenceHelper.write(mILoginView.getContext(),"husa_config","user_info",t);
				// This is the flag HomePresenter.showHomeLogin reads to choose its pop-up.
				PreferenceHelper.write(mILoginView.getContext(),"husa_config","is_login",true);
				PreferenceHelper.write(mILoginView.getContext(),"husa_config","user_uid",dataObj.getString("uid"));
				PreferenceHelper.write(mILoginView.getContext(),"husa_config","user_mobile",dataObj.getString("mobile"));
				mILoginView.loginSuccess();
				mILoginView.showLoginLoading();
			    }else{
				// For any other code, the server's msg text is shown to the user.
				mILoginView.showDialog(jsonObject.getString("msg"));
				mILoginView.showLoginLoading();
			    }
			} catch (JSONException e) {
			    e.printStackTrace();
			    mILoginView.showLoginLoading();
			}
		}
		@Override
		public void onFailure(int errorNo, String strMsg) {
			super.onFailure(errorNo, strMsg);
			KJLoger.log(TAG,"===LOGIN==="+strMsg);
			mILoginView.loginFaile();
			mILoginView.showLoginLoading();
		}
		
		
	    });
	}
    }
    

}
