/*
 * Lists reward tasks, fills their reward amounts from two settings endpoints, and routes a tap on
 * each task row to the matching screen. onCreateView binds the views and click listeners first.
 * iniData then reads the saved login uid and token, registers with EventBus and starts both
 * requests. The uid and token are kept in fields and re-read when an HskThreadDataUpBean event
 * arrives. Rows that need a login check uid and show LoginPopWindow when it is empty.
 */
package com.dralaria.husa.fragment.hsk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.hsk.TopicThemeAddActivity;
import com.dralaria.husa.activity.me.InviteActivity;
import com.dralaria.husa.activity.me.RechargeActivity;
import com.dralaria.husa.activity.me.UserCoreActivity;
import com.dralaria.husa.bean.HskThreadDataUpBean;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.utils.HusaScheme;
import com.dralaria.husa.utils.HusaSchemeUtil;

import net.sourceforge.simcpux.Constants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class MissionFragment extends Fragment implements View.OnClickListener {

	private String TAG = "com.dralaria.husa.fragment.hsk.MissionFragment";

	/**
	 * Each task has a clickable row layout and a text view that shows its reward amount.
	 */
	private LinearLayout registerLL;
	private TextView registerTV;

	private LinearLayout sendThreadLL;
	private TextView sendThreadTV;

	private LinearLayout cardLL;
	private TextView cardTV;

	private LinearLayout friendLL;
	private TextView friendTV;

	private LinearLayout infoLL;
	private TextView infoTV;

	private LinearLayout rbateLL;
	private TextView rbateTV;

	private LinearLayout payLL;
	private TextView payTV;

	private LinearLayout shoppingLL;
	private TextView shoppingTV;

	/**
	 * Both are read from the "husa_config" preferences with "" as the default, so a logged-out
	 * user has an empty uid rather than null.
	 */
	private String uid;
	private String token;
	
	/**
	 * Created once in iniData; every login prompt in this fragment reuses this one popup.
	 */
	private LoginPopWindow mLoginPopWindow;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_hsk_mission, container, false);
		// Views must be bound before iniData starts the requests, because the request callbacks
		// write into the reward text views.
		iniWdiget(view);
		iniData();
		return view;
	}

	private void iniWdiget(View view) {
		registerTV = (TextView) view.findViewById(R.id.tv_hsk_mission_register);
		sendThreadTV = (TextView) view.findViewById(R.id.tv_hsk_mission_send_thread);
		cardTV = (TextView) view.findViewById(R.id.tv_hsk_mission_card);
		friendTV = (TextView) view.findViewById(R.id.tv_hsk_mission_friend);
		infoTV = (TextView) view.findViewById(R.id.tv_hsk_mission_info);
		rbateTV = (TextView) view.findViewById(R.id.tv_hsk_mission_rbate);
		payTV = (TextView) view.findViewById(R.id.tv_hsk_mission_pay);
		shoppingTV = (TextView) view.findViewById(R.id.tv_hsk_mission_shopping);

		registerLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_register);
		sendThreadLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_send_thread);
		cardLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_card);
		friendLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_friend);
		infoLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_info);
		rbateLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_rbate);
		payLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_pay);
		shoppingLL = (LinearLayout) view.findViewById(R.id.ll_hsk_mission_shopping);

		registerLL.setOnClickListener(this);
		sendThreadLL.setOnClickListener(this);
		cardLL.setOnClickListener(this);
		friendLL.setOnClickListener(this);
		infoLL.setOnClickListener(this);
		rbateLL.setOnClickListener(this);
		payLL.setOnClickListener(this);
		shoppingLL.setOnClickListener(this);
	}

	private void iniData() {
		token = PreferenceHelper.readString(getActivity(), "husa_config", "login_token", "");
		uid = PreferenceHelper.readString(getActivity(), "husa_config", "user_uid", "");
		
		// EventBus throws on a second registration of the same subscriber, hence the check; it is
		// unregistered in onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		mLoginPopWindow = new LoginPopWindow(getActivity());
		loadMisstionData();
		loadThreadData();
	}

	/**
	 * Re-reads uid and token so that rows tapped afterwards see the current login state. The
	 * reward texts are not reloaded.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void onEventMainThread(HskThreadDataUpBean data) {
		// 获取本地的token
		token = PreferenceHelper.readString(getActivity(), "husa_config",
				"login_token", "");
		uid = PreferenceHelper.readString(getActivity(), "husa_config",
				"user_uid", "");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Fills the card row (coin label) and the post-thread row (experience label) from the forum
	 * settings response.
	 */
	private void loadThreadData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		HuSaHttp.getInstance().post("http://api.example/app/bbs/setting/detail", params, false,
				new HusaHttpCallBack(getActivity()) {
					@Override
					public void onSuccesHusa(JSONObject jsonObject)
							throws JSONException {
						super.onSuccesHusa(jsonObject);
						KJLoger.log(TAG, "================" + jsonObject);

						JSONObject json = jsonObject.getJSONObject("data");
						String activeHusaCardExperience = json
								.getString("activeHusaCardExperience");
						String publishThreadExperience = json
								.getString("publishThreadExperience");

						// A JSON null comes back from getString as the text "null" and is shown as
						// "0" instead.
						cardTV.setText(String.format("%s呼撒币",
								"null".equals(activeHusaCardExperience) ? "0"
										: activeHusaCardExperience));
						sendThreadTV.setText(String.format("%s经验值",
								"null".equals(publishThreadExperience) ? "0"
										: publishThreadExperience));
					}

					// Failure is only logged, so the reward texts keep whatever the layout gave
					// them.
					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "================" + strMsg);
					}
				});
	}

	/**
	 * Fills the friend, profile, recharge, pay and shopping rows from the general settings
	 * response, using the same "null"-to-"0" substitution.
	 */
	private void loadMisstionData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		HuSaHttp.getInstance().post("http://api.example/app/setting/detail", params, false,
				new HusaHttpCallBack(getActivity()) {
					@Override
					public void onSuccesHusa(JSONObject jsonObject)
							throws JSONException {
						super.onSuccesHusa(jsonObject);
						KJLoger.log(TAG, "================" + jsonObject);

						JSONObject json = jsonObject.getJSONObject("data");
						json.getString("firstDayBackX");
						String finishProfileExperience = json
								.getString("finishProfileExperience");
						String firstRechargePrice = json
								.getString("firstRechargePrice");
						String firstRechargeOrderExperience = json
								.getString("firstRechargeOrderExperience");
						String firstOrderExperience = json
								.getString("firstOrderExperience");
						String inviterPrice = json.getString("inviterPrice");
						json.getString("inviterPriceType");

						friendTV.setText(String.format("%s呼撒币",
								"null".equals(inviterPrice) ? "0" : inviterPrice));
						infoTV.setText(String.format("%s经验值",
								"null".equals(finishProfileExperience) ? "0" : finishProfileExperience));
						rbateTV.setText(String.format("%s呼撒币",
								"null".equals(firstRechargePrice) ? "0" : firstRechargePrice));
						payTV.setText(String.format("%s呼撒币",
								"null".equals(firstRechargeOrderExperience) ? "0" : firstRechargeOrderExperience));
						shoppingTV.setText(String.format("%s呼撒币",
								"null".equals(firstOrderExperience) ? "0" : firstOrderExperience));
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "================" + strMsg);
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by view id. The register and card rows open web pages through
		// goRecommend, and the other rows open screens directly.
		switch (v.getId()) {
		case R.id.ll_hsk_mission_register:
			goRecommend("https://api.example/app/signrecord/detail");
			break;
		case R.id.ll_hsk_mission_send_thread:
			goSendThread();
			break;
		case R.id.ll_hsk_mission_card:
			goRecommend("https://api.example/app/husabank/topagedetail");
			break;
		case R.id.ll_hsk_mission_friend:
			goFriend();
			break;
		case R.id.ll_hsk_mission_info:
			goInfo();
			break;
		case R.id.ll_hsk_mission_rbate:
			goRbate();
			break;
		case R.id.ll_hsk_mission_pay:
			goPay();
			break;
		case R.id.ll_hsk_mission_shopping:
			goShopping();
			break;
		}
	}

	private void goShopping() {
		Intent intent = new Intent(getActivity(),HomeActivity.class);
		// Static shared state set just before HomeActivity starts; it outlives this fragment, and
		// this row and the pay row store different values.
		Constants.gotoHere = "dh";
		startActivity(intent);
	}

	private void goPay() {
		Intent intent = new Intent(getActivity(),HomeActivity.class);
		Constants.gotoHere = "hsh";
		startActivity(intent);
	}

	private void goRbate() {
		Intent intent = new Intent(getActivity(),RechargeActivity.class);
		startActivity(intent);
	}

	private void goInfo() {
		// Needs a saved uid. Otherwise the login popup opens in the window of the shopping row, at
		// the left edge with zero offset.
		if (uid != null && !TextUtils.isEmpty(uid)) {
			Intent intent = new Intent(getActivity(),UserCoreActivity.class);
			startActivity(intent);
		} else {
			mLoginPopWindow.showAtLocation(shoppingLL, Gravity.LEFT, 0, 0);
		}
		
	}

	private void goFriend() {
		Intent intent = new Intent(getActivity(),InviteActivity.class);
		startActivity(intent);
	}

	private void goSendThread() {
		if (uid != null && !TextUtils.isEmpty(uid)) {
			Intent intent = new Intent(getActivity(),TopicThemeAddActivity.class);
			startActivity(intent);
		} else {
			mLoginPopWindow.showAtLocation(shoppingLL, Gravity.LEFT, 0, 0);
		}
		
	}

	/**
	 * A URL containing "http" opens in RecommendWebActivity with uid and token appended, e.g.
	 * ".../detail?uid=42&token=abc", or shows the login popup when uid is empty. A URL containing
	 * "husa" but not "http" is parsed by HusaSchemeUtil into a target screen and id. Any other
	 * non-empty URL does nothing.
	 */
	private void goRecommend(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (url.contains("http")) {
				if (TextUtils.isEmpty(uid)) {
					mLoginPopWindow.showAtLocation(shoppingLL, Gravity.LEFT, 0, 0);
				} else {
					Intent intent = new Intent(getActivity(),RecommendWebActivity.class);
					intent.putExtra("url", url + "?uid=" + uid + "&token=" + token);
					startActivity(intent);
				}
			} else if (url.contains("husa")) {
				HusaScheme sh = HusaSchemeUtil.parseScheme(url);
				Intent intent = new Intent(getActivity(), sh.getEntityClass());
				intent.putExtra("id", sh.getId());
				startActivity(intent);
			}
		}
	}

}
