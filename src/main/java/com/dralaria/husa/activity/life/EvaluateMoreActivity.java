/*
 * Shows a merchant's reviews in three ViewPager tabs (all, photo and hot), each a fragment given
 * the merchant id, and fills each tab header with a count from the server. The three loads post to
 * the same reply-list endpoint with different filters, and each writes data.totalSize into its own
 * header. Clicking a header switches the page, and selecting a page recolours the headers so that
 * only the current one's underline and text are highlighted. Resuming, or returning from the page
 * opened by the title's right button, posts an HskEvaluateDataUpBean on EventBus.
 */
package com.dralaria.husa.activity.life;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.bean.HskEvaluateDataUpBean;
import com.dralaria.husa.fragment.hsh.EvaluateMoreHotFragment;
import com.dralaria.husa.fragment.hsh.EvaluateMorePhotoFragment;
import com.dralaria.husa.fragment.hsh.EvaluateMoreTotalFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class EvaluateMoreActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

	@BindView(id = R.id.tv_eva_more_total)
	private TextView totalEvaTV;//全部TV
	@BindView(id = R.id.ll_eva_more_total,click = true)
	private LinearLayout totalEvaLL;//全部LL
	@BindView(id = R.id.v_eva_more_total)
	private View totalEvaV;
	@BindView(id = R.id.tv_eva_more_photo)
	private TextView photoEvaTV;//晒图
	@BindView(id = R.id.ll_eva_more_photo,click = true)
	private LinearLayout photoEvaLL;//晒图
	@BindView(id = R.id.v_eva_more_photo)
	private View photoEvaV;
	@BindView(id = R.id.tv_eva_more_hot)
	private TextView hotEvaTV;//热评
	@BindView(id = R.id.ll_eva_more_hot,click = true)
	private LinearLayout hotEvaLL;//热评
	@BindView(id = R.id.v_eva_more_hot)
	private View hotEvaV;
	@BindView(id = R.id.vp_eva_content)
	private ViewPager contentVP;//内容
	@BindView(id = R.id.ll_title_right,click = true)
	private LinearLayout rightLL;
	private EvaluateMoreTotalFragment totalFragment;//全部
	private EvaluateMorePhotoFragment photoFragment;//晒图
	private EvaluateMoreHotFragment hotFragment;//热评

	/**
	 * List order defines the page indexes: 0 is all, 1 is photo and 2 is hot. widgetClick and
	 * onPageSelected both depend on this order.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private MyFragmentPagerAdapter myFragmentPagerAdapter;
	/**
	 * Read in initData; initWidget copies it into the fragments' arguments, so it must be read
	 * first or the fragments receive null.
	 */
	private String enterpriseId;//商家id
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_eva_more);
	}

	class MyFragmentPagerAdapter extends FragmentPagerAdapter{
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
		/**
		 * Returning POSITION_NONE makes the ViewPager treat every page as changed on
		 * notifyDataSetChanged, so pages are recreated instead of reused.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}
	}

	@Override
	public void initData() {
		super.initData();
		enterpriseId = getIntent().getStringExtra("id");
		// The three requests run independently, so the headers update in whatever order the
		// responses arrive.
		loadHotData();
		loadPhotoData();
		loadTotalData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted on every resume, including the first one after creation.
		EventBus.getDefault().post(new HskEvaluateDataUpBean());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posted for any returning result, not only for request code 100, and regardless of the
		// result code.
		EventBus.getDefault().post(new HskEvaluateDataUpBean());
	}

	private void loadTotalData() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("enterpriseId", enterpriseId);
		// The all-reviews query sends start 1 and no filter flag, while the photo and hot queries
		// send start 0 plus hasImage or hasDiscuss.
		params.put("start", 1);
		HuSaHttp.getInstance().post("http://app.husa.example/app/shangjia/shangjia_reply/list", params, false, new HusaHttpCallBack(this){
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				JSONObject data = jsonObject.getJSONObject("data");
				// isNull is true for both a missing key and a JSON null; in either case the header
				// keeps its layout text. A totalSize of 12 gives "全部（ 12 ）".
				if(!data.isNull("totalSize")){
					totalEvaTV.setText(String.format("全部（ %s ）",data.getString("totalSize")));
				}
			}
			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	private void loadHotData() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("enterpriseId", enterpriseId);
		params.put("start", 0);
		params.put("hasDiscuss", "Yes");
		http.post("http://app.husa.example/app/shangjia/shangjia_reply/list", params, false, new HusaHttpCallBack(this) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				JSONObject data = jsonObject.getJSONObject("data");
				if(!data.isNull("totalSize")){
					hotEvaTV.setText(String.format("热评（ %s ）",data.getString("totalSize")));
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	private void loadPhotoData() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("enterpriseId", enterpriseId);
		params.put("start", 0);
		params.put("hasImage", "Yes");
		http.post("http://app.husa.example/app/shangjia/shangjia_reply/list", params, false, new HusaHttpCallBack(this) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				JSONObject data = jsonObject.getJSONObject("data");
				if(!data.isNull("totalSize")){
					photoEvaTV.setText(String.format("晒图（ %s ）",data.getString("totalSize")));
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	@Override
	public void initWidget() {
		super.initWidget();
		totalFragment = new EvaluateMoreTotalFragment();
		hotFragment = new EvaluateMoreHotFragment();
		photoFragment = new EvaluateMorePhotoFragment();
		// The same Bundle, holding only the "id" key, is given to all three fragments.
		Bundle bundle = new Bundle();
		bundle.putString("id", enterpriseId);
		totalFragment.setArguments(bundle);
		hotFragment.setArguments(bundle);
		photoFragment.setArguments(bundle);
		fragments.add(totalFragment);
		fragments.add(photoFragment);
		fragments.add(hotFragment);
		myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		// The listener is attached before the adapter, so it is in place before any page change
		// can be reported.
		contentVP.addOnPageChangeListener(this);
		contentVP.setAdapter(myFragmentPagerAdapter);
	}

	/**
	 * Turns all three tabs to the inactive colours; onPageSelected then highlights only the
	 * selected one.
	 */
	private void resettingViewColor() {
		totalEvaV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));
		photoEvaV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));
		hotEvaV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_d));
		totalEvaTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_thread_memo_g_bg));
		photoEvaTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_thread_memo_g_bg));
		hotEvaTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_thread_memo_g_bg));
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()){
			case R.id.ll_eva_more_total:
				contentVP.setCurrentItem(0);
				break;
			case R.id.ll_eva_more_photo:
				contentVP.setCurrentItem(1);
				break;
			case R.id.ll_eva_more_hot:
				contentVP.setCurrentItem(2);
				break;
			case R.id.ll_title_right:
				// A logged-in user opens MySendEvaluateActivity with request code 100, which leads
				// back to onActivityResult. Otherwise the login popup is shown, anchored to the
				// clicked view.
				if (isLogin) {
					Intent intent = new Intent(this,MySendEvaluateActivity.class);
					intent.putExtra("id", enterpriseId);
					startActivityForResult(intent, 100);
				}else{
					mLoginPopWindow.showAtLocation(v,Gravity.LEFT, 0, 0);
				}
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Setting the adapter does not report page 0 as selected, so the first tab's look before
		// any page change comes from the layout, not from this method.
		resettingViewColor();
		switch (position) {
			case 0:
				totalEvaV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
				totalEvaTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
				break;
			case 1:
				photoEvaV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
				photoEvaTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
				break;
			case 2:
				hotEvaV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
				hotEvaTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
				break;

			default:
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void showLoadingPW() {
		// The loading popup is anchored to the all-reviews header and centred on screen.
		mLoadingPW.showAtLocation(totalEvaLL, Gravity.CENTER, 0, 0);
	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();
	}
}
