/*
 * Lists reply and mention messages in a pull-to-refresh list fetched page by page from the server.
 * Pulling down reloads page 1 and stamps the current time as the last-updated label. Pulling up
 * loads the next page until pageMaxNumber is reached; otherwise it ends the refresh and shows a
 * toast. The adapter receives iThreadHF, through which a row asks to reply to a thread: logged-in
 * users get a reply popup, others the login popup. Tapping a row opens the thread's detail screen.
 */
package com.dralaria.husa.fragment.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.MessageCoreActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.adapter.HfMessageBaseAdapter;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.listener.IThreadHF;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.ui.ThreadPublishPopWindow;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class HfMessageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "com.dralaria.husa.fragment.message.HfMessageFragment";
	@BindView(id = R.id.prl_messag_hf_content)
	private PullToRefreshListView messageContentPRL;
	private HfMessageBaseAdapter mHfMessageBaseAdapter;
	// 页码
	private int pageNumber = 1;
	// 总页数
	private int pageMaxNumber = 1;
	// 回复 popu
	private ThreadPublishPopWindow threadPublishPopWindow;
	/**
	 * Created in initWidget and shown by iThreadHF when the user is not logged in, so initWidget
	 * must have run before a reply is requested.
	 */
	private LoginPopWindow loginPopWindow;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_message_hf, container,
				false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		// iThreadHF is a field initializer, so it already exists here. initWidget hands this
		// adapter to the list, so initData has to run before it.
		mHfMessageBaseAdapter = new HfMessageBaseAdapter(getActivity(),iThreadHF);
		initPullToRefresh();
		loadHfMessage();
	}

	/**
	 * 加载回复与@我
	 */
	private void loadHfMessage() {
		HuSaHttpParams params = new HuSaHttpParams(getActivity());
		params.put("start", pageNumber);
		http.post("http://203.0.113.10/app/message/bbslist", params,false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "===============" + t);
				// The refresh indicator ends before parsing, so it also stops when the reply is
				// malformed.
				messageContentPRL.onRefreshComplete();
				try {
					JSONObject jsonObject = new JSONObject(t);
					if ("000000".equals(jsonObject
							.getString("code"))) {
						JSONObject data = jsonObject.getJSONObject("data");
						pageMaxNumber = data.getInt("pages");
						// A null list on page 1 clears the adapter with an empty array; on later
						// pages the existing rows stay. Any other code or bad JSON changes nothing
						// and shows no message.
						if (!data.isNull("list")) {
							mHfMessageBaseAdapter.setMessageDataList(
									data.getJSONArray("list"),pageNumber);
						} else if (pageNumber == 1) {
							mHfMessageBaseAdapter.setMessageDataList(new JSONArray(), 1);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Undoes the increment from a pull-up so the same page is retried; for example, a
				// failed page 3 sets pageNumber back to 2. Page 1 stays at 1.
				if (pageNumber > 1) {
					pageNumber--;
				}
				messageContentPRL.onRefreshComplete();
				KJLoger.log(TAG, "===============" + strMsg);
			}
		});
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		messageContentPRL.setAdapter(mHfMessageBaseAdapter);
		 loginPopWindow = new LoginPopWindow(getActivity());
		messageContentPRL.setOnItemClickListener(this);
		messageContentPRL.setOnItemClickListener(this);
	}

	/**
	 * 初始化下啦刷新视图
	 */
	private void initPullToRefresh() {
		// The host activity must be a MessageCoreActivity, or this cast throws ClassCastException;
		// its handler runs the delayed end of refresh below.
		final MessageCoreActivity messageCoreActivity = (MessageCoreActivity) getActivity();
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
						pageNumber = 1;
						loadHfMessage();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: with pageMaxNumber 3, pages 1 and 2 each advance one step. At
						// page 3 no request is sent, and after 200 ms the refresh ends with a
						// toast.
						if (pageNumber < pageMaxNumber) {
							pageNumber++;
							loadHfMessage();
						} else {
							(messageCoreActivity).handler.postDelayed(
									new Runnable() {

										@Override
										public void run() {
											messageContentPRL
													.onRefreshComplete();
											Toast.makeText(getActivity(),
													"没有新的数据了",
													Toast.LENGTH_SHORT).show();
										}
									}, 200);
						}
					}
				});

	}

	/**
	 * The adapter calls showThreadPublish with a thread id; each call builds a new reply popup
	 * anchored at the bottom of the list.
	 */
	private IThreadHF iThreadHF=new IThreadHF() {
		
		@Override
		public void showThreadPublish(String threadId) {
			// 判断登录
			if (isLogin) {
				threadPublishPopWindow = new ThreadPublishPopWindow(
						getActivity(), threadId);
				threadPublishPopWindow.showAtLocation(
						messageContentPRL, Gravity.BOTTOM, 0, 0);
			}else{
				loginPopWindow.showAtLocation(messageContentPRL, Gravity.LEFT, 0, 0);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i,long l) {
		try {
			JSONObject jsonObject = (JSONObject) adapterView.getItemAtPosition(i);
			// Opens TzDetailActivity with threadInfo.id as the id extra; if either is missing, the
			// JSONException is printed and nothing opens.
			JSONObject jsonObject_tzInfo = jsonObject.getJSONObject("threadInfo");
			Intent intent = new Intent(getActivity(), TzDetailActivity.class);
			intent.putExtra("id", jsonObject_tzInfo.getString("id"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

}
