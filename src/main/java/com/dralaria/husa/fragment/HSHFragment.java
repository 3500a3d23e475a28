/*
 * Builds a discounts screen from four JSON lists: a rotating banner, a grid of shop categories, up
 * to four ad images and a list of recommended shops. initData reads each list from the
 * "banner_data" preferences. A cached string is drawn at once, while an empty one starts an HTTP
 * post whose success handler draws the list. Ads are only read from preferences and never
 * requested here. Banner pages and ad images keep their target in the view tag, and clicks on them
 * go through goRecommend; grid and row clicks open the category list or shop detail screens.
 */
package com.dralaria.husa.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.life.ShopCategoryListActivity;
import com.dralaria.husa.activity.life.ShopDetailActivity;
import com.dralaria.husa.ui.NoScrollGridView;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.HusaScheme;
import com.dralaria.husa.utils.HusaSchemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 惠生活
 */
public class HSHFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private final static String TAG = "com.dralaria.husa.fragment.HSHFragment";
	@BindView(id = R.id.cb_hsh_banner)
	private ConvenientBanner hshBanner;
	@BindView(id = R.id.gv_hsh_article_category, click = false)
	private NoScrollGridView hshGridView;
	@BindView(id = R.id.ll_hsh_recommend, click = false)
	private LinearLayout recommendLL;
	/**
	 * click = true sends taps on these four ad images to widgetClick, which reads the url stored
	 * in each view's tag.
	 */
	@BindView(id = R.id.iv_hsh_ad_one, click = true)
	private ImageView hshAdOneIV;
	@BindView(id = R.id.iv_hsh_ad_two, click = true)
	private ImageView hshAdTwoIV;
	@BindView(id = R.id.iv_hsh_ad_three, click = true)
	private ImageView hshAdThreeIV;
	@BindView(id = R.id.iv_hsh_ad_four, click = true)
	private ImageView hshAdFourIV;
	/**
	 * Created in initData and attached to the grid in initWidget, so it must exist before
	 * initWidget runs.
	 */
	private ShopClassifyAdapter shopClassifyAdapter;

	@Override
	protected View inflaterView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {
		View view = layoutInflater.inflate(R.layout.fragment_hsh, viewGroup,
				false);

		return view;
	}

	@Override
	protected void initData() {
		super.initData();

		shopClassifyAdapter = new ShopClassifyAdapter();
		String shopBanner = PreferenceHelper.readString(getActivity(),
				"banner_data",
				"shop_banner_list", "");
		String shopRecommend = PreferenceHelper.readString(getActivity(),
				"banner_data",
				"shop_recommend", "");

		String shopCtegory = PreferenceHelper.readString(getActivity(),
				"banner_data",
				"shop_category", "");
		String shopAD = PreferenceHelper.readString(getActivity(),
				"banner_data",
				"hsh_ad", "");
		// The ad list has no network fallback: only what is already stored in preferences is
		// shown.
		fillShopAD(shopAD);
		// Cached categories fill the adapter directly. Otherwise they are fetched, and that fetch
		// does not cache them.
		if (!TextUtils.isEmpty(shopCtegory)) {
			shopClassifyAdapter.setClassify(shopCtegory);
		} else {
			requestArticleCategoryListData();
		}

		// A non-empty cache means the banner request is skipped entirely, so cached banners stay
		// until the preference is rewritten.
		if (!TextUtils.isEmpty(shopBanner)) {
			fillBanner(shopBanner);
		} else {
			requestBanner();
		}
		if (!TextUtils.isEmpty(shopRecommend)) {
			fillShopRecommend(shopRecommend);
		} else {
			loadActicleList();
		}
	}

	/**
	 * Maps array positions 0 to 3 onto the four ad views in order, so any fifth or later entry is
	 * ignored. Each view's tag gets the entry's url for widgetClick, and its icon is loaded into
	 * the image. If one element fails to parse, the loop stops there, leaving the earlier ads in
	 * place.
	 */
	private void fillShopAD(String shopAD) {
		try {
			JSONTokener jsonTokener = new JSONTokener(shopAD);
			JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject recommendInfo = ((JSONObject) jsonArray.get(i))
						.getJSONObject("recommendInfo");
				if (i == 0) {
					hshAdOneIV.setTag(recommendInfo.getString("url"));
					HuSaUtils.getInstance(getActivity()).loadImage2View(
							hshAdOneIV, recommendInfo.getString("icon"));
				} else if (i == 1) {
					hshAdTwoIV.setTag(recommendInfo.getString("url"));
					HuSaUtils.getInstance(getActivity()).loadImage2View(
							hshAdTwoIV, recommendInfo.getString("icon"));
				} else if (i == 2) {
					hshAdThreeIV.setTag(recommendInfo.getString("url"));
					HuSaUtils.getInstance(getActivity()).loadImage2View(
							hshAdThreeIV, recommendInfo.getString("icon"));
				} else if (i == 3) {
					hshAdFourIV.setTag(recommendInfo.getString("url"));
					HuSaUtils.getInstance(getActivity()).loadImage2View(
							hshAdFourIV, recommendInfo.getString("icon"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 开始自动翻页
	@Override
	public void onResume() {
		super.onResume();
		// Pages advance every 5000 ms, and only while the fragment is resumed.
		hshBanner.startTurning(5000);
	}

	// 停止翻页
	@Override
	public void onPause() {
		super.onPause();
		hshBanner.stopTurning();
	}

	/**
	 * 幻灯片
	 */
	private void requestBanner() {
		// hasEntityInfo is "false" because fillBanner reads only the icon and url from
		// recommendInfo.
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("columnId", Global.RECOMMEND_SHOP_BANNER);
		params.put("hasEntityInfo", "false");
		http.post("http://203.0.113.10/app/recommend/list", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG, "================" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							String code = jsonObject.getString("code");
							// Only the code "000000" counts as success; any other code is dropped
							// without logging.
							if ("000000".equals(code)) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								// Storing the list makes the next initData draw from the cache
								// instead of posting again.
								PreferenceHelper
										.write(getActivity(),
												"banner_data",
												"shop_banner_list",
												data.getJSONArray("list")
														.toString());
								fillBanner(data.getJSONArray("list").toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "================" + strMsg);
					}
				});
	}

	/**
	 * Flattens each entry to one "icon&&url" string because the banner pages hold plain strings;
	 * LocalImageHolderView splits them back. For example, icon "a.png" with url "" becomes
	 * "a.png&&", which splits into ["a.png", ""].
	 */
	private void fillBanner(String json) {
		try {
			JSONTokener jsonTokener = new JSONTokener(json);
			JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
			List<String> mBannerDataList = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				String icon = jsonArray.getJSONObject(i)
						.getJSONObject("recommendInfo").getString("icon");
				String url = jsonArray.getJSONObject(i)
						.getJSONObject("recommendInfo").getString("url");
				mBannerDataList.add(icon + "&&" + url);
			}
			hshBanner.setCanLoop(true);
			hshBanner.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
				@Override
				public LocalImageHolderView createHolder() {
					return new LocalImageHolderView();
				}
			}, mBannerDataList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Backs the category grid with a JSONArray that starts empty, so the grid shows nothing until
	 * setClassify succeeds.
	 */
	private class ShopClassifyAdapter extends BaseAdapter {
		private JSONArray classifyList = new JSONArray();

		@Override
		public int getCount() {
			return classifyList.length();
		}

		@Override
		public Object getItem(int i) {
			// Returns null when the entry cannot be read as an object; onItemClick casts this
			// result directly.
			JSONObject jsonObject = null;
			try {
				jsonObject = classifyList.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Reuses the row's ViewHolder from its tag when the view is recycled, so the child
			// lookups run only on first inflation.
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(getActivity(),
						R.layout.item_article_category, null);
				holder.iconIV = (ImageView) view
						.findViewById(R.id.iv_item_article_category_icon);
				holder.nameTV = (TextView) view
						.findViewById(R.id.tv_item_article_category_title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {
				JSONObject classify = classifyList.getJSONObject(i);
				HuSaUtils.getInstance(getActivity()).loadImage2View(
						holder.iconIV, classify.getString("icon"));
				holder.nameTV.setText(classify.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		/**
		 * Replaces the whole list and refreshes the grid. On a parse error the previous list is
		 * kept.
		 */
		public void setClassify(String list) {
			try {
				JSONTokener jsonTokener = new JSONTokener(list);
				JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
				this.classifyList = jsonArray;
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class ViewHolder {
		private ImageView iconIV;
		private TextView nameTV;
	}

	/**
	 * Passes the category's "id" and "name" to the category list screen; a missing key ends in the
	 * catch and nothing opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		try {
			JSONObject jsonObject = (JSONObject) adapterView
					.getItemAtPosition(i);
			Intent intent = new Intent(getActivity(),
					ShopCategoryListActivity.class);
			intent.putExtra("categoryId", jsonObject.getString("id"));
			intent.putExtra("categoryName", jsonObject.getString("name"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One holder per banner page: createView builds the ImageView once, and UpdateUI then binds an
	 * "icon&&url" string to it.
	 */
	class LocalImageHolderView implements com.bigkoo.convenientbanner.holder.Holder<String> {
		private ImageView imageView;

		@Override
		public View createView(Context context) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return imageView;
		}

		@Override
		public void UpdateUI(Context context, int position, String data) {
			// keep a trailing empty url so urls[1] always exists
			String[] urls = data.split("&&", -1);
			HuSaUtils.getInstance(context).loadImage2View(imageView, urls[0]);
			// The url rides on the tag so the click listener reads the value bound most recently,
			// not one captured at creation.
			imageView.setTag(urls[1]);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = (String) view.getTag();
					goRecommend(url);
				}
			});
		}
	}

	/**
	 * Null or empty urls do nothing. A web url opens RecommendWebActivity with that url. Anything
	 * else is parsed by HusaSchemeUtil, which gives the target screen class and the id to pass.
	 */
	private void goRecommend(String url) {
		if (!TextUtils.isEmpty(url)) {
			Intent intent;
			if (HuSaUtils.getInstance(getActivity()).IsUrl(url)) {
				intent = new Intent(getActivity(), RecommendWebActivity.class);
				intent.putExtra("url", url);
			} else {
				HusaScheme sh = HusaSchemeUtil.parseScheme(url);
				intent = new Intent(getActivity(), sh.getEntityClass());
				intent.putExtra("id", sh.getId());
			}
			getActivity().startActivity(intent);
		}
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		goHusaIV.setText("惠生活");
		hshGridView.setAdapter(shopClassifyAdapter);
		// Two indicator images mark the unselected and the selected page.
		hshBanner
				.setPageIndicator(new int[] { R.mipmap.ic_home_p_no,
						R.mipmap.ic_home_p_yes });
		hshGridView.setOnItemClickListener(this);
	}

	/**
	 * 加载推荐商家列表
	 */
	private void loadActicleList() {
		// Column "10" with hasEntityInfo "true": fillShopRecommend needs entityInfo for the reply
		// count and address.
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("columnId", "10");
		params.put("hasEntityInfo", "true");
		http.post("http://203.0.113.10/app/recommend/list", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG, "=========RECOMMEND_LIST_URL======="
								+ t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							String code = jsonObject.getString("code");
							if ("000000".equals(code)) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								// A null or missing list writes nothing, so the cache stays empty
								// and the next initData requests again.
								if (!data.isNull("list")) {
									JSONArray mArticleList = data
											.getJSONArray("list");
									PreferenceHelper
											.write(getActivity(),
													"banner_data",
													"shop_recommend",
													mArticleList.toString());
									fillShopRecommend(mArticleList.toString());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "=========RECOMMEND_LIST_URL======="
								+ strMsg);
					}
				});
	}

	/**
	 * Inflates one row per entry and appends it to recommendLL; existing children are not removed
	 * first. Each row shows the recommendInfo icon and title, plus the entityInfo reply count and
	 * address. Tapping a row opens ShopDetailActivity with the entityId.
	 */
	private void fillShopRecommend(String mArticleList) {
		LinearLayout rLL = null;
		ImageView iconIV = null;
		TextView titleTV = null;
		ImageView zIV = null;
		ImageView fIV = null;
		ImageView zheIV = null;
		RatingBar bar = null;
		TextView startNumberTV = null;
		TextView appraiseTV;
		TextView locationTV = null;
		TextView distanceTV = null;
		try {
			JSONTokener jsonTokener = new JSONTokener(mArticleList);
			JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
			for (int i = 0; i < jsonArray.length(); i++) {
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.i_hsh_item_recommend, null, false);
				rLL = (LinearLayout) view
						.findViewById(R.id.ll_hsh_item_recommend);
				iconIV = (ImageView) view.findViewById(R.id.iv_hsh_recommend_icon);
				titleTV = (TextView) view.findViewById(R.id.tv_hsh_recommend_title);
				zIV = (ImageView) view.findViewById(R.id.iv_hsh_recommend_z);
				fIV = (ImageView) view.findViewById(R.id.iv_hsh_recommend_f);
				zheIV = (ImageView) view.findViewById(R.id.iv_hsh_recommend_zhe);
				bar = (RatingBar) view.findViewById(R.id.rb_hsh_recommend_start);
				startNumberTV = (TextView) view.findViewById(R.id.tv_hsh_recommend_start_number);
				appraiseTV = (TextView) view.findViewById(R.id.tv_hsh_recommend_appraise);
				locationTV = (TextView) view.findViewById(R.id.tv_hsh_recommend_location);
				distanceTV = (TextView) view.findViewById(R.id.tv_hsh_recommend_distance);
				JSONObject goods = jsonArray.getJSONObject(i);
				JSONObject entityInfo = goods.getJSONObject("entityInfo");
				JSONObject recommendInfo = goods.getJSONObject("recommendInfo");
				// For example, a replyCount of "12" shows as "12 评价".
				appraiseTV.setText(String.format("%s 评价", entityInfo.getString("replyCount")));
				final String title = recommendInfo.getString("title");
				final String icon = recommendInfo.getString("icon");
				// Held in a final local so each row's click listener keeps its own shop id.
				final String articleId = recommendInfo.getString("entityId");
				HuSaUtils.getInstance(getActivity()).loadImage2View(iconIV, icon);
				titleTV.setText(title);
				locationTV.setText(entityInfo.getString("address"));
				locationTV.setClickable(true);
				locationTV.setOnClickListener(this);
				rLL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(),
								ShopDetailActivity.class);
						intent.putExtra("id", articleId);
						startActivity(intent);
					}
				});
				recommendLL.addView(view);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		// The tag is read before the id check. For the ad views it is the url set by fillShopAD,
		// or null if no ad filled that slot, which goRecommend ignores.
		String url = (String) v.getTag();
		switch (v.getId()) {
		case R.id.iv_hsh_ad_one:
		case R.id.iv_hsh_ad_two:
		case R.id.iv_hsh_ad_three:
		case R.id.iv_hsh_ad_four:
			goRecommend(url);
			break;
		}
	}

	/**
	 * 商家分类列表
	 */
	private void requestArticleCategoryListData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		http.post("http://203.0.113.10/app/shangjia/industrylist", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG,
								"========ARTICLE_CTEGOREY_LIST_URL========" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							String code = jsonObject.getString("code");
							if ("000000".equals(code)) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								if (!data.isNull("list")) {
									JSONArray list = data.getJSONArray("list");
									shopClassifyAdapter.setClassify(list
											.toString());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG,
								"=====ARTICLE_CTEGOREY_LIST_URL==========="
										+ strMsg);
					}
				});
	}

}
