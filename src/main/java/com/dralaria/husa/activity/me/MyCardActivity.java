/*
 * Coupon screen with three tabs (unused, overdue, used), each a fragment shown by one ViewPager.
 * Tapping a tab header moves the pager to that page. The page-change callback then resets all
 * headers and highlights the selected one, so header colors always follow the pager whether the
 * change came from a tap or a swipe. The title's right button opens a web page with coupon
 * instructions.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.fragment.me.NoUseCardFragment;
import com.dralaria.husa.fragment.me.OverdueCardFragment;
import com.dralaria.husa.fragment.me.UseCardFragment;

import java.util.ArrayList;

import org.kymjs.kjframe.ui.BindView;

/**
 * 我的卡券
 */
public class MyCardActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {

    @BindView(id = R.id.ll_my_card_no_use, click = true)
    private LinearLayout noUseLL;
    @BindView(id = R.id.ll_my_card_overdue, click = true)
    private LinearLayout overdueLL;
    @BindView(id = R.id.ll_my_card_use, click = true)
    private LinearLayout useLL;
    @BindView(id = R.id.vp_card_content)
    private ViewPager cardContentVP;
    @BindView(id = R.id.tv_my_card_no_use)
    private TextView noUseTV;
    @BindView(id = R.id.tv_my_card_overdue)
    private TextView overdueTV;
    @BindView(id = R.id.tv_my_card_use)
    private TextView useTV;
    @BindView(id = R.id.v_my_card_no_use)
    private View noUseV;
    @BindView(id = R.id.v_my_card_overdue)
    private View overdueV;
    @BindView(id = R.id.v_my_card_use)
    private View useV;
    private NoUseCardFragment mNoUseCardFragment;
    private OverdueCardFragment mOverdueCardFragment;
    private UseCardFragment mUseCardFragment;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    /**
     * 卡券页fragment集合数据
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_my_card);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(overdueV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        mNoUseCardFragment = new NoUseCardFragment();
        mOverdueCardFragment = new OverdueCardFragment();
        mUseCardFragment = new UseCardFragment();
        // Cleared first so that running initData again does not add a second set of fragments.
        fragments.clear();
        fragments.add(mNoUseCardFragment);
        fragments.add(mOverdueCardFragment);
        fragments.add(mUseCardFragment);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(
                getSupportFragmentManager());
        // Registered so that both swipes and setCurrentItem calls reach onPageSelected and update
        // the tab colors.
        cardContentVP.addOnPageChangeListener(this);
        cardContentVP.setAdapter(myFragmentPagerAdapter);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText("我的卡券");
        rightTV.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_card_menu));
        // Only the first tab's text is colored here; its underline and the other tabs keep their
        // layout colors until onPageSelected first runs.
        noUseTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            // Both the right title text and its container open the coupon instructions page.
            case R.id.tv_title_right:
            case R.id.ll_title_right:
                goCardCore();
                break;
            case R.id.ll_my_card_no_use:
                cardContentVP.setCurrentItem(0);
                break;
            case R.id.ll_my_card_overdue:
                cardContentVP.setCurrentItem(1);
                break;
            case R.id.ll_my_card_use:
                cardContentVP.setCurrentItem(2);
                break;
        }
    }

    /**
     * Passes the page address to RecommendWebActivity under the "url" extra.
     */
    private void goCardCore() {
        Intent intent = new Intent(MyCardActivity.this, RecommendWebActivity.class);
        intent.putExtra("url", "http://app.vendor.example/app/coupon/shuoming");
        startActivity(intent);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resetting all three tabs first leaves just the selected tab highlighted. Any position
        // other than 0 to 2 would leave every tab reset, but only three pages exist.
        resettingViewColor();
        switch (position) {
            case 0:
                noUseTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
                noUseV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
                break;
            case 1:
                overdueTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
                overdueV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
                break;
            case 2:
                useTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
                useV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_home_red));
                break;
        }

    }

    private void resettingViewColor() {
        noUseV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_d));
        overdueV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_d));
        useV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_d));
        noUseTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_thread_memo_g_bg));
        overdueTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_thread_memo_g_bg));
        useTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_thread_memo_g_bg));
    }

    /**
     * Serves the activity's fragments list, so the page count and order come from initData.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager treat every page as removed whenever
            // notifyDataSetChanged is called, so the pages are rebuilt.
            return POSITION_NONE;
        }

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            // Returns the instances built in initData; FragmentPagerAdapter calls this only when
            // the FragmentManager holds no fragment for that position.
            return fragments.get(index);
        }

    }
}
