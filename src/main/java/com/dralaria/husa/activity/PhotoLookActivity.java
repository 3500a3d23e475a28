/*
 * Full-screen image viewer. initData reads a JSON array of image URLs and a start index from the
 * launching intent; without the "imageList" extra it fills the list with four fixed images
 * instead. initWidget gives the list to a ConvenientBanner of zoomable PhotoView pages and jumps
 * to the start index. The download button fetches the current page's image on a worker thread with
 * Picasso and saves it through HuSaUtils, then reports the result with a toast on the UI thread.
 */
package com.dralaria.husa.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bm.library.PhotoView;
import com.dralaria.husa.R;
import com.dralaria.husa.utils.HuSaUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class PhotoLookActivity extends BaseActivity {
	private static final String TAG = "com.dralaria.husa.activity.PhotoLookActivity";
	@BindView(id = R.id.vp_photo_look)
	private ConvenientBanner mPhotoLookVP;
	@BindView(click = true, id = R.id.tv_photo_download)
	private TextView photoDownTV;
	/**
	 * Filled in initData and read in initWidget, so initData must run first.
	 */
	private List<String> mHomeDataList = new ArrayList<>();
	private int index = 0;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_photo_look);
	}

	@Override
	public void initData() {
		super.initData();
		Intent intent = getIntent();
		String photoArray = intent.getStringExtra("imageList");
		index = intent.getIntExtra("index",0);
		if (photoArray != null) {
			initBanner(photoArray,index);
		} else {
			mHomeDataList.add("http://cdn.duitang.com/uploads/item/201510/11/20151011195344_aVZRx.jpeg");
			mHomeDataList.add("http://att2.citysbs.com/fz/bbs_attachments/2010/month_1002/10020312250ba11460cb93cf95.jpg");
			mHomeDataList.add("http://a.hiphotos.baidu.com/zhidao/wh%3D450%2C600/sign=10922da9993df8dca6688795f8215ebd/7dd98d1001e939014162ae607dec54e736d1960f.jpg");
			mHomeDataList.add("http://g.hiphotos.baidu.com/zhidao/wh%3D450%2C600/sign=d4d0c467b5de9c82a630f18b59b1ac3c/e850352ac65c103815cbee9cb4119313b07e8932.jpg");
		}
	}

	private void initBanner(String photoArray,int index) {
		try {
			KJLoger.log(TAG,"=================initBanner===="+index);
			// Looping is turned off only on this path, where the caller supplied a list.
			mPhotoLookVP.setCanLoop(false);
			JSONTokener jsonTokener = new JSONTokener(photoArray);
			JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
			// The list starts empty here, so add(i, ...) appends in order. If parsing fails
			// part-way, the items already added are kept and the exception is only printed.
			for (int i = 0; i < jsonArray.length(); i++) {
				mHomeDataList.add(i, jsonArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initWidget() {
		super.initWidget();
		mPhotoLookVP.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
			@Override
			public LocalImageHolderView createHolder() {
				return new LocalImageHolderView();
			}
		}, mHomeDataList);
		titleTV.setText(getString(R.string.str_photo_look));
		rightTV.setVisibility(View.GONE);
		mPhotoLookVP.setcurrentitem(index);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.tv_photo_download:
				photoDownload();
				break;

			default:
				break;
		}
	}

	private void photoDownload() {
		// Picasso's synchronous get() may not run on the main thread, hence the worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int i=mPhotoLookVP.getCurrentItem();
					String picUrl=mHomeDataList.get(i);
					Bitmap bitmap= Picasso.with(PhotoLookActivity.this).load(picUrl).get();
					HuSaUtils.getInstance(PhotoLookActivity.this).saveImageToGallery(bitmap, new HuSaUtils.SaveImageCallback() {
						@Override
						public void success() {
							// showToast must run on the UI thread, so each result is posted with
							// runOnUiThread whatever thread the save callback arrives on.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast("图片保存成功");
								}
							});
						}

						@Override
						public void fail() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast("图片保存失败");
								}
							});
						}
					});
				} catch (IOException e) {
					// A failed fetch also ends in the failure toast.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("图片保存失败");
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		mPhotoLookVP.removeAllViews();
		super.onDestroy();
	}

	/**
	 * Page holder: createView builds one PhotoView per holder and keeps it in imageView, and
	 * UpdateUI later loads that position's URL into it, so createView must run first on the same
	 * holder.
	 */
	private class LocalImageHolderView implements Holder<String> {
		private PhotoView imageView;

		@Override
		public View createView(Context context) {
			imageView = new PhotoView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.enable();
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return imageView;
		}

		@Override
		public void UpdateUI(Context context, int position, String data) {
			HuSaUtils.getInstance(context).loadImage2View(imageView, data);
		}
	}

}
