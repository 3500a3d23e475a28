/*
 * Edits the nickname. The current one arrives as the nickname extra and prefills the field.
 * saveData either goes back when nothing changed or posts the new name; on a 000000 response it
 * hands the name to the caller through setResult before going back. The http client and the dialog
 * helpers come from the inherited class.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 修改昵称
 *
 */
public class UpdataNickNameAcvityvity extends BaseUpdataUserCoreActivity {
	private static final String TAG="com.dralaria.husa.activity.me.UpdataNickNameAcvityvity";
	@BindView(id=R.id.tv_title_usercore_back,click=true)
	private ImageView backTV;
	@BindView(id=R.id.tv_title_usercore_right,click=true)
	private TextView rightTV;
	@BindView(id =R.id.tv_title_usercore_name)
	private TextView titleTV;
	@BindView(id =R.id.et_usercore_updata_nickname)
	private EditText nicknameET;
	/**
	 * Holds the nickname on entry; it is null when the extra is missing, which leaves the field
	 * blank.
	 */
	private String nickname;
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_updata_nickname);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_user_core_updata_nickname));
		// nickname must already be set by initData when this runs; the check keeps a missing or
		// empty value out of the field.
		if(!TextUtils.isEmpty(nickname)){
			nicknameET.setText(nickname);
		}
		rightTV.setText("保存");
	}

	@Override
	public void initData() {
		super.initData();
		Intent intent = getIntent();
		nickname = intent.getStringExtra("nickname");
	}

	@Override
	protected void saveData() {
		String mNickname = nicknameET.getText().toString();
		// Unchanged or empty input goes back with no request and no result set, so the caller
		// keeps its value. For example, entry "abc" with field "abc" goes back, and so does an
		// empty field.
		if(mNickname.equals(nickname) || TextUtils.isEmpty(mNickname)){
			onBackPressed();
		}else{
			showProgressDialog();
			requestUpdataNickName(mNickname);
		}
		
	}

	/**
	 * The name is final so the callback returns exactly the name that was sent, even if the field
	 * is edited meanwhile.
	 */
	private void requestUpdataNickName(final String mNickname) {
		HuSaHttpParams params =new HuSaHttpParams(this);
		params.put("nickname", mNickname);
		http.post("http://203.0.113.10/app/member/changenickname", params, false,new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				showProgressDialog();
				try {
					JSONObject data = new JSONObject(t);
					String code = data.getString("code");
					if("000000".equals(code)){
						showToast(data.getString("msg"));
						Intent result =new Intent();
						result.putExtra("nickname", mNickname);
						// The caller must check for this result code to read the nickname extra.
						setResult(Global.RESULT_CODE_USERCORE_UPDAT_NICKNAME, result);
						onBackPressed();
						
					}else{
						// Non-success codes show the server msg and stay on this screen, so the
						// user can try again.
						showToast(data.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "=================="+strMsg);
				showProgressDialog();
			}
		});
	}
}
