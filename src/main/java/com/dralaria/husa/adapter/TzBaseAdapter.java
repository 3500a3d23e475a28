/*
 * Lists thread search results, each row a JSON object whose "threadInfo" holds "name" and "memo".
 * setJsonArray resets the rows on page 1, appends on other pages and stores the search keyword.
 * getView then shows the name and the memo, passing the memo through KeywordUtil to highlight
 * keyword matches when a keyword is set.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.utils.KeywordUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

public class TzBaseAdapter extends BaseAdapter {

	private String TAG = "com.dralaria.husa.adapter.TzBaseAdapter";
	private Context mContext;
	private JSONArray jsonArray = new JSONArray();
	/**
	 * Replaced only by a non-empty keyword, so an empty one in a later call keeps the previous
	 * highlighting.
	 */
	private String keyWord;

	public TzBaseAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsobj = null;
		try {
			jsobj = jsonArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsobj;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_search_tz, null);
			viewholder.contentTV = (TextView) convertView
					.findViewById(R.id.tv_item_tz_content);
			viewholder.timeTV = (TextView) convertView
					.findViewById(R.id.tv_item_tz_time);
			viewholder.titleTV = (TextView) convertView
					.findViewById(R.id.tv_item_tz_title);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject jsobj = jsonArray.getJSONObject(position);
			jsobj = jsobj.getJSONObject("threadInfo");

			viewholder.titleTV.setText(jsobj.getString("name"));
			// optString gives "" when memo is missing; the isNull check below decides what is
			// shown.
			String memo = jsobj.optString("memo");

			// A missing or JSON-null memo clears the text so a recycled view does not show the
			// previous row's memo.
			if (!jsobj.isNull("memo")) {
				if (!TextUtils.isEmpty(keyWord)) {

					SpannableString memoSS = KeywordUtil.matcherSearchTitle(
							Color.parseColor("#dbfac535"), memo, keyWord);
					viewholder.contentTV.setText(memoSS);
				} else {
					viewholder.contentTV.setText(memo);
				}
			} else {
				viewholder.contentTV.setText("");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		TextView titleTV;
		TextView contentTV;
		TextView timeTV;
	}

	/**
	 * pageSize works as a page number: 1 drops the old rows and any other value appends at the
	 * end. A null array keeps the rows but still notifies the list.
	 */
	public void setJsonArray(JSONArray threadListJsonArray, int pageSize,
			String keyWord) {
		KJLoger.log(TAG, "=========topicListJsonArray=" + threadListJsonArray);
		if (!TextUtils.isEmpty(keyWord)) {
			this.keyWord = keyWord;
		}
		try {
			if (threadListJsonArray != null) {
				if (pageSize == 1) {
					jsonArray = new JSONArray();
				}
				for (int i = 0; i < threadListJsonArray.length(); i++) {
					jsonArray.put(
							jsonArray.length(),
							threadListJsonArray.getJSONObject(i));
				}
			}
			TzBaseAdapter.this.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
