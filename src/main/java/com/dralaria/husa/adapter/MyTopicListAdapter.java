/*
 * Lists the user's followed topics from a JSONArray, followed by one extra trailing row that uses
 * a separate footer layout. setJsonArray replaces or appends pages, getCount adds one for the
 * footer, and getView binds each topic's icon, name and thread count. requestTopicGz posts a
 * follow-status change, and when HusaHttpCallBack calls onSuccesHusa it asks the UpdataList owner
 * to reload. The constructor casts the context to Activity for the LoginPopWindow, so callers must
 * pass an Activity.
 */
package com.dralaria.husa.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class MyTopicListAdapter extends BaseAdapter {
	private String TAG = "com.dralaria.husa.adapter.TopicListBaseAdapter";
	private JSONArray jsonArray = new JSONArray();
	private Context mContext;
	private boolean isLogin = false;
	private LoginPopWindow mLoginPopWindow;
	private UpdataList mUpdataList;

	public MyTopicListAdapter(Context mContext, UpdataList updataList) {
		mUpdataList = updataList;
		this.mContext = mContext;
		// Read only once here, so later login changes are not reflected.
		isLogin = PreferenceHelper.readBoolean(mContext, "husa_config", "is_login", false);
		mLoginPopWindow = new LoginPopWindow((Activity) mContext);
	}

	/**
	 * A pageSize of 1 clears the list before appending; any other value appends. A null array adds
	 * nothing but still notifies.
	 */
	public void setJsonArray(JSONArray jsonArray, int pageSize) {
		try {
			if (jsonArray != null) {
				if (pageSize == 1) {
					this.jsonArray = new JSONArray();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					this.jsonArray.put(this.jsonArray.length(), jsonArray.getJSONObject(i));
				}
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getCount() {
		KJLoger.log(TAG, "============" + jsonArray.length() + "1");
		// One extra row for the footer, e.g. 5 topics give 6 rows with the footer at index 5.
		return jsonArray.length() + 1;
	}

	@Override
	public Object getItem(int i) {
		JSONObject jsonObject = null;
		try {
			// At the footer index this lookup throws, and null is returned.
			jsonObject = jsonArray.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// The footer is inflated anew on each call and carries no tag.
		if (jsonArray.length() == i) {
			view = View.inflate(mContext, R.layout.fool_add_my_topic, null);
		} else {
			ViewHolder holder;
			// A null tag marks a recycled footer view, which cannot serve as a topic row, so a new
			// row is inflated instead.
			if (view == null || view.getTag() == null) {
				holder = new ViewHolder();
				view = View.inflate(mContext, R.layout.item_topic_list, null);
				holder.iconIV = (SimpleDraweeView) view.findViewById(R.id.iv_item_topic_list_icon);
				holder.titleTV = (TextView) view.findViewById(R.id.tv_item_topic_list_title);
				holder.tzTV = (TextView) view.findViewById(R.id.tv_item_topic_list_tz);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {
				JSONObject topicInfo = jsonArray.getJSONObject(i).getJSONObject("topicInfo");
				HuSaUtils.getInstance(mContext).useFrescoLoadImage2View(holder.iconIV, topicInfo.getString("icon"));
				holder.titleTV.setText(topicInfo.getString("name"));
				holder.tzTV.setText(String.format("帖子：%s", topicInfo.getString("threadCount")));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;

	}

	private class ViewHolder {
		private SimpleDraweeView iconIV;

		private TextView titleTV;
		private TextView tzTV;
	}

	private void requestTopicGz(JSONObject jsonObject, final int pos, final boolean isGz) {
		try {
			JSONObject topicInfo = jsonObject.getJSONObject("topicInfo");
			HuSaHttpParams params = new HuSaHttpParams(mContext);
			params.put("id", topicInfo.getString("id"));
			params.put("av", HuSaUtils.getInstance(mContext).getVersion());
			// isGz true sends NoFollow; false sends Followed.
			params.put("followStatus", isGz ? "NoFollow" : "Followed");
			HuSaHttp.getInstance().post("http://app.shopreview.example/app/topic/follow", params, false, new HusaHttpCallBack(mContext) {

				@Override
				public void onSuccesHusa(JSONObject result) throws JSONException {
					// Asks the owner to reload the list after the change.
					mUpdataList.upData();
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					KJLoger.log(TAG, "=================" + t);
					try {
						JSONObject jsonObject = new JSONObject(t);
						String code = jsonObject.getString("code");
						// Any other code, or a body that fails to parse, shows the network error
						// toast.
						if (!"000000".equals(code)) {
							KJLoger.log(TAG, "=================");
							Toast.makeText(mContext, mContext.getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mContext, mContext.getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
					Toast.makeText(mContext, mContext.getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by the list's owner so that it can reload data after a follow change.
	 */
	public interface UpdataList {
		public void upData();
	}
}
