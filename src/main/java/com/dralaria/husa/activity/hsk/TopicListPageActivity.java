/*
 * Shows a paged, pull-to-refresh list of topics and opens TopicDetailActivity for a tapped one.
 * page_number is the page requested as "start"; pulling down resets it to 1, and pulling up
 * increases it until it reaches the "pages" count from the last response. Each response's list and
 * page number go to the adapter. The adapter can call upData to reload from page 1, and leaving by
 * the back button or back key sets result 102.
 */
package com.dralaria.husa.activity.hsk;

import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.adapter.TopicListBaseAdapter;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * @ClassName: TopicListPageActivity 首页话题 */

public class TopicListPageActivity extends BaseActivity implements AdapterView.OnItemClickListener, TopicListBaseAdapter.UpdataList {

	private String TAG = TopicListPageActivity.class.getName();

	// 话题列表
	@BindView(id = R.id.prl_topic_list_page_syht)
	private PullToRefreshListView topicPRL;

	
	/**
	 * Created in initData; initWidget hands this field to the list, so it must be assigned before
	 * initWidget runs.
	 */
	private TopicListBaseAdapter mTopicListBaseAdapter;
	private String token;
	private String uid;

	private Handler handler = new Handler();
	
	/**
	 * The 1-based page to request; it is rolled back when a request for a later page fails.
	 */
	private int page_number=1;
	private int page_max_number=1;
	/**
	 * Holds only the most recent page's list; the page number goes with it to the adapter.
	 */
	private JSONArray topicListJsonArray=new JSONArray();

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_topic_list_page);
	}

	@Override
	public void initWidget() {
		super.initWidget();

		titleTV.setText(getString(R.string.str_topic_list));
		rightTV.setVisibility(View.GONE);
		topicPRL.setAdapter(mTopicListBaseAdapter);
		topicPRL.setOnItemClickListener(this);
	}

	@Override
	public void initData() {
		super.initData();

		token=PreferenceHelper.readString(this, "husa_config", "login_token", "");
		uid=PreferenceHelper.readString(this, "husa_config", "user_uid", "");
		
		mTopicListBaseAdapter=new TopicListBaseAdapter(this,this);
		
		initPullToRefresh();
		
		loadTopicData();
	}

	/**
	* <p>Title: loadTopicData</p> 
	* <p>Description: 加载首页话题列表</p> 
	 */
	private void loadTopicData() {
		 HuSaHttpParams prarms=new HuSaHttpParams(this);
		   // An empty name asks for the list without a name filter.
		   prarms.put("name", "");
			prarms.put("start", page_number);
			
			KJLoger.log(TAG, "============="+prarms.getUrlParams().toString());
		   http.post("http://203.0.113.10/app/topic/list", prarms,false,new HttpCallBack() {			
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					// The refresh indicator is stopped on every response, including non-success
					// codes and parse errors.
					topicPRL.onRefreshComplete();
					JSONObject jsonObject;
					try {
						KJLoger.log(TAG, "=============" + response);
						jsonObject=new JSONObject(response);
						if ("000000".equals(jsonObject.getString("code"))) {
							JSONObject data=jsonObject.getJSONObject("data");
							topicListJsonArray=data.getJSONArray("list");
							page_max_number=data.getInt("pages");
							mTopicListBaseAdapter.setJsonArray(topicListJsonArray, page_number);
							topicPRL.onRefreshComplete();
						} else {
							showToast(getString(R.string.str_net_erro));
						}
					} catch (JSONException e) {
						// On a parse error the page is rolled back so the next pull-up asks for
						// the same page again; page 1 is never decremented. Example: page 3 fails,
						// page_number returns to 2, and the next pull-up requests 3 again.
						if (page_number > 1) {
							page_number--;
						}
						e.printStackTrace();
					}				
				}
				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
					topicPRL.onRefreshComplete();
					KJLoger.log(TAG, "========" + strMsg);
					if (page_number > 1) {
						page_number--;
					}
					showToast(getString(R.string.str_net_erro));
				}
			});
	}

	/**
	* <p>Title: initPullToRefresh</p> 
	* <p>Description: 初始化列表控件刷新</p>  
	 */
	private void initPullToRefresh() {
		topicPRL.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {// 下拉刷新 上拉刷新监听
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The pull-down header shows the time of this refresh as its last-updated
						// label.
						String label = DateUtils.formatDateTime(
								TopicListPageActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						page_number = 1;
						loadTopicData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// With page_max_number 3, successive pull-ups request pages 2 and 3; after
						// that only the no-more-data toast appears.
						if (page_number < page_max_number) {
							page_number++;
							loadTopicData();
						} else {
							// The end-of-list toast and refresh completion run after a 200 ms
							// delay rather than inside the callback.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TopicListPageActivity.this, "没有数据可以加载了。", Toast.LENGTH_SHORT).show();
									topicPRL.onRefreshComplete();
								}
							}, 200);
						}
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject jsonObject;
		try {
			// Positions from the list count one header row before the data, so position - 1 gives
			// the adapter index.
			jsonObject = (JSONObject) mTopicListBaseAdapter.getItem(position - 1);
			KJLoger.log(TAG, "================" + jsonObject.toString());
			// The id inside topicInfo is passed as the "id" extra, the key TopicDetailActivity
			// reads.
			String topicId=jsonObject.getJSONObject("topicInfo").getString("id");
			
			// 跳转到话题详情页面
			Intent intent = new Intent(this, TopicDetailActivity.class);
			intent.putExtra("id", topicId);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void widgetClick(View v) {
		switch (v.getId()) {
		// 返回键
		case R.id.iv_title_back:
			// Result 102 is set before the superclass handles the back action.
			setResult(102);
			break;
		default:
			break;
		}
		super.widgetClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(102);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void upData() {
		page_number = 1;
		loadTopicData();
	}

}
