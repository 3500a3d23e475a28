/*
 * Edits the user's email on the shared single-field layout that the nickname screen also uses.
 * initData reads the current value from the "email" extra. initWidget relies on initData having
 * run first, so it can pre-fill the field and relabel the screen. Saving returns the new text as
 * the result only when it is non-empty and differs from the original, and then closes the screen
 * either way.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;

import org.kymjs.kjframe.ui.BindView;

/**
 * 
 ************************************** 
    * @description 修改邮箱
    * 
 **************************************
 */
public class UpdataEmailAcvityvity extends BaseUpdataUserCoreActivity {

	private static final String TAG = "com.dralaria.husa.activity.me.UpdataNickNameAcvityvity";
	@BindView(id = R.id.et_usercore_updata_nickname)
	private EditText nicknameET;

	@BindView(id = R.id.iv_user_name_del, click = true)
	private ImageView userNameDelIV;

	@BindView(id = R.id.tv_title_usercore_back, click = true)
	private ImageView backTV;

	@BindView(id = R.id.tv_title_usercore_name)
	private TextView titleTV;

	@BindView(id = R.id.tv_title_usercore_right)
	private TextView rightTV;

	@BindView(id = R.id.tv_updata_tag)
	private TextView updataTag;
	
	@BindView(id = R.id.btn_updata_save,click=true)
	private Button saveBTN;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_updata_nickname);
	}

	@Override
	public void showLoadingPW() {
		mLoadingPW.showAtLocation(saveBTN, Gravity.CENTER, 0, 0);
	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText("我的邮箱");
		if (!TextUtils.isEmpty(nickname)) {
			nicknameET.setText(nickname);
		}
		rightTV.setText("保存");
		// The title-bar "保存" text is hidden, so the bottom save button is the only visible save
		// control.
		rightTV.setVisibility(View.GONE);
		updataTag.setText("邮箱");
		nicknameET.setHint("请输入您的邮箱");
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.iv_user_name_del:
			// The delete icon only empties the field, and an empty field is never sent back from
			// saveData.
			nicknameET.setText("");
			break;
		default:
			break;
		}
	}

	private String nickname;

	@Override
	public void initData() {
		super.initData();
		nickname = getIntent().getStringExtra("email");
	}

	@Override
	protected void saveData() {
		String mNickname = nicknameET.getText().toString();
		if (!mNickname.equals(nickname) && !TextUtils.isEmpty(mNickname)) {
			Intent data = new Intent();
			data.putExtra("email", mNickname);
			// Result code 400, with the value under "email", tells the caller that the email field
			// was the one edited.
			setResult(400, data);
		}
		// The screen closes whether or not a result was set; with no result set, the caller gets
		// no new value.
		onBackPressed();
	}

}
