/*
 * Shows the logged-in user's own topics in a list that loads page by page from the server, with a
 * footer row that opens the topic list page. When a scroll stops with the footer as the last
 * visible row, the next page loads until the server's page count is passed. Returning from the
 * footer's page, or a call from the adapter, resets to page 1 and reloads. page_number,
 * page_max_number and isLastRow are shared by the scroll listener, the loader and the network
 * callbacks. Tapping a topic opens its detail screen.
 */
package com.dralaria.husa.fragment.hsk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.hsk.TopicDetailActivity;
import com.dralaria.husa.activity.hsk.TopicListPageActivity;
import com.dralaria.husa.adapter.TopicListBaseAdapter;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class MyHtFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		TopicListBaseAdapter.UpdataList {

	@BindView(id = R.id.prl_hsk_hot_content)
	private ListView myHtLV;
	/**
	 * Current page, sent as start; it begins at 1 and is set back to 1 before every full reload.
	 */
	private int page_number = 1;
	/**
	 * Total page count from the pages field of the last successful reply; paging stops once
	 * page_number goes past it.
	 */
	private int page_max_number = 1;
	/**
	 * Cleared once paging passes the last page, so later idle scrolls neither load nor show a
	 * toast; every reset sets it back to true.
	 */
	private boolean isLastRow = true;
	private TopicListBaseAdapter mTopicListBaseAdapter;
	private String TAG = "com.dralaria.husa.fragment.hsk.MyHtFragment";

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_hsk_hot_tz, container,
				false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		// 如果登录成功则加载
		if (isLogin) {
			loadTopicData();
		}

	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		initHtLv();
	}

	/**
	 * 初始化主题内容
	 */
	private void initHtLv() {
		// The adapter gets this fragment so it can call upData to reload from page 1.
		mTopicListBaseAdapter = new TopicListBaseAdapter(getActivity(), this);
		myHtLV.setOnItemClickListener(this);
		initListViewFoot();
		myHtLV.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * 最后一个可见的item
			 */
			private int visibleLastIndex;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// lastIndex equals the adapter's item count, which is the list position of the
				// footer row. Example: 10 topics fill positions 0 to 9, so the footer sits at 10
				// and loading starts only when the scroll stops with position 10 as the last
				// visible row.
				int itemsLastIndex = mTopicListBaseAdapter.getCount() - 1;
				int lastIndex = itemsLastIndex + 1;
				if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex) {
					// The page is incremented before the bound check, so past the last page it
					// stays one above page_max_number, and isLastRow going false stops later
					// attempts.
					page_number++;
					if (page_number <= page_max_number) {
						loadTopicData();
					} else {
						isLastRow = false;
						Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onScroll(AbsListView paramAbsListView,
								 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Position of the last visible row, footer included; onScrollStateChanged compares
				// it when the scroll stops.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
	}

	/**
	 * 初始化listviewfooter
	 */
	private void initListViewFoot() {
		// 添加listview 底部 添加主题
		final View view = View.inflate(getActivity(), R.layout.fool_add_my_topic, null);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),
						TopicListPageActivity.class);
				// Request code 102 is the one onActivityResult matches to trigger a reload.
				startActivityForResult(intent, 102);
			}
		});
		// The footer is added before the adapter is set on the list.
		myHtLV.addFooterView(view);
		myHtLV.setAdapter(mTopicListBaseAdapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		KJLoger.log(TAG, "==============onActivityResult===");
		switch (requestCode) {
		case 102:
			// Any result for 102, whatever resultCode says, reloads from page 1 when logged in.
			if (isLogin) {
				page_number = 1;
				isLastRow = true;
				loadTopicData();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 加载主题
	 */
	private void loadTopicData() {
		HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
		prarms.put("name", "");
		prarms.put("start", page_number);
		// Records the page this request asked for, so onFailure rolls back only if page_number has
		// not changed since.
		final int requestedPage = page_number;
		KJLoger.log(TAG, "============="+prarms.getUrlParams().toString());
		http.post("http://203.0.113.10/app/topic/mylist", prarms, false,new HttpCallBack() {

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG, "============="+t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							if ("000000".equals(jsonObject.getString("code"))) {
								JSONObject data = jsonObject.getJSONObject("data");
								JSONArray topicListJsonArray = data.getJSONArray("list");
								page_max_number = data.getInt("pages");
								// The adapter receives page_number as it stands when the reply
								// arrives, together with the new rows.
								mTopicListBaseAdapter.setJsonArray(topicListJsonArray,page_number);
							}else{
								Toast.makeText(
										getActivity(),
										getString(R.string.str_net_erro),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						KJLoger.log(TAG, "========"+strMsg);
						// Steps back one page so the next scroll retries it; for example, a failed
						// page 3 returns page_number to 2. Page 1, and a page changed by a reset
						// in the meantime, are left alone.
						if (page_number == requestedPage && requestedPage > 1) {
							page_number = requestedPage - 1;
						}
						Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i,
			long l) {
		try {
			// Items are JSONObjects; a missing topicInfo or id throws JSONException, which is only
			// printed, and nothing opens.
			JSONObject jsonObject = (JSONObject) adapterView.getItemAtPosition(i);
			KJLoger.log(TAG, "================"+jsonObject.toString());
			String topicId = jsonObject.getJSONObject("topicInfo").getString("id");
			// 打开主题详情
			Intent intent = new Intent(getActivity(),
					TopicDetailActivity.class);
			intent.putExtra("id", topicId);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void upData() {
		// Called by the adapter. It performs the same reset as a return from the footer's page,
		// without the login check.
		page_number = 1;
		isLastRow = true;
		loadTopicData();
	}

}
