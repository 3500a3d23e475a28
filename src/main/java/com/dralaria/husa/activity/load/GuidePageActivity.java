/*
 * Shows the first-run guide as a non-looping banner of two images that turns by itself every 3000
 * ms while the screen is in front. Each page view is filled by LocalImageHolderView. On the second
 * page, an entry text appears; tapping it records that the guide has been seen and opens the home
 * screen. The record is the husa_config flag that SplashActivity reads to decide whether to show
 * this guide.
 */
package com.dralaria.husa.activity.load;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 引导页 activity
 * 
 */
public class GuidePageActivity extends BaseActivity {

	@BindView(id = R.id.cb_guide)
	private ConvenientBanner guideCB;

	private Handler mHandler = new Handler();
	private List<Integer> dataList = new ArrayList<Integer>();
	/**
	 * Log tag for the page-position trace in UpdateUI.
	 */
	private String TAG = "com.dralaria.husa.activity.load.GuidePageActivity";

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_guide_page);

	}
	@Override
	public void initWidget() {
		super.initWidget();
		dataList.add(R.mipmap.bg_guide_one);
		dataList.add(R.mipmap.bg_guide_two);
		// With looping off, the user cannot swipe from the last page back to the first.
		guideCB.setCanLoop(false);
		guideCB.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
			public LocalImageHolderView createHolder() {
				return new LocalImageHolderView();
			}
		}, dataList);

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Turning runs only while resumed; onPause stops it, so a paused guide does not move.
		guideCB.startTurning(3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stop turning
		guideCB.stopTurning();
	}

	/**
	 * 自定义图片
	 *
	 */
	class LocalImageHolderView implements Holder<Integer> {
		private ImageView imageView;
		private TextView inTV;

		@Override
		public View createView(Context context) {
			View view = View.inflate(context, R.layout.item_guide_page, null);
			imageView = (ImageView) view
					.findViewById(R.id.iv_item_guide_page);
			inTV=(TextView) view.findViewById(R.id.tv_guide_page_in);
			return view;
		}

		@Override
		public void UpdateUI(Context context, final int position,final Integer data) {
			// The page data is a drawable resource id from dataList, set as the image background.
			imageView.setBackgroundResource(data);
			KJLoger.log(TAG, "================" + position);
			// Position 1 is the second and last entry of dataList, so only that page offers the
			// way into the app; every other page hides the entry text.
			if (1 == position) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						inTV.setVisibility(View.VISIBLE);
						
						inTV.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Writing false here makes the next launch skip the guide, because
								// SplashActivity reads this key with a default of true.
								PreferenceHelper.write(GuidePageActivity.this, "husa_config", "is_first_into_app", false);
								Intent intent=new Intent(GuidePageActivity.this,HomeActivity.class);
								startActivity(intent);
								// Finishing removes the guide from the back stack, so Back from
								// home does not return to it.
								finish();
							}
						});
					}
				});
				
			}else{
				inTV.setVisibility(View.GONE);
			}
		}
	}
}
