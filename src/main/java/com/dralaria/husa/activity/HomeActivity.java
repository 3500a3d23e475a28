package com.dralaria.husa.activity;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.fragment.DHFragment;
import com.dralaria.husa.fragment.HSHFragment;
import com.dralaria.husa.fragment.HSKFragment;
import com.dralaria.husa.fragment.HomeFragment;
import com.dralaria.husa.fragment.RWFragment;
import com.dralaria.husa.utils.HuSaUtils;

import java.io.File;
import java.util.Arrays;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class HomeActivity extends BaseActivity {

	@BindView(id = R.id.rl_home_content)
	private RelativeLayout homeContentRL;
	@BindView(id = R.id.iv_home_laber_hs)
	private ImageView hsIV;
	@BindView(id = R.id.iv_home_laber_hsk)
	private ImageView hskIV;
	@BindView(id = R.id.iv_home_laber_hsh)
	private ImageView hshIV;
	@BindView(id = R.id.iv_home_laber_rw)
	private ImageView rwIV;
	@BindView(id = R.id.iv_home_laber_dh)
	private ImageView dhIV;
	@BindView(click = true, id = R.id.ll_home_laber_hs)
	private LinearLayout hsLL;
	@BindView(click = true, id = R.id.ll_home_laber_hsk)
	private LinearLayout hskLL;
	@BindView(click = true, id = R.id.ll_home_laber_hsh)
	private LinearLayout hshLL;
	@BindView(click = true, id = R.id.ll_home_laber_rw)
	private LinearLayout rwLL;
	@BindView(click = true, id = R.id.ll_home_laber_dh)
	private LinearLayout dhLL;

	public DHFragment mDhFragment;
	public HSHFragment mHshFragment;
	public RWFragment mRwFragment;
	private HSKFragment mHskFragment;
	private HomeFragment mHomeFragment;
	public Handler handler = new Handler();
	private String TAG = "com.dralaria.husa.activity.HomeActivity";
	private String path;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_home);
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		mDhFragment = new DHFragment();
		mHshFragment = new HSHFragment();
		mRwFragment = new RWFragment();
		mHskFragment = new HSKFragment();
		mHomeFragment = new HomeFragment();
		// The home fragment is the first content; versionUpdata then runs each time this activity
		// is created.
		changeFragment(R.id.rl_home_content, mHomeFragment);
		versionUpdata();
	}

	/**
	 * Compares the version code cached under "banner_data" with the installed one and downloads
	 * the APK only when the cached one is higher. Both strings must parse as integers, since
	 * Integer.valueOf throws otherwise.
	 */
	private void versionUpdata() {
		String netVC = PreferenceHelper.readString(getApplicationContext(), "banner_data", "version_code", "0");
		String downLoadUrl = PreferenceHelper.readString(getApplicationContext(), "banner_data", "download_url");
		String currentVersionCode = HuSaUtils.getInstance(this).getVersionCode();
		int netVersion = Integer.valueOf(netVC);
		int currentVersion = Integer.valueOf(currentVersionCode);
		if (netVersion > currentVersion) {
			File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
			if (!appDir.exists()) {
				appDir.mkdir();
			}
			// Both codes go into the name, e.g. cached 12 and installed 10 give "husa-12-10.apk".
			String fileName = "husa-" + netVersion + "-" + currentVersion + ".apk";
			KJHttp http = new KJHttp();
			// Kept in a field because the dialog's install button reads it after the callback has
			// returned.
			path = appDir.getPath() + File.separator + fileName;
			http.download(path, downLoadUrl, new HttpCallBack() {
				@Override
				public void onSuccess(byte[] data) {
					super.onSuccess(data);
					// Only an archive with this app's package name and the same signing
					// certificates is installed; any other file is deleted and nothing is shown.
					if (!isSignedLikeThisApp(path)) {
						new File(path).delete();
						return;
					}
					HuSaUtils.getInstance(HomeActivity.this).installAPK(path);
					showDownNote();
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
				}
			});

		}
	}

	/**
	 * True only when the archive parses, declares this package name, and its signature array
	 * equals the installed one element by element in order; null signatures on either side give
	 * false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void showDownNote() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		View view = LayoutInflater.from(this).inflate(R.layout.ad_version_updata, null, false);
		TextView submitTV = (TextView) view.findViewById(R.id.tv_goods_address_submit);
		TextView canclTV = (TextView) view.findViewById(R.id.tv_goods_address_cancl);
		submitTV.setClickable(true);
		canclTV.setClickable(true);

		submitTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The file stays on shared external storage until the user taps, so its signature
				// is checked again before each install.
				if (isSignedLikeThisApp(path)) {
					HuSaUtils.getInstance(HomeActivity.this).installAPK(path);
				}
			}
		});
		canclTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
				onBackPressed();
			}
		});
		builder.setView(view);
		// Back key and outside taps cannot close this dialog; only the two buttons react.
		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.ll_home_laber_hs:
				goHs();
				break;
			case R.id.ll_home_laber_hsk:
				goHsk();
				break;
			case R.id.ll_home_laber_rw:
				goRw();
				break;
			case R.id.ll_home_laber_hsh:
				goHsh();
				break;
			case R.id.ll_home_laber_dh:
				goDh();
				break;

			default:
				break;
		}
	}

	private void goHs() {
		if (mHomeFragment == null) {
			mHomeFragment = new HomeFragment();
		}
		// When this tab is already showing, icons and content stay as they are, so repeated taps
		// do nothing.
		if (!mHomeFragment.isVisible()) {
			resetLablerBG();
			hsIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_home));
			changeFragment(R.id.rl_home_content, mHomeFragment);
		}
	}

	private void goDh() {
		if (mDhFragment == null) {
			mDhFragment = new DHFragment();
		}
		if (!mDhFragment.isVisible()) {
			resetLablerBG();
			dhIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_dh));
			changeFragment(R.id.rl_home_content, mDhFragment);
		}
	}

	private void goHsh() {
		if (mHshFragment == null) {
			mHshFragment = new HSHFragment();
		}
		if (!mHshFragment.isVisible()) {
			resetLablerBG();
			hshIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_hsh));
			changeFragment(R.id.rl_home_content, mHshFragment);
		}
	}

	private void goRw() {
		if (mRwFragment == null) {
			mRwFragment = new RWFragment();
		}
		if (!mRwFragment.isVisible()) {
			resetLablerBG();
			rwIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_rw));
			changeFragment(R.id.rl_home_content, mRwFragment);
		}
	}

	private void goHsk() {
		if (mHskFragment == null) {
			mHskFragment = new HSKFragment();
		}
		if (!mHskFragment.isVisible()) {
			resetLablerBG();
			hskIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_hsk));
			changeFragment(R.id.rl_home_content, mHskFragment);
		}
	}

	/**
	 * Puts every tab icon in its "_no" state; each go method then highlights only its own tab.
	 */
	public void resetLablerBG() {
		dhIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_dh_no));
		hshIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_hsh_no));
		hskIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_hsk_no));
		rwIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_rw_no));
		hsIV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_home_laber_no));

	}

	/**
	 * Maps 1 to HSH, 2 to DH, 4 to RW, and both 0 and 3 to HSK; any other value leaves the current
	 * tab.
	 */
	public void goOtherFragment(int index) {
		switch (index) {
			case 0:
				goHsk();
				break;
			case 1:
				goHsh();
				break;
			case 2:
				goDh();
				break;
			case 3:
				goHsk();
				break;
			case 4:
				goRw();
				break;
		}
	}
}
