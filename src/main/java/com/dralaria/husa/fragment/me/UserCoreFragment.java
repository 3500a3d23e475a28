/*
 * Shows the signed-in user's profile page. It fetches profile and wallet figures and the first
 * bank card from the server, fills the header, wallet and count views, and sends each tapped row
 * to the screen for that feature. initData starts both requests and registers with EventBus. After
 * that, a bank-data event refetches the card, and a sign-in animation event replays the slide-in
 * of the sign-in icon; onDestroy unregisters. Pulling the scroll view down refetches only the
 * profile data, while the bankData field, set by the bank request, decides whether the bank row
 * opens the card list or a web page for binding a card.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BindingWebActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.dh.OrderListActivity;
import com.dralaria.husa.activity.me.BalanceActivity;
import com.dralaria.husa.activity.me.CardCoreActivity;
import com.dralaria.husa.activity.me.CollectionActivity;
import com.dralaria.husa.activity.me.HsbActivity;
import com.dralaria.husa.activity.me.InviteActivity;
import com.dralaria.husa.activity.me.MyBankActivity;
import com.dralaria.husa.activity.me.MyCardActivity;
import com.dralaria.husa.activity.me.MyExtendActivity;
import com.dralaria.husa.activity.me.MyShopEvaluateActivity;
import com.dralaria.husa.activity.me.MyThreadActivity;
import com.dralaria.husa.activity.me.PayListActivity;
import com.dralaria.husa.activity.me.SettingActivity;
import com.dralaria.husa.activity.me.UserCoreActivity;
import com.dralaria.husa.activity.message.ChatMessageListActivity;
import com.dralaria.husa.activity.task.MyMissionActivity;
import com.dralaria.husa.bean.HskMyBankDataUpBean;
import com.dralaria.husa.bean.QdAnimationBean;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJBitmap;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 个人中心
 */
public class UserCoreFragment extends BaseFragment {

	private String TAG = UserCoreFragment.class.getName();

	/**
	 * Pull-to-refresh container; both callbacks of loadMyData call onRefreshComplete on it, so the
	 * spinner stops whether the request succeeds or fails.
	 */
	@BindView(id = R.id.sv_user_core)
	private PullToRefreshScrollView scrollViewSL;

	/******************** 用户头像姓名部分 ***************************/
	@BindView(click = true, id = R.id.iv_user_core_photo)
	private SimpleDraweeView photoIV;

	/**
	 * Level badge, loaded with KJBitmap only when the profile response holds a non-null level
	 * object with a non-null icon.
	 */
	@BindView(id = R.id.iv_user_core_dengji)
	private SimpleDraweeView dengjiIV;

	@BindView(click = true, id = R.id.ll_user_core_name)
	private LinearLayout nameLL;

	@BindView(id = R.id.tv_user_core_name)
	private TextView nameTV;

	/**
	 * Sign-in icon; a tap opens the sign-in record page, and qdAnimation slides it in from the
	 * right.
	 */
	@BindView(click = true, id = R.id.iv_user_core_qiandao)
	private ImageView qiandaoIV;

	/******************** 钱包部分 ***************************/
	@BindView(click = true, id = R.id.ll_user_core_fatie)
	private LinearLayout fatieLL;

	@BindView(click = true, id = R.id.ll_user_core_huitie)
	private LinearLayout huitieLL;

	@BindView(click = true, id = R.id.ll_user_core_shoucang)
	private LinearLayout shoucangLL;

	@BindView(click = true, id = R.id.ll_user_core_renwu)
	private LinearLayout renwuLL;

	@BindView(click = true, id = R.id.ll_user_core_sixin)
	private LinearLayout sixinLL;

	@BindView(click = true, id = R.id.ll_user_core_balance)
	private LinearLayout balanceLL;

	/**
	 * Shows the rmb value exactly as the server sends it, decimals included.
	 */
	@BindView(id = R.id.tv_user_core_balance)
	private TextView balanceTV;

	@BindView(click = true, id = R.id.ll_user_core_hsb)
	private LinearLayout hsbLL;

	/**
	 * Shows only the integer part of the hsb value, unlike the balance view.
	 */
	@BindView(id = R.id.tv_user_core_hsb)
	private TextView hsbTV;

	@BindView(click = true, id = R.id.ll_user_core_card)
	private LinearLayout cardLL;

	@BindView(id = R.id.tv_user_core_card)
	private TextView cardTV;

	@BindView(click = true, id = R.id.ll_user_core_bank)
	private LinearLayout bankLL;

	/**
	 * Hidden with INVISIBLE, so it keeps its space, whenever bankCount is the string "0".
	 */
	@BindView(id = R.id.iv_user_core_yinhangka)
	private ImageView yinhangkaIV;

	@BindView(id = R.id.tv_user_core_bank)
	private TextView bankTV;

	/****************** 订单 *************************/
	@BindView(click = true, id = R.id.ll_user_core_lingquan)
	private LinearLayout lingquanLL; // 领券

	@BindView(click = true, id = R.id.ll_user_core_dingdan)
	private LinearLayout dingdanLL; // 订单

	@BindView(click = true, id = R.id.ll_user_core_zhifupingzheng)
	private LinearLayout zfpzLL; // 支付凭证

	@BindView(click = true, id = R.id.ll_user_core_yaoqing)
	private LinearLayout yaoqingLL; // 邀请

	@BindView(click = true, id = R.id.ll_user_core_wodepingjia)
	private LinearLayout wdpjLL; // 我的评价

	@BindView(click = true, id = R.id.ll_user_core_setting)
	private LinearLayout settingLL; // 设置

	@BindView(click = true, id = R.id.ll_user_core_wodetuiguang)
	private LinearLayout wodetuiguangLL; // 我的推广

	/**
	 * First entry of the bank list as JSON text, or null when the list is empty. It stays null
	 * until a bank request succeeds, so an earlier tap on the bank row goes to the binding page.
	 */
	private String bankData;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_user_core, container, false);
		return view;
	}

	@Override
	protected void initData() {
		// Both requests start before registration; the isRegistered check avoids registering
		// twice, which EventBus rejects with an exception.
		super.initData();
		loadMyData();
		loadMyBank();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * 订阅银行卡数据更新事件
	 * 
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(HskMyBankDataUpBean event) {
		// Refreshes only bankData; the bank count text changes only on the next profile load.
		loadMyBank();
	}

	/**
	 * 订阅签到动画事件
	 * 
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(QdAnimationBean event) {
		qdAnimation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops EventBus from holding this fragment and delivering events after it
		// is destroyed.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted on the icon itself, so it runs on the UI thread 1000 ms later. By then the icon
		// has normally been laid out, and getWidth returns its real size; a width of 0 would make
		// the animation start and end in the same place.
		qiandaoIV.postDelayed(new Runnable() {
			@Override
			public void run() {
				qdAnimation();
			}
		}, 1000);
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		// A pull reloads only the profile data, not the bank list.
		scrollViewSL.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMyData();
			}
		});
	}

	/**
	 * 签到动画
	 */
	private void qdAnimation() {
		ScreenTools screenTools = ScreenTools.instance(getActivity());
		int width = screenTools.getScreenWidth();
		width = qiandaoIV.getWidth();
		// Starts the icon shifted right by its own width and slides it to its place. For a 120 px
		// icon it moves from x offset 120 to 0 over 1500 ms; setFillAfter keeps the final
		// position, and repeat count 0 plays it once.
		TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
		animation.setDuration(1500);
		animation.setRepeatCount(0);
		animation.setFillAfter(true);
		qiandaoIV.startAnimation(animation);
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		// The photo and the name row share one target, and posts and replies both open
		// MyThreadActivity, differing only by the number extra.
		switch (v.getId()) {
		case R.id.iv_user_core_photo: // 头像
		case R.id.ll_user_core_name: // 昵称
			goUserCore();
			break;
		case R.id.iv_user_core_qiandao: // 签到
			goQiandao();
			break;
		case R.id.ll_user_core_setting: // 设置
			goSetting();
			break;
		case R.id.ll_user_core_wodepingjia: // 我的评价
			goWodepingjia();
			break;
		case R.id.ll_user_core_zhifupingzheng: // 支付凭证
			goZhifupingzheng();
			break;
		case R.id.ll_user_core_wodetuiguang:// 我的推广
			goWodetuiguang();
			break;
		case R.id.ll_user_core_balance: // 余额
			goBalance();
			break;
		case R.id.ll_user_core_hsb: // 花酒币
			goHsb();
			break;
		case R.id.ll_user_core_card: // 优惠券
			goCard();
			break;
		case R.id.ll_user_core_bank: // 银行卡
			goMyBank();
			break;
		case R.id.ll_user_core_fatie: // 发帖
			goMyThread("0");
			break;
		case R.id.ll_user_core_huitie: // 回帖
			goMyThread("2");
			break;
		case R.id.ll_user_core_shoucang: // 收藏
			goCollection();
			break;
		case R.id.ll_user_core_renwu: // 任务
			goRW();
			break;
		case R.id.ll_user_core_sixin: // 私信
			goSixin();
			break;
		case R.id.ll_user_core_yaoqing: // 邀请
			goInvite();
			break;
		case R.id.ll_user_core_lingquan: // 领券
			goCardCore();
			break;
		case R.id.ll_user_core_dingdan: // 订单
			goOrderList();
			break;
		default:
			break;
		}
	}

	/**
	 * 我的推广
	 */
	private void goWodetuiguang() {
		Intent intent = new Intent(getActivity(), MyExtendActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转收藏
	 */
	private void goCollection() {
		Intent intent = new Intent(getActivity(), CollectionActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到领券
	 */
	private void goCardCore() {
		Intent intent = new Intent(getActivity(), CardCoreActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到订单
	 */
	private void goOrderList() {
		Intent intent = new Intent(getActivity(), OrderListActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到邀请
	 */
	private void goInvite() {
		Intent intent = new Intent(getActivity(), InviteActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到私信列表
	 */
	private void goSixin() {
		Intent intent = new Intent(getActivity(), ChatMessageListActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到任务列表
	 */
	private void goRW() {
		Intent intent = new Intent(getActivity(), MyMissionActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到我的帖子
	 */
	private void goMyThread(String number) {
		// The number extra is a string: "0" for posts and "2" for replies, as passed from
		// widgetClick.
		Intent intent = new Intent(getActivity(), MyThreadActivity.class);
		intent.putExtra("number", number);
		startActivity(intent);
	}

	/**
	 * 跳转到我的银行卡
	 */
	private void goMyBank() {
		// A null or empty bankData means no card is known. In that case the binding web page opens
		// with uid and token read from husa_config (empty strings if unset) in its query.
		// Otherwise the stored card JSON is handed to MyBankActivity.
		if (TextUtils.isEmpty(bankData)) {
			String token = PreferenceHelper.readString(getActivity(), "husa_config", "login_token", "");
			String uid = PreferenceHelper.readString(getActivity(), "husa_config", "user_uid", "");
			String url = String.format("https://app.shop.example/app/husabank/topagedetail?uid=%s&token=%s", uid, token);
			Intent intent = new Intent(getActivity(), BindingWebActivity.class);
			intent.putExtra("isMybank", true);
			intent.putExtra("url", url);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), MyBankActivity.class);
			intent.putExtra("bankData", bankData);
			startActivity(intent);
		}
	}

	/**
	 * 跳转到优惠券
	 */
	private void goCard() {
		Intent intent = new Intent(getActivity(), MyCardActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到花酒币
	 */
	private void goHsb() {
		Intent intent = new Intent(getActivity(), HsbActivity.class);
		// Started for a result with request code 500, distinct from the 400 used by goBalance.
		startActivityForResult(intent, 500);
	}

	/**
	 * 跳转到余额
	 */
	private void goBalance() {
		Intent intent = new Intent(getActivity(), BalanceActivity.class);
		startActivityForResult(intent, 400);
	}

	/**
	 * 跳转支付凭证
	 */
	private void goZhifupingzheng() {
		Intent intent = new Intent(getActivity(), PayListActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到我的评价
	 */
	private void goWodepingjia() {
		Intent intent = new Intent(getActivity(), MyShopEvaluateActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到设置中心
	 */
	private void goSetting() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到签到页面
	 */
	private void goQiandao() {
		String url = "https://app.shop.example/app/signrecord/detail";
		String token = PreferenceHelper.readString(getActivity(), "husa_config", "login_token", "");
		String uid = PreferenceHelper.readString(getActivity(), "husa_config", "user_uid", "");
		Intent intent = new Intent(getActivity(), RecommendWebActivity.class);
		// Builds the same uid and token query as goMyBank, but by string concatenation instead of
		// String.format.
		intent.putExtra("url", url + "?uid=" + uid + "&token=" + token);
		startActivity(intent);
	}

	/**
	 * 到个人信息
	 */
	private void goUserCore() {
		Intent intent = new Intent(getActivity(), UserCoreActivity.class);
		startActivity(intent);
	}

	/**
	 * 获取银行卡列表
	 */
	private void loadMyBank() {
		HuSaHttpParams param = new HuSaHttpParams(getActivity());
		// HusaHttpCallBack delivers the parsed JSON object to onSuccesHusa, and only the first
		// list entry is kept.
		http.post("http://app.shop.example/app/husabank/list", param, false, new HusaHttpCallBack(getActivity()) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				KJLoger.log(TAG, "=================" + jsonObject);
				// If data or list is missing, these calls throw JSONException before any
				// assignment, so bankData keeps its previous value.
				JSONObject object = jsonObject.getJSONObject("data");
				JSONArray array = object.getJSONArray("list");
				if (array.length() > 0) {
					bankData = array.getString(0);// 得到数组中第一银行卡
				} else {
					// Resetting to null makes goMyBank open the binding page again once the list
					// comes back empty.
					bankData = null;
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Shows the failure message from the HTTP layer as a toast; bankData is left
				// unchanged.
				UserCoreFragment.this.showToast(strMsg);
			}
		});
	}

	/**
	 * 加载我的个人信息
	 */
	private void loadMyData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		// Uses the plain HttpCallBack and parses the body itself, treating only code "000000" as
		// success. Any other code leaves every view unchanged.
		http.post("http://app.shop.example/app/member/my", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String string) {
				super.onSuccess(string);
				// Ends the refresh spinner before parsing, so it stops even when the body is not
				// valid JSON.
				scrollViewSL.onRefreshComplete();
				KJLoger.log(TAG, "==========" + string);
				try {
					JSONObject object = new JSONObject(string);
					if ("000000".equals(object.getString("code"))) {
						JSONObject data = object.getJSONObject("data");
						nameTV.setText(data.getString("nickName"));
						HuSaUtils.getInstance(getActivity()).useFrescoLoadUserPhotoImage2View(photoIV, data.getString("icon"));
						balanceTV.setText(data.getString("rmb"));
						String hsbString = data.getString("hsb");

						// 设置等级
						if (!data.isNull("level")) {
							// isNull is true both for an absent key and for JSON null, so either
							// case skips the badge and leaves its previous image.
							JSONObject levelObject = data.getJSONObject("level");
							if (!levelObject.isNull("icon")) {
								KJBitmap bitmap = new KJBitmap();
								bitmap.display(dengjiIV, levelObject.getString("icon"));
							}
						}

						if (hsbString != null) {
							// split takes a regex, so the dot is escaped to match it literally.
							// For example, "128.50" becomes ["128", "50"] and "128" is shown; a
							// value with no dot is shown whole.
							String hsbs[] = hsbString.split("\\.");
							if (hsbs.length > 0) {
								hsbTV.setText(hsbs[0]);
							} else {
								hsbTV.setText("0");
							}
						} else {
							hsbTV.setText("0");
						}

						cardTV.setText(data.getString("couponCount"));
						bankTV.setText(data.getString("bankCount"));
						// bankCount is compared as a string, so only the exact text "0" hides the
						// card icon.
						if ("0".equals(data.getString("bankCount"))) {
							yinhangkaIV.setVisibility(View.INVISIBLE);
						} else {
							yinhangkaIV.setVisibility(View.VISIBLE);
						}

						// 保存用户钱币数目
						PreferenceHelper.write(getActivity(), "husa_config", "user_hsb", data.getString("hsb"));
						// With the write above, this stores the raw hsb and rmb strings in
						// husa_config, hsb keeping its decimal part.
						PreferenceHelper.write(getActivity(), "husa_config", "user_rmb", data.getString("rmb"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// On failure the views keep whatever the last successful load put in them.
				scrollViewSL.onRefreshComplete();
				KJLoger.log(TAG, "==========" + strMsg);
			}
		});
	}
}
