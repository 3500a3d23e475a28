/* Stand-in for bigkoo's ConvenientBanner 2.0 (com.bigkoo.convenientbanner), written from this
 * app's calls: ConvenientBanner<T> (from layouts: setPages, setCanLoop, startTurning, stopTurning,
 * setPageIndicator, setcurrentitem, getCurrentItem).
 * A ViewPager with one page per item (view made by a new Holder, bound with UpdateUI(position)) and
 * a row of indicator dots at the bottom. startTurning moves to the next page every given ms on the
 * main looper, back to the first page after the last when canLoop (the default), else it stops on
 * the last page. setPages keeps a copy of the list: the app fills its list before the call. */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends FrameLayout {

    private final ViewPager mViewPager;
    private final LinearLayout mIndicatorLayout;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private List<T> mDatas = new ArrayList<T>();
    private CBViewHolderCreator<?> mHolderCreator;
    private int[] mIndicatorIds;
    private boolean mCanLoop = true;
    private boolean mTurning;
    private long mTurningTime;

    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            if (!mTurning) {
                return;
            }
            int count = mDatas.size();
            if (count > 1) {
                int next = mViewPager.getCurrentItem() + 1;
                if (next >= count) {
                    if (!mCanLoop) {
                        mTurning = false;
                        return;
                    }
                    next = 0;
                }
                mViewPager.setCurrentItem(next);
            }
            mHandler.postDelayed(this, mTurningTime);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndicatorLayout = new LinearLayout(context);
        mIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        mIndicatorLayout.setPadding(padding, padding, padding, padding);
        addView(mIndicatorLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
    }

    public ConvenientBanner<T> setPages(CBViewHolderCreator<?> holderCreator, List<T> datas) {
        mHolderCreator = holderCreator;
        mDatas = new ArrayList<T>(datas);
        mViewPager.setAdapter(new BannerPagerAdapter());
        buildIndicator();
        return this;
    }

    public void setCanLoop(boolean canLoop) {
        mCanLoop = canLoop;
    }

    /** Dots: ids[0] for the other pages, ids[1] for the page shown. */
    public ConvenientBanner<T> setPageIndicator(int[] ids) {
        mIndicatorIds = ids;
        buildIndicator();
        return this;
    }

    public ConvenientBanner<T> startTurning(long autoTurningTime) {
        stopTurning();
        mTurning = true;
        mTurningTime = autoTurningTime;
        mHandler.postDelayed(mTurnTask, autoTurningTime);
        return this;
    }

    public void stopTurning() {
        mTurning = false;
        mHandler.removeCallbacks(mTurnTask);
    }

    public void setcurrentitem(int index) {
        mViewPager.setCurrentItem(index);
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTurning) {
            mHandler.removeCallbacks(mTurnTask);
            mHandler.postDelayed(mTurnTask, mTurningTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A banner off the screen doesn't turn; it goes on if it is attached again.
        mHandler.removeCallbacks(mTurnTask);
        super.onDetachedFromWindow();
    }

    private void buildIndicator() {
        mIndicatorLayout.removeAllViews();
        if (mIndicatorIds == null || mIndicatorIds.length < 2) {
            return;
        }
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mDatas.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            mIndicatorLayout.addView(dot, params);
        }
        updateIndicator(mViewPager.getCurrentItem());
    }

    private void updateIndicator(int selected) {
        if (mIndicatorIds == null || mIndicatorIds.length < 2) {
            return;
        }
        for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
            ((ImageView) mIndicatorLayout.getChildAt(i))
                    .setImageResource(i == selected ? mIndicatorIds[1] : mIndicatorIds[0]);
        }
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(ViewGroup container, int position) {
            Holder<T> holder = (Holder<T>) mHolderCreator.createHolder();
            View view = holder.createView(getContext());
            holder.UpdateUI(getContext(), position, mDatas.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
