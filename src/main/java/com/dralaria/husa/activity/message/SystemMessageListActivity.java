/*
 * Shows the user's system messages as a paged list with pull-to-refresh, loaded by a POST request.
 * Pulling down resets to page 1 and reloads. Pulling up asks for the next page only while the
 * current page is below the page count the server last reported. The refresh listener, the request
 * callbacks and the adapter's setData all share pageNumber and pageMaxNumber. setData replaces the
 * rows on page 1 and appends them on later pages, and every request outcome ends the refresh
 * animation.
 */
package com.dralaria.husa.activity.message;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 类说明：系统消息列表
 */
public class SystemMessageListActivity extends BaseActivity{
	
	private final static String TAG = SystemMessageListActivity.class.getName();
	
	/**
	 * 系统消息列表
	 */
	@BindView(id = R.id.lv_sys_msg_list)
	private PullToRefreshListView msgListLV;
	
	/**
	 * 为空
	 */
	@BindView(id = R.id.tv_nothing)
	private TextView nothingTV;

	private MyAdapter mAdapter;
	
	/**
	 * Sent as "start" in each request. setData also reads it to choose between replacing rows (1)
	 * and appending them (above 1), and a failed request rolls it back.
	 */
	private int pageNumber = 1;// 当前加载的页码
	/**
	 * Overwritten from the "pages" field on every successful response. Starting at 1 means a
	 * pull-up before the first load is answered with the no-more-data toast.
	 */
	private int pageMaxNumber = 1;// 最大加载页码

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_sys_msg_list);
	}
	
	@Override
	public void initData() {
		super.initData();
		
		// The first load runs with pageNumber 1, so setData starts the list from scratch.
		loadSysMsgList();
	}

	@Override
	public void initWidget() {
		super.initWidget();

		titleTV.setText(getString(R.string.str_sys_msg_list));
		rightTV.setVisibility(View.GONE);
		
		mAdapter = new MyAdapter();
		msgListLV.setAdapter(mAdapter);
		
		initPullToRefresh();
	}

	/**
	 * 初始化刷新组件
	 */
	private void initPullToRefresh() {
		msgListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						SystemMessageListActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 显示最后更新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Resetting before the request makes setData throw away the accumulated rows
				// instead of appending page 1 after them.
				pageNumber = 1;
				loadSysMsgList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Example: pages is 3 and page 2 is shown, so 2 < 3 and page 3 is requested; once
				// page 3 is shown, no request is sent.
				if (pageNumber < pageMaxNumber) {
					pageNumber++;
					loadSysMsgList();
				} else {
					// No request is made on this branch, so no callback will call
					// onRefreshComplete; it has to be called here, after 200 ms, or the footer
					// stays in its loading state.
					refreshView.postDelayed(new Runnable() {

						@Override
						public void run() {
							msgListLV.onRefreshComplete();
							Toast.makeText(SystemMessageListActivity.this,
									"没有新的数据了。", Toast.LENGTH_SHORT).show();
						}
					}, 200);
				}
			}
		});
	}
	
	/**
	 * 返回此用户的系统消息列表
	 * <br>POST
	 */
	private void loadSysMsgList() {
		HuSaHttpParams params = new HuSaHttpParams(SystemMessageListActivity.this);
		params.put("messageType", "M_10");
		params.put("start", pageNumber);

		http.post("https://app.shop.example/app/message/newlist", params, false, new HusaHttpCallBack() {
			
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				msgListLV.onRefreshComplete();
			}
			
			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				// A missing "data", "pages" or "list" throws JSONException out of this method.
				// pageMaxNumber is updated before the list is read.
				JSONObject data = jsonObject.getJSONObject("data");
				pageMaxNumber = data.getInt("pages");
				JSONArray list = data.getJSONArray("list");
				mAdapter.setData(list);
				
				KJLoger.log(TAG, "============"+ jsonObject);
			}
			
			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Undoes the increment from a pull-up so the same page is requested again next
				// time; page 1 is never decremented.
				if (pageNumber > 1) {
					pageNumber--;
				}
				msgListLV.onRefreshComplete();
			}
		});
	}
	
	private class MyAdapter extends BaseAdapter{
		
		/**
		 * Holds every loaded page in order; each element is expected to carry a "messageInfo"
		 * object.
		 */
		private JSONArray dataList = new JSONArray();
		
		@Override
		public int getCount() {
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				o = dataList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(SystemMessageListActivity.this,
						R.layout.item_sys_msg_list, null);

				holder.timeTV = (TextView) convertView.findViewById(R.id.tv_sys_msg_time);
				holder.memoTV = (TextView) convertView.findViewById(R.id.tv_sys_msg_memo);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			try {
				// If an item is malformed, the error is printed and the row keeps whatever text
				// the recycled view already had.
				JSONObject messageInfo = dataList.getJSONObject(position).getJSONObject("messageInfo");
				holder.timeTV.setText(messageInfo.getString("sendDate"));
				holder.memoTV.setText(messageInfo.getString("memo"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		/**
		 * 设置数据
		 */
		public void setData(JSONArray list) {
			try {
				if (list != null) {
					// The empty hint shows when page 1 is empty; an empty later page keeps the
					// rows already shown.
					if (list.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
						nothingTV.setVisibility(View.GONE);
					} else {
						nothingTV.setVisibility(View.VISIBLE);
					}
					// Example: page 2 with 10 items arrives while 10 rows are shown, so they are
					// stored at indexes 10 to 19; on page 1 the array is replaced first.
					if (pageNumber == 1) {
						dataList = new JSONArray();
					}

					for (int i = 0; i < list.length(); i++) {
						dataList.put(dataList.length(), list.getJSONObject(i));
					}
				} else {
					// A null list shows the empty hint but leaves the current rows in place.
					nothingTV.setVisibility(View.VISIBLE);
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		private class ViewHolder {
			
			/**
			 * 时间
			 */
			private TextView timeTV;
			
			/**
			 * 内容
			 */
			private TextView memoTV;
		}
	}
}
