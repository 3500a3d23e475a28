/*
 * Lists the user's discount-type coupons page by page and opens a coupon's detail web page on tap.
 * loadCardList posts the current pageNumber and passes the returned list and that page number to
 * CardCoreListAdapter. Refresh and adapter change events reset to page 1, while load-more
 * increments first. The pages and totalSize from each response feed onPushEnable and isLoadMore,
 * which gate further loading.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.adapter.CardCoreListAdapter;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 折扣卡
 */
public class ZhekouCardFragment extends BaseFragment implements CardCoreListAdapter.OnChangeItem,
		AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

	private static final String TAG = ZhekouCardFragment.class.getName();

	@BindView(id = R.id.lv_card)
	private ListView cardLV;

	@BindView(id = R.id.ll_card)
	private LinearLayout nothingLL;

	private CardCoreListAdapter mCardListAdapter;

	/**
	 * One-based page to request next; pageMaxNumber and totalSize hold the values from the last
	 * successful response.
	 */
	private int pageNumber = 1;
	private int pageMaxNumber = 1;
	private int totalSize = 0;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_card_core, container, false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		mCardListAdapter = new CardCoreListAdapter(getActivity(), this);
		loadCardList();
	}

	/**
	 * 获取优惠券列表
	 */
	private void loadCardList() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("type", "Zhekou");// 优惠券类型
		params.put("start", pageNumber);// 第几页
		params.put("sType", "M_Null");
		// Captures the requested page, so the callbacks act on this request even if pageNumber
		// changes before the response arrives.
		final int page = pageNumber;
		http.post("http://app.shop.example/app/coupon/list", params, false, new HusaHttpCallBack(getActivity()) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				KJLoger.log(TAG, "==========" + jsonObject);
				try {
					JSONObject data = jsonObject.getJSONObject("data");
					pageMaxNumber = data.getInt("pages");
					totalSize = data.getInt("totalSize");
					// A null or absent list leaves the adapter contents and the empty-state view
					// as they were.
					if (!data.isNull("list")) {
						JSONArray list = data.getJSONArray("list");
						mCardListAdapter.setListData(list, page);
						if (mCardListAdapter.getCount() > 0) {
							nothingLL.setVisibility(View.GONE);
						} else {
							nothingLL.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Undoes the increment from onLoadMore. For example, if loading page 3 fails while
				// pageNumber is still 3, it drops back to 2, and the next load-more asks for page
				// 3 again. A failed page 1, or a request overtaken by a refresh, leaves pageNumber
				// alone.
				if (page > 1 && pageNumber == page) {
					pageNumber--;
				}
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				KJLoger.log(TAG, "==========" + strMsg);
			}
		});
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		cardLV.setAdapter(mCardListAdapter);
		initSwipe(this);
		cardLV.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The adapter returns a JSONObject per row; if the id key is missing, getString throws
			// and the tap opens nothing.
			JSONObject item = (JSONObject) parent.getItemAtPosition(position);
			String url = "http://app.shop.example/app/coupon/pagedetail?id=%s";// %s 为券的 id
			KJLoger.log(TAG, "================" + item.toString());
			Intent intent = new Intent(getActivity(), RecommendWebActivity.class);
			intent.putExtra("url", String.format(url, item.getString("id")));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChangeItem() {
		pageNumber = 1;
		loadCardList();
	}

	@Override
	public void onRefresh() {
		pageNumber = 1;
		loadCardList();
	}

	@Override
	public void onLoadMore() {
		pageNumber++;
		loadCardList();
	}

	/**
	 * true禁用加载
	 */
	@Override
	public boolean onPushEnable() {
		// Disables load-more when there are no coupons or pageNumber has passed the last page;
		// with pages 3 and pageNumber 4 it returns true.
		return totalSize == 0 || pageNumber > pageMaxNumber;
	}

	/**
	 * true可以加载
	 */
	@Override
	public boolean isLoadMore() {
		// With pages 3, pages 1 and 2 allow another load, while page 3 does not, since 4 exceeds
		// 3.
		return pageNumber + 1 <= pageMaxNumber;
	}
}
