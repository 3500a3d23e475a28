/*
 * Fetches a paged list of collected threads with a POST that carries the page number as "start",
 * and shows the rows in a ListView. Each row uses one of three layouts, picked by how many images
 * the thread has. Pull-to-refresh resets to page 1 and load-more moves to the next page; both go
 * through loadThread. Its success callback stores the page count and the total, then hands the
 * rows to the adapter, which replaces its list on page 1 and appends on later pages. Tapping a row
 * opens the thread detail screen, and tapping a picture in a three-image row opens the photo
 * viewer with that row's whole image list.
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class MyThreadCollectionFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
	@BindView(id = R.id.lv_my_thread) private ListView threadContentLV;
	@BindView(id = R.id.tv_nothing) private TextView nothingTV;
	/**
	 * The 1-based page asked for last, sent as "start". onRefresh and onLoadMore change it before
	 * each request, and onFailure steps it back when a later page fails.
	 */
	private int pageNumber = 1;
	/**
	 * Page count from the last successful response; 0 means there are no rows at all, which shows
	 * nothingTV.
	 */
	private int pageMaxNumber = 1;
	private String TAG = "com.dralaria.husa.fragment.me.MyThreadCollectionFragment";
	/**
	 * Total row count from the last successful response; 0 makes onPushEnable return true.
	 */
	private int totalSize = 0;
	private MyAdapter myAdapter;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_thread_send, container, false);
		// The fields are looked up by hand here. initSwipe receives this fragment as the
		// OnRefreshListener that gets the refresh and load-more calls.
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

	protected void initData() {
		// The request goes out first and initWidget creates myAdapter straight after, so the
		// success callback hands its rows to that adapter.
		loadThread();
		initWidget();
	}

	protected void initWidget() {
		myAdapter = new MyAdapter();
		threadContentLV.setAdapter(myAdapter);
		threadContentLV.setOnItemClickListener(this);
	}

	private void loadThread() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("start", pageNumber);
		HuSaHttp.getInstance().post("http://app.forum.example/app/thread/mycollectionlist", params, false, new HusaHttpCallBack(getActivity()) {

			@Override
			public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
				super.onSuccesHusa(jsonObject);
				// Both swipe indicators are stopped before any parsing, so they clear even if a
				// JSONException is thrown further down.
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
				KJLoger.log(TAG, "============" + jsonObject);
				JSONObject data = jsonObject.getJSONObject("data");
				pageMaxNumber = data.getInt("pages");
				totalSize = data.getInt("totalSize");
				// The empty text follows the server's page count, not the length of this page's
				// list.
				if (pageMaxNumber == 0) {
					nothingTV.setVisibility(View.VISIBLE);
				} else {
					nothingTV.setVisibility(View.GONE);
				}
				// A missing or null "list" leaves the adapter as it was. Otherwise the current
				// pageNumber decides between replacing and appending.
				if (!data.isNull("list")) {
					JSONArray jsonArray = data.getJSONArray("list");
					myAdapter.setJsonArray(jsonArray, pageNumber);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "============" + strMsg);
				// Undoes the increment from onLoadMore so the same page is asked for again. For
				// example, page 3 fails, pageNumber goes back to 2, and the next load-more
				// requests 3 again. A failed refresh stays at 1.
				if (pageNumber > 1) {
					pageNumber--;
				}
				superSwipeRefreshLayoutRL.setLoadMore(false);
				superSwipeRefreshLayoutRL.setRefreshing(false);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The row object comes from MyAdapter.getItem. The detail screen gets the thread id,
			// the whole row as a JSON string and the thread name.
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
		pageNumber = 1;
		loadThread();
	}

	@Override
	public void onLoadMore() {
		pageNumber++;
		loadThread();
	}

	@Override
	public boolean onPushEnable() {
		// True when nothing is stored or when pageNumber has gone past the last page. For example,
		// with pageNumber 4 and pageMaxNumber 3 it is true; with pageNumber 2 it is false unless
		// totalSize is 0.
		return totalSize == 0 || pageNumber > pageMaxNumber;
	}

	@Override
	public boolean isLoadMore() {
		// True only while a further page exists. For example, pageNumber 2 with pageMaxNumber 3
		// gives true, and pageNumber 3 gives false.
		return (pageNumber + 1) <= pageMaxNumber;
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * The rows from every page loaded so far, in order. setJsonArray replaces it on page 1 and
		 * appends to it on later pages.
		 */
		private JSONArray list = new JSONArray();

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = list.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the row's position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject jsonObject = (JSONObject) list.get(position);
				JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
				// a row without a member id is skipped via the JSONException below
				JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
				memberInfo.getString("id");
				ViewHolder holder = null;
				JSONArray imageList = null;
				// The screen width is used only by the three-image layout to size its pictures.
				int width = ScreenTools.instance(getActivity()).getScreenWidth();
				switch (getItemViewType(position)) {
					case 0:
						// A recycled view with no tag is the bare View returned after a JSON
						// error, so it is replaced by a freshly inflated layout instead of being
						// cast to a ViewHolder.
						if (convertView == null || convertView.getTag() == null) {
							holder = new ViewHolder();
							holder.type = 0;
							convertView = View.inflate(getActivity(), R.layout.item_thread_list_my_send, null);
							holder.memoTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_memo));
							holder.nameTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_name));
							holder.browseTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count));
							holder.replyTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count));
							convertView.setTag(holder);
						} else {
							holder = (ViewHolder) convertView.getTag();
						}
						holder.memoTV.setText(threadInfo.getString("memo"));
						holder.nameTV.setText(threadInfo.getString("publishDateStr"));
						holder.browseTV.setText(threadInfo.getString("browseCount"));
						holder.replyTV.setText(threadInfo.getString("replyCount"));
						break;
					case 1:
						if (convertView == null || convertView.getTag() == null) {
							holder = new ViewHolder();
							holder.type = 1;
							convertView = View.inflate(getActivity(), R.layout.item_thread_list_my_send_one_pic, null);
							holder.nameTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_name));
							holder.browseTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count));
							holder.memoTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_memo));
							holder.replyTV = ((TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count));
							holder.picOneIV = ((SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic));
							convertView.setTag(holder);
						} else {
							holder = (ViewHolder) convertView.getTag();
						}
						// Only the first image is shown in this layout, loaded from its url as it
						// comes. A row with two images also lands here.
						HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(holder.picOneIV, threadInfo.getJSONArray("imageList").getString(0));

						holder.nameTV.setText(threadInfo.getString("publishDateStr"));
						holder.browseTV.setText(threadInfo.getString("browseCount"));
						holder.memoTV.setText(threadInfo.getString("memo"));
						holder.replyTV.setText(threadInfo.getString("replyCount"));
						break;
					case 2:
						if (convertView == null || convertView.getTag() == null) {
							holder = new ViewHolder();
							holder.type = 2;
							convertView = View.inflate(getActivity(), R.layout.item_thread_list_my_send_three_pic, null);
							holder.nameTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
							holder.memoTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_memo);
							holder.browseTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);
							holder.replyTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);
							holder.picOneIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_one);
							holder.picTwoIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_two);
							holder.picThreeIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_three);
							convertView.setTag(holder);

						} else {
							holder = (ViewHolder) convertView.getTag();
						}
						imageList = threadInfo.getJSONArray("imageList");
						// Splits the width less 60 pixels into three equal picture widths, each
						// two thirds as high. For example, a width of 1080 gives 340 by 226.
						int space = (width - 60) / 3;
						holder.picOneIV.setLayoutParams(new LinearLayout.LayoutParams(space, space * 2 / 3));
						holder.picTwoIV.setLayoutParams(new LinearLayout.LayoutParams(space, space * 2 / 3));
						holder.picThreeIV.setLayoutParams(new LinearLayout.LayoutParams(space, space * 2 / 3));
						holder.memoTV.setText(threadInfo.getString("memo"));
						SimpleDraweeView[] ivLists = new SimpleDraweeView[]{holder.picOneIV, holder.picTwoIV, holder.picThreeIV};
						// Only the first three images are loaded, since the layout has exactly
						// three picture views.
						for (int i = 0; i < imageList.length(); i++) {
							if (i < 3) {
								HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(ivLists[i], imageList.getString(i));
							}
						}
						// Each picture view carries the whole image list, so picOnClick can open
						// the viewer with every image, whichever picture was tapped.
						holder.picOneIV.setTag(imageList);
						holder.picTwoIV.setTag(imageList);
						holder.picThreeIV.setTag(imageList);
						holder.picOneIV.setOnClickListener(picOnClick);
						holder.picTwoIV.setOnClickListener(picOnClick);
						holder.picThreeIV.setOnClickListener(picOnClick);
						holder.nameTV.setText(threadInfo.getString("publishDateStr"));
						holder.browseTV.setText(threadInfo.getString("browseCount"));
						holder.replyTV.setText(threadInfo.getString("replyCount"));
						break;
				}
				if (!"Yes".equals(threadInfo.getString("hotStatus"))
						&& !"Yes".equals(threadInfo.getString("fineStatus"))
						&& "Yes".equals(threadInfo.getString("topStatus"))) {
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A row that fails to parse still needs a non-null view. A new blank View is used
				// when there is nothing to recycle; otherwise the recycled view is returned as it
				// is.
				if (convertView == null) {
					convertView = new View(getActivity());
				}
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the values getItemViewType returns (0, 1 and 2), so that ListView
			// recycles views only within the same layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 for a missing or empty image list, 1 for one or two images, 2 for three or more.
			// For example, an imageList of length 2 gives 1. An empty adapter, or a parse error,
			// falls back to 0.
			int type = 0;
			try {
				if (list != null && list.length() > 0) {
					JSONObject threadInfo = ((JSONObject) list.get(position)).getJSONObject("threadInfo");
					if (threadInfo.isNull("imageList") || threadInfo.getJSONArray("imageList").length() == 0) {
						type = 0;
					} else {
						if (threadInfo.getJSONArray("imageList").length() == 1) {
							type = 1;
						} else if (threadInfo.getJSONArray("imageList").length() >= 3) {
							type = 2;
						} else {
							type = 1;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return type;
		}

		private void setJsonArray(JSONArray jsonArray, int pageNumber) {
			try {
				if (jsonArray != null) {
					// Page 1 starts a new array, dropping the old rows. Later pages are added at
					// the end, one by one. notifyDataSetChanged runs even when jsonArray is null.
					if (pageNumber == 1) {
						list = new JSONArray();
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						list.put(list.length(), jsonArray.getJSONObject(i));
					}
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class ViewHolder {
		private SimpleDraweeView picOneIV;
		private SimpleDraweeView picTwoIV;
		private SimpleDraweeView picThreeIV;
		private int type;
		private TextView nameTV;
		private TextView memoTV;
		private TextView browseTV;
		private TextView replyTV;
	}

	/**
	 * Reads the image list that getView stored as the view's tag. A null or empty list does
	 * nothing; otherwise the list is passed to the photo viewer as a JSON string.
	 */
	private View.OnClickListener picOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONArray imageList = (JSONArray) v.getTag();
			if (imageList != null && imageList.length() > 0) {
				Intent i = new Intent(getActivity(), PhotoLookActivity.class);
				i.putExtra("imageList", imageList.toString());
				startActivity(i);
			}
		}
	};
}
