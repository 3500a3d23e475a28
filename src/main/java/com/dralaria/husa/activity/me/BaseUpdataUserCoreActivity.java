package com.dralaria.husa.activity.me;

import android.app.ProgressDialog;
import android.view.View;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;

/**
 * 修改个人资料的基类: 标题栏的返回, 保存按钮和保存中的对话框
 */
public abstract class BaseUpdataUserCoreActivity extends BaseActivity {

	private ProgressDialog mProgressDialog;

	/** 保存当前填写的资料 */
	protected abstract void saveData();

	/**
	 * Called before a request and again when its answer arrives: the first call shows the dialog,
	 * the next one dismisses it.
	 */
	protected void showProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.str_loading));
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.tv_title_usercore_back:
			onBackPressed();
			break;
		case R.id.tv_title_usercore_right:
		case R.id.btn_updata_save:
			saveData();
			break;
		default:
			break;
		}
	}
}
