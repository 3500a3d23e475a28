package com.dralaria.husa.utils;

import android.content.Context;

/**
 * 屏幕尺寸与 dp/px 换算.
 */
public class ScreenTools {

    private static ScreenTools mScreenTools;

    private Context context;

    private ScreenTools(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ScreenTools instance(Context context) {
        if (mScreenTools == null) {
            mScreenTools = new ScreenTools(context);
        } else {
            // 始终用当前应用的 Context (测试中每次会换一个 Application)
            mScreenTools.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return mScreenTools;
    }

    /**
     * 屏幕宽度, 像素.
     */
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int dip2px(int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    public int px2dip(int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
