/*
 * Shows a two-page pager of saved items under two tab strips, each made of a label and an
 * underline. CollectionShopFragment is at index 0 and CollectionThreadFragment at index 1.
 * initData fills the fragments list, and initWidget then builds the pager adapter over it and
 * registers the activity as page listener, so initData must run first. Both a tab click and a page
 * change go through changeTag, which greys both labels and hides both underlines before the
 * selected strip is made red and visible.
 */
package com.dralaria.husa.activity.me;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.dralaria.husa.fragment.me.CollectionShopFragment;
import com.dralaria.husa.fragment.me.CollectionThreadFragment;
import com.dralaria.husa.ui.HusaFragmentPagerAdapter;

import java.util.ArrayList;

import org.kymjs.kjframe.ui.BindView;

public class CollectionActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

    @BindView(click = true,id = R.id.ll_collection_shop)
    private LinearLayout shopLL;

    @BindView(click = true,id = R.id.ll_collection_thread)
    private LinearLayout threadLL;

    @BindView(id = R.id.tv_collection_shop)
    private TextView shopTV;

    @BindView(id = R.id.tv_collection_thread)
    private TextView threadTV;

    @BindView(id = R.id.v_collection_shop)
    private View shopV;

    @BindView(id = R.id.v_collection_thread)
    private View threadV;

    @BindView(id = R.id.vp_collection_content)
    private ViewPager collectionVP;

    private CollectionShopFragment collectionShopFragment;
    private CollectionThreadFragment collectionThreadFragment;
    /**
     * Pager order is 0 for shop and 1 for thread, matching the click and onPageSelected cases.
     * initData appends to this list without clearing it.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private MyFragmentPagerAdapter adapter;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_collection);
    }

    @Override
    public void showLoadingPW() {
        // The pager only supplies the window for the popup, which is centred with zero offsets.
        mLoadingPW.showAtLocation(collectionVP, Gravity.CENTER,0,0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        collectionShopFragment = new CollectionShopFragment();
        collectionThreadFragment = new CollectionThreadFragment();
        fragments.add(collectionShopFragment);
        fragments.add(collectionThreadFragment);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The adapter reads fragments, so it is created here, after initData has filled the list.
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        collectionVP.setAdapter(adapter);
        collectionVP.addOnPageChangeListener(this);
        titleTV.setText("收藏");
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()){
            case R.id.ll_collection_shop:
                // A click highlights its strip directly and then moves the pager; when the page
                // changes, onPageSelected applies the same highlight again.
                changeTag();
                shopTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                shopV.setVisibility(View.VISIBLE);
                collectionVP.setCurrentItem(0);
                break;
            case R.id.ll_collection_thread:
                changeTag();
                threadTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                threadV.setVisibility(View.VISIBLE);
                collectionVP.setCurrentItem(1);
                break;
        }
    }

    private void changeTag(){
        shopTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_text_color_three));
        threadTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_text_color_three));
        // INVISIBLE rather than GONE keeps each underline's space, so the strips do not shift when
        // the selection moves.
        shopV.setVisibility(View.INVISIBLE);
        threadV.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // For example, swiping to page 1 greys the shop label and hides its underline, then
        // colours threadTV red and shows threadV.
        changeTag();
        switch (position){
            case 0:
                shopTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                shopV.setVisibility(View.VISIBLE);
                break;
            case 1:
                threadTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_home_red));
                threadV.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves pages from the outer activity's fragments list by index.
     */
    private class MyFragmentPagerAdapter extends HusaFragmentPagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager rebuild every page from the current fragments list
            // whenever notifyDataSetChanged is called.
            return PagerAdapter.POSITION_NONE;
        }

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two pages once initData has run.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }
    }
}
