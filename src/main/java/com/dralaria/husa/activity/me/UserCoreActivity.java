/*
 * Shows and edits the user's profile. A presenter created in initData loads the stored values, and
 * the setter overrides write them into row TextViews on the UI thread. Tapping a row opens one of
 * the dialogs built once in initWidget, or another screen for the phone number and nickname. A
 * confirmed dialog updates only its row's TextView; choice rows also store a server code in the
 * view's tag. The title-bar save button reads every row back into one form post. Changing the
 * avatar is a separate chain: a cropped picker bitmap is uploaded with a token fetched at
 * start-up, then the returned key is posted, cached in preferences and shown.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.presenter.UserCorePresenter;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.view.IUserCorevView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * @ClassName: UserCoreActivity
 * @Description: 个人资料
 */
public class UserCoreActivity extends BaseActivity implements IUserCorevView {

	private static final String TAG = UserCoreActivity.class.getName();

	/**
	 * 上传头像，七牛的token
	 */
	private String UP_TOKEN = "";

	/**
	 * Request code for the image picker. onActivityResult matches on it to take the cropped bitmap
	 * from the result.
	 */
	private static final int CHOOSE_BIG_PICTURE = 801;
	/**
	 * Relative path that initData appends to the external storage path to form cacheDirPath.
	 * changePhoto logs the result.
	 */
	private static final String APP_CACAHE_DIRNAME = "/icon_husa/user_icon.png";
	private String cacheDirPath;
	// 更新头像
	@BindView(id = R.id.cv_user_core_photo, click = true)
	private CircleImageView photoCV;
	// 更新昵称
	@BindView(id = R.id.tv_user_core_nickname, click = true)
	private TextView nickNameTV;
	// 更新手机
	@BindView(id = R.id.tv_user_core_phone, click = true)
	private TextView phoneTV;
	// 更新生日
	@BindView(id = R.id.tv_user_core_birthday, click = true)
	private TextView birthdayTV;
	// 更新地址
	@BindView(id = R.id.tv_user_core_address, click = true)
	private TextView addressTV;
	// 更新性别
	@BindView(id = R.id.tv_user_core_gender, click = true)
	private TextView genderTV;
	// 更新学历层次
	@BindView(id = R.id.tv_user_core_jycd, click = true)
	private TextView jycdTV;
	// 更新收入水平
	@BindView(id = R.id.tv_user_core_srsp, click = true)
	private TextView srspTV;
	// 更新职业
	@BindView(id = R.id.tv_user_core_zy, click = true)
	private TextView zyTV;
	// 更新邮箱
	@BindView(id = R.id.tv_user_core_email, click = true)
	private TextView emailTV;
	// 更新简介
	@BindView(id = R.id.tv_user_core_memo, click = true)
	private TextView memoTV;

	/**
	 * Each dialog is created once in initWidget and reopened by its show method. Because the same
	 * instance is reused, an EditText inside it keeps whatever was typed the previous time.
	 */
	private AlertDialog birthdayAD;
	private AlertDialog addressAD;
	private AlertDialog genderAD;
	private AlertDialog jycdAD;
	private AlertDialog srspAD;
	private AlertDialog zyAD;
	private AlertDialog emailAD;
	private AlertDialog memoAD;
	private AlertDialog nickNameAD;

	/**
	 * Given this activity as its view. The setX overrides below implement the view interface it
	 * receives.
	 */
	private UserCorePresenter mUserCorePresenter;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_usercore);
	}

	@Override
	public void initData() {
		super.initData();
		// Joins the external storage path with APP_CACAHE_DIRNAME.
		cacheDirPath = HuSaUtils.getInstance(this).getExternalSdCardPath()
				+ APP_CACAHE_DIRNAME;
		// 初始化数据
		mUserCorePresenter = new UserCorePresenter(this);
		// Requested up front so the upload token can arrive before the user picks a photo. The
		// reply comes back asynchronously and fills UP_TOKEN.
		requestQiniuToken();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// Looks up the avatar view and registers this activity as its click listener, so taps
		// reach widgetClick with cv_user_core_photo.
		photoCV = (CircleImageView) findViewById(R.id.cv_user_core_photo);
		photoCV.setOnClickListener(this);
		// The setters only write to the row TextViews, which exist once the layout is set. They do
		// not depend on the dialogs built below.
		mUserCorePresenter.loadData();
		titleTV.setText(getString(R.string.str_user_core));
		// The right title text acts as the save button; widgetClick handles it under
		// tv_title_right.
		rightTV.setText("保存");
		initBirthdayAD();
		initAddressAD();
		initGenderAD();
		initJycdAD();
		initSrspAD();
		initZyAD();
		initEmailAD();
		initMemoAD();
		initNickNameAD();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		// Dispatches by view id. The phone and nickname rows start other activities, the avatar
		// opens the image picker, and the remaining rows open prebuilt dialogs. Unknown ids fall
		// through to default and do nothing.
		switch (v.getId()) {
		case R.id.tv_title_right:
			updataUserInfo();
			break;
		case R.id.cv_user_core_photo:
			updataPhoto();
			break;
		case R.id.tv_user_core_nickname:
			updataNickname();
			break;
		case R.id.tv_user_core_phone:
			updataPhone();
			break;
		case R.id.tv_user_core_birthday:
			showBirthday();
			break;
		case R.id.tv_user_core_address:
			showAddress();
			break;
		case R.id.tv_user_core_gender:
			showGender();
			break;
		case R.id.tv_user_core_jycd:
			showJYCD();
			break;
		case R.id.tv_user_core_srsp:
			showSRSP();
			break;
		case R.id.tv_user_core_zy:
			showZY();
			break;
		case R.id.tv_user_core_email:
			showEmail();
			break;
		case R.id.tv_user_core_memo:
			showMemo();
			break;
		default:
			break;
		}
	}

	private void showMemo() {
		memoAD.show();

	}

	private void showEmail() {
		emailAD.show();

	}

	private void showZY() {
		zyAD.show();

	}

	private void showSRSP() {
		srspAD.show();

	}

	private void showJYCD() {
		jycdAD.show();

	}

	/**
	 * @Description: 初始化更新昵称的对话框
	 */
	private void initNickNameAD() {
		final EditText nickNameET = new EditText(this);
		nickNameET.setHint("请填写昵称");
		nickNameET
				.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
		Builder builder = new Builder(this);
		builder.setTitle("请填写昵称");
		builder.setView(nickNameET);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes first. Blank input is then ignored, so confirming an empty
				// field leaves the current nickname unchanged.
				dialog.dismiss();
				String nickName = nickNameET.getText().toString();
				if(!TextUtils.isEmpty(nickName)){
					nickNameTV.setText(nickName);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		nickNameAD = builder.create();
	}

	/**
	 * @Description: 初始化更新简介的对话框
	 */
	private void initMemoAD() {
		final EditText memoET = new EditText(this);
		// Five lines give the free-text summary room. Like the other text dialogs, blank input is
		// ignored on confirm.
		memoET.setLines(5);
		memoET.setHint("请填写简介");
		memoET.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		memoET.setPadding(20, 20, 20, 20);
		Builder builder = new Builder(this);
		builder.setTitle("请填写简介");
		builder.setView(memoET);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String memo = memoET.getText().toString();
				if(!TextUtils.isEmpty(memo)){
					memoTV.setText(memo);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		memoAD = builder.create();
	}

	/**
	 * @Description: 初始化更新邮箱的对话框
	 */
	private void initEmailAD() {
		final EditText emailET = new EditText(this);
		// Requests an email-style keyboard. This does not validate the text; the check happens in
		// the confirm handler.
		emailET.setInputType(EditorInfo.TYPE_CLASS_TEXT
				| EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailET.setHint("请填写邮箱");
		emailET.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		emailET.setPadding(20, 20, 20, 20);
		Builder builder = new Builder(this);
		builder.setTitle("请填写邮箱");
		builder.setView(emailET);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String email = emailET.getText().toString();
				// Empty input is ignored silently. Non-empty input must pass checkEmail; if it
				// fails, a toast appears and the row keeps its previous value.
				if(!TextUtils.isEmpty(email)){
					if(HuSaUtils.getInstance(UserCoreActivity.this).checkEmail(email)){
						emailTV.setText(email);
					}else{
						showToast("请填写正确的邮箱");
					}
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		emailAD = builder.create();
	}

	/**
	 * @Description: 初始化更新职业的对话框
	 */
	private void initZyAD() {
		final EditText zyET = new EditText(this);
		zyET.setHint("请填写职业");
		zyET.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		zyET.setPadding(20, 20, 20, 20);
		Builder builder = new Builder(this);
		builder.setTitle("请填写职业");
		builder.setView(zyET);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String zy = zyET.getText().toString();
				if(!TextUtils.isEmpty(zy)){
					zyTV.setText(zy);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		zyAD = builder.create();
	}

	/**
	 * @Description: 初始化更新收入水平的对话款
	 */
	private void initSrspAD() {
		Builder builder = new Builder(this);
		builder.setTitle("请选择");
		// items and itemsO are parallel arrays indexed by the tapped position, so they must keep
		// the same length and order. For example, tapping the third entry gives which = 2, which
		// displays "5000-7999" and tags "RMB5_8".
		final String[] items = new String[] { "1000-2999", "3000-4999",
				"5000-7999", "8000-9999", "10000-19999", "20000-49999" };
		final String[] itemsO = new String[] { "RMB1_3", "RMB3_5", "RMB5_8",
				"RMB8_10", "RMB10_20", "RMB20_50" };
		// Index 0 starts checked. Tapping any entry commits it at once, because the dialog has no
		// confirm button.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String srsp = items[which];
				String srspO = itemsO[which];
				dialog.dismiss();
				srspTV.setText(srsp);
				// The tag carries the code that updataUserInfo sends; the text is for display
				// only.
				srspTV.setTag(srspO);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		srspAD = builder.create();
	}

	/**
	 * @Description: 初始化更新学历层次的对话框
	 */
	private void initJycdAD() {
		Builder builder = new Builder(this);
		builder.setTitle("请选择");
		// Same parallel-array scheme as the income dialog. For example, which = 3 shows "本科" and
		// tags "Bk".
		final String[] items = new String[] { "初中", "高中", "大专", "本科", "硕士",
				"博士" };
		final String[] itemsO = new String[] { "Cz", "Gz", "Dz", "Bk", "Ss",
				"Bs" };
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String jycd = items[which];
				String jycdO = itemsO[which];
				dialog.dismiss();
				jycdTV.setText(jycd);
				jycdTV.setTag(jycdO);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		jycdAD = builder.create();
	}

	/**
	 * @Description: 选择性别
	 */
	private void showGender() {
		genderAD.show();

	}

	/**
	 * 修改个人资料
	 */
	private void updataUserInfo() {
		// Builds the form from the current state of the rows. The choice rows are sent as their
		// tag codes and the free-text rows as their displayed text.
		HuSaHttpParams params = new HuSaHttpParams(this);
		// name and hyzk are posted as empty strings on every save.
		params.put("name", "");
		// Only the selection dialogs set these tags. A row filled by a presenter setter has text
		// but a null tag, so an untouched choice row is sent as an empty string.
		String gender = (String) genderTV.getTag();
		String jycd = (String) jycdTV.getTag();
		String srsp = (String) srspTV.getTag();
		// TextUtils.isEmpty treats null and "" alike. The key is therefore always present in the
		// form, possibly with an empty value.
		if(TextUtils.isEmpty(gender)){
			gender = "";
		}
		params.put("gender", gender);
		// Sent as displayed: either the presenter's text or the unpadded date built by the
		// birthday dialog.
		params.put("birthday", birthdayTV.getText().toString());
		params.put("hyzk", "");
		if(TextUtils.isEmpty(jycd)){
			jycd = "";
		}
		params.put("jycd", jycd);
		if(TextUtils.isEmpty(srsp)){
			srsp = "";
		}
		params.put("srsp", srsp);
		params.put("email", emailTV.getText().toString());
		params.put("zy", zyTV.getText().toString());
		params.put("address", addressTV.getText().toString());
		params.put("memo", memoTV.getText().toString());
		KJLoger.log(TAG, "================" + params.getUrlParams());
		// Whatever msg the server returns is shown, with no check of its code. A reply that is not
		// valid JSON shows the update-failed toast, and a network failure shows the generic
		// network error.
		http.post("http://203.0.113.10/app/member/changeinfo", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "=================" + t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					showToast(jsonObject.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("更新信息失败");
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				showToast(getString(R.string.str_net_erro));
			}
		});

	}

	/**
	 * @Description: 准备性别选择对话框
	 */
	private void initGenderAD() {
		// The dialog has no confirm button. Checking a radio button closes the dialog and commits
		// the choice immediately.
		View view = View.inflate(this, R.layout.ad_gender_select, null);
		RadioGroup genderRG = (RadioGroup) view
				.findViewById(R.id.rg_gender_select);
		genderRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String gender = "";
				String genderO = "";
				// Any checked id other than the female button maps to male, with the display text
				// 男 and the code "Man".
				if (R.id.rb_gender_female == checkedId) {
					gender = "女";
					genderO = "WoMan";
				} else {
					gender = "男";
					genderO = "Man";
				}
				// genderAD is assigned below, before the dialog can be shown, so it is set by the
				// time this listener fires.
				genderAD.dismiss();
				genderTV.setText(gender);
				genderTV.setTag(genderO);
			}
		});
		Builder builder = new Builder(this);
		builder.setTitle("请选择");
		builder.setView(view);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		genderAD = builder.create();
	}

	/**
	 * @Description: 更新地址
	 */
	private void showAddress() {
		addressAD.show();
	}

	/**
	 * @Description: 准备地址填写对话框
	 */
	private void initAddressAD() {
		final EditText addressET = new EditText(this);
		addressET.setHint("请填写地址");
		addressET.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addressET.setPadding(20, 20, 20, 20);
		Builder builder = new Builder(this);
		builder.setTitle("请填写地址");
		builder.setView(addressET);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String address = addressET.getText().toString();
				if(!TextUtils.isEmpty(address)){
					addressTV.setText(address);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		addressAD = builder.create();
	}

	/**
	 * @Description: 更新生日
	 */
	private void showBirthday() {
		birthdayAD.show();

	}

	/**
	 * @Description: 准备日历选择对话框
	 */
	private void initBirthdayAD() {
		// Without a title, the dialog's only content is the picker.
		final DatePicker datePicker = new DatePicker(this);
		Builder builder = new Builder(this);
		builder.setView(datePicker);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// DatePicker.getMonth is zero-based, hence the +1. %s adds no zero padding, so 5
				// March 1990 becomes "1990-3-5".
				String birthday = String.format("%s-%s-%s", datePicker.getYear(), (datePicker.getMonth()+1), datePicker.getDayOfMonth());
				birthdayTV.setText(birthday);
				dialog.dismiss();

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		birthdayAD = builder.create();

	}

	/**
	 * @Description: 更新手机
	 */
	private void updataPhone() {
		// Passes the current phone text to CheckOldPhoneActivity under the key "phone". This
		// screen never edits the phone number itself.
		String phone = phoneTV.getText().toString();
		Intent intent = new Intent(this, CheckOldPhoneActivity.class);
		intent.putExtra("phone", phone);
		startActivity(intent);

	}

	/**
	 * @Description: 更新头像
	 */
	private void updataPhoto() {
		// The crop extras ask for a 1:1 crop scaled to 300×300 and returned inline as the "data"
		// extra. These extras are not part of the standard intent API, so whether they are
		// honoured depends on the app that handles the pick.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);

	}

	/**
	 * @Description: 更新昵称
	 */
	private void updataNickname() {
		// Starts the nickname editor with request code 100. Results for that code fall to the
		// default branch of onActivityResult.
		Intent intent = new Intent(this, UpdataNickNameAcvityvity.class);
		String nickName = nickNameTV.getText().toString();
		intent.putExtra("nickname", nickName);
		startActivityForResult(intent, 100);
	}

	@Override
	public void setNickName(final String nickName) {
		// The setters may be called from a background thread. Each one posts its view update
		// through runOnUiThread, which runs immediately when already on the main thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				nickNameTV.setText(nickName);
			}
		});
	}

	@Override
	public void setPhone(final String phone) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				phoneTV.setText(phone);

			}
		});

	}

	@Override
	public void setBirthday(final String birthday) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				birthdayTV.setText(birthday);
			}
		});

	}

	@Override
	public void setAddress(final String address) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				addressTV.setText(address);
			}
		});
	}

	@Override
	public void setGender(final String gender) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				genderTV.setText(gender);
			}
		});
	}

	@Override
	public void setJycd(final String jycd) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				jycdTV.setText(jycd);
			}
		});

	}

	@Override
	public void setSrsp(final String srsp) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				srspTV.setText(srsp);
			}
		});
	}

	@Override
	public void setZy(final String zy) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				zyTV.setText(zy);
			}
		});
	}

	@Override
	public void setEmail(final String email) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				emailTV.setText(email);
			}
		});
	}

	@Override
	public void setMemo(final String memo) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				memoTV.setText(memo);
			}
		});
	}

	@Override
	public void setPhoto(final String icon) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Loads the image named by icon into the circular avatar view.
				HuSaUtils.getInstance(UserCoreActivity.this).loadImage2View(
						photoCV, icon);
			}
		});
	}

	/**
	 * Supplies a Context to the presenter through the view interface.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-null data intent is handled; resultCode is not examined. The "data" extra is
		// passed on as-is, so it may be null if the picker returned no inline bitmap.
		if (data != null) {
			switch (requestCode) {
			case CHOOSE_BIG_PICTURE:
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				changePhoto(bitmap);
				break;

			default:
				break;
			}
		}
		// Calls super after local handling, so the base class still receives every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of the avatar chain: uploads the bitmap with the current UP_TOKEN. When the
	 * upload succeeds, the returned key goes to requestChangePhoto; any other outcome shows the
	 * network error toast.
	 */
	private void changePhoto(final Bitmap bitmap) {
		KJLoger.log(TAG, "==========changePhoto=" + cacheDirPath);
		HuSaUtils.getInstance(this).upByte2qiniu(bitmap, UP_TOKEN,
				new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						KJLoger.log(TAG, "==========changePhoto=" + response);
						if (info.isOK()) {
							KJLoger.log(TAG, "==========changePhoto=ISOK");
							requestChangePhoto(key);
						} else {
							showToast(getString(R.string.str_net_erro));
						}
					}
				});
	}

	private void requestChangePhoto(final String key) {
		HuSaHttpParams params = new HuSaHttpParams(this);
		// Builds the full icon address by prefixing the image host to the upload key. That same
		// string is posted, saved to preferences and loaded into the view, so all three stay
		// consistent.
		final String finalKey = "http://images.example/" + key;
		params.put("icon", finalKey);

		KJLoger.log(TAG, "==========changePhoto=ISOK==" + finalKey);
		http.post("http://203.0.113.10/app/member/changeicon", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG, "==========onSuccess=" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							showToast(jsonObject.getString("msg"));
							// "000000" is the success code. Only then is the icon written to the
							// husa_config preference under user_icon and loaded into the view; the
							// msg toast appears for any reply that parses.
							if ("000000".equals(jsonObject.getString("code"))) {
								PreferenceHelper.write(UserCoreActivity.this,
										"husa_config",
										"user_icon", finalKey);
								HuSaUtils.getInstance(UserCoreActivity.this)
										.loadImage2View(photoCV, finalKey);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(getString(R.string.str_net_erro));
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "============" + strMsg);
						showToast(getString(R.string.str_net_erro));
					}
				});
	}

	/**
	 * Returns null when the URI cannot be opened. BitmapFactory.decodeStream also returns null for
	 * data it cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Posts the base parameters. On code "000000" the token is read from data.token into UP_TOKEN.
	 * Any other code shows the server msg, and a parse error or network failure shows the network
	 * error, leaving UP_TOKEN unchanged.
	 */
	private void requestQiniuToken() {
		http.jsonPost("http://203.0.113.10/app/upload/getUpToken", new HuSaHttpParams(this),
				new HttpCallBack() {
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							String code = jsonObject.getString("code");
							if ("000000".equals(code)) {
								JSONObject dataObj = jsonObject.getJSONObject("data");
								UP_TOKEN = dataObj.getString("token");
							} else {
								// Shows the server's msg directly with Toast, rather than through
								// showToast like the other branches.
								Toast.makeText(UserCoreActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(getString(R.string.str_net_erro));
						}
					};

					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						showToast(getString(R.string.str_net_erro));
						KJLoger.log(TAG, "=======" + strMsg);
					};

				});
	}
}
