/*
 * Shows a pull-to-refresh list of missions in one of two modes, chosen once in initData from the
 * "keyword" argument. With no keyword it posts a recommend-list request and shows the reply
 * through MyAdapter; otherwise it posts a paged mission search and shows the reply through
 * RwBaseAdapter. Each request callback parses the JSON reply and hands its "list" array to an
 * adapter, which keeps JSONObjects and binds them into the shared ViewHolder rows. pageNumber and
 * pageMaxNumber are shared between the search callbacks and the pull listeners: pull-down resets
 * to page 1 so the data is replaced, and pull-up advances a page so rows are appended. Tapping a
 * row opens MissionDetailActivity with that mission's id and title, then finishes the hosting
 * activity.
 */
package com.dralaria.husa.fragment.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.SearchActivity;
import com.dralaria.husa.activity.task.MissionDetailActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.RewardType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class RwSearchFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	@BindView(id = R.id.tv_search_title)
	private TextView titleTV;
	/**
	 * Argument key read in initData; an absent, null or empty value selects recommend mode there
	 * and in the pull-down listener.
	 */
	String BUNDLE_KEY_WORD = "keyword";
	/**
	 * Starts empty so that, without arguments, TextUtils.isEmpty picks recommend mode; it also
	 * treats a null from getString as empty.
	 */
	private String keyWord = "";
	@BindView(id = R.id.prl_hsk_search)
	private PullToRefreshListView listPFL;
	private RwBaseAdapter mRwBaseAdapter;
	private MyAdapter myAdapter;
	private String TAG = "com.dralaria.husa.fragment.search.RwSearchFragment";
	/**
	 * 1-based page sent as "start"; the value 1 also tells setMissionData to replace its list
	 * instead of appending.
	 */
	private int pageNumber = 1;
	/**
	 * Page count from the last search reply's "pages". Starting at 1 means a pull-up before any
	 * reply finds 1 < 1 false and shows the end toast.
	 */
	private int pageMaxNumber = 1;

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

		// Both adapters are built whatever the mode, but only the one attached below receives data
		// from the matching loader.
		mRwBaseAdapter = new RwBaseAdapter();
		myAdapter = new MyAdapter();
		initPullToRefresh();

		if (TextUtils.isEmpty(keyWord)) {
			listPFL.setAdapter(myAdapter);
			loadMissionRecommendData();
		} else {
			listPFL.setAdapter(mRwBaseAdapter);
			loadRWSearchData();
		}
	}

	/**
	 * Posts the search for the current pageNumber and keyWord; the reply is used only when its
	 * "code" equals "000000".
	 */
	private void loadRWSearchData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("start", pageNumber);
		params.put("name", keyWord);

		http.post("http://203.0.113.10/app/mission/list", params, false,
				new HttpCallBack() {

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						listPFL.onRefreshComplete();
						KJLoger.log(TAG, "=================" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							if ("000000".equals(jsonObject
									.getString("code"))) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								// Stored before the empty-list check, so a reply with no rows
								// still bounds later pull-ups.
								pageMaxNumber = data.getInt("pages");
								// A null or empty list leaves the adapter untouched, so rows from
								// an earlier load stay visible even after a pull-down to page 1.
								if (!data.isNull("list")
										&& data.getJSONArray("list").length() != 0) {
									JSONArray mMissionArr = data
											.getJSONArray("list");
									mRwBaseAdapter.setMissionData(mMissionArr,
											pageNumber);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						// Undoes the pull-up increment so the same page is requested again next
						// time, e.g. a failed page 3 drops back to 2 and the next pull-up asks for
						// 3 again; page 1 is never lowered.
						if (pageNumber > 1) {
							pageNumber--;
						}
						listPFL.onRefreshComplete();
					}

				});

	}

	/**
	 * The request carries no page parameter; pageNumber is passed to the adapter only to choose
	 * between replacing and appending.
	 */
	private void loadMissionRecommendData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("columnId", Global.RECOMMEND_MISSION);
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
								// Unlike the search reply, an empty array is passed on, and with
								// pageNumber 1 it clears the adapter's rows.
								if (!data.isNull("list")) {
									JSONArray mMissionList = data
											.getJSONArray("list");
									myAdapter.setMissionData(mMissionList,
											pageNumber);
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
		titleTV.setText("热门任务");
		listPFL.setOnItemClickListener(this);
	}

	private void initPullToRefresh() {
		listPFL.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Current date and time, abbreviated, shown as the last-updated label of the pull
				// header.
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Reset before loading so the reply replaces the adapter's data rather than being
				// appended.
				pageNumber = 1;
				if (TextUtils.isEmpty(keyWord)) {
					loadMissionRecommendData();
				} else {
					loadRWSearchData();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With "pages" = 3, pulls at pages 1 and 2 load pages 2 and 3; a pull at page 3
				// shows the toast instead.
				if (pageNumber < pageMaxNumber) {
					pageNumber++;
					loadRWSearchData();
				} else {
					// The cast requires the host to be SearchActivity; its handler runs
					// onRefreshComplete 200 ms later instead of calling it directly here.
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
	 * Tells the row kind apart by the tag on timeTV: MyAdapter sets it to the entity id,
	 * RwBaseAdapter leaves it unset, so an empty tag means a flat search item with top-level "id"
	 * and "title", and a set tag means a recommend item whose id and title come from
	 * "recommendInfo".
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		try {
			ViewHolder holder = (ViewHolder) view.getTag();
			// only recommend items carry the mission id as a tag
			String missionId = (String) holder.timeTV.getTag();
			JSONObject jsonObject = (JSONObject) adapterView.getItemAtPosition(position);
			KJLoger.log(TAG, "==========" + jsonObject);
			Intent intent = new Intent(getActivity(),
					MissionDetailActivity.class);
			if (TextUtils.isEmpty(missionId)) {
				String itemId = jsonObject.getString("id");
				intent.putExtra("id", itemId);
				intent.putExtra("title",
						jsonObject.getString("title"));
			} else {
				JSONObject recommendInfo = jsonObject
						.getJSONObject("recommendInfo");
				// The detail screen gets recommendInfo's "entityId", not the tag value read above.
				String itemId = recommendInfo.getString("entityId");
				intent.putExtra("id", itemId);
				intent.putExtra("title",
						recommendInfo.getString("title"));
			}

			startActivity(intent);
			// The search screen is closed once the detail activity is started.
			getActivity().finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adapter for search results: each element is a flat mission object with icon, title, reward,
	 * rewardType, startDate and endDate.
	 */
	private class RwBaseAdapter extends BaseAdapter {
		private JSONArray missionList = new JSONArray();

		@Override
		public int getCount() {
			return missionList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = missionList.getJSONObject(position);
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
						R.layout.item_search_rw, null);
				holder.icIV = (ImageView) convertView
						.findViewById(R.id.iv_item_rw_ic);
				holder.jlTV = (TextView) convertView
						.findViewById(R.id.tv_item_rw_jl);
				holder.timeTV = (TextView) convertView
						.findViewById(R.id.tv_item_rw_time);
				holder.titleTV = (TextView) convertView
						.findViewById(R.id.tv_item_rw_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// Every field is read before any view is written, so a missing key leaves all four
				// views as they were from the row's previous binding, or as inflated.
				JSONObject mission = missionList.getJSONObject(position);
				String icon = mission.getString("icon");
				String title = mission.getString("title");
				String reward = mission.getString("reward");
				// RewardType.valueOf needs the exact constant name. An unknown value throws
				// IllegalArgumentException, which is caught below like a missing key.
				String rewardType = RewardType.valueOf(
						mission.getString("rewardType")).getDesc();
				String startTime = mission.getString("startDate");
				String endTime = mission.getString("endDate");

				// The icon URL string is handed to the HuSaUtils singleton, which loads it into
				// the row's ImageView.
				HuSaUtils.getInstance(getActivity()).loadImage2View(
						holder.icIV, icon);
				holder.titleTV.setText(title);
				holder.jlTV.setText(String.format("任务奖励：%s%s", reward,
						rewardType));
				holder.timeTV.setText(String.format("任务时间：%s至%s", startTime,
						endTime));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Page 1 starts a new array; any other page appends each element at the current end, e.g.
		 * 10 rows plus a 10-item page 2 gives 20. A null input skips the copy but still notifies
		 * the list.
		 */
		public void setMissionData(JSONArray mMissionList, int pageNumber) {
			try {
				if (null != mMissionList) {
					if (pageNumber == 1) {
						missionList = new JSONArray();
					}
					for (int i = 0; i < mMissionList.length(); i++) {
						// A non-object element throws here, ending the copy and skipping the
						// notify below.
						missionList.put(missionList.length(),
								mMissionList.getJSONObject(i));
					}
				}

				RwBaseAdapter.this.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adapter for recommend items: each element holds "recommendInfo", which supplies the icon,
	 * and "entityInfo", which supplies the text fields and the id.
	 */
	private class MyAdapter extends BaseAdapter {
		private JSONArray missionList = new JSONArray();

		@Override
		public int getCount() {
			return missionList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = missionList.getJSONObject(position);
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
						R.layout.item_search_rw, null);
				holder.icIV = (ImageView) convertView
						.findViewById(R.id.iv_item_rw_ic);
				holder.jlTV = (TextView) convertView
						.findViewById(R.id.tv_item_rw_jl);
				holder.timeTV = (TextView) convertView
						.findViewById(R.id.tv_item_rw_time);
				holder.titleTV = (TextView) convertView
						.findViewById(R.id.tv_item_rw_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject jsonObject = missionList.getJSONObject(position);
				JSONObject recommendInfo = jsonObject
						.getJSONObject("recommendInfo");
				JSONObject entityInfo = jsonObject.getJSONObject("entityInfo");
				HuSaUtils.getInstance(getActivity()).loadImage2View(
						holder.icIV, recommendInfo.getString("icon"));

				String title = entityInfo.getString("title");
				String reward = entityInfo.getString("reward");
				String rewardType = RewardType.valueOf(
						entityInfo.getString("rewardType")).getDesc();
				String startTime = entityInfo.getString("startDate");
				String endTime = entityInfo.getString("endDate");

				holder.titleTV.setText(title);
				holder.jlTV.setText(String.format("任务奖励：%s%s", reward,
						rewardType));
				holder.timeTV.setText(String.format("任务时间：%s至%s", startTime,
						endTime));
				// The entity id stored as timeTV's tag is what onItemClick uses to recognise a
				// recommend row.
				holder.timeTV.setTag(entityInfo.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public void setMissionData(JSONArray mMissionList, int pageNumber) {
			try {
				if (null != mMissionList) {
					if (pageNumber == 1) {
						missionList = new JSONArray();
					}
					for (int i = 0; i < mMissionList.length(); i++) {
						missionList.put(missionList.length(),
								mMissionList.getJSONObject(i));
					}
				}

				MyAdapter.this.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Row views looked up once and stored as the row's tag, so recycled rows skip findViewById;
	 * both adapters share this holder and one row layout.
	 */
	private class ViewHolder {
		private ImageView icIV;
		private TextView titleTV;
		private TextView jlTV;
		private TextView timeTV;
	}
}
