/*
 * Shows a pull-to-refresh list for a search screen in one of two modes, fixed by whether the
 * fragment was given arguments: a paged keyword search over threads, or a single
 * recommended-thread list. Both modes post a form request, parse the JSON reply and push the
 * parsed array into the adapter for that mode, which then refreshes the list. In search mode the
 * page counter is raised before a pull-up request and rolled back when the request fails. Tapping
 * a row reads an id from the row's JSON and opens the detail screen, then closes the hosting
 * activity.
 */
package com.dralaria.husa.fragment.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.SearchActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.KeywordUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Acts as its own item-click listener for the list; the adapter in use decides which JSON shape a
 * tapped row has.
 */
public class TzSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "com.dralaria.husa.fragment.search.TzSearchFragment";
	public static final String BUNDLE_KEY_WORD = "keyword";
	/**
	 * Set only from the arguments bundle; pull-to-refresh reloads reuse this value.
	 */
	private String keyWord = "";
	@BindView(id = R.id.tv_search_title)
	private TextView titleTV;

	@BindView(id = R.id.prl_hsk_search)
	private PullToRefreshListView listPFL;

	/**
	 * One-based page sent as the start parameter; it changes before the request is answered, so
	 * failures must undo it.
	 */
	private int page_number = 1;
	/**
	 * Starts at 1 so pull-up loads nothing more until a successful reply reports the real page
	 * count.
	 */
	private int page_max_number = 1;

	/**
	 * Holds only the last page received; the search adapter keeps its own running list across
	 * pages.
	 */
	private JSONArray threadListJsonArray = new JSONArray();
	/**
	 * Read directly by MyAdapter, so replacing this reference and notifying is enough to show new
	 * recommendations.
	 */
	private JSONArray threadRecommendList = new JSONArray();
	private TzBaseAdapter mTzBaseAdapter;
	private MyAdapter myAdapter;
	/**
	 * Captured once when the fragment is created, so relative time labels are measured from then,
	 * not from each refresh.
	 */
	private Date nowDate = new Date();

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		mTzBaseAdapter = new TzBaseAdapter(getActivity());
		myAdapter = new MyAdapter();
		// A non-null bundle selects search mode with TzBaseAdapter; a null bundle selects
		// recommend mode with MyAdapter, and the refresh listener repeats this same check.
		Bundle bundle = getArguments();
		if (bundle != null) {
			keyWord = bundle.getString(BUNDLE_KEY_WORD);
			searchKeyWord(keyWord);
			listPFL.setAdapter(mTzBaseAdapter);
		} else {
			loadRecommend();
			listPFL.setAdapter(myAdapter);
		}
	}

	private void loadRecommend() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("columnId", Global.RECOMMEND_THREAD);
		params.put("hasEntityInfo", "true");
		// The list is stopped from refreshing in both callbacks, whatever the reply holds.
		http.post("http://203.0.113.10/app/recommend/list", params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				listPFL.onRefreshComplete();
				KJLoger.log(TAG, "================" + result);
				try {
					JSONObject resutlObj = new JSONObject(result);
					String resultCode = resutlObj.getString("code");
					// Any other code, or a JSON error, leaves the current recommendations on
					// screen without a message.
					if ("000000".equals(resultCode)) {
						JSONObject dataObject = resutlObj.getJSONObject("data");
						// A null list also keeps the previous recommendations instead of clearing
						// them.
						if (!dataObject.isNull("list")) {
							threadRecommendList = dataObject.getJSONArray("list");
							myAdapter.notifyDataSetChanged();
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
		// The title row stays hidden in both modes; searchKeyWord hides it again after each
		// search.
		titleTV.setVisibility(View.GONE);
		listPFL.setOnItemClickListener(this);
		initPullToRefresh();
	}

	/**
	 * Loads the page currently held in page_number; it does not reset to page 1 or store the
	 * keyword in the field.
	 */
	public void searchKeyWord(String searchKeyWord) {
		KJLoger.log(TAG, "=====KEYWORD=" + searchKeyWord);
		loadTopicData(searchKeyWord);
		titleTV.setVisibility(View.GONE);
	}

	private void initPullToRefresh() {
		final SearchActivity searchActivity = (SearchActivity) getActivity();
		listPFL.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Recommend mode has one unpaged list, so pull-down simply reloads it.
				if (getArguments() == null) {
					loadRecommend();
				} else {
					// Going back to page 1 makes setJsonArray replace the list instead of
					// appending.
					page_number = 1;
					loadTopicData(keyWord);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with pages = 3 and page_number = 3, no request is sent and a toast is
				// shown instead.
				if (page_number < page_max_number) {
					page_number++;
					loadTopicData(keyWord);
				} else {
					SearchActivity searchActivity = (SearchActivity) getActivity();
					Toast.makeText(getActivity(), "没有数据可以加载了。", Toast.LENGTH_SHORT).show();
					// The refresh indicator is closed 200 ms later through the hosting
					// SearchActivity's handler, not inside the refresh callback itself.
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
	 * Sends the keyword, the current page and an empty topic id; the adapter receives the page
	 * number so it can choose between replacing and appending.
	 */
	private void loadTopicData(String searchKeyWord) {
		HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
		prarms.put("name", searchKeyWord);
		prarms.put("start", page_number);
		prarms.put("topicId", "");
		KJLoger.log(TAG, "=============" + prarms.getUrlParams().toString());
		http.post("http://203.0.113.10/app/thread/list", prarms, false, new HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				listPFL.onRefreshComplete();
				KJLoger.log(TAG, "=============" + result);
				try {
					JSONObject resutlObj = new JSONObject(result);
					String resultCode = resutlObj.getString("code");
					if ("000000".equals(resultCode)) {
						JSONObject dataObject = resutlObj.getJSONObject("data");
						threadListJsonArray = dataObject.getJSONArray("list");
						// Total page count from the server; pull-up compares page_number with it.
						page_max_number = dataObject.getInt("pages");
						mTzBaseAdapter.setJsonArray(threadListJsonArray, page_number, keyWord);
					} else {
						// Rolls back the increment made on pull-up, so a failed page 3 leaves
						// page_number at 2 and the same page is asked for next time; page 1 is
						// never lowered.
						if (page_number > 1) {
							page_number--;
						}
						Toast.makeText(getActivity(), R.string.str_net_erro, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (page_number > 1) {
						page_number--;
					}
					Toast.makeText(getActivity(), R.string.str_net_erro, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				listPFL.onRefreshComplete();
				if (page_number > 1) {
					page_number--;
				}
				KJLoger.log(TAG, "========" + strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.str_net_erro, Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Keeps its own growing copy of search results across pages and highlights the keyword inside
	 * each memo.
	 */
	private class TzBaseAdapter extends BaseAdapter {
		private Context mContext;
		private JSONArray jsonArray = new JSONArray();
		private String TAG = "com.dralaria.husa.adapter.TzBaseAdapter";
		private String keyWord;

		public TzBaseAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				object = jsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;

		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.item_search_tz, null);
				holder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_tz_content);
				holder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_tz_time);
				holder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_tz_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject recommendInfoObject = jsonArray.getJSONObject(position);
				JSONObject threadInfoObject = recommendInfoObject.getJSONObject("threadInfo");
				// the thread id marks this row as a search result for onItemClick
				holder.contentTV.setTag(threadInfoObject.optString("id"));
				holder.titleTV.setText(threadInfoObject.getString("name"));
				String content = threadInfoObject.getString("memo");
				// Highlighting is skipped when memo is null or no keyword is set; otherwise
				// KeywordUtil marks the keyword in the given color.
				if (threadInfoObject.isNull("memo") || TextUtils.isEmpty(keyWord)) {
					holder.contentTV.setText(content);
				} else {
					SpannableString titleSS = KeywordUtil.matcherSearchTitle(Color.parseColor("#dbfac535"), content, keyWord);
					holder.contentTV.setText(titleSS);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Page 1 replaces the stored rows; any later page appends, so results must arrive in page
		 * order to stay in sequence.
		 */
		public void setJsonArray(JSONArray topicListJsonArray, int page_number, String keyWord) {
			KJLoger.log(TAG, "=========topicListJsonArray=" + topicListJsonArray);
			// An empty keyword keeps the earlier one, so highlighting still uses the last
			// non-empty search term.
			if (!TextUtils.isEmpty(keyWord)) {
				this.keyWord = keyWord;
			}

			try {
				if (null != this.jsonArray) {
					if (page_number == 1) {
						this.jsonArray = new JSONArray();
					}
					for (int i = 0; i < topicListJsonArray.length(); i++) {
						jsonArray.put(jsonArray.length(), topicListJsonArray.getJSONObject(i));
					}
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Shows recommendations straight from the fragment's threadRecommendList, reading the title
	 * and memo from recommendInfo and the date from entityInfo.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return threadRecommendList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				object = threadRecommendList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;

		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.item_search_tz, null);
				holder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_tz_content);
				holder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_tz_time);
				holder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_tz_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject itemObject = threadRecommendList.getJSONObject(position);
				JSONObject recommendInfoObject = itemObject.getJSONObject("recommendInfo");
				JSONObject entityInfoObject = itemObject.getJSONObject("entityInfo");
				holder.titleTV.setText(recommendInfoObject.getString("title"));
				String content = recommendInfoObject.getString("memo");
				holder.contentTV.setText(content);
				try {
					// A date that fails to parse only leaves the time empty; a JSON error stops
					// binding the rest of the row, so the title may already be set.
					String timeString = HuSaUtils.getInstance(getActivity()).getDateLabel(nowDate, entityInfoObject.getString("publishDate"));
					holder.timeTV.setText(timeString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Shared by both adapters; only MyAdapter fills timeTV, and only TzBaseAdapter puts a tag on
	 * contentTV.
	 */
	class ViewHolder {
		TextView contentTV;
		TextView timeTV;
		TextView titleTV;

	}

	/**
	 * Relies on the row view having a ViewHolder tag, which both adapters set when they inflate a
	 * row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			ViewHolder holder = (ViewHolder) view.getTag();
			String contentString = (String) holder.contentTV.getTag();
			JSONObject tzJsonObject = (JSONObject) parent.getItemAtPosition(position);
			KJLoger.log(TAG, "==========" + tzJsonObject);
			Intent intent = new Intent(getActivity(), TzDetailActivity.class);
			// A non-empty tag marks a search row, which carries threadInfo; recommend rows never
			// get a tag, so their id comes from recommendInfo.entityId.
			if(!TextUtils.isEmpty(contentString)){
				String id_code = tzJsonObject.getJSONObject("threadInfo").getString("id");
				intent.putExtra("id", id_code);
			}else{
				String id_code = tzJsonObject.getJSONObject("recommendInfo").getString("entityId");
				intent.putExtra("id", id_code);
			}
			startActivity(intent);
			// The hosting activity is closed after the detail screen starts, so going back from
			// the detail screen does not return to this list.
			getActivity().finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
