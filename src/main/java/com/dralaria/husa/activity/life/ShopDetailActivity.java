package com.dralaria.husa.activity.life;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 商家详情界面（extra "id"：商家id）
 */
public class ShopDetailActivity extends BaseActivity {

	private static final String TAG = "com.dralaria.husa.activity.life.ShopDetailActivity";

	@BindView(id = R.id.iv_shop_detail_logo)
	private ImageView logoIV;
	@BindView(id = R.id.tv_shop_detail_name)
	private TextView nameTV;
	@BindView(id = R.id.tv_shop_detail_address)
	private TextView addressTV;
	@BindView(id = R.id.tv_shop_detail_phone_number)
	private TextView phoneTV;

	/** 商家id **/
	private String shopId = "";

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_shop_detail);
	}

	@Override
	public void initData() {
		super.initData();
		shopId = getIntent().getStringExtra("id");
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText(getString(R.string.str_shop_detail_title));
		rightTV.setVisibility(View.GONE);
		loadShopDetail();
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

	private void fillShop(JSONObject data) {
		nameTV.setText(text(data, "name"));
		addressTV.setText(text(data, "address"));
		phoneTV.setText(text(data, "phone"));
		String logo = text(data, "logo");
		if (logo.length() > 0) {
			HuSaUtils.getInstance(this).loadImage2View(logoIV, logo);
		}
	}

	/** 字段值，没有或为"null"时为"" */
	private static String text(JSONObject data, String key) {
		String value = data.optString(key);
		return "null".equals(value) ? "" : value;
	}
}
