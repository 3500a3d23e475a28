/*
 * Shows a paged list of reply messages, where each element is a JSON object holding memberInfo,
 * messageInfo, replyInfo, threadInfo and topicInfoDTO objects. setMessageDataList fills or extends
 * the shared messageList and refreshes the list. getView then reads the element at a position and
 * binds it into a recycled row through a ViewHolder kept in the row's tag. Tapping the reply icon
 * in a row passes that row's thread id to the IThreadHF given at construction.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.listener.IThreadHF;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.utils.HuSaUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HfMessageBaseAdapter extends BaseAdapter{

	private Context mContext;
	private String TAG = "com.dralaria.husa.adapter.HfMessageBaseAdapter";
	private JSONArray messageList = new JSONArray();
	private IThreadHF mIThreadHF;
	/**
	 * Set once when the adapter is built, so every row's time label is computed against this same
	 * moment rather than the moment the row is drawn.
	 */
	private Date nowDate = new Date();

	public HfMessageBaseAdapter(Context mContext,IThreadHF iThreadHF) {
		this.mContext = mContext;
		this.mIThreadHF = iThreadHF;
	}

	@Override
	public int getCount() {
		return messageList.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when nothing usable is at the position, because the JSONException is only
		// printed.
		JSONObject jsonObject = null;
		try {
			jsonObject = messageList.getJSONObject(position);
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

		// A row is inflated and its child views looked up only when the list has no row to reuse;
		// a reused row already carries its holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_message_hf, null);
			holder.photoCIV = (CircleImageView)convertView.findViewById(R.id.civ_message_hf_photo);
			holder.nickNameTV = (TextView)convertView.findViewById(R.id.tv_item_message_hf_nickname);
			holder.timeTV = (TextView)convertView.findViewById(R.id.tv_item_message_hf_time);
			holder.contentTV = (TextView)convertView.findViewById(R.id.tv_item_message_hf_content);
			holder.ytTV = (TextView)convertView.findViewById(R.id.tv_item_message_hf_yt);
			holder.tzTV = (TextView)convertView.findViewById(R.id.tv_item_message_hf_tz);
			holder.hfIV = (ImageView)convertView.findViewById(R.id.iv_item_message_hf_hf);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Any missing key throws JSONException and skips the remaining setters, so the text fields
		// and the reply listener are cleared first to keep a recycled row from showing the old item.
		holder.nickNameTV.setText("");
		holder.timeTV.setText("");
		holder.contentTV.setText("");
		holder.ytTV.setText("");
		holder.tzTV.setText("");
		holder.hfIV.setOnClickListener(null);
		try {
			JSONObject jsonObject = messageList.getJSONObject(position);
			// All five sub-objects must be present, including ones not read until later, so an
			// element without topicInfoDTO binds nothing beyond the blanks above.
			JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
			JSONObject messageInfo = jsonObject.getJSONObject("messageInfo");
			JSONObject replyInfo = jsonObject.getJSONObject("replyInfo");
			JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
			JSONObject topicInfoDTO = jsonObject.getJSONObject("topicInfoDTO");
			
			// getDateLabel can throw ParseException for an unreadable publishDate, which leaves
			// the try before any text is set, so the row keeps the blanks and has no reply
			// listener.
			String time = HuSaUtils.getInstance(mContext).getDateLabel(nowDate, replyInfo.getString("publishDate"));
			
			HuSaUtils.getInstance(mContext).loadImage2View(holder.photoCIV, memberInfo.getString("icon"));
			holder.nickNameTV.setText(memberInfo.getString("nickName"));
			holder.timeTV.setText(time);
			holder.contentTV.setText(messageInfo.getString("memo"));
			holder.ytTV.setText(threadInfo.getString("name"));
			holder.tzTV.setText(topicInfoDTO.getString("name"));
			// Held in a final local so the anonymous listener can use it; each bind installs a new
			// listener carrying the current element's id.
			final String threadId = threadInfo.getString("id");
			holder.hfIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no IThreadHF supplied, taps on the reply icon do nothing.
					if (mIThreadHF != null) {
						mIThreadHF.showThreadPublish(threadId);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * pageNumber 1 replaces the list and any other value appends. Null input changes nothing and
	 * triggers no refresh. A non-object element stops the loop, keeps the elements already added,
	 * and still calls notifyDataSetChanged.
	 */
	public void setMessageDataList(JSONArray messageListJSon,int pageNumber) {
		if (messageListJSon != null) {
			try {
				if (pageNumber == 1) {
					messageList = new JSONArray();
				}
				for (int i = 0; i < messageListJSon.length(); i++) {
					// Putting at index length() appends after the current last element; for
					// example, 20 held plus 10 received fills indices 20 to 29.
					messageList.put(messageList.length(), messageListJSon.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the row's child views so that getView on a reused row skips the findViewById lookups.
	 */
	private class ViewHolder {
		private CircleImageView photoCIV;
		private TextView nickNameTV;
		private TextView timeTV;
		private TextView contentTV;
		private TextView ytTV;
		private TextView tzTV;
		private ImageView hfIV;
	}
}
