package com.dralaria.husa.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 不滚动的 GridView, 同 NoScrollGridView.
 */
public class MyGridView extends NoScrollGridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
