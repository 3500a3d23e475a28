/*
 * Lets the user type feedback and post it. Non-empty text is sent as content, and the server's msg
 * is shown as a toast whatever its code.
 */
package com.dralaria.husa.activity.me;

import android.text.TextUtils;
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
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 设置 - 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity {

	private static final String TAG="com.dralaria.husa.activity.me.FeedbackActivity";
	@BindView(id = R.id.et_feedback)
	private EditText feedbackET;
	/**
	 * click = true makes the framework route taps on this button to widgetClick.
	 */
	@BindView(id = R.id.btn_feedback_submit, click = true)
	private Button submitBTN;
	private KJHttp http;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_feedback);
	}

	@Override
	public void initData() {
		super.initData();
		http = new KJHttp();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_feed_back));
		// The title bar's right action is hidden; this screen submits through its own button.
		rightTV.setVisibility(View.GONE);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {

		case R.id.btn_feedback_submit:
			submitFeed();
			break;

		default:
			break;
		}
	}

	private void submitFeed() {
		String feed = feedbackET.getText().toString();
		// TextUtils.isEmpty rejects only empty text, so whitespace-only feedback is still sent.
		if (TextUtils.isEmpty(feed)) {
			showToast("请填写您的意见。");
		} else {
			HuSaHttpParams params = new HuSaHttpParams(this);
			params.put("content", feed);
			http.post("http://203.0.113.10/app/feedback/add", params, false, new HttpCallBack() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					KJLoger.log(TAG, "============"+t);
					
					try {
						JSONObject data = new JSONObject(t);
						// msg is shown for any parsed response, success or not; a body without msg
						// only logs the JSONException.
						showToast(data.getString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
					// Network failures are only logged; the user sees nothing and can tap submit
					// again.
					KJLoger.log(TAG, "============"+strMsg);
					
				}
			});

		}

	}
}
