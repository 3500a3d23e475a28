/*
 * Shows every thread of one topic in a pull-to-refresh list, fetched page by page from the plain
 * thread list path. initData reads the topic id from the arguments, installs the pull handlers and
 * asks for page 1. Pull-down resets page_number to 1 and pull-up advances it while pages remain;
 * both then call loadTopicData, whose callback passes the page's rows to the adapter and stores
 * the server's page count. page_number and page_max_number are shared between those handlers and
 * the callback. Tapping a row opens that thread's detail screen.
 */
package com.dralaria.husa.fragment.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.hsk.TopicDetailActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.adapter.ThreadHotBaseAdapter;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class TzTopicDetailFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private String TAG = TzTopicDetailFragment.class.getName();
	private ThreadHotBaseAdapter mThreadHotBaseAdapter;
	@BindView(id = R.id.prl_topic_detail_thread_hot)
	private PullToRefreshListView mThreadHotListPRL;
	/**
	 * Read from the husa_config preferences in initData, each falling back to an empty string.
	 */
	private String token, uid;
	/**
	 * 1-based page for the next request; pull-up raises it, pull-down resets it, and a failed load
	 * lowers it back.
	 */
	private int page_number = 1;
	/**
	 * Page count from the latest successful response; the initial 1 makes an early pull-up report
	 * no more data rather than ask for page 2.
	 */
	private int page_max_number = 1;
	private JSONArray threadHotListJsonArray = new JSONArray();
	private String topicId;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_topic_detail_hot,
				container, false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		mThreadHotBaseAdapter = new ThreadHotBaseAdapter(getActivity());
		token = PreferenceHelper.readString(getActivity(), "husa_config",
				"login_token", "");
		uid = PreferenceHelper.readString(getActivity(), "husa_config",
				"user_uid", "");

		Bundle bundle = this.getArguments();
		// Arguments are required here: without a bundle this line throws, and without the key
		// topicId becomes null.
		topicId = bundle.getString("topicId");
		
		initPullToRefresh();
		// Asks for page 1 at once, so the list fills without a pull.
		loadTopicData();
	}

	private void initPullToRefresh() {
		// Casting means the fragment only works inside a TopicDetailActivity, whose handler and
		// toast cover the end-of-list case.
		final TopicDetailActivity topicDetailActivity = (TopicDetailActivity) getActivity();
		mThreadHotListPRL
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Any pull-down starts over from page 1.
						page_number = 1;
						loadTopicData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: on page 1 of 4 this asks for page 2; on page 4 of 4 it goes to
						// the else branch.
						if (page_number < page_max_number) {
							page_number++;
							loadTopicData();
						} else {
							// With no request to finish the pull, the indicator is stopped and the
							// toast shown from a runnable posted 200 ms later on the activity's
							// handler.
							topicDetailActivity.handler.postDelayed(
									new Runnable() {

										@Override
										public void run() {
											mThreadHotListPRL
													.onRefreshComplete();
											topicDetailActivity
													.showToast("没有新的数据了。");
										}
									}, 200);
						}
					}

				});
	}

	/**
	 * 加载帖子列表
	 * 
	 */
	private void loadTopicData() {
		HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
		prarms.put("name", "");
		// The page number itself is sent as start.
		prarms.put("start", page_number);
		prarms.put("topicId", topicId);
		KJLoger.log(TAG, "=============" + prarms.getUrlParams().toString());
		// page_number is read when the reply comes back, so a pull made while this request is
		// running affects which page is recorded or rolled back.
		http.post("http://203.0.113.10/app/thread/list", prarms, false,
				new HttpCallBack() {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						// Ending the indicator first keeps it from spinning when parsing fails.
						mThreadHotListPRL.onRefreshComplete();
						KJLoger.log(TAG, "=============" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							// Any code other than this literal is handled like a failed request.
							if ("000000".equals(jsonObject.getString("code"))) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								// Only the latest page is kept here.
								threadHotListJsonArray = data
										.getJSONArray("list");
								// A missing pages field throws into the catch below after the list
								// field has already been replaced.
								page_max_number = data.getInt("pages");
								// Passes the page number along with the rows, and the adapter
								// decides what the list displays.
								mThreadHotBaseAdapter.setJsonArray(
										threadHotListJsonArray, page_number);
								mThreadHotListPRL.onRefreshComplete();
							} else {
								// Reverts the pull-up increment so a retry fetches the same page:
								// a failed page 2 leaves page_number at 1, and page 1 is never
								// lowered.
								if (page_number > 1) page_number--;
								Toast.makeText(getActivity(),
										getString(R.string.str_net_erro),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (page_number > 1) page_number--;
							Toast.makeText(getActivity(),
									getString(R.string.str_net_erro),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						// Transport failures end the indicator, roll back the page and show the
						// same message as a rejected reply.
						mThreadHotListPRL.onRefreshComplete();
						KJLoger.log(TAG, "========" + strMsg);
						if (page_number > 1) page_number--;
						Toast.makeText(getActivity(),
								getString(R.string.str_net_erro),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		mThreadHotListPRL.setAdapter(mThreadHotBaseAdapter);
		mThreadHotListPRL.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		try {
			// Clicked positions run one ahead of the adapter, so position 1 maps to item 0.
			JSONObject jsonObject = (JSONObject) mThreadHotBaseAdapter
					.getItem(position - 1);
			// Only threadInfo is needed here; a row without it throws and nothing opens.
			String tzId = jsonObject.getJSONObject("threadInfo").getString(
					"id");
			Intent intent = new Intent(getActivity(), TzDetailActivity.class);
			intent.putExtra("id", tzId);
			// Sends the complete row as JSON text along with the thread id.
			intent.putExtra("content", jsonObject.toString());
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
