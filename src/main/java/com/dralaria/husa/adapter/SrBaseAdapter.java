/*
 * Reports a fixed ten rows, each inflated from item_search_sr with its five child views cached in
 * a ViewHolder, and returns the row without setting any content on them.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;

public class SrBaseAdapter extends BaseAdapter {
	private Context mContext;

	public SrBaseAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		// The count is a constant, so the list always shows ten rows whatever data exists
		// elsewhere.
		return 10;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the position itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when none is offered for reuse; a reused row already carries its
		// holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_search_sr, null);
			holder.icIV = (ImageView)convertView.findViewById(R.id.iv_item_sr_ic);
			holder.nicknameTV = (TextView)convertView.findViewById(R.id.tv_item_sr_nickname);
			holder.fsTV = (TextView)convertView.findViewById(R.id.tv_item_sr_fs);
			holder.tzTV = (TextView)convertView.findViewById(R.id.tv_item_sr_tz);
			holder.gzhtTV = (TextView)convertView.findViewById(R.id.tv_item_sr_gzht);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		private ImageView icIV;
		private TextView nicknameTV;
		private TextView fsTV;
		private TextView tzTV;
		private TextView gzhtTV;
	}

}
