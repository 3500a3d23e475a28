/* Stand-in for handmark's Android-PullToRefresh (com.handmark.pulltorefresh.library), written from
 * this app's calls: PullToRefreshBase<T> (OnRefreshListener, OnRefreshListener2,
 * setOnRefreshListener, onRefreshComplete, getLoadingLayoutProxy, getRefreshableView).
 * A vertical LinearLayout: a header label, the refreshable view, a footer label. A drag down while
 * the view is at its top (or up while it is at its bottom) shows the label; letting go after
 * PULL_DISTANCE_DP starts refreshing and calls the listener; onRefreshComplete() hides the label.
 * Both directions are on (the app gives no mode; its pull-up handlers load the next page). */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_DISTANCE_DP = 60;

    private static final int DIR_NONE = 0;
    private static final int DIR_START = 1;
    private static final int DIR_END = 2;

    private final T mRefreshableView;
    private final TextView mHeaderLabel;
    private final TextView mFooterLabel;
    private final int mTouchSlop;
    private final int mPullDistance;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private CharSequence mLastUpdatedLabel;

    private float mInitialY;
    private boolean mIsBeingDragged;
    private int mPullDirection = DIR_NONE;
    private int mRefreshingDirection = DIR_NONE;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);

        mHeaderLabel = createLabel(context);
        mFooterLabel = createLabel(context);
        mRefreshableView = createRefreshableView(context, attrs);
        // It may be made from the wrapper's layout attributes; a hidden wrapper mustn't hide it.
        mRefreshableView.setVisibility(View.VISIBLE);

        super.addView(mHeaderLabel, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        super.addView(mFooterLabel, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Makes the view that is pulled: a ListView, a ScrollView, ... */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** Children given in the layout file go into the refreshable view, as in the library. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mLastUpdatedLabel = label;
                if (mRefreshingDirection != DIR_NONE) {
                    showLabel(mRefreshingDirection, "正在加载…");
                }
            }
        };
    }

    /** Ends the refresh that a pull started: the header or footer label goes away. */
    public final void onRefreshComplete() {
        mRefreshingDirection = DIR_NONE;
        if (!mIsBeingDragged) {
            hideLabels();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(event.getY());
                }
                return mIsBeingDragged;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(event.getY());
                }
                if (mIsBeingDragged) {
                    boolean farEnough = pulledDistance(event.getY()) >= mPullDistance;
                    if (mPullDirection == DIR_START) {
                        showLabel(DIR_START, farEnough ? "松开刷新" : "下拉刷新");
                    } else {
                        showLabel(DIR_END, farEnough ? "松开加载" : "上拉加载更多");
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsBeingDragged) {
                    return false;
                }
                mIsBeingDragged = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && pulledDistance(event.getY()) >= mPullDistance) {
                    startRefreshing(mPullDirection);
                } else if (mRefreshingDirection == DIR_NONE) {
                    hideLabels();
                } else {
                    showLabel(mRefreshingDirection, "正在加载…");
                }
                return true;
            default:
                return mIsBeingDragged;
        }
    }

    private void startDragIfPulled(float y) {
        if (mRefreshingDirection != DIR_NONE) {
            return;
        }
        float dy = y - mInitialY;
        if (dy > mTouchSlop && isReadyForPull(-1)) {
            mPullDirection = DIR_START;
            mIsBeingDragged = true;
        } else if (dy < -mTouchSlop && isReadyForPull(1)) {
            mPullDirection = DIR_END;
            mIsBeingDragged = true;
        }
    }

    private float pulledDistance(float y) {
        return mPullDirection == DIR_START ? y - mInitialY : mInitialY - y;
    }

    /** True when the refreshable view can't scroll further in that direction (-1 up, 1 down). */
    private boolean isReadyForPull(int direction) {
        if (mRefreshableView instanceof AbsListView) {
            return !((AbsListView) mRefreshableView).canScrollList(direction);
        }
        return !mRefreshableView.canScrollVertically(direction);
    }

    private void startRefreshing(int direction) {
        mRefreshingDirection = direction;
        showLabel(direction, "正在加载…");
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (direction == DIR_START) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void showLabel(int direction, String text) {
        TextView shown = direction == DIR_START ? mHeaderLabel : mFooterLabel;
        TextView other = direction == DIR_START ? mFooterLabel : mHeaderLabel;
        if (mLastUpdatedLabel != null && mLastUpdatedLabel.length() > 0) {
            shown.setText(text + "\n最后更新：" + mLastUpdatedLabel);
        } else {
            shown.setText(text);
        }
        shown.setVisibility(View.VISIBLE);
        other.setVisibility(View.GONE);
    }

    private void hideLabels() {
        mHeaderLabel.setVisibility(View.GONE);
        mFooterLabel.setVisibility(View.GONE);
    }

    private static TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(0, padding, 0, padding);
        label.setVisibility(View.GONE);
        return label;
    }
}
