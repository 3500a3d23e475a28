package com.dralaria.husa;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralaria.husa.receiver.BatteryReceiver;

/**
 * 应用入口: Android 只把电池广播发给运行时注册的接收者, 所以 BatteryReceiver 在应用启动时注册一次.
 */
public class HuSaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(new BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
