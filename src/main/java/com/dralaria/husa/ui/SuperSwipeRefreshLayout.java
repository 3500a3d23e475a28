package com.dralaria.husa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 下拉刷新 / 上拉加载布局. 包住一个内容视图(布局文件里的唯一子视图), 上方可放头部视图,
 * 下方可放尾部视图.
 * <ul>
 * <li>内容到顶后继续下拉: 头部露出, 拉过头部高度时松手开始刷新(onRefresh), 头部停留直到 setRefreshing(false).</li>
 * <li>内容到底后继续上拉: 尾部露出, 拉过尾部高度时松手开始加载(onLoadMore), 尾部停留直到 setLoadMore(false).</li>
 * </ul>
 * 拉动中回调 onPullDistance/onPushDistance(像素), 是否已拉够的状态变化时回调 onPullEnable/onPushEnable.
 * 没有设置对应监听时不响应该方向的拉动.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    private static final int MODE_NONE = 0;
    private static final int MODE_PULL = 1;
    private static final int MODE_PUSH = 2;

    /** 拉动距离 = 手指移动距离 x 该系数. */
    private static final float DRAG_RATE = 0.5f;

    private final FrameLayout headViewContainer;
    private final FrameLayout footerViewContainer;
    private View target;

    private boolean targetScrollWithLayout = true;
    private OnPullRefreshListener onPullRefreshListener;
    private OnPushLoadMoreListener onPushLoadMoreListener;

    private boolean refreshing;
    private boolean loadMore;

    private int mode = MODE_NONE;
    private float initialY;
    private int dragDistance;
    private boolean enableState;

    private final int touchSlop;
    private final int defaultTriggerDistance;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultTriggerDistance = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
        headViewContainer = new FrameLayout(context);
        footerViewContainer = new FrameLayout(context);
        addView(headViewContainer);
        addView(footerViewContainer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 头部和尾部画在内容之上
        bringChildToFront(headViewContainer);
        bringChildToFront(footerViewContainer);
    }

    public void setHeaderView(View child) {
        if (child == null) {
            return;
        }
        headViewContainer.removeAllViews();
        headViewContainer.addView(child, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFooterView(View child) {
        if (child == null) {
            return;
        }
        footerViewContainer.removeAllViews();
        footerViewContainer.addView(child, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * true: 内容随头部/尾部一起移动; false: 内容不动, 头部/尾部盖在内容上.
     */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
        requestLayout();
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        onPullRefreshListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        onPushLoadMoreListener = listener;
    }

    /**
     * 显示(true)或收起(false)刷新中的头部. 不会回调 onRefresh.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (mode == MODE_PULL) {
            mode = MODE_NONE;
        }
        requestLayout();
    }

    /**
     * 显示(true)或收起(false)加载中的尾部. 不会回调 onLoadMore.
     */
    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
        if (mode == MODE_PUSH) {
            mode = MODE_NONE;
        }
        requestLayout();
    }

    /**
     * 结束加载, 收起尾部; 同 setLoadMore(false).
     */
    public void setLoadMore() {
        setLoadMore(false);
    }

    private void ensureTarget() {
        if (target != null && target.getParent() == this) {
            return;
        }
        target = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headViewContainer && child != footerViewContainer) {
                target = child;
                break;
            }
        }
    }

    private int headerTrigger() {
        int h = headViewContainer.getMeasuredHeight();
        return h > 0 ? h : defaultTriggerDistance;
    }

    private int footerTrigger() {
        int h = footerViewContainer.getMeasuredHeight();
        return h > 0 ? h : defaultTriggerDistance;
    }

    /** 头部当前露出的高度. */
    private int pullOffset() {
        if (mode == MODE_PULL) {
            return dragDistance;
        }
        return refreshing ? headViewContainer.getMeasuredHeight() : 0;
    }

    /** 尾部当前露出的高度. */
    private int pushOffset() {
        if (mode == MODE_PUSH) {
            return dragDistance;
        }
        return loadMore ? footerViewContainer.getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        ensureTarget();
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headViewContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        footerViewContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int pull = pullOffset();
        int push = pushOffset();
        int headerHeight = headViewContainer.getMeasuredHeight();
        int footerHeight = footerViewContainer.getMeasuredHeight();
        headViewContainer.layout(0, pull - headerHeight, width, pull);
        footerViewContainer.layout(0, height - push, width, height - push + footerHeight);
        ensureTarget();
        if (target != null) {
            int offset = targetScrollWithLayout ? pull - push : 0;
            int left = getPaddingLeft();
            int top = getPaddingTop() + offset;
            target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
    }

    private boolean canChildScrollUp() {
        return target != null && target.canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        return target != null && target.canScrollVertically(1);
    }

    /**
     * 按从按下到现在的移动距离决定是否开始拉动.
     */
    private boolean startDragIfNeeded(float y) {
        if (refreshing || loadMore) {
            return false;
        }
        float dy = y - initialY;
        if (dy > touchSlop && onPullRefreshListener != null && !canChildScrollUp()) {
            mode = MODE_PULL;
        } else if (dy < -touchSlop && onPushLoadMoreListener != null && !canChildScrollDown()) {
            mode = MODE_PUSH;
        } else {
            return false;
        }
        initialY = y;
        dragDistance = 0;
        enableState = false;
        if (mode == MODE_PULL) {
            onPullRefreshListener.onPullEnable(false);
        } else {
            onPushLoadMoreListener.onPushEnable(false);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        ensureTarget();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_NONE) {
                    startDragIfNeeded(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode != MODE_NONE) {
                    finishDrag();
                }
                break;
            default:
                break;
        }
        return mode != MODE_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        ensureTarget();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                mode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_NONE && !startDragIfNeeded(ev.getY())) {
                    return true;
                }
                drag(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode != MODE_NONE) {
                    finishDrag();
                }
                return true;
            default:
                return true;
        }
    }

    private void drag(float y) {
        int max = getMeasuredHeight() / 2;
        if (mode == MODE_PULL) {
            int distance = (int) Math.max(0, (y - initialY) * DRAG_RATE);
            dragDistance = Math.min(distance, Math.max(max, headerTrigger()));
            onPullRefreshListener.onPullDistance(dragDistance);
            boolean enable = dragDistance >= headerTrigger();
            if (enable != enableState) {
                enableState = enable;
                onPullRefreshListener.onPullEnable(enable);
            }
        } else if (mode == MODE_PUSH) {
            int distance = (int) Math.max(0, (initialY - y) * DRAG_RATE);
            dragDistance = Math.min(distance, Math.max(max, footerTrigger()));
            onPushLoadMoreListener.onPushDistance(dragDistance);
            boolean enable = dragDistance >= footerTrigger();
            if (enable != enableState) {
                enableState = enable;
                onPushLoadMoreListener.onPushEnable(enable);
            }
        }
        requestLayout();
    }

    /**
     * 松手: 拉够了就进入刷新/加载状态并回调, 否则收回.
     */
    private void finishDrag() {
        int oldMode = mode;
        boolean start = enableState;
        mode = MODE_NONE;
        dragDistance = 0;
        enableState = false;
        if (oldMode == MODE_PULL && start) {
            refreshing = true;
            requestLayout();
            onPullRefreshListener.onRefresh();
        } else if (oldMode == MODE_PUSH && start) {
            loadMore = true;
            requestLayout();
            onPushLoadMoreListener.onLoadMore();
        } else {
            requestLayout();
        }
    }

    /**
     * 下拉刷新监听.
     */
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    /**
     * 上拉加载监听.
     */
    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushEnable(boolean enable);

        void onPushDistance(int distance);
    }
}
