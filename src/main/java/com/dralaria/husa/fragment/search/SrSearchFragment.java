/*
 * Shows a pull-to-refresh list under a fixed heading, in recommend mode when the "keyword"
 * argument is empty and in search mode otherwise. Recommend mode attaches MyAdapter, posts a
 * recommend-list request and, when the reply's "list" is non-empty, swaps it into the adapter,
 * which binds each "recommendInfo" icon and title into item_search_sr rows. Search mode posts a
 * paged request and feeds the reply's "list" to SrBaseAdapter, which merges pages into its own
 * array. pagerNumber and pagerMaxNumber are shared between the search callbacks and the pull
 * listeners: pull-down resets to page 1, and pull-up advances while below the page count.
 */
package com.dralaria.husa.fragment.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.SearchActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class SrSearchFragment extends BaseFragment {
	@BindView(id = R.id.tv_search_title)
	private TextView titleTV;
	/**
	 * Argument key read in initData; a null or empty value selects recommend mode.
	 */
	String BUNDLE_KEY_WORD = "keyword";
	private String keyWord = "";
	@BindView(id = R.id.prl_hsk_search)
	private PullToRefreshListView listPFL;
	private SrBaseAdapter mSrBaseAdapter;
	private MyAdapter myAdapter;
	private String TAG = "com.dralaria.husa.fragment.search.SrSearchFragment";
	/**
	 * 1-based page sent as "start"; the value 1 makes setSearchData replace its array instead of
	 * appending.
	 */
	private int pagerNumber = 1;
	/**
	 * Page count from the last search reply's "pages"; pull-up requests another page only while
	 * pagerNumber is below it.
	 */
	private int pagerMaxNumber = 1;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();

		Bundle bundle = getArguments();
		if (bundle != null) {
			keyWord = bundle.getString(BUNDLE_KEY_WORD);
		}

		mSrBaseAdapter = new SrBaseAdapter();
		myAdapter = new MyAdapter();

		if (TextUtils.isEmpty(keyWord)) {
			listPFL.setAdapter(myAdapter);
			loadSearchRecommend();
		} else {
			loadSearchMember(keyWord);
		}

		initPullToRefresh();
	}

	/**
	 * The keyword is passed as a parameter, though it always receives the keyWord field from the
	 * callers shown.
	 */
	private void loadSearchMember(String keyWord) {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("start", pagerNumber);
		params.put("name", keyWord);

		// Uses the post overload without the boolean argument that the other requests pass.
		http.post("http://203.0.113.10/app/mission/list", params,
				new HttpCallBack() {

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						listPFL.onRefreshComplete();
						KJLoger.log(TAG, "============" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							if ("000000".equals(jsonObject
									.getString("code"))) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								// Stored before the list is read, so the bound is updated even
								// when "list" is missing and getJSONArray throws into the catch
								// below.
								pagerMaxNumber = data.getInt("pages");
								JSONArray list = data.getJSONArray("list");

								mSrBaseAdapter.setSearchData(list,
										pagerNumber);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						listPFL.onRefreshComplete();
						KJLoger.log(TAG, "============" + strMsg);
						// Undoes the pull-up increment so the failed page is asked for again, e.g.
						// a failed page 4 drops back to 3; page 1 is never lowered.
						if (pagerNumber > 1) {
							pagerNumber--;
						}
					}

				});
	}

	private void loadSearchRecommend() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("columnId", "9");
		params.put("hasEntityInfo", "true");

		http.post("http://203.0.113.10/app/recommend/list", params, false,
				new HttpCallBack() {

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						listPFL.onRefreshComplete();
						KJLoger.log(TAG, "================" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							if ("000000".equals(jsonObject
									.getString("code"))) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								if (!data.isNull("list")) {
									JSONArray mMissionList = data
											.getJSONArray("list");
									// Any array is passed on; setMissionData itself ignores empty
									// ones.
									myAdapter.setMissionData(mMissionList);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						listPFL.onRefreshComplete();
						KJLoger.log(TAG, "================" + strMsg);
					}

				});

	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		titleTV.setText("呼撒大神榜");
	}

	private void initPullToRefresh() {
		SearchActivity activity = (SearchActivity) getActivity();
		listPFL.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Only search mode resets paging; a recommend reload does not touch pagerNumber.
				if (TextUtils.isEmpty(keyWord)) {
					loadSearchRecommend();
				} else {
					pagerNumber = 1;
					loadSearchMember(keyWord);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With "pages" = 2, the first pull-up loads page 2 and the next one shows the
				// toast.
				if (pagerNumber < pagerMaxNumber) {
					pagerNumber++;
					loadSearchMember(keyWord);
				} else {
					// The cast requires the host to be SearchActivity, whose handler runs
					// onRefreshComplete 200 ms later.
					SearchActivity searchActivity = (SearchActivity) getActivity();
					Toast.makeText(getActivity(), "没有数据可以加载了。",
							Toast.LENGTH_SHORT).show();
					searchActivity.handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							listPFL.onRefreshComplete();
						}
					}, 200);
				}
			}
		});
	}

	/**
	 * Keeps search pages in jsonArray; getView inflates and caches the row views but writes no
	 * data into them.
	 */
	private class SrBaseAdapter extends BaseAdapter {
		private JSONArray jsonArray = new JSONArray();
		@Override
		public int getCount() {
			// The count is the constant 10, independent of how many rows jsonArray holds.
			return 10;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, boxed as an Integer, rather than a JSON row.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.item_search_sr, null);
				holder.icIV = (ImageView) convertView
						.findViewById(R.id.iv_item_sr_ic);
				holder.nicknameTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_nickname);
				holder.fsTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_fs);
				holder.tzTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_tz);
				holder.gzhtTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_gzht);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}

		/**
		 * Page 1 starts a new array and later pages are appended at the end; a null list skips the
		 * copy but still notifies, and a non-object element throws, ending the copy before the
		 * notify.
		 */
		public void setSearchData(JSONArray list, int pagerNumber) {
			try {
				if (null != list) {
					if (pagerNumber == 1) {
						jsonArray = new JSONArray();
					}
					for (int i = 0; i < list.length(); i++) {
						jsonArray.put(jsonArray.length(),
								list.getJSONObject(i));
					}
				}

				SrBaseAdapter.this.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class MyAdapter extends BaseAdapter {
		private JSONArray mRecommendList = new JSONArray();

		@Override
		public int getCount() {
			return mRecommendList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = mRecommendList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.item_search_sr, null);
				holder.icIV = (ImageView) convertView
						.findViewById(R.id.iv_item_sr_ic);
				holder.nicknameTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_nickname);
				holder.fsTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_fs);
				holder.tzTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_tz);
				holder.gzhtTV = (TextView) convertView
						.findViewById(R.id.tv_item_sr_gzht);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// Only "recommendInfo" is read here; a missing key leaves the recycled row's image
				// and nickname as they were.
				JSONObject recommendInfo = mRecommendList.getJSONObject(position)
						.getJSONObject("recommendInfo");
				HuSaUtils.getInstance(getActivity()).loadImage2View(
						holder.icIV, recommendInfo.getString("icon"), 90);
				holder.nicknameTV.setText(recommendInfo.getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Swaps in the reply's array itself rather than copying it, and only when it has at least
		 * one element, so a null or empty reply keeps the rows already shown.
		 */
		public void setMissionData(JSONArray mMissionList) {
			if (null != mMissionList && mMissionList.length() > 0) {
				mRecommendList = mMissionList;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row views cached as the row's tag; fsTV, tzTV and gzhtTV are looked up but neither adapter
	 * here writes to them.
	 */
	private class ViewHolder {
		private ImageView icIV;
		private TextView nicknameTV;
		private TextView fsTV;
		private TextView tzTV;
		private TextView gzhtTV;
	}
}
