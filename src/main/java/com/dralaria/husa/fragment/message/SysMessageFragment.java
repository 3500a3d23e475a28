/*
 * Lists system messages in a pull-to-refresh list loaded page by page from the server, sending
 * messageType with each request. Pulling down resets to page 1 and stamps the time as the
 * last-updated label. Pulling up requests the next page while pageNumber is below pageMaxNumber;
 * otherwise it just ends the refresh with a toast. pageNumber and pageMaxNumber are shared between
 * the listeners and the network callbacks.
 */
package com.dralaria.husa.fragment.message;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.MessageCoreActivity;
import com.dralaria.husa.adapter.SysMessageBaseAdapter;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class SysMessageFragment extends BaseFragment {

	private static final String TAG = "com.dralaria.husa.fragment.message.SysMessageFragment";
	@BindView(id = R.id.prl_messag_sys_content)
	private PullToRefreshListView messageContentPRL;
	// 页码
	private int pageNumber = 1;
	// 总页数
	private int pageMaxNumber = 1;
	/**
	 * Created in initData and attached in initWidget, so initData has to run first.
	 */
	private SysMessageBaseAdapter mSysMessageBaseAdapter;
	// 系统消息
	private String messageType = "System";

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_message_sys, container,false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		mSysMessageBaseAdapter = new SysMessageBaseAdapter(getActivity());
		initPullToRefresh();
		loadSysMsgData();
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		messageContentPRL.setAdapter(mSysMessageBaseAdapter);
	}

	/**
	 * 初始化下啦刷新视图
	 */
	private void initPullToRefresh() {
		messageContentPRL
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 更新下面时间
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// A pull-down always restarts from page 1, whatever page was reached
						// before.
						pageNumber = 1;
						loadSysMsgData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: at page 2 of 3, page 3 is loaded. At page 3 of 3, the view
						// itself ends the refresh after 200 ms through postDelayed and shows a
						// toast.
						if (pageNumber < pageMaxNumber) {
							pageNumber++;
							loadSysMsgData();
						} else {
							messageContentPRL.postDelayed(new Runnable() {

								@Override
								public void run() {
									messageContentPRL.onRefreshComplete();
									Toast.makeText(getActivity(), "没有新的数据了",
											Toast.LENGTH_SHORT).show();
								}
							}, 200);
						}
					}
				});
	}

	/**
	 * 加载系统消息数据
	 */
	private void loadSysMsgData() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("start", pageNumber);
		params.put("messageType", messageType);
		KJLoger.log(TAG, "=============="+params.getUrlParams().toString());
		http.post("http://203.0.113.10/app/message/list", params,new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// Ending the refresh first means it also stops on a non-success code or malformed
				// JSON.
				messageContentPRL.onRefreshComplete();
				KJLoger.log(TAG, "=============="+t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					if ("000000".equals(jsonObject
							.getString("code"))) {
						JSONObject data = jsonObject.getJSONObject("data");
						// A success reply must carry both pages and list. If list is missing, the
						// JSONException is printed and the adapter keeps its rows, though
						// pageMaxNumber has already been updated.
						pageMaxNumber = data.getInt("pages");
						JSONArray sysList = data.getJSONArray("list");
						mSysMessageBaseAdapter.setJsonArray(sysList,pageNumber);
					}else{
						// Only a non-success code shows the network error toast; JSON errors are
						// printed silently.
						Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				messageContentPRL.onRefreshComplete();
				// Rolls back a pull-up's increment so the same page is tried again next time; page
				// 1 is left as it is.
				if (pageNumber > 1) {
					pageNumber--;
				}
				KJLoger.log(TAG, "==============" + strMsg);
			}
		});
	}

}
