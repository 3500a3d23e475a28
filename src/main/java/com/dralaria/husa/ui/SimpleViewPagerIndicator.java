package com.dralaria.husa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标题栏: 一排等宽标题, 下面一条随页面滑动的红线; 点标题回调所点的页.
 */
public class SimpleViewPagerIndicator extends LinearLayout {

    private static final int COLOR_INDICATOR = Color.parseColor("#d0342c");

    private final Paint paint = new Paint();
    private String[] titles = new String[0];
    private float translationX;
    private SelectPagerItemListen selectPagerItemListen;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        paint.setColor(COLOR_INDICATOR);
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tv = new TextView(getContext());
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            tv.setGravity(Gravity.CENTER);
            tv.setText(titles[i]);
            tv.setLayoutParams(lp);
            final int page = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectPagerItemListen != null) {
                        selectPagerItemListen.onSelectPagerItemListen(page);
                    }
                }
            });
            addView(tv);
        }
    }

    /** 红线移到 position 页, 再向右移 offset 个页宽 */
    public void scroll(int position, float offset) {
        if (titles.length > 0) {
            translationX = getWidth() / (float) titles.length * (position + offset);
        }
        invalidate();
    }

    public void setSelectPagerItemListen(SelectPagerItemListen selectPagerItemListen) {
        this.selectPagerItemListen = selectPagerItemListen;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (titles.length > 0) {
            float tabWidth = getWidth() / (float) titles.length;
            canvas.drawRect(translationX, getHeight() - 4, translationX + tabWidth, getHeight(), paint);
        }
    }

    public interface SelectPagerItemListen {
        void onSelectPagerItemListen(int pageNum);
    }
}
