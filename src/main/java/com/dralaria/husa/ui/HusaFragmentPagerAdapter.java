package com.dralaria.husa.ui;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * ViewPager 的页面适配器, 每页一个 support Fragment; 子类给出 getCount 和 getItem.
 */
public abstract class HusaFragmentPagerAdapter extends FragmentPagerAdapter {

    public HusaFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
