package com.dralaria.husa.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class ThreadPublishPopWindow extends PopupWindow implements
		View.OnClickListener {

	private String TAG = ThreadPublishPopWindow.class.getName();

	private View conentView;

	private Activity context;

	private int w = 0;

	private int h = 0;
	// 编辑框
	private EditText publishET;
	// 提交按钮
	private TextView publishTV;

	private KJHttp http = new KJHttp();

	private String threadId = "";

	private String token = "";

	private String uid = "";

	public ThreadPublishPopWindow(Activity context, String threadId) {
		super(context);
		this.context = context;
		this.threadId = threadId;

		// 加载主布局
		iniLayout(context);
		// 初始化popwindows设置
		iniSetting(context);
		// 初始化控件
		initWidget();
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		token = PreferenceHelper.readString(context, "husa_config",
				"login_token", "");

		uid = PreferenceHelper.readString(context, "husa_config", "user_uid",
				"");

		publishET = (EditText) conentView
				.findViewById(R.id.et_article_detail_publish);

		publishTV = (TextView) conentView
				.findViewById(R.id.tv_article_detail_publish);

		initEvent();
	}

	/**
	 * 初始化事件
	 */
	private void initEvent() {
		publishTV.setOnClickListener(this);
	}

	private void iniSetting(Activity context) {
		h = context.getWindowManager().getDefaultDisplay().getHeight();
		w = context.getWindowManager().getDefaultDisplay().getWidth();

		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(w);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);

		this.setOutsideTouchable(true);

		// 刷新状态
		this.update();
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0000000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.pop_anim_homt_login);
		
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	private void iniLayout(Activity context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.popup_thread_publish, null);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// publish
		case R.id.tv_article_detail_publish:
			try {
				publishThreadHf();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 提交回复
	 * 
	 * @throws JSONException
	 */
	private void publishThreadHf() throws JSONException {

		String content = publishET.getText().toString();

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("threadId", threadId);
		jsonObject.put("uid", uid);
		jsonObject.put("token", token);
		jsonObject.put("content", content);
		jsonObject.put("imageList", null);
		jsonObject.put("av", HuSaUtils.getInstance(context).getVersion());

		HuSaHttpParams params = new HuSaHttpParams(context);
		params.putJsonParams(jsonObject.toString());

		// 日志中不输出token
		JSONObject logJson = new JSONObject(jsonObject.toString());
		logJson.remove("token");
		KJLoger.log(TAG, "===============" + logJson.toString());

		http.jsonPost("http://203.0.113.10/app/reply/add", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "===============" + t);
				try {
					JSONObject resJson = new JSONObject(t);
					showToast(resJson.getString("msg"));
					if (!"000000".equals(resJson.getString("code"))) {
						return;
					}
					publishET.setText("");
					publishET.clearFocus();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismiss();
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "===============" + strMsg);
				dismiss();
			}
		});

	}

	private void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
