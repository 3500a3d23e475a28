/*
 * Shows system messages, each a JSON object whose memberInfo supplies the nickname and icon and
 * whose messageInfo supplies the memo and sendDate. setJsonArray replaces sysList on page 1 and
 * appends on any other page, then refreshes. getView binds the element at a position into a
 * recycled row and turns sendDate into a label relative to the moment the adapter was created.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.utils.HuSaUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMessageBaseAdapter extends BaseAdapter{
	private Context mContext;
	private String TAG = "com.dralaria.husa.adapter.HfMessageBaseAdapter";
	private JSONArray sysList = new JSONArray();
	/**
	 * Fixed at construction, so every time label is relative to the same moment.
	 */
	private Date nowDate = new Date();

	public SysMessageBaseAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return sysList.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = sysList.getJSONObject(position);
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
			convertView = View.inflate(mContext, R.layout.item_message_sys, null);
			holder.titleTV = (TextView)convertView.findViewById(R.id.tv_message_sys_title);
			holder.timeTV = (TextView)convertView.findViewById(R.id.tv_message_sys_time);
			holder.contentTV = (TextView)convertView.findViewById(R.id.tv_message_sys_content);
			holder.iconCV = (CircleImageView)convertView.findViewById(R.id.cv_message_sys_icon);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// All four values are read before any view is touched, so a missing key leaves the row
		// showing its previous bind. An unreadable date throws only after the icon is loaded,
		// which leaves new icon with old text.
		try {
			JSONObject jsonObject = sysList.getJSONObject(position);
			JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
			JSONObject messageInfo = jsonObject.getJSONObject("messageInfo");
			
			String content = messageInfo.getString("memo");
			String time = messageInfo.getString("sendDate");
			String title = memberInfo.getString("nickName");
			String icon = memberInfo.getString("icon");
			
			HuSaUtils.getInstance(mContext).loadImage2View(holder.iconCV, icon);
			
			time = HuSaUtils.getInstance(mContext).getDateLabel(nowDate, time);
			holder.titleTV.setText(title);
			holder.contentTV.setText(content);
			holder.timeTV.setText(time);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Null input keeps the list but still refreshes it. A non-object element stops the loop after
	 * the earlier elements are added, and the exception skips notifyDataSetChanged.
	 */
	public void setJsonArray(JSONArray sysListJsonArray,int pageNumber) {
		try {
			if (sysListJsonArray != null) {
				if (pageNumber == 1) {
					sysList = new JSONArray();
				}
				for (int i = 0; i < sysListJsonArray.length(); i++) {
					sysList.put(sysList.length(), sysListJsonArray.getJSONObject(i));
				}
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private class ViewHolder {
		private TextView titleTV;
		private TextView timeTV;
		private CircleImageView iconCV;
		private TextView contentTV;
	}
}
