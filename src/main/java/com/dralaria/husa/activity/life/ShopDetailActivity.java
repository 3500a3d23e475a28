package com.dralaria.husa.activity.life;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.adapter.EvaluateMoreAdapter;
import com.dralaria.husa.fragment.hsh.ShopMessageFragment;
import com.dralaria.husa.fragment.hsh.ShopPhotoFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 商家详情界面（extra "id"：商家id）：商家信息、"商家信息"/"商家相册"两页、最新评价，
 * 由此去全部评价、写评价（登录）、买单（支持支付的商家，登录）
 */
public class ShopDetailActivity extends BaseActivity {

	private static final String TAG = "com.dralaria.husa.activity.life.ShopDetailActivity";

	/** 最多显示的最新评价条数 **/
	private static final int LATEST_EVALUATE_COUNT = 3;

	@BindView(id = R.id.iv_shop_detail_logo)
	private ImageView logoIV;
	@BindView(id = R.id.tv_shop_detail_name)
	private TextView nameTV;
	@BindView(id = R.id.tv_shop_detail_address)
	private TextView addressTV;
	@BindView(id = R.id.tv_shop_detail_phone_number)
	private TextView phoneTV;
	@BindView(id = R.id.rb_shop_detail_start)
	private RatingBar startRB;
	@BindView(id = R.id.tv_shop_detail_start_number)
	private TextView startNumberTV;
	@BindView(id = R.id.tv_shop_detail_reply_count)
	private TextView replyCountTV;
	@BindView(id = R.id.iv_shop_detail_z)
	private ImageView zhengIV;
	@BindView(id = R.id.iv_shop_detail_f)
	private ImageView zfIV;
	@BindView(id = R.id.iv_shop_detail_zhe)
	private ImageView zheIV;
	@BindView(id = R.id.tv_shop_detail_discount)
	private TextView discountTV;
	@BindView(id = R.id.tv_shop_detail_bill, click = true)
	private TextView billTV;
	@BindView(id = R.id.tv_shop_detail_tab_message, click = true)
	private TextView messageTabTV;
	@BindView(id = R.id.tv_shop_detail_tab_photo, click = true)
	private TextView photoTabTV;
	@BindView(id = R.id.ll_shop_detail_evaluate)
	private LinearLayout evaluateLL;
	@BindView(id = R.id.tv_shop_detail_evaluate_nothing)
	private TextView evaluateNothingTV;
	@BindView(id = R.id.tv_shop_detail_evaluate_more, click = true)
	private TextView evaluateMoreTV;
	@BindView(id = R.id.tv_shop_detail_evaluate_write, click = true)
	private TextView evaluateWriteTV;

	/** 商家id **/
	private String shopId = "";

	/** 商家信息页、商家相册页（商家详情到了才有） **/
	private ShopMessageFragment shopMessageFragment;
	private ShopPhotoFragment shopPhotoFragment;

	/** 最新评价的行由它生成 **/
	private EvaluateMoreAdapter evaluateAdapter;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_shop_detail);
	}

	@Override
	public void initData() {
		super.initData();
		shopId = getIntent().getStringExtra("id");
		evaluateAdapter = new EvaluateMoreAdapter(this);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_shop_detail_title));
		rightTV.setVisibility(View.GONE);
		loadShopDetail();
	}

	/** 每次回到这里（包括写完评价回来）都重新取最新评价 */
	@Override
	protected void onResume() {
		super.onResume();
		loadLatestEvaluate();
	}

	/** 加载商家详情 */
	private void loadShopDetail() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", shopId);
		HuSaHttp.getInstance().post(Global.SHOP_DETAIL_URL, params, false, new HusaHttpCallBack(this) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				KJLoger.log(TAG, "=======" + jsonObject);
				fillShop(jsonObject.getJSONObject("data"));
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "=======" + strMsg);
				showToast(getString(R.string.str_net_erro));
			}
		});
	}

	private void fillShop(JSONObject data) throws JSONException {
		nameTV.setText(text(data, "name"));
		addressTV.setText(text(data, "address"));
		phoneTV.setText(text(data, "phone"));
		String logo = text(data, "logo");
		if (logo.length() > 0) {
			HuSaUtils.getInstance(this).loadImage2View(logoIV, logo);
		}
		// appraise 为星数的10倍：45 → 4.5星
		float start = (float) data.optDouble("appraise", 0) / 10;
		startRB.setRating(start);
		startNumberTV.setText(String.format("%s 分", start));
		replyCountTV.setText(String.format("%s 评价", data.optInt("replyCount")));
		String discount = text(data, "shuakayouhui");
		discountTV.setText(discount.length() > 0 ? discount : text(data, "preferential"));

		JSONArray extendContentList = data.optJSONArray("extendContentList");
		for (int i = 0; extendContentList != null && i < extendContentList.length(); i++) {
			String extendContent = extendContentList.getString(i);
			if ("Authentication".equals(extendContent)) {
				zhengIV.setVisibility(View.VISIBLE);
			} else if ("Payment".equals(extendContent)) {
				zfIV.setVisibility(View.VISIBLE);
				billTV.setVisibility(View.VISIBLE);
			} else if ("Discount".equals(extendContent)) {
				zheIV.setVisibility(View.VISIBLE);
			}
		}

		Bundle messageBundle = new Bundle();
		messageBundle.putString("data", data.toString());
		shopMessageFragment = new ShopMessageFragment();
		shopMessageFragment.setArguments(messageBundle);
		Bundle photoBundle = new Bundle();
		photoBundle.putString("data", text(data, "content"));
		shopPhotoFragment = new ShopPhotoFragment();
		shopPhotoFragment.setArguments(photoBundle);
		changeFragment(R.id.fl_shop_detail_content, shopMessageFragment);
	}

	/** 最新评价：第一页的前几条，点一条看它的讨论 */
	private void loadLatestEvaluate() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("enterpriseId", shopId);
		params.put("start", 1);
		HuSaHttp.getInstance().post(Global.SHOP_REPLY_URL, params, false,
				new HusaHttpCallBack(this) {
					@Override
					public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
						super.onSuccesHusa(jsonObject);
						JSONArray list = jsonObject.getJSONObject("data").getJSONArray("list");
						evaluateAdapter.setData(list, 1);
						evaluateLL.removeAllViews();
						for (int i = 0; i < Math.min(list.length(), LATEST_EVALUATE_COUNT); i++) {
							final JSONObject evaluate = list.getJSONObject(i);
							View row = evaluateAdapter.getView(i, null, evaluateLL);
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									goReplyListPage(evaluate);
								}
							});
							evaluateLL.addView(row);
						}
						evaluateNothingTV.setVisibility(list.length() > 0 ? View.GONE : View.VISIBLE);
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "=======" + strMsg);
					}
				});
	}

	private void goReplyListPage(JSONObject evaluate) {
		Intent intent = new Intent(this, ShopReplyListPageActivity.class);
		intent.putExtra("replyId", evaluate.optJSONObject("replyInfo").optString("id"));
		intent.putExtra("replyInfo", evaluate.toString());
		startActivity(intent);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.tv_shop_detail_tab_message:
				if (shopMessageFragment != null) {
					changeFragment(R.id.fl_shop_detail_content, shopMessageFragment);
				}
				break;
			case R.id.tv_shop_detail_tab_photo:
				if (shopPhotoFragment != null) {
					changeFragment(R.id.fl_shop_detail_content, shopPhotoFragment);
				}
				break;
			case R.id.tv_shop_detail_evaluate_more:
				Intent more = new Intent(this, EvaluateMoreActivity.class);
				more.putExtra("id", shopId);
				startActivity(more);
				break;
			case R.id.tv_shop_detail_evaluate_write:
				goIfLogin(v, MySendEvaluateActivity.class);
				break;
			case R.id.tv_shop_detail_bill:
				goIfLogin(v, BillShopActivity.class);
				break;
			default:
				break;
		}
	}

	/** 登录了就带着商家id去下一屏，否则弹出登录框 */
	private void goIfLogin(View v, Class<?> next) {
		if (isLogin) {
			Intent intent = new Intent(this, next);
			intent.putExtra("id", shopId);
			startActivity(intent);
		} else {
			mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
		}
	}

	/** 字段值，没有或为"null"时为"" */
	private static String text(JSONObject data, String key) {
		String value = data.optString(key);
		return "null".equals(value) ? "" : value;
	}
}
