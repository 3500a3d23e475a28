/*
 * Lists hot threads, each a JSON object with memberInfo and threadInfo, showing the author, text,
 * title, publish time and the thread's images. setJsonArray fills or extends
 * threadHotListJsonArray. getView binds one element into a recycled row and, by image count, shows
 * either a single sized view or a nine-grid layout; handlerOneImage fits that single view to the
 * screen width. Tapping either image view opens PhotoLookActivity with the thread's imageList
 * passed as a JSON string.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.ui.CustomImageView;
import com.dralaria.husa.ui.Image;
import com.dralaria.husa.ui.NineGridlayout;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

public class ThreadHotBaseAdapter extends BaseAdapter {
	private Context mContext;
	private String TAG = "com.dralaria.husa.adapter.ThreadHotBaseAdapter";
	private JSONArray threadHotListJsonArray = new JSONArray();

	public ThreadHotBaseAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return threadHotListJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		try {
			// Returns the raw element, or null when the position holds nothing.
			object = threadHotListJsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_topic_detail_thread_hot, null);
			holder = new ViewHolder();

			holder.contentTV = (TextView) convertView
					.findViewById(R.id.tv_topic_detail_thread_hot_content);
			holder.iconCV = (CircleImageView) convertView
					.findViewById(R.id.cv_topic_detail_thread_hot_icon);
			holder.nickNameTV = (TextView) convertView
					.findViewById(R.id.tv_topic_detail_thread_hot_nickname);
			holder.photoFL = (FrameLayout) convertView
					.findViewById(R.id.fl_topic_detail_thread_hot_photo);
			holder.timeTV = (TextView) convertView
					.findViewById(R.id.tv_topic_detail_thread_hot_time);
			holder.titleTV = (TextView) convertView
					.findViewById(R.id.tv_topic_detail_thread_hot_title);
			holder.countTV = (TextView) convertView
					.findViewById(R.id.tv_topic_detail_thread_hot_photo_count);

			holder.ivMore = (NineGridlayout) convertView
					.findViewById(R.id.ng_topic_detail_thread_photo);
			holder.ivOne = (CustomImageView) convertView
					.findViewById(R.id.cv_topic_detail_thread_photo);

			holder.newIV = (ImageView) convertView
					.findViewById(R.id.tv_thread_new);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject jsonObject;

		try {
			// Positions 0 to 3, the first four rows, show the new marker and later rows hide it.
			// Both branches set visibility because a reused row may carry either state.
			if (position > 3) {
				holder.newIV.setVisibility(View.GONE);
			}else {
				holder.newIV.setVisibility(View.VISIBLE);
			}
			// setJsonArray adds elements only through getJSONObject, so each element here is a
			// JSONObject and the cast holds.
			jsonObject = (JSONObject) threadHotListJsonArray.get(position);
			KJLoger.log(TAG, "========" + jsonObject);
			JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
			final JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
			String icon = memberInfo.getString("icon");
			HuSaUtils.getInstance(mContext).loadImage2View(holder.iconCV,
					icon);
			// isNull is true for both a missing memo and a JSON null, so either shows as empty
			// text instead of ending the bind.
			String memo = threadInfo.isNull("memo") ? "" : threadInfo.getString("memo");
			holder.contentTV.setText(TextUtils.isEmpty(memo) ? "" : memo);
			holder.nickNameTV.setText(memberInfo.getString("nickName"));
			// 有图片的
			holder.photoFL.setVisibility(View.VISIBLE);
			// Both views are made visible first and hidden again only when imageList is missing or
			// null, because a reused row may have hidden them.
			holder.countTV.setVisibility(View.VISIBLE);
			// An empty imageList array is not null and its length is not 1, so it takes the grid
			// branch and passes the grid an empty list.
			if (threadInfo.isNull("imageList")) {
				holder.photoFL.setVisibility(View.GONE);
				holder.countTV.setVisibility(View.GONE);
			} else if (threadInfo.getJSONArray("imageList").length() == 1) {
				JSONArray imageListJsonArray = threadInfo
						.getJSONArray("imageList");
				holder.ivMore.setVisibility(View.GONE);
				holder.ivOne.setVisibility(View.VISIBLE);
				// handlerOneImage takes its size from this Image object, so the fixed numbers here
				// decide the displayed size.
				final Image imageOne = new Image(
						imageListJsonArray.getString(0), 1280, 800);

				handlerOneImage(holder, imageOne);

				// The listener reads imageList from threadInfo again when tapped, which is why
				// threadInfo is declared final.
				holder.ivOne.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(mContext,
									PhotoLookActivity.class);
							intent.putExtra("imageList", threadInfo
									.getJSONArray("imageList").toString());
							mContext.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} else {
				holder.ivMore.setVisibility(View.VISIBLE);
				holder.ivOne.setVisibility(View.GONE);
				List<Image> itemList = new ArrayList<Image>();
				JSONArray imageListJsonArray = threadInfo
						.getJSONArray("imageList");

				for (int i = 0; i < imageListJsonArray.length(); i++) {
					// Every grid entry is built with the same fixed numbers, whatever the picture.
					Image imageOne = new Image(
							imageListJsonArray.getString(i), 300, 300);
					itemList.add(imageOne);
				}
				holder.ivMore.setImagesData(itemList);
				holder.ivMore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(mContext,
									PhotoLookActivity.class);
							intent.putExtra("imageList", threadInfo
									.getJSONArray("imageList").toString());
							mContext.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			holder.titleTV.setText(threadInfo.getString("name"));
			holder.timeTV.setText(threadInfo.getString("publishDate"));
			// imageLength is read as an int and formatted into the count label, so 5 gives 共5张. A
			// missing imageLength throws only after the title and time are already set.
			holder.countTV.setText(String.format("共%s张",
					threadInfo.getInt("imageLength")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private void handlerOneImage(ViewHolder viewHolder, Image image) {
		ScreenTools screentools = ScreenTools.instance(mContext);
		// The available width is the screen width minus 80 dp converted to pixels.
		int w = screentools.getScreenWidth() - screentools.dip2px(80);

		int imageWidth = screentools.dip2px(image.getWidth());
		int imageHeight = screentools.dip2px(image.getHeight());

		// Only a side larger than w is capped, and the other side is scaled from the Image's own
		// numbers to keep the ratio. For example, with w of 900 and an Image of 1280 by 800 whose
		// converted width exceeds 900, the width becomes 900 and the height 900 * 800 / 1280 = 562
		// after integer division. A square Image takes the first branch.
		if (image.getWidth() <= image.getHeight()) {
			if (imageHeight > w) {
				imageHeight = w;
				imageWidth = imageHeight * image.getWidth()
						/ image.getHeight();
			}
		} else {
			if (imageWidth > w) {
				imageWidth = w;
				imageHeight = imageWidth * image.getHeight()
						/ image.getWidth();
			}
		}

		// The computed pixel size is applied to the view before the URL is set, and that width is
		// passed along with the URL.
		ViewGroup.LayoutParams para = viewHolder.ivOne.getLayoutParams();
		para.height = imageHeight;
		para.width = imageWidth;
		viewHolder.ivOne.setLayoutParams(para);

		viewHolder.ivOne.setClickable(true);
		viewHolder.ivOne.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewHolder.ivOne.setImageUrl(image.getUrl(), imageWidth);

	}

	/**
	 * Null input keeps the list but still refreshes it. A pageNumber of 1 replaces the list, and
	 * other numbers append. A non-object element stops the loop after the earlier ones are added
	 * and skips the refresh.
	 */
	public void setJsonArray(JSONArray threadHotListJsonArray, int pageNumber) {
		try {
			if (threadHotListJsonArray != null) {
				if (pageNumber == 1) {
					this.threadHotListJsonArray = new JSONArray();
				}
				for (int i = 0; i < threadHotListJsonArray.length(); i++) {
					this.threadHotListJsonArray.put(
							this.threadHotListJsonArray.length(),
							threadHotListJsonArray.getJSONObject(i));
				}
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When imageList is present, getView makes one of ivOne and ivMore visible and hides the
	 * other.
	 */
	private class ViewHolder {
		private CircleImageView iconCV;
		private TextView nickNameTV;
		private TextView contentTV;
		private FrameLayout photoFL;
		private TextView timeTV;
		private TextView titleTV;
		private TextView countTV;
		public CustomImageView ivOne;
		public NineGridlayout ivMore;
		private ImageView newIV;
	}
}
