/*
 * Warms up the Tencent X5 web engine in a started service. onCreate sets up the X5 environment
 * with a callback that only logs the view-init result. It then calls preInit, but only if the TBS
 * core is not yet initialised.
 */
package com.dralaria.husa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tencent.smtt.sdk.QbSdk;

import org.kymjs.kjframe.utils.KJLoger;

public class PreLoadX5Service extends Service {

    private String TAG = PreLoadX5Service.class.getName();

    public PreLoadX5Service() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients can reach this service only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initX5();
        preinitX5WebCore();
        KJLoger.log(TAG, "===============预加载中...=");
    }

    private void initX5(){
        // The cb field is set by its initializer when the instance is built, so it is non-null by
        // the time onCreate reaches this call.
        QbSdk.initX5Environment(getApplicationContext(), cb);
        KJLoger.log(TAG, "===============预加载中...=");
    }

    private void preinitX5WebCore(){
        //预加载
        if(!QbSdk.isTbsCoreInited()){
            QbSdk.preInit(getApplication(), null);
        }
    }

    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
        @Override
        public void onCoreInitFinished() {
        }

        @Override
        public void onViewInitFinished(boolean b) {
            KJLoger.log(TAG, "===============onViewInitFinished is...="+b);
        }
    };
}
