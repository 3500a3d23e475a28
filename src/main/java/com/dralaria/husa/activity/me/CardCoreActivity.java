/*
 * Shows a three-page ViewPager of card fragments below a row of tab strips, where each strip is a
 * label plus an underline view. initData puts TotalCardFragment, DaijinCardFragment and
 * ShiwuCardFragment into the fragments list, which the inner pager adapter serves by index, and it
 * registers the activity as the pager's page listener. Tapping a strip only moves the pager. The
 * colour change happens in onPageSelected, which greys every strip and then paints the selected
 * one red, so swipes and taps end with the same highlight. The title bar's right view opens a web
 * page through RecommendWebActivity.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.fragment.me.DaijinCardFragment;
import com.dralaria.husa.fragment.me.ShiwuCardFragment;
import com.dralaria.husa.fragment.me.TotalCardFragment;

import java.util.ArrayList;

import org.kymjs.kjframe.ui.BindView;

public class CardCoreActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    //全部卡券、代金券、礼品券
    @BindView(click = true,id = R.id.ll_card_core_total)
    private LinearLayout totalCardLL;
    @BindView(click = true,id = R.id.ll_card_core_djj)
    private LinearLayout djjLL;
    @BindView(click = true,id = R.id.ll_card_core_lpj)
    private LinearLayout lpjLL;

    //线性布局底部下划线
    @BindView(id = R.id.v_card_core_total)
    private View totalCardV;
    @BindView(id = R.id.v_card_core_djj)
    private View djjV;
    @BindView(id = R.id.v_card_core_lpj)
    private View lpjV;

    //文本
    @BindView(id = R.id.tv_card_core_total)
    private TextView totalCardTV;
    @BindView(id = R.id.tv_card_core_djj)
    private TextView djjTV;
    @BindView(id = R.id.tv_card_core_lpj)
    private TextView lpjTV;

    @BindView(id = R.id.vp_card_core_content)
    private ViewPager cardContentVP;

    //折扣
    @BindView(click = true,id = R.id.ll_card_core_discount)
    private LinearLayout discountLL;
    @BindView(id = R.id.v_card_core_discount)
    private View discountV;
    @BindView(id = R.id.tv_card_core_discount)
    private TextView discountTV;

    @BindView(click = true,id = R.id.ll_card_core_lj)
    private LinearLayout ljLL;
    @BindView(id = R.id.v_card_core_lj)
    private View ljV;
    @BindView(id = R.id.tv_card_core_lj)
    private TextView ljTV;

    /**
     * Inner-class adapter created in initData; it reads the activity's fragments list directly, so
     * the list must be filled before the pager asks for pages.
     */
    private MyFragmentPagerAdapter myFragmentPagerAdapter;

    private TotalCardFragment mTotalCardFragment;
    private DaijinCardFragment mDaijinCardFragment;
    private ShiwuCardFragment mShiwuCardFragment;
    /**
     * Page order is list order: index 0 is TotalCardFragment, 1 is DaijinCardFragment and 2 is
     * ShiwuCardFragment. The click cases and the onPageSelected cases rely on this order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_card_core);

    }

    @Override
    public void showLoadingPW() {
        // The anchor view only supplies the window to attach to; the popup is centred with zero
        // offsets.
        mLoadingPW.showAtLocation(totalCardLL, Gravity.CENTER,0,0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        mTotalCardFragment = new TotalCardFragment();
        mDaijinCardFragment = new DaijinCardFragment();
        mShiwuCardFragment = new ShiwuCardFragment();
        // Clearing first keeps the list at exactly three entries if initData runs again, so page
        // indexes stay aligned with the tab strips.
        fragments.clear();
        fragments.add(mTotalCardFragment);
        fragments.add(mDaijinCardFragment);
        fragments.add(mShiwuCardFragment);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        // Registering this activity as page listener is what drives the tab colours; widgetClick
        // itself only changes the page.
        cardContentVP.addOnPageChangeListener(this);
        cardContentVP.setAdapter(myFragmentPagerAdapter);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText("卡券中心");
        rightTV.setBackground(ContextCompat.getDrawable(this,R.mipmap.bg_card_menu));
        // Only the first label is made red here, to match the pager starting on page 0; the
        // underlines are first painted by onPageSelected.
        totalCardTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        // Each strip case only calls setCurrentItem. When the page actually changes, the pager
        // calls onPageSelected, which updates the colours.
        switch (v.getId()){
            case R.id.ll_card_core_total:
                cardContentVP.setCurrentItem(0);
                break;
            case R.id.ll_card_core_djj:
                cardContentVP.setCurrentItem(1);
                break;
            case R.id.ll_card_core_lpj:
                cardContentVP.setCurrentItem(2);
                break;
            // The right title view opens RecommendWebActivity with a fixed address passed under
            // the "url" extra.
            case R.id.tv_title_right:
                Intent intent = new Intent(this, RecommendWebActivity.class);
                intent.putExtra("url","http://app.shop.example/app/coupon/shuoming");
                startActivity(intent);
                break;
        }
    }

    /**
     * Greys all five underlines and labels, including the discount and lj strips. onPageSelected
     * then paints only the strip that matches page 0, 1 or 2.
     */
    private void resettingViewColor(){
        totalCardV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));
        djjV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));
        discountV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));
        ljV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));
        lpjV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_d));

        totalCardTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_thread_memo_g_bg));
        djjTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_thread_memo_g_bg));
        discountTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_thread_memo_g_bg));
        ljTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_thread_memo_g_bg));
        lpjTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_thread_memo_g_bg));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Resetting first ensures only one strip stays red. For example, moving from page 0 to 2
        // greys the total strip before lpjTV and lpjV are painted.
        resettingViewColor();
        switch (position){
            case 0:
                totalCardTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                totalCardV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                break;
            case 1:
                djjTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                djjV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                break;
            case 2:
                lpjTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                lpjV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged is called, so all pages are placed again from the current
            // fragments list.
            return PagerAdapter.POSITION_NONE;
        }

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three pages, as filled by initData; the size is read live from the outer activity's
            // list.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }
    }
}
