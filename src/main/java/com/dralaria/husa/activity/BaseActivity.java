package com.dralaria.husa.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.ui.LoginOkPopWindow;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.utils.HuSaActivityManager;
import com.zhy.changeskin.base.BaseSkinActivity;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * Base for app screens: each instance is registered with HuSaActivityManager from onCreate until
 * onDestroy, and the shared title bar is wired here.
 */
public abstract class BaseActivity extends BaseSkinActivity {
	private String TAG="com.dralaria.husa.activity.BaseActivity==";
	protected ImageView backIV;
	protected TextView titleTV,rightTV;
	protected KJHttp http=new KJHttp();
	protected boolean isLogin=false;
	protected LoginOkPopWindow mLoginOkPopWindow;
	protected LoginPopWindow mLoginPopWindow;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HuSaActivityManager.getInstance().addActivity(this);
	}

	@Override
	public void initData(){
		super.initData();
		titleTV=(TextView) findViewById(R.id.tv_title_name);
		rightTV=(TextView) findViewById(R.id.tv_title_right);
		backIV=(ImageView) findViewById(R.id.iv_title_back);
		// Title-bar views are optional per layout; the null checks let screens without them still
		// start.
		if (backIV!=null){
			backIV.setOnClickListener(this);
		}
		if (rightTV!=null) {
			rightTV.setOnClickListener(this);
		}
		// Read once here, so isLogin does not follow later changes to the stored flag while this
		// activity lives.
		isLogin= PreferenceHelper.readBoolean(this,"husa_config","is_login",false);
		mLoginOkPopWindow=new LoginOkPopWindow(this);
		mLoginPopWindow=new LoginPopWindow(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		HuSaActivityManager.getInstance().removeActivity(this);
	}

	public void showToast(String msg){
		// Null or empty messages are dropped, so no blank toast appears.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.iv_title_back:
				onBackPressed();
				break;

			default:
				break;
		}
	}
}
