package com.dralaria.husa.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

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

    /**
     * 把 ListView 的高度设为所有行之和 (嵌在 ScrollView 里时用), 返回这个高度 (像素).
     */
    public int setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            total += item.getMeasuredHeight();
        }
        total += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = total;
        listView.setLayoutParams(params);
        return total;
    }
}
