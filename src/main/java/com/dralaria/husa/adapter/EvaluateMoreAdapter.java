/*
 * Shows a page-by-page list of review replies, where each row's JSON object holds memberInfo and
 * replyInfo. setData loads or appends pages into mDataList, and getView binds the row at each
 * position into a recycled ViewHolder: avatar, name, rating, date, text and a grid of up to nine
 * thumbnails. Tapping the report icon checks the saved login flag at click time, then either opens
 * the LoginPopWindow or runs showJubao, whose choice makes jubao post the report. Tapping the
 * avatar opens PersonalCoreActivity, and tapping the grid opens PhotoLookActivity with the reply's
 * full image list.
 */
package com.dralaria.husa.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.activity.me.PersonalCoreActivity;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.ui.CustomImageView;
import com.dralaria.husa.ui.Image;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.ui.NineGridlayout;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class EvaluateMoreAdapter extends BaseAdapter {
	private String TAG = "com.dralaria.husa.adapter.EvaluateMoreAdapter";
	/**
	 * Holds every loaded row; setData replaces it on page 1 and appends to it otherwise.
	 */
	private JSONArray mDataList = new JSONArray();
	private Activity mContext;
	/**
	 * Re-read from preferences on each report tap, so a login made after the list was built is
	 * honored.
	 */
	private boolean isLogin = false ;
	private LoginPopWindow mLoginPopWindow ;

	public EvaluateMoreAdapter(Activity context) {
		super();
		mContext = context;
		mLoginPopWindow = new LoginPopWindow(mContext);
	}

	@Override
	public int getCount() {
		return mDataList.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when the position is out of range or the entry is not
		// an object, because the JSONException is caught.
		JSONObject jsonObject = null;
		try {
			jsonObject = mDataList.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; the holder is stored as the tag
		// so findViewById runs once per row view.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_shop_detail_evaluate_note, null);

			holder.ivMore = (NineGridlayout) convertView.findViewById(R.id.ng_topic_detail_thread_photo);
			holder.ivOne = (CustomImageView) convertView.findViewById(R.id.cv_topic_detail_thread_photo);

			holder.userPhotoIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_shop_eva_user_photo);
			holder.userNameTV = (TextView) convertView.findViewById(R.id.tv_shop_eva_user_name);
			holder.jubaoIV = (ImageView) convertView.findViewById(R.id.iv_shop_eva_jubao);

			holder.startRB = (RatingBar) convertView.findViewById(R.id.rb_shop_eva_start);

			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_shop_detail_evaluate_time);

			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_shop_eva_content);

			holder.evaImageLL = (LinearLayout) convertView.findViewById(R.id.ll_shop_detail_evaluate_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing key stops the rest of this row's binding, leaving the remaining views as a
		// recycled row last had them, because the exception is only printed.
		try {
			JSONObject data = mDataList.getJSONObject(position);
			JSONObject memberInfo = data.getJSONObject("memberInfo");
			final JSONObject replyInfo = data.getJSONObject("replyInfo");
			HuSaUtils.getInstance(mContext).useFrescoLoadImage2View(holder.userPhotoIV, memberInfo.getString("icon"));
			holder.userNameTV.setText(memberInfo.getString("nickName"));
			// The reply id is kept on the view's tag, so the listener reads the id of the row
			// currently bound to this view.
			holder.jubaoIV.setTag(replyInfo.getString("id"));
			holder.jubaoIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					isLogin = PreferenceHelper.readBoolean(mContext, "husa_config", "is_login", false);
					if (isLogin) {
						showJubao(String.valueOf(v.getTag()), "EnterpriseReply");
					} else {
						mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
					}
				}
			});

			// appraise is divided by 10 to give the star value, e.g. 45 becomes 4.5 stars.
			String start = String.valueOf(replyInfo.getDouble("appraise") / 10);
			holder.startRB.setRating(Float.valueOf(start));

			// getDateLabel formats publishDate against the current time and may throw
			// ParseException, which is caught below.
			String publishDate = HuSaUtils.getInstance(mContext).getDateLabel(new Date(), replyInfo.getString("publishDate"));
			holder.timeTV.setText(publishDate);
			holder.contentTV.setText(replyInfo.getString("content"));

			final String replyMemberId = memberInfo.getString("id");
			holder.userPhotoIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PersonalCoreActivity.class);
					intent.putExtra("id", replyMemberId);
					mContext.startActivity(intent);
				}
			});

			// Both image views are hidden when imageList is null or empty; ivOne also stays hidden
			// in the other branch, so images only ever appear in the grid.
			if (replyInfo.isNull("imageList") || replyInfo.getJSONArray("imageList").length() == 0) {
				holder.ivMore.setVisibility(View.GONE);
				holder.ivOne.setVisibility(View.GONE);
			} else {

				int evaImageLLW = ScreenTools.instance(mContext).getScreenWidth();
				holder.ivMore.setVisibility(View.VISIBLE);
				holder.ivOne.setVisibility(View.GONE);

				List<Image> itemList = new ArrayList<Image>();
				JSONArray imageList = replyInfo.getJSONArray("imageList");
				for (int z = 0; z < Math.min(imageList.length(), 9); z++) {
					// Each thumbnail is a square a quarter of the screen width wide, e.g. 270 by
					// 270 on a 1080-pixel screen; entries past the ninth are dropped.
					Image imageOne = new Image(imageList.getString(z), evaImageLLW / 4, evaImageLLW / 4);
					itemList.add(imageOne);
				}
				// Passes the image count capped at 3, e.g. 5 images give 3.
				holder.ivMore.setPicCount(Math.min(itemList.size(), 3));
				holder.ivMore.setLrMargin(80);
				holder.ivMore.setImagesData(itemList);
				holder.ivMore.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							Intent intent = new Intent(mContext, PhotoLookActivity.class);
							// Sends the full imageList, not just the nine shown, as a JSON string
							// read from replyInfo at click time.
							intent.putExtra("imageList", replyInfo.getJSONArray("imageList").toString());
							mContext.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return convertView;
	}

	private void showJubao(final String replyId, final String reportType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Labels and codes are paired by index; the tapped index picks the code sent as errorType.
		final String[] itemsN = new String[] { "淫秽", "赌博", "诈骗", "虚假", "反动" };
		final String[] itemsT = { "YinHui", "DuBo", "ZhaPian", "XuJia", "FanDong" };
		// Tapping any item reports at once with no confirm step; item 0 starts checked.
		builder.setSingleChoiceItems(itemsN, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				String item = itemsT[i];
				dialogInterface.dismiss();
				jubao(item, replyId, reportType);
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * item carries the reply id from showJubao and is sent as entityId.
	 */
	private void jubao(String errorType, String item, String reportType) {
		HuSaHttpParams params = new HuSaHttpParams(mContext);
		params.put("reportType", reportType);
		params.put("errorType", errorType);
		params.put("entityId", item);
		KJLoger.log(TAG, "=================" + params.getUrlParams());
		HuSaHttp.getInstance().post("http://app.shopreview.example/app/report/add", params, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "=================" + t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					String code = jsonObject.getString("code");
					// A toast with the server's msg appears only when code equals this string;
					// other codes and onFailure show nothing.
					if ("000000".equals(code)) {
						Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	private class ViewHolder {
		private NineGridlayout ivMore;
		private CustomImageView ivOne;

		private SimpleDraweeView userPhotoIV;
		private TextView userNameTV;
		private ImageView jubaoIV;
		private RatingBar startRB;

		private TextView timeTV;
		private TextView contentTV;

		private LinearLayout evaImageLL;
	}

	/**
	 * A pageNumber of 1 clears the list before appending; any other value appends. A null list
	 * adds nothing but still notifies.
	 */
	public void setData(JSONArray list, int pageNumber) {
		try {
			if (list != null) {
				if (pageNumber == 1) {
					mDataList = new JSONArray();
				}
				for (int i = 0; i < list.length(); i++) {
					// Putting at index length() appends to the end.
					mDataList.put(mDataList.length(), list.getJSONObject(i));
				}
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes ivOne so the image's longer side fits the screen width less 80dp while keeping its
	 * aspect ratio.
	 */
	private void handlerOneImage(ViewHolder viewHolder, Image image) {

		ScreenTools screentools = ScreenTools.instance(mContext);
		int totalWidth = screentools.getScreenWidth() - screentools.dip2px(80);
		// 图片实际宽、高转换成手机屏幕宽、高
		int imageWidth = screentools.dip2px(image.getWidth());
		int imageHeight = screentools.dip2px(image.getHeight());

		// 根据实际图片宽、高设置imageView宽、高
		if (image.getWidth() <= image.getHeight()) {
			// 高不小于宽
			if (imageHeight > totalWidth) {
				// For example, a 200x400 image on a 3x screen 1080 pixels wide gives totalWidth
				// 840; imageHeight 1200 is capped to 840, and imageWidth becomes 200*840/400 =
				// 420.
				imageHeight = totalWidth;
				// 等比例缩小后imageView的宽度
				imageWidth = (image.getWidth() * imageHeight) / image.getHeight();
			}
		} else {
			// 宽大于高
			if (imageWidth > totalWidth) {
				imageWidth = totalWidth;

				imageHeight = (image.getHeight() * imageWidth) / image.getWidth();
			}
		}
		// Takes ivMore's layout params object, resizes it and assigns it to ivOne.
		ViewGroup.LayoutParams layoutparams = viewHolder.ivMore.getLayoutParams();
		layoutparams.height = imageHeight;
		layoutparams.width = imageWidth;

		viewHolder.ivOne.setLayoutParams(layoutparams);

		viewHolder.ivOne.setClickable(true);
		viewHolder.ivOne.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewHolder.ivOne.setImageUrl(image.getUrl(), imageWidth);
	}
}
