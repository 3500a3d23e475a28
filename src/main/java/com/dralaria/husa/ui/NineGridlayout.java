package com.dralaria.husa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 九宫格图片: 最多 9 张, 每行 picCount 张(默认 3), 正方形格子.
 * 整体宽度为屏幕宽减去左右边距 lrMargin(dp, 默认 80), 父布局给得更窄时取父布局宽度.
 * 图片格子不可点击, 点击交给本布局的 OnClickListener.
 */
public class NineGridlayout extends ViewGroup {

    private static final int MAX_COUNT = 9;

    private int gap;
    private int picCount = 3;
    private int lrMargin = 80;
    private List<Image> listData;

    public NineGridlayout(Context context) {
        super(context);
        init();
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gap = dip2px(5);
    }

    private int dip2px(int dip) {
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 每行的图片数.
     */
    public void setPicCount(int picCount) {
        this.picCount = Math.max(1, picCount);
        requestLayout();
    }

    /**
     * 九宫格左右两侧边距之和, dp.
     */
    public void setLrMargin(int lrMargin) {
        this.lrMargin = lrMargin;
        requestLayout();
    }

    public void setImagesData(List<Image> lists) {
        listData = lists;
        int count = getCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            CustomImageView imageView = new CustomImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        int cell = cellSize(screenGridWidth());
        for (int i = 0; i < count; i++) {
            ((CustomImageView) getChildAt(i)).setImageUrl(listData.get(i).getUrl(), cell);
        }
        requestLayout();
    }

    private int getCount() {
        return listData == null ? 0 : Math.min(listData.size(), MAX_COUNT);
    }

    private int getColumns() {
        int count = getCount();
        return Math.max(1, Math.min(picCount, Math.max(count, 1)));
    }

    private int screenGridWidth() {
        return Math.max(0, getResources().getDisplayMetrics().widthPixels - dip2px(lrMargin));
    }

    private int cellSize(int totalWidth) {
        int columns = getColumns();
        return Math.max(0, (totalWidth - gap * (columns - 1)) / columns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = screenGridWidth();
        int specWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && specWidth < totalWidth) {
            totalWidth = Math.max(0, specWidth);
        }
        int count = getCount();
        int columns = getColumns();
        int cell = cellSize(totalWidth);
        int rows = (count + columns - 1) / columns;
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        setMeasuredDimension(
                resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = getColumns();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cell = child.getMeasuredWidth();
            int row = i / columns;
            int column = i % columns;
            int left = getPaddingLeft() + column * (cell + gap);
            int top = getPaddingTop() + row * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
