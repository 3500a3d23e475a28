/*
 * Shows a paged list of replies for one enterprise, whose id comes from the fragment arguments
 * under "id", and opens a reply's detail page on tap. Each fetch posts the enterprise id and a
 * page number to the reply list endpoint. The success callback stores the page count and total,
 * hands the rows to EvaluateMoreAdapter, and switches between the list and an empty-state text.
 * Pull-to-refresh and an HskEvaluateDataUpBean event both reload from page 1, while load-more
 * advances one page. initData must run before initWidget, because initWidget attaches the adapter
 * that initData creates.
 */
package com.dralaria.husa.fragment.hsh;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.life.ShopReplyListPageActivity;
import com.dralaria.husa.adapter.EvaluateMoreAdapter;
import com.dralaria.husa.bean.HskEvaluateDataUpBean;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 全部评论更多
 */
public class EvaluateMoreTotalFragment extends BaseHusaFragment implements
		AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

	private String enterpriseId;

	private ListView listLV;
	private EvaluateMoreAdapter myAdapter;
	/**
	 * Sent as "start". It stays 0 for the first load from onCreateView and becomes 1 on refresh or
	 * on an update event.
	 */
	private int pageNumber = 0;
	/**
	 * Page count from the last successful response; compared with pageNumber to decide whether
	 * more pages exist.
	 */
	private int pageMaxNumber = 0;

	private String TAG = "com.dralaria.husa.fragment.hsh.EvaluateMoreTotalFragment";

	private TextView nothingTV;
	private int totalSize = 0;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_eva_more_total,
				container, false);

		listLV = (ListView) view.findViewById(R.id.lv_eva_more_list);
		nothingTV = (TextView) view.findViewById(R.id.tv_mission_nothing);
		initSwipe(view, this);
		initData();
		initWidget();

		return view;
	}

	protected void initData() {
		// EventBus throws if the same subscriber registers twice, hence the check; the matching
		// unregister is in onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		enterpriseId = getArguments().getString("id");
		loadData();
		myAdapter = new EvaluateMoreAdapter(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEventMainThread(HskEvaluateDataUpBean data) {
		pageNumber = 1;
		loadData();
	}

	protected void initWidget() {
		listLV.setAdapter(myAdapter);
		listLV.setOnItemClickListener(this);
	}

	private void loadData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("enterpriseId", enterpriseId);
		params.put("start", pageNumber);
		HuSaHttp.getInstance().post("http://api.example/app/shangjia/shangjia_reply/list", params, false,
				new HusaHttpCallBack(getActivity()) {
					@Override
					public void onSuccesHusa(JSONObject jsonObject)
							throws JSONException {
						super.onSuccesHusa(jsonObject);
						JSONObject js = jsonObject.getJSONObject("data");
						superSwipeRefreshLayoutRL.setLoadMore(false);
						superSwipeRefreshLayoutRL.setRefreshing(false);
						KJLoger.log(TAG, "========" + jsonObject);
						pageMaxNumber = js.getInt("pages");
						totalSize = js.getInt("totalSize");

						if (!js.isNull("list")) {
							JSONArray ar = js.getJSONArray("list");
							// The current page number is passed along with the rows. When "list"
							// is null, the adapter keeps its current rows.
							myAdapter.setData(ar, pageNumber);
						}

						if (totalSize > 0) {
							nothingTV.setVisibility(View.GONE);
							listLV.setVisibility(View.VISIBLE);
						} else {
							nothingTV.setVisibility(View.VISIBLE);
							listLV.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						// Undoes the increment made by onLoadMore, so the next load-more asks for
						// the same page again. Page 1 is never lowered.
						if (pageNumber > 1) {
							pageNumber--;
						}
						superSwipeRefreshLayoutRL.setLoadMore(false);
						superSwipeRefreshLayoutRL.setRefreshing(false);

						Toast.makeText(getActivity(), strMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		try {
			// Adapter items are the JSONObjects of the response list. A row without replyInfo.id
			// throws JSONException, which is printed, and no page opens.
			JSONObject obj = (JSONObject) parent.getItemAtPosition(position);
			String id = obj.getJSONObject("replyInfo").getString("id");
			goReplytListPage(id, obj);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void goReplytListPage(String id, JSONObject obj) {
		Intent intent = new Intent(getActivity(), ShopReplyListPageActivity.class);
		intent.putExtra("replyId", id);
		intent.putExtra("replyInfo", obj.toString());
		startActivity(intent);
	}

	@Override
	public boolean onPushEnable() {
		// True when there is nothing to show or the counter has passed the last page, e.g.
		// totalSize 0, or pageNumber 4 with pages 3.
		return totalSize == 0 || pageNumber > pageMaxNumber;
	}

	@Override
	public boolean isLoadMore() {
		// With pages 3, another page is offered at page 2 but not at page 3.
		return pageNumber + 1 <= pageMaxNumber;
	}

	@Override
	public void onRefresh() {
		pageNumber = 1;
		loadData();
	}

	@Override
	public void onLoadMore() {
		pageNumber++;
		loadData();
	}
}
