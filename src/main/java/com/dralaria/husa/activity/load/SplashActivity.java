/*
 * Runs the splash screen: it starts one background service per startup data set and then, after a
 * 6000 ms delay, opens the guide on first run or the home screen otherwise. initData fires each
 * service with startService, which returns at once, so the splash does not wait for any result.
 * The next screen depends on the husa_config flag is_first_into_app, which GuidePageActivity sets
 * to false. Login checking is forwarded to SplashPresenter.
 */
package com.dralaria.husa.activity.load;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.presenter.SplashPresenter;
import com.dralaria.husa.service.ArticleCategoryListService;
import com.dralaria.husa.service.DHRecommendService;
import com.dralaria.husa.service.HomeArticleRecommendService;
import com.dralaria.husa.service.HomeBannerService;
import com.dralaria.husa.service.HotThreadRecommendService;
import com.dralaria.husa.service.HsqRecommendService;
import com.dralaria.husa.service.MissionBannerService;
import com.dralaria.husa.service.ShopADRecommendService;
import com.dralaria.husa.service.ShopBannerService;
import com.dralaria.husa.service.ShopCategoryListService;
import com.dralaria.husa.service.ShopRecommendService;
import com.dralaria.husa.service.ThreadBannerService;
import com.dralaria.husa.service.VersionUpdataService;
import com.dralaria.husa.service.YHRecommendService;
import com.dralaria.husa.view.ISplashView;

import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 闪屏页 activity
 * 
 */
public class SplashActivity extends BaseActivity implements ISplashView {
	private SplashPresenter mSplashPresenter;
	
	/**
	 * Holds the delayed navigation runnable so that onDestroy can remove it.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_splash);
	}

	@Override
	public void initData() {
		super.initData();
		// The presenter must exist before isLogin forwards to it.
		mSplashPresenter = new SplashPresenter(this);
		// Each load call below only starts its service with an explicit Intent; the services run
		// on their own, so the order of these calls does not fix the order in which they finish.
		loadVersionCode();
		loadArticleData();
		loadThreadBannerData();
		loadHomeBannerData();
		loadMissionBannerData();
		loadShopBannerData();
		loadShopCategoryListData();
		loadShopRecommendData();
		loadHomeHsqRecommendDate();
		loadHomeYHRecommendDate();
		loadHomeDHRecommendDate();
		loadHomeHotThreadRecommendData();
		loadHshADRecommendData();
		loadHomeArticleRecommendData();
	}

	/**
	 * 加载首页推荐文章
	 */
	private void loadHomeArticleRecommendData() {
		Intent intent = new Intent(this, HomeArticleRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载最新版本号
	 */
	private void loadVersionCode() {
		Intent intent = new Intent(this, VersionUpdataService.class);
		startService(intent);
	}

	/**
	 * 加载首页小惠推荐
	 */
	private void loadHshADRecommendData() {
		Intent intent = new Intent(this, ShopADRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载首页热门帖子推荐
	 */
	private void loadHomeHotThreadRecommendData() {
		Intent intent = new Intent(this, HotThreadRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载首页得惠推荐
	 */
	private void loadHomeDHRecommendDate() {
		Intent intent = new Intent(this, DHRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载首页优惠推荐
	 */
	private void loadHomeYHRecommendDate() {
		Intent intent = new Intent(this, YHRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载首页惠说圈推荐
	 */
	private void loadHomeHsqRecommendDate() {
		Intent intent = new Intent(this, HsqRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载小惠推荐
	 */
	private void loadShopRecommendData() {
		Intent intent = new Intent(this, ShopRecommendService.class);
		startService(intent);
	}

	/**
	 * 加载小惠分类列表
	 */
	private void loadShopCategoryListData() {
		Intent intent = new Intent(this, ShopCategoryListService.class);
		startService(intent);
	}

	/**
	 * 加载小惠广告栏
	 */
	private void loadShopBannerData() {
		Intent intent = new Intent(this, ShopBannerService.class);
		startService(intent);

	}

	/**
	 * 加载任务页广告栏
	 */
	private void loadMissionBannerData() {

		Intent intent = new Intent(this, MissionBannerService.class);
		startService(intent);

	}

	/**
	 * 加载首页广告栏
	 */
	private void loadHomeBannerData() {
		Intent intent = new Intent(this, HomeBannerService.class);
		startService(intent);
	}

	/**
	 * 加载惠说问广告栏
	 */
	private void loadThreadBannerData() {

		Intent intent = new Intent(this, ThreadBannerService.class);
		startService(intent);

	}

	/**
	 * 加载方案文章类型列表
	 */
	private void loadArticleData() {
		Intent intent = new Intent(this, ArticleCategoryListService.class);
		startService(intent);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The delay gives the splash a fixed 6000 ms on screen, whether or not the services have
		// finished.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Defaults to true, so a fresh install with no stored value goes to the guide.
				boolean isFirst=PreferenceHelper.readBoolean(SplashActivity.this, "husa_config", "is_first_into_app", true);
				Intent intent;
				//判断是否是第一次运行，如果是运行引导页,否则运行主页
				if(isFirst){
					 intent = new Intent(SplashActivity.this, GuidePageActivity.class);
				}else{
					 intent = new Intent(SplashActivity.this, HomeActivity.class);
				}
				startActivity(intent);
				// Finishing keeps the splash out of the back stack, so Back from the next screen
				// does not return here.
				finish();
			}
		}, 6000);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the delay ends cancels the choice of the next screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 登陆
	 */
	@Override
	public void isLogin() {
		// Delegates the login check entirely to the presenter.
		mSplashPresenter.isLogin();

	}

	@Override
	public Context getContext() {
		return this;
	}

}
