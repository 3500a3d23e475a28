/*
 * Builds a full-screen, transparent popup that plays a looping loading animation. All setup
 * happens in the constructor: it inflates pop_loading, sizes and styles the window, and starts the
 * frame animation. Callers then only need to show or dismiss it.
 */
package com.dralaria.husa.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dralaria.husa.R;

public class LoadingPopWindow extends PopupWindow {

    public LoadingPopWindow(Context mContext){
        super(mContext);

        //设置PopupWindow的View
        View sub_view = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_loading, null);
        setContentView(sub_view);

        //设置PopupWindow的窗口的宽
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        //设置PopupWindow的窗口的高
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        //设置背景透明
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        //设置点击外面隐藏
        setOutsideTouchable(true);
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();

        //设置点击窗口外边窗口消失
        setTouchable(true);
        // Focus lets the popup take key input, such as Back, instead of the window underneath.
        setFocusable(true);
        sub_view.setFocusableInTouchMode(true);
        ImageView loadingIV = (ImageView) sub_view.findViewById(R.id.iv_pop_loading);
        loadingIV.setImageResource(R.drawable.loading_anim);
        // This cast only works if loading_anim is an animation-list drawable; any other drawable
        // type throws ClassCastException here.
        AnimationDrawable loadingAD = (AnimationDrawable) loadingIV.getDrawable();
        // The animation starts here, before the popup is shown, so it is already running once it
        // appears.
        loadingAD.start();
    }
}
