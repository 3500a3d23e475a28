/*
 * Shows the user's topics in a paged list with pull-to-refresh and load-more, and lets each row
 * follow or unfollow its topic. loadMyTopic posts the current pageNumber; on success, the adapter
 * replaces its rows for page 1 or appends them for any other page. The stored page count and total
 * size drive isLoadMore and onPushEnable. onRefresh and onLoadMore only move pageNumber before
 * loading, and a failed load steps it back. A successful follow toggle reloads from page 1, so
 * every row's follow state comes from the server.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TopicDetailActivity;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 我的话题列表
 *
 */
public class MyTopicListActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
	@BindView(id = R.id.lv_my_topic_list)
	private ListView topicListLV;
	private MyAdapter mTopicListBaseAdapter;
	/**
	 * 1-based page of the latest request: onRefresh sets it to 1, onLoadMore adds one and a failed
	 * load takes one back.
	 */
	private int pageNumber = 1;
	private String TAG = MyTopicListActivity.class.getName();
	/**
	 * Page count and item total, set only from a parsed response.
	 */
	private int pageMaxNumber = 1;
	private int totalSize = 0;

	@Override
	public void setRootView() {
		setContentView(R.layout.acitivyt_my_topic_list);
	}

	@Override
	public void showLoadingPW() {
		mLoadingPW.showAtLocation(topicListLV, Gravity.CENTER, 0, 0);
	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();
	}

	@Override
	public void initData() {
		super.initData();
		loadMyTopic();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		mTopicListBaseAdapter = new MyAdapter();
		topicListLV.setAdapter(mTopicListBaseAdapter);
		topicListLV.setOnItemClickListener(this);
		rightTV.setVisibility(View.GONE);
		titleTV.setText("我的话题");
		initSwipe(this);
	}

	private void loadMyTopic() {
		HuSaHttpParams prarms = new HuSaHttpParams(MyTopicListActivity.this);
		prarms.put("name", "");
		// The page number goes out as "start", alongside an empty name.
		prarms.put("start", pageNumber);
		KJLoger.log(TAG, "=============" + prarms.getUrlParams().toString());
		http.post("http://app.forum.example/app/topic/mylist", prarms, false, new HusaHttpCallBack(this) {

			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				// Both indicators stop before parsing, so a malformed body still ends the spinner.
				// A parse error only shows the error toast and leaves the rows unchanged.
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				KJLoger.log(TAG, "=============" + jsonObject);
				try {
					JSONObject data = jsonObject.getJSONObject("data");
					JSONArray topicListJsonArray = data.getJSONArray("list");
					pageMaxNumber = data.getInt("pages");
					totalSize = data.getInt("totalSize");
					// pageNumber tells the adapter to replace (1) or append; after a refresh and
					// two load-mores, pages 1, 2 and 3 appear in order.
					mTopicListBaseAdapter.setJsonArray(topicListJsonArray, pageNumber);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyTopicListActivity.this, getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "========" + strMsg);
				// Undoes the onLoadMore increment so the next load-more asks for the same page
				// again; page 1 is never lowered to 0.
				if (pageNumber > 1) {
					pageNumber--;
				}
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				Toast.makeText(MyTopicListActivity.this, getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The row object from getItem; its topicInfo.id goes to the detail screen as the "id"
			// extra, and a row without it only logs the exception.
			JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
			KJLoger.log(TAG, "================" + jsonObject.toString());
			String topicId = jsonObject.getJSONObject("topicInfo").getString("id");
			Intent intent = new Intent(MyTopicListActivity.this, TopicDetailActivity.class);
			intent.putExtra("id", topicId);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		pageNumber = 1;
		loadMyTopic();
	}

	@Override
	public void onLoadMore() {
		pageNumber++;
		loadMyTopic();
	}

	@Override
	public boolean onPushEnable() {
		// True when the list is empty or pageNumber has passed the last page; with pages = 3, it
		// is false on pages 1 to 3 and true at 4.
		if (totalSize == 0 || pageNumber > pageMaxNumber) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isLoadMore() {
		// With pages = 3, page 2 gives true and page 3 gives false.
		if ((pageNumber + 1) <= pageMaxNumber) {
			return true;
		} else {
			return false;
		}
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * Rows gathered across pages; empty until the first response, so getCount starts at 0.
		 */
		private JSONArray jsonArray = new JSONArray();

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Yields null when the index holds no JSON object; onItemClick casts this result.
			JSONObject jsonObject = null;
			try {
				jsonObject = jsonArray.getJSONObject(position);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row carries its holder in its tag, so findViewById runs only when a row
			// is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(MyTopicListActivity.this, R.layout.item_my_topic_list, null);
				holder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_topic_list_icon);
				holder.leveIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_my_topic_list_leve);
				holder.gzIV = (ImageView) convertView.findViewById(R.id.ib_item_topic_list_gz);
				holder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_topic_list_title);
				holder.expTV = (TextView) convertView.findViewById(R.id.tv_item_topic_list_exp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				final JSONObject jsonObject = jsonArray.getJSONObject(position);
				JSONObject topicInfo = jsonObject.getJSONObject("topicInfo");
				HuSaUtils.getInstance(MyTopicListActivity.this).useFrescoLoadImage2View(holder.iconIV, topicInfo.getString("icon"));
				holder.titleTV.setText(topicInfo.getString("name"));
				// Set on every bind because rows are recycled; the listener captures this row's
				// object and position, not those of whatever the view showed before.
				holder.gzIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (isLogin) {
								boolean isGz;
								// The topic counts as followed only when memberInfo exists and
								// says "Followed".
								if (!jsonObject.isNull("memberInfo") && jsonObject.getJSONObject("memberInfo").getString("followStatus").equals("Followed")) {
									isGz = true;
								} else {
									isGz = false;
								}
								requestTopicGz(jsonObject, position, isGz);
							} else {
								// When not logged in, the login popup appears and no request is
								// sent.
								mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				// A row without memberInfo shows the same gz_yes image as an unfollowed topic, and
				// its experience and level views are cleared.
				if (jsonObject.isNull("memberInfo")) {
					holder.gzIV.setBackground(ContextCompat.getDrawable(MyTopicListActivity.this, R.mipmap.bg_topic_list_gz_yes));
					holder.expTV.setText("");
					holder.leveIV.setController(null);
				} else {
					// gz_no marks a followed topic and gz_yes an unfollowed one.
					if (jsonObject.getJSONObject("memberInfo").getString("followStatus").equals("Followed")) {
						holder.gzIV.setBackground(ContextCompat.getDrawable(MyTopicListActivity.this, R.mipmap.bg_topic_list_gz_no));
					} else {
						holder.gzIV.setBackground(ContextCompat.getDrawable(MyTopicListActivity.this, R.mipmap.bg_topic_list_gz_yes));
					}
					JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
					String memberExp = memberInfo.getString("memberExp");
					String nextLevelExp = memberInfo.getString("nextLevelExp");
					// Shows experience over the next level's threshold: memberExp 120 and
					// nextLevelExp 200 give "经验120/200".
					holder.expTV.setText(String.format("经验%s/%s", memberExp, nextLevelExp));
					if (!memberInfo.isNull("levelIcon")) {
						HuSaUtils.getInstance(MyTopicListActivity.this).useFrescoLoadImage2View(holder.leveIV, memberInfo.getString("levelIcon"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * pageSize carries the page number: 1 starts a new array, and any other value appends each
		 * object at the current end. notifyDataSetChanged runs even when the input is null.
		 */
		public void setJsonArray(JSONArray topicListJsonArray, int pageSize) {
			try {
				if (topicListJsonArray != null) {
					if (pageSize == 1) {
						jsonArray = new JSONArray();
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

		private class ViewHolder {
			private SimpleDraweeView iconIV;
			private TextView titleTV;
			private ImageView gzIV;
			private TextView expTV;
			private SimpleDraweeView leveIV;
		}

		private void requestTopicGz(JSONObject jsonObject, final int i, boolean isGz) {
			try {
				JSONObject topicInfo = jsonObject.getJSONObject("topicInfo");
				HuSaHttpParams params = new HuSaHttpParams(MyTopicListActivity.this);
				params.put("id", topicInfo.getString("id"));
				params.put("av", HuSaUtils.getInstance(MyTopicListActivity.this).getVersion());
				// Asks for the opposite of the current state: isGz true sends "NoFollow", false
				// sends "Followed".
				params.put("followStatus", isGz ? "NoFollow" : "Followed");
				HuSaHttp.getInstance().post("http://app.forum.example/app/topic/follow", params, false, new HusaHttpCallBack(MyTopicListActivity.this) {

					@Override
					public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
						// Reloads from page 1 so the follow images match the server; because page
						// 1 replaces all rows, rows from later pages are dropped.
						pageNumber = 1;
						loadMyTopic();
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG, "=================" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							// Any code other than "000000" counts as failure and shows the error
							// toast.
							if (!"000000".equals(jsonObject.getString("code"))) {
								Toast.makeText(MyTopicListActivity.this, getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MyTopicListActivity.this, getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						Toast.makeText(MyTopicListActivity.this, getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
