/*
 * Personal centre screen. On start it shows a blocking dialog and POSTs for the member's profile.
 * The response fills the name, avatar, balance, points and count fields, and balance and points
 * are saved into the "husa_config" preferences. Clicks on bound views are routed by id to
 * navigation, dialling, a version check, cache clearing or logout. A version code stored in
 * "banner_data", compared with the installed one, controls both the update tag and whether the
 * update screen opens. Any result returned from a launched activity reloads the profile.
 */
package com.dralaria.husa.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.VersionDownloadActivity;
import com.dralaria.husa.activity.dh.OrderListActivity;
import com.dralaria.husa.activity.me.AddressListActivity;
import com.dralaria.husa.activity.me.BalanceActivity;
import com.dralaria.husa.activity.me.FeedbackActivity;
import com.dralaria.husa.activity.me.HsbActivity;
import com.dralaria.husa.activity.me.InviteActivity;
import com.dralaria.husa.activity.me.MyCardActivity;
import com.dralaria.husa.activity.me.MyThreadActivity;
import com.dralaria.husa.activity.me.MyTopicListActivity;
import com.dralaria.husa.activity.me.PayListActivity;
import com.dralaria.husa.activity.me.UserCoreActivity;
import com.dralaria.husa.activity.task.MyMissionActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.AppConfig;
import com.dralaria.husa.utils.DataCleanManager;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.MethodsCompat;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.Core;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 类说明：个人中心
 */
public class UserCoreFragment extends BaseFragment{
	
	private static final String TAG = UserCoreFragment.class.getName();
	
	/**
	 * 跳转到个人中心
	 */
	@BindView(click = true, id = R.id.iv_user_core_user_more)
	private ImageView userMoreIV;
	
	/**
	 * 个人信息
	 */
	@BindView(id = R.id.rl_user_core_userinfo)
	private RelativeLayout userInfoRL;
	
	/**
	 * 用户名
	 */
	@BindView(id = R.id.tv_user_core_name)
	private TextView userNameTV;
	
	/**
	 * 头像
	 */
	@BindView(click = true, id = R.id.iv_user_core_photo)
	private SimpleDraweeView userPhotoIV;
	
	/**
	 * 余额
	 */
	@BindView(click = true, id = R.id.rl_user_core_balance)
	private RelativeLayout balanceRL;
	
	/**
	 * 余额
	 */
	@BindView(id = R.id.tv_user_core_balance)
	private TextView blanceTV;
	/**
	 * 积分
	 */
	@BindView(click = true, id = R.id.rl_user_core_hsb)
	private RelativeLayout hsbRL;
	
	/**
	 * 积分
	 */
	@BindView(id = R.id.tv_user_core_hsb)
	private TextView hsbTV;
	
	/**
	 * 我的订单
	 */
	@BindView(id = R.id.tv_user_core_order)
	private TextView orderNumberTV;
	
	/**
	 * 我的代金券
	 */
	@BindView(id = R.id.tv_user_core_card)
	private TextView cardCountTV;
	
	/**
	 * 任务
	 */
	@BindView(click = true, id = R.id.rl_user_core_rw)
	private RelativeLayout rwRL;
	
	/**
	 * 任务数
	 */
	@BindView(id = R.id.tv_user_core_rw)
	private TextView rwCountTV;
	
	/**
	 * 代金券
	 */
	@BindView(click = true, id = R.id.rl_user_core_card)
	private RelativeLayout cardRL;

	/**
	 * 订单
	 */
	@BindView(click = true, id = R.id.rl_user_core_order)
	private RelativeLayout orderListRL;
	
	/**
	 * 收藏主题
	 */
	@BindView(click = true, id = R.id.rl_user_core_collection)
	private RelativeLayout collectionRL;
	
	/**
	 * 收藏主题
	 */
	@BindView(id = R.id.tv_user_core_collection)
	private TextView collectionTV;
	
	/**
	 * 发表的主题
	 */
	@BindView(click = true, id = R.id.rl_user_core_my_thread)
	private RelativeLayout myThreadRL;
	
	/**
	 * 发表的主题数
	 */
	@BindView(id = R.id.tv_user_core_thread)
	private TextView threadTV;
	
	/**
	 * 和聊
	 */
	@BindView(click = true, id = R.id.rl_user_core_chat)
	private RelativeLayout chatRL;
	
	/**
	 * 支付记录
	 */
	@BindView(click = true, id = R.id.rl_user_core_pay)
	private RelativeLayout payRL;
	
	/**
	 * 客服电话
	 */
	@BindView(click = true, id = R.id.rl_user_core_service)
	private RelativeLayout serviceRL;

	/**
	 * 我的地址
	 */
	@BindView(click = true, id = R.id.rl_user_core_address)
	private RelativeLayout addressRL;
	
	/**
	 * 邀请好友
	 */
	@BindView(click = true, id = R.id.rl_user_core_invite)
	private RelativeLayout inviteRL;
	
	/**
	 * 资料查看
	 */
	@BindView(click = true, id = R.id.rl_usercore_info_check)
	private RelativeLayout infoCheckRL;
	
	/**
	 * 关于我们
	 */
	@BindView(click = true, id = R.id.rl_user_core_about_us)
	private RelativeLayout aboutUsRL;
	
	/**
	 * 意见反馈
	 */
	@BindView(click = true, id = R.id.rl_user_core_feedback)
	private RelativeLayout feedBackRL;

	/**
	 * 清除缓存
	 */
	@BindView(click = true, id = R.id.rl_user_core_clear)
	private RelativeLayout clearRL;
	
	/**
	 * 版本跟新
	 */
	@BindView(click = true, id = R.id.rl_user_core_version)
	private RelativeLayout versionUpRL;
	
	/**
	 * 版本客户端的版本号码.
	 */
	@BindView(id = R.id.tv_user_core_version)
	private TextView versionTV;
	/**
	 * Made visible by initWidget only when the stored version code is greater than the installed
	 * one.
	 */
	@BindView(id = R.id.iv_user_core_version_tag)
	private SimpleDraweeView versionTagIV;
	
	/**
	 * 退出登录
	 */
	@BindView(click = true, id = R.id.btn_user_core_loginout)
	private Button loginOutBTN;
	
	/**
	 * 回复数
	 */
	@BindView(id = R.id.tv_user_core_fs)
	private TextView fsTV;
	
	/**
	 * Created once in initData and reused by every loadMyData call: shown before each request and
	 * dismissed in both callbacks.
	 */
	private AlertDialog mProgressDialog;
	
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_user_core, container, false);
		
		return view;
	}
	
	@Override
	protected void initData() {
		super.initData();

		// The dialog must exist before loadMyData calls show on it.
		initProgressDialog();
		loadMyData();
	}
	
	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		
		String versionName = HuSaUtils.getInstance(getActivity()).getVersion();
		versionTV.setText(String.format("检测版本(%s)", versionName));
		
		// When nothing is stored the default is "0", which is not greater than any positive
		// installed code. A stored literal "null" skips the comparison entirely.
		String netVC = PreferenceHelper.readString(
				getActivity(), "banner_data", "version_code", "0");
		String currentVersionCode = HuSaUtils.getInstance(getActivity()).getVersionCode();
		if (!"null".equals(netVC)) {
			int n = Integer.valueOf(netVC);
			int c = Integer.valueOf(currentVersionCode);
			// Example: stored "12", installed "10" gives 12 > 10, so the tag is shown; otherwise
			// its visibility is left as the layout set it.
			if (n > c) {
				versionTagIV.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 创建进度对话框
	 */
	private void initProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage("正在加载数据,请稍等...");
		mProgressDialog = builder.create();
	}

	/**
	 * 加载我的信息
	 * <br>POST
	 */
	private void loadMyData() {
		mProgressDialog.show();
		HuSaHttpParams params = new HuSaHttpParams(getActivity());

		// Uses the plain HttpCallBack, so the code field is parsed and checked by hand below.
		http.post("https://app.shop.example/app/member/my", params, false, new HttpCallBack() {
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "=========="+ t);
				// Dismissed before parsing, so a JSON error cannot leave the dialog on screen.
				mProgressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(t);
					String code = jsonObject.getString("code");
					// 加载成功
					if ("000000".equals(code)) {
						// Each field is read with getString. A missing key throws, and the catch
						// below stops the remaining fields from being filled, while those already
						// set stay set. Other codes leave the views unchanged and show nothing.
						JSONObject data = jsonObject.getJSONObject("data");
						userNameTV.setText(data.getString("nickName"));
						HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(
								userPhotoIV, data.getString("icon"));
						blanceTV.setText(data.getString("rmb"));
						hsbTV.setText(data.getString("hsb"));
						collectionTV.setText(data.getString("collectionThreadCount"));
						fsTV.setText(data.getString("publishReplyCount"));
						threadTV.setText(data.getString("publishThreadCount"));
						cardCountTV.setText(data.getString("couponCount"));
						orderNumberTV.setText(data.getString("orderCount"));
						
						// Both saved values are wiped again by loginOut and by the cache clear.
						PreferenceHelper.write(getActivity(), "husa_config",
								"user_hsb", data.getString("hsb"));
						PreferenceHelper.write(getActivity(), "husa_config",
								"user_rmb", data.getString("rmb"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				mProgressDialog.dismiss();
				KJLoger.log(TAG, "=========="+ strMsg);
			};
		});
	}
	
	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		
		// Photo and more-icon both open the user centre. Thread, chat and collection open the same
		// activity and differ only in the "number" extra: "0", "2" or "3".
		switch (v.getId()) {
		case R.id.iv_user_core_photo: // 跳转个人中心
			goUserCore();
			break;
		case R.id.iv_user_core_user_more: // 跳转个人中心
			goUserCore();
			break;
		case R.id.rl_user_core_balance: // 跳转到余额
			goBalance();
			break;
		case R.id.rl_user_core_hsb: // 跳转积分记录界面
			goHsb();
			break;
		case R.id.rl_user_core_card: // 跳转到我的配套优惠券
			goCard();
			break;
		case R.id.rl_user_core_order: // 跳转到订单列表
			goOrderList();
			break;
		case R.id.rl_user_core_my_thread: // 跳转到我的帖子
			goMyThread("0");
			break;
		case R.id.rl_user_core_chat: //跳转到和聊
			goMyThread("2");
			break;
		case R.id.rl_user_core_collection: // 我收藏的帖子
			goMyThread("3");
			break;
		case R.id.rl_user_core_rw: // 跳转到任务界面
			goRW();
			break;
		case R.id.rl_user_core_pay: // 跳转到支付记录界面
			goPay();
			break;
		case R.id.rl_user_core_address : // 跳转到我的地址界面
			goAddress();
			break;
		case R.id.rl_user_core_invite: // 跳转到邀请好友界面
			goInvite();
			break;
		case R.id.rl_user_core_feedback: // 跳转到意见反馈界面
			goFeedback();
			break;
		case R.id.rl_user_core_about_us: // 跳转到关于我们
			goAboutUs();
			break;
		case R.id.rl_user_core_clear: // 跳转清空缓存
			clear();
			break;
		case R.id.rl_user_core_service: // 拨打客服电话
			goService();
			break;
		case R.id.rl_user_core_version : // 跳转到版本跟新界面
			updataVersion();
			break;
		case R.id.btn_user_core_loginout: // 退出按钮
			loginOut();
			break;
		default:
			break;
		}
		
	}

	/**
	 * Uses the same comparison as initWidget to decide whether to navigate. Example: a stored
	 * "null", or "12" against "12" (not greater), both give the up-to-date toast; "13" against
	 * "12" opens the download screen.
	 */
	private void updataVersion() {
		String netVC = PreferenceHelper.readString(
				getActivity(), "banner_data", "version_code", "0");
		String currentVersionCode = HuSaUtils.getInstance(getActivity()).getVersionCode();
		if ("null".equals(netVC)) {
			Toast.makeText(getActivity(), "您已经是最新版本。", 
					Toast.LENGTH_SHORT).show();
		} else {
			int n = Integer.valueOf(netVC);
			int c = Integer.valueOf(currentVersionCode);
			if (n > c) {
				Intent intent = new Intent(getActivity(), VersionDownloadActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), "您已经是最新版本。", 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void clear() {
		clearAppCache();
	}
	
	// 清除应用缓存
	private void clearAppCache() {
		// The deletions run on a worker thread, and loginOut is posted back to the UI thread
		// because it finishes and starts activities.
		new Thread() {
			@Override
			public void run() {
				myclearaAppCache();
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loginOut();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Steps run in this order: databases, internal cache, application data, external cache, "temp"
	 * config keys, the image cache, then both preference files.
	 */
	private void myclearaAppCache() {
		// 清除数据库
		DataCleanManager.cleanDatabases(getActivity());
		DataCleanManager.cleanInternalCache(getActivity());
		// 清除数据缓存
		DataCleanManager.cleanApplicationData(getActivity());
		// The external cache directory is cleaned only when the API level is at least FROYO.
		if (isMethodsCompat(Build.VERSION_CODES.FROYO)) {
			DataCleanManager.cleanCustomCache(MethodsCompat.getExternalCacheDir(getActivity()).getPath());
		}
		
		Properties props = System.getProperties();
		// Keys come from the JVM system properties; each one starting with "temp" is removed from
		// the app config through removeProperty.
		for (Object key : props.keySet()) {
			String _key = key.toString();
			if (_key.startsWith("temp")) {
				removeProperty(_key);
			}
		}
		Core.getKJBitmap().cleanCache();
		 // 清除本地配置文件husa_config和banner_data
		PreferenceHelper.clean(getActivity(), "husa_config");
		PreferenceHelper.clean(getActivity(), "banner_data");
	}
	
	public void removeProperty(String... key) {
		// The varargs array is passed on as a single argument.
		AppConfig.getAppConfig(getActivity()).remove(key);
	}
	
	/**
	 * 判断当前版本是否兼容目标版本的方法
	 */
	public static boolean isMethodsCompat(int VersionCode) {
		// Example: SDK_INT 21 against FROYO (8) gives true.
		int currentVersion = android.os.Build.VERSION.SDK_INT;
		return currentVersion >= VersionCode;
	}
	
	/**
	 * 拨打客服电话
	 */
	private void goService() {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:4000000000"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 跳转到任务
	 */
	private void goRW() {
		Intent intent = new Intent(getActivity(),
				MyMissionActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到订单
	 */
	private void goOrderList() {
		Intent intent = new Intent(getActivity(),
				OrderListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到余额状态
	 */
	private void goBalance() {
		Intent intent = new Intent(getActivity(),
				BalanceActivity.class);
		// onActivityResult ignores the request code, so returning from here, with any result,
		// reloads the profile.
		startActivityForResult(intent, 400);
	}
	
	/**
	 * 跳转积分记录
	 */
	private void goHsb() {
		Intent intent = new Intent(getActivity(),
				HsbActivity.class);
		// Like goBalance, the request code only serves to get a result back, which triggers a
		// reload.
		startActivityForResult(intent, 500);
	}
	
	/**
	 * 跳转到关注的话题
	 */
	private void goTopic() {
		Intent intent = new Intent(getActivity(),
				MyTopicListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到我的发帖
	 */
	private void goMyThread(String s) {
		Intent intent = new Intent(getActivity(),
				MyThreadActivity.class);
		// Gets "0", "2" or "3" from widgetClick.
		intent.putExtra("number", s);
		startActivity(intent);
	}
	
	/**
	 * 跳转到邀请好友界面
	 */
	private void goInvite() {
		Intent intent = new Intent(getActivity(),
				InviteActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到关于我们界面
	 */
	private void goAboutUs() {
		Intent intent = new Intent(getActivity(),
				RecommendWebActivity.class);
		// The page address is handed to RecommendWebActivity through the "url" extra.
		intent.putExtra("url", "http://app.shop.example/app/gywm");
		startActivity(intent);
	}
	
	/**
	 * 跳转到我的配套优惠券
	 */
	private void goCard() {
		Intent intent = new Intent(getActivity(),
				MyCardActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到个人中心界面
	 */
	private void goUserCore() {
		Intent intent = new Intent(getActivity(),
				UserCoreActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 退出按钮
	 */
	private void loginOut() {
		// Only "husa_config" is cleared here; "banner_data" survives a plain logout. The host is
		// finished, its fragments are removed through HomeActivity (so the host must be a
		// HomeActivity), and then a new instance of the same activity class is started.
		PreferenceHelper.clean(getActivity(), "husa_config");
		getActivity().finish();
		((HomeActivity)getActivity()).removeAllFragment();
		
		//重启app
		Intent intent= new Intent(getActivity(), getActivity().getClass());
		startActivity(intent);
	}

	/**
	 * 意见反馈
	 */
	private void goFeedback() {
		Intent intent = new Intent(getActivity(),
				FeedbackActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到支付记录
	 */
	private void goPay() {
		Intent intent = new Intent(getActivity(),
				PayListActivity.class);
		// Like goBalance and goHsb, returning from this activity reloads the profile.
		startActivityForResult(intent, 101);
	}
	
	/**
	 * 跳转到我的地址
	 */
	private void goAddress() {
		Intent intent = new Intent(getActivity(),
				AddressListActivity.class);
		intent.putExtra("Ifrom", "UserCoreFragment");
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request and result codes are, including a cancelled result, and
		// shows the dialog again each time.
		super.onActivityResult(requestCode, resultCode, data);
		// 刷新个人信息
		loadMyData();
	}

}
