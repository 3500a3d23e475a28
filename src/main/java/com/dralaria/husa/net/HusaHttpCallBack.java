package com.dralaria.husa.net;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dralaria.husa.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 请求回调：解析 {"code","msg","data"}，code为"000000"时把整个返回对象交给onSuccesHusa，
 * 否则提示msg。传入的Context是BaseActivity时，从创建（发请求）到有结果显示它的加载框。
 */
public class HusaHttpCallBack extends HttpCallBack {

	private static final String TAG = "com.dralaria.husa.net.HusaHttpCallBack";

	private Context mContext;

	public HusaHttpCallBack() {
		super();
	}

	public HusaHttpCallBack(Context context) {
		super();
		this.mContext = context;
		if (context instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) context;
			// The popup needs the window attached: a request sent from onCreate shows none.
			if (!activity.isFinishing() && activity.getWindow().peekDecorView() != null
					&& activity.getWindow().peekDecorView().getWindowToken() != null) {
				activity.showLoadingPW();
			}
		}
	}

	@Override
	public void onSuccess(String t) {
		super.onSuccess(t);
		dismissLoading();
		try {
			Object value = new JSONTokener(t).nextValue();
			if (!(value instanceof JSONObject)) {
				throw new JSONException("not a JSON object: " + t);
			}
			JSONObject jsonObject = (JSONObject) value;
			if ("000000".equals(jsonObject.optString("code"))) {
				onSuccesHusa(jsonObject);
			} else {
				showToast(jsonObject.optString("msg"));
			}
		} catch (JSONException e) {
			KJLoger.log(TAG, "=====" + e.getMessage());
			onFailure(-1, e.getMessage());
		}
	}

	@Override
	public void onFailure(int errorNo, String strMsg) {
		super.onFailure(errorNo, strMsg);
		dismissLoading();
	}

	/**
	 * 请求成功（code为"000000"），参数为整个返回对象
	 */
	public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
	}

	private void dismissLoading() {
		if (mContext instanceof BaseActivity) {
			((BaseActivity) mContext).dismissLoadingPW();
		}
	}

	private void showToast(String msg) {
		if (mContext != null && !TextUtils.isEmpty(msg) && !"null".equals(msg)) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
