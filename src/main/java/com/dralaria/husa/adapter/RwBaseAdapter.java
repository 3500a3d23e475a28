/*
 * Lists missions from a JSON array, and each row loads the element's icon string into its image
 * view through loadImage2View. setMissionData always appends to missionList and takes no page
 * number, so nothing in the class ever empties the list.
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

public class RwBaseAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Starts empty and only grows through setMissionData.
	 */
	private JSONArray missionList = new JSONArray();

	public RwBaseAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return missionList.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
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
			convertView = View.inflate(mContext, R.layout.item_search_rw, null);
			holder.icIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_ic);
			holder.jlTV = (TextView)convertView.findViewById(R.id.tv_item_rw_jl);
			holder.timeTV = (TextView)convertView.findViewById(R.id.tv_item_rw_time);
			holder.titleTV = (TextView)convertView.findViewById(R.id.tv_item_rw_title);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// A missing icon key or a non-object element is printed, and the row's image stays as
			// the last bind left it.
			JSONObject jsonObject = missionList.getJSONObject(position);
			HuSaUtils.getInstance(mContext).loadImage2View(holder.icIV, jsonObject.getString("icon"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Null input adds nothing but still refreshes the list. A non-object element stops the loop
	 * after the earlier elements are added, and the exception then skips notifyDataSetChanged.
	 */
	public void setMissionData(JSONArray mMissionList){
		try {
			if (mMissionList != null) {
				for (int i = 0; i < mMissionList.length(); i++) {
					missionList.put(missionList.length(), mMissionList.getJSONObject(i));
				}
			}
			notifyDataSetChanged();
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private class ViewHolder {
		private ImageView icIV;
		private TextView jlTV;
		private TextView timeTV;
		private TextView titleTV;
	}

}
