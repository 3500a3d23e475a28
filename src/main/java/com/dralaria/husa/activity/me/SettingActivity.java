/*
 * Shows the member-centre settings screen and routes each tapped row to its action. Views marked
 * click = true in the bindings send their taps to widgetClick, which hands off by view id to a
 * password screen, the address list, feedback, the about page, the phone dialler, a cache clear, a
 * version check or logout. initWidget fills the version label and the cache size, and it builds
 * the clear-cache dialog. myclearaAppCache uses that dialog, so initWidget must run before any
 * cache row tap. Logout wipes the "husa_config" preferences, sets the static Constants.gotoHere
 * flag and reopens HomeActivity.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.VersionDownloadActivity;
import com.dralaria.husa.activity.load.ForgetPasswordActivity;
import com.dralaria.husa.bean.HomeClearFragmentBean;
import com.dralaria.husa.utils.DataCleanManager;
import com.dralaria.husa.utils.FileUtil;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.MethodsCompat;

import java.io.File;

import net.sourceforge.simcpux.Constants;

import org.greenrobot.eventbus.EventBus;
import org.kymjs.kjframe.Core;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 
 ************************************** 
    * @description 会员中心设置页面类
    * 
 **************************************
 */
public class SettingActivity extends BaseActivity {

	@BindView(id = R.id.tv_setting_cache)
	private TextView cacheTV;

	@BindView(id = R.id.tv_setting_version)
	private TextView versionTV;

	@BindView(id = R.id.rl_setting_pw, click = true)
	private RelativeLayout pwRL;

	@BindView(id = R.id.rl_setting_pay_pw, click = true)
	private RelativeLayout pwPayRL;

	@BindView(id = R.id.rl_setting_address, click = true)
	private RelativeLayout addressRL;

	@BindView(id = R.id.rl_setting_feedback, click = true)
	private RelativeLayout feedbackRL;

	@BindView(id = R.id.rl_setting_about_us, click = true)
	private RelativeLayout aboutusRL;

	@BindView(id = R.id.rl_setting_service, click = true)
	private RelativeLayout serviceRL;

	@BindView(id = R.id.rl_setting_cache, click = true)
	private RelativeLayout cacheRL;

	@BindView(id = R.id.rl_setting_version, click = true)
	private RelativeLayout versionRL;

	@BindView(id = R.id.btn_setting_login_out, click = true)
	private Button loginOutBTN;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_setting);
	}
	

	@Override
	public void showLoadingPW() {
		// The loading popup is anchored on the logout button only to get a window to show over;
		// Gravity.CENTER places it in the middle of the screen whatever the anchor's position.
		mLoadingPW.showAtLocation(loginOutBTN, Gravity.CENTER, 0, 0);

	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();

	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The label reads "检测版本(x)", where x is the version name that HuSaUtils reports.
		String versionName = HuSaUtils.getInstance(this).getVersion();
		versionTV.setText(String.format("检测版本(%s)", versionName));
		// The cache size is worked out here once. It is worked out again only after a clear, so
		// files written meanwhile do not show until the next clear or the next visit.
		caculateCacheSize();
		// This must run before any cache-row tap, because myclearaAppCache calls show on
		// mProgressDialog.
		initProgressDialog();
	}

	/**
	 * 计算缓存的大小
	 */
	private void caculateCacheSize() {
		long fileSize = 0;
		// This is the label shown when every measured folder adds up to zero bytes, so the UI
		// never shows a formatted "0" from formatFileSize.
		String cacheSize = "0KB";
		File filesDir = getFilesDir();
		File cacheDir = getCacheDir();

		fileSize += FileUtil.getDirSize(filesDir);
		fileSize += FileUtil.getDirSize(cacheDir);
		// 2.2版本才有，将应用的数据转移到sd卡中
		if (isMethodsCompat(android.os.Build.VERSION_CODES.FROYO)) {
			File externalCacheDir = MethodsCompat.getExternalCacheDir(this);
			fileSize += FileUtil.getDirSize(externalCacheDir);
			fileSize += FileUtil.getDirSize(new File(
					FileUtils.getSDCardPath() + File.separator + "KJLibrary/cache"));
		}
		if (fileSize > 0)
			cacheSize = FileUtil.formatFileSize(fileSize);
		cacheTV.setText(cacheSize);
	}

	/**
	 * Returns true when the running SDK level is at least VersionCode. For example, with SDK_INT
	 * 21 and FROYO (8), 21 >= 8 gives true.
	 */
	public boolean isMethodsCompat(int VersionCode) {
		int currentVersion = android.os.Build.VERSION.SDK_INT;
		return currentVersion >= VersionCode;
	}

	private AlertDialog mProgressDialog;

	/**
	 * 清理缓存
	 */
	public void myclearaAppCache() {
		DataCleanManager.cleanApplicationData(this);
		// Three caches are cleared: app data through DataCleanManager, the KJBitmap cache and
		// Fresco's memory and disk caches, all before the dialog appears.
		Core.getKJBitmap().cleanCache();
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		imagePipeline.clearCaches();
		mProgressDialog.show();
		// After 1500 ms the dialog closes and the size is measured again. The delay is fixed and
		// is not tied to when the clears finish. Posting through cacheTV runs the callback on the
		// UI thread, so the TextView update there is allowed.
		cacheTV.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				caculateCacheSize();
			}
		}, 1500);
	}

	private void initProgressDialog() {
		// The dialog has a message but no buttons, so it only closes through dismiss on the
		// delayed runnable or through the user backing out.
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
				this);
		b.setMessage("正在清理,请稍等...");
		mProgressDialog = b.create();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.rl_setting_pw:
			goForgetPw();
			break;
		case R.id.rl_setting_pay_pw:
			settingPayPw();
			break;
		case R.id.rl_setting_address:
			settingAddress();
			break;
		case R.id.rl_setting_feedback:
			goFeedback();
			break;
		case R.id.rl_setting_about_us:
			goAboutUs();
			break;
		case R.id.rl_setting_service:
			goService();
			break;
		case R.id.rl_setting_cache:
			myclearaAppCache();
			break;
		case R.id.rl_setting_version:
			updataVersion();
			break;
		case R.id.btn_setting_login_out:
			loginOut();
			break;
		default:
			break;
		}
	}

	private void loginOut() {
		// Clearing "husa_config" removes user_uid. That is the value UnbindingPassWordActivity
		// checks to decide whether the user is logged in.
		PreferenceHelper.clean(this, "husa_config");
		finish();
		// The event is posted after finish and before the new HomeActivity starts, so subscribers
		// that are already registered can reset their fragments.
		EventBus.getDefault().post(new HomeClearFragmentBean());
		Intent intent = new Intent(this, HomeActivity.class);
		// The static gotoHere flag is set to "hsh" before the intent starts, so the value is in
		// place when HomeActivity is created.
		Constants.gotoHere = "hsh";
		startActivity(intent);

	}

	/**
	 * 升级版本
	 */
	private void updataVersion() {
		// The server version code is read from the "banner_data" preferences, with "0" as the
		// default. With the default, 0 > c is false, so nothing opens.
		String netVC = PreferenceHelper.readString(this, "banner_data", "version_code", "0");
		// 本地的版本号
		String currentVersionCode = HuSaUtils.getInstance(this).getVersionCode();
		// The literal text "null" is treated as "no newer version" and shows the up-to-date toast.
		// Any other value is parsed and compared.
		if ("null".equals(netVC)) {
			Toast.makeText(this, "您已经是最新版本。", Toast.LENGTH_SHORT).show();
		} else {
			int n = Integer.valueOf(netVC);
			int c = Integer.valueOf(currentVersionCode);
			// The download screen opens only when the stored code is greater than the local one.
			// For example, 12 vs 10 opens it, while 10 vs 10 shows nothing, not even a toast.
			if (n > c) {
				Intent intent = new Intent(this, VersionDownloadActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * 联系客服
	 */
	private void goService() {
		// ACTION_DIAL only pre-fills the dialler, so the user still has to press call and no call
		// permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:4000000000"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 关于我们
	 */
	private void goAboutUs() {
		Intent intent = new Intent(this, RecommendWebActivity.class);
		intent.putExtra("url", "http://app.store.example/app/gywm");
		startActivity(intent);
	}

	/**
	 * 意见反馈
	 */
	private void goFeedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * 收货地址
	 */
	private void settingAddress() {
		Intent intent = new Intent(this, AddressListActivity.class);
		// The "Ifrom" extra tells AddressListActivity which screen opened it.
		intent.putExtra("Ifrom", "UserCoreFragment");
		startActivity(intent);

	}

	/**
	 * 设置支付密码
	 */
	private void settingPayPw() {
		showToast("开发中......");
	}

	/**
	 * 修改登录密码
	 */
	private void goForgetPw() {
		Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);

	}
}
