package com.dralaria.husa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 报告滚动位置和按下/抬起的 ScrollView.
 */
public class MyScrollView extends ScrollView {

    private OnScrollListener onScrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollchanged(t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollListener != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                onScrollListener.onTouchDown();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                onScrollListener.onTouchUp();
            }
        }
        return super.onTouchEvent(ev);
    }

    public interface OnScrollListener {
        void onTouchUp();

        void onTouchDown();

        /** scrollY: 当前纵向滚动距离 */
        void onScrollchanged(int scrollY);
    }
}
