/* Stand-in for Tencent X5's QbSdk (com.tencent.smtt.sdk), written from this app's calls
 * (PreLoadX5Service): initX5Environment, isTbsCoreInited, preInit, PreInitCallback. The
 * stand-in's browser core is the system WebView, so initialising it makes one and reports the
 * core and the view ready (onViewInitFinished(true)) on the main looper. */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private static volatile boolean sCoreInited;

    public static void initX5Environment(Context context, PreInitCallback callback) {
        preInit(context, callback);
    }

    public static boolean isTbsCoreInited() {
        return sCoreInited;
    }

    public static void preInit(final Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new android.webkit.WebView(context.getApplicationContext());
                sCoreInited = true;
                if (callback != null) {
                    callback.onCoreInitFinished();
                    callback.onViewInitFinished(true);
                }
            }
        });
    }
}
