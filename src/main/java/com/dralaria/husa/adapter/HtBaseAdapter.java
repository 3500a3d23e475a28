/*
 * Lists topics from a JSON array whose elements each carry a topicInfo object, and shows its icon,
 * name, memo, follow count and thread count. setJsonArray replaces or extends jsonArray and then
 * refreshes the list. getView binds the element at a position into a recycled row through a
 * ViewHolder stored in the row's tag.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

public class HtBaseAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray jsonArray = new JSONArray();
	private String TAG = "com.dralaria.husa.adapter.HtBaseAdapter";

	public HtBaseAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		// Logs the current size each time the list asks for the count.
		KJLoger.log(TAG, "===================getCount" + jsonArray.length());
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_search_ht, null);
			holder.icIV = (ImageView) convertView
					.findViewById(R.id.iv_item_ht_ic);
			holder.contentTV = (TextView) convertView
					.findViewById(R.id.tv_item_ht_content);
			holder.gzTV = (TextView) convertView
					.findViewById(R.id.tv_item_ht_gz);
			holder.tzTV = (TextView) convertView
					.findViewById(R.id.tv_item_ht_tz);
			holder.titleTV = (TextView) convertView
					.findViewById(R.id.tv_item_ht_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing topicInfo or field stops binding partway, and the row's values are then cleared.
		try {
			// getJSONObject also throws for a position past the end, which takes the same clearing
			// path.
			JSONObject jsonObject = jsonArray.getJSONObject(position);
			JSONObject topicInfoJsonObject = jsonObject
					.getJSONObject("topicInfo");
			KJLoger.log(TAG, "========topicInfo==" + topicInfoJsonObject);
			HuSaUtils.getInstance(mContext).loadImage2View(holder.icIV,
					topicInfoJsonObject.getString("icon"));
			holder.contentTV.setText(topicInfoJsonObject.getString("memo"));
			// followCount is read with getString, so a numeric 12 is shown as 关注：12; threadCount
			// is formatted the same way below.
			holder.gzTV.setText(String.format("关注：%s",
					topicInfoJsonObject.getString("followCount")));
			holder.tzTV.setText(String.format("帖子：%s",
					topicInfoJsonObject.getString("threadCount")));
			holder.titleTV.setText(topicInfoJsonObject.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
			holder.icIV.setImageDrawable(null);
			holder.contentTV.setText("");
			holder.gzTV.setText("");
			holder.tzTV.setText("");
			holder.titleTV.setText("");
		}
		return convertView;
	}

	/**
	 * Null input leaves the list unchanged but still refreshes it. A pageSize of 1 starts a new
	 * list, and any other value appends after the existing elements. If an element is not an
	 * object, the elements before it stay added and the catch still refreshes the list.
	 */
	public void setJsonArray(JSONArray topicListJsonArray, int pageSize) {
		KJLoger.log(TAG, "=========topicListJsonArray=" + topicListJsonArray);
		try {
			if (topicListJsonArray != null) {
				if (pageSize == 1) {
					jsonArray = new JSONArray();
				}
				for (int i = 0; i < topicListJsonArray.length(); i++) {
					// Index length() places each element after the current last one, so the order
					// of the page is kept.
					jsonArray.put(jsonArray.length(),
							topicListJsonArray.getJSONObject(i));
				}
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			notifyDataSetChanged();
		}

	}

	private class ViewHolder {
		private ImageView icIV;
		private TextView contentTV;
		private TextView gzTV;
		private TextView tzTV;
		private TextView titleTV;
	}
}
