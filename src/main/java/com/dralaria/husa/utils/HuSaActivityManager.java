package com.dralaria.husa.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录存活的 Activity: BaseActivity 在 onCreate 时加入, onDestroy 时移除.
 */
public class HuSaActivityManager {

    private static HuSaActivityManager mHuSaActivityManager;

    private final List<Activity> activityList = new LinkedList<Activity>();

    private HuSaActivityManager() {
    }

    public static synchronized HuSaActivityManager getInstance() {
        if (mHuSaActivityManager == null) {
            mHuSaActivityManager = new HuSaActivityManager();
        }
        return mHuSaActivityManager;
    }

    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activityList.remove(activity);
    }
}
