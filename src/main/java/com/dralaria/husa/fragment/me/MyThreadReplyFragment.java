/*
 * Fetches a paged list of the user's replies with a POST that carries the page number as "start",
 * and shows each reply under the thread it belongs to. Refresh, load-more, failure rollback and
 * the paging checks work the same way as in the collection list: pageNumber moves before each
 * request, and pageMaxNumber and totalSize come from the last success. Tapping a row opens the
 * thread detail screen with the thread's id, name and the row's JSON.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class MyThreadReplyFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
	@BindView(id = R.id.lv_my_thread) private ListView threadContentLV;
	@BindView(id = R.id.tv_nothing) private TextView nothingTV;
	private int pageNumber = 1;
	private int pageMaxNumber = 1;
	private String TAG = "com.dralaria.husa.fragment.me.MyThreadReplyFragment";
	private int totalSize = 0;
	private MyAdapter myAdapter;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Reuses the same fragment layout as the collection list, with the same list and
		// empty-text ids.
		View view = inflater.inflate(R.layout.fragment_my_thread_send, container, false);
		threadContentLV = (ListView) view.findViewById(R.id.lv_my_thread);
		nothingTV = (TextView) view.findViewById(R.id.tv_nothing);
		initSwipe(view,this);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	private void initData() {
		// The request is sent before initWidget creates myAdapter; the success callback then hands
		// its rows to that adapter.
		loadThread();
		initWidget();
	}

	private void initWidget() {
		myAdapter = new MyAdapter();
		threadContentLV.setAdapter(myAdapter);
		threadContentLV.setOnItemClickListener(this);
	}

	private void loadThread() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("start", pageNumber);
		HuSaHttp.getInstance().post("http://app.forum.example/app/reply/mylist", params, false, new HusaHttpCallBack(getActivity()) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				KJLoger.log(TAG, "====================" + jsonObject);
				// "data" must hold "pages" and "totalSize"; if either is missing, getInt throws
				// before the adapter is touched.
				JSONObject data = jsonObject.getJSONObject("data");
				pageMaxNumber = data.getInt("pages");
				totalSize = data.getInt("totalSize");
				if (pageMaxNumber == 0) {
					nothingTV.setVisibility(View.VISIBLE);
				} else {
					nothingTV.setVisibility(View.GONE);
				}

				if (!data.isNull("list")) {
					JSONArray jsonArray = data.getJSONArray("list");
					myAdapter.setData(jsonArray);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Steps back only after a load-more, so a retry asks for the same page again. For
				// example, page 2 fails, pageNumber goes back to 1, and the next load-more asks
				// for 2.
				if (pageNumber > 1) {
					pageNumber--;
				}
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				KJLoger.log(TAG, "====================" + strMsg);
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
			JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
			Intent i = new Intent(getActivity(), TzDetailActivity.class);
			String tzId = threadInfo.getString("id");
			i.putExtra("id", tzId);
			i.putExtra("content", jsonObject.toString());
			i.putExtra("name",threadInfo.getString("name"));
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		pageNumber =1;
		loadThread();
	}

	@Override
	public void onLoadMore() {
		pageNumber++;
		loadThread();
	}

	@Override
	public boolean onPushEnable() {
		// True when nothing is stored or when pageNumber has gone past the page count.
		return totalSize == 0 || pageNumber > pageMaxNumber;
	}

	@Override
	public boolean isLoadMore() {
		// True while at least one more page exists. For example, pageNumber 1 with pageMaxNumber 2
		// gives true.
		return (pageNumber + 1) <= pageMaxNumber;
	}

	private class MyAdapter extends BaseAdapter{
		private JSONArray mDataList = new JSONArray();
		@Override
		public int getCount() {
			return mDataList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = mDataList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Every view made here is inflated with a holder tag, so a non-null recycled view can
			// be cast straight to ViewHolder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.item_my_thread_reply, null);
				holder.browseTV = ((TextView) convertView.findViewById(R.id.tv_my_thread_send_browse_count));
				holder.replyTV = ((TextView) convertView.findViewById(R.id.tv_my_thread_send_reply_count));
				holder.timeTV = ((TextView) convertView.findViewById(R.id.tv_my_thread_send_time));
				holder.titleTV = ((TextView) convertView.findViewById(R.id.tv_my_thread_send_title));
				holder.threadLL = ((LinearLayout) convertView.findViewById(R.id.ll_my_thread));
				holder.threadTV = ((TextView) convertView.findViewById(R.id.tv_my_thread_send_thread));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// If parsing fails, a recycled row keeps the texts from the row it last showed.
			try {
				JSONObject jsonObject = mDataList.getJSONObject(position);
				JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
				JSONObject replyInfo = jsonObject.getJSONObject("replyInfo");

				holder.browseTV.setText(threadInfo.getString("browseCount"));
				holder.replyTV.setText(threadInfo.getString("replyCount"));
				holder.timeTV.setText(threadInfo.getString("publishDateStr"));
				// Fixed prefixes are put in front of the reply text and the original thread's
				// name.
				holder.titleTV.setText(String.format("回复：%s", replyInfo.getString("content")));
				holder.threadTV.setText(String.format("原帖：%s", threadInfo.getString("name")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public void setData(JSONArray jsonArray) {
			try {
				if (jsonArray != null) {
					// This visibility, based on this page's length, overrides the one onSuccesHusa
					// just set from the page count, because it runs afterwards.
					if (jsonArray.length() > 0) {
						nothingTV.setVisibility(View.GONE);
					} else {
						nothingTV.setVisibility(View.VISIBLE);
					}
					// Reads the fragment's pageNumber: page 1 drops the old rows, later pages are
					// added at the end.
					if (pageNumber == 1) {
						mDataList = new JSONArray();
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						mDataList.put(mDataList.length(), jsonArray.getJSONObject(i));
					}
				} else {
					nothingTV.setVisibility(View.VISIBLE);
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class ViewHolder {
		private TextView titleTV;
		private TextView timeTV;
		private TextView browseTV;
		private TextView replyTV;
		private TextView threadTV;
		private LinearLayout threadLL;
	}
}
