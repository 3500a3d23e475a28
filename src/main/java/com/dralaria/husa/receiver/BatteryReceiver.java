/*
 * Runs memory cleanup when the battery state changes. The receiver logs each broadcast, but acts
 * only on ACTION_BATTERY_CHANGED. On that action it checks how much heap the runtime has claimed.
 * Above a threshold, it starts GCService, which calls System.gc() on its worker thread, and clears
 * Fresco's image caches.
 */
package com.dralaria.husa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.dralaria.husa.service.GCService;

import org.kymjs.kjframe.utils.KJLoger;

/**
 * 电池广播接收者
 */
public class BatteryReceiver extends BroadcastReceiver {
    private static final String TAG = BatteryReceiver.class.getName();


    @Override
    public void onReceive(Context context, Intent intent) {
        KJLoger.log(TAG, "=======onReceive=============");
        String action = intent.getAction();
        if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                // Integer division turns bytes into whole MiB and drops the remainder. For
                // example, 136,314,880 bytes gives 130 and fails the check, while 137,363,456
                // gives 131 and passes.
                long totalMemory = Runtime.getRuntime().totalMemory()/1024/1024;
                KJLoger.log(TAG, "=======onReceive============="+totalMemory);
                // The comparison is strict, so a heap of exactly 130 MiB triggers nothing.
                if(totalMemory > 130) {
                    //启动一个服务一次性回收
                    Intent intentGC = new Intent(context, GCService.class);
                    context.startService(intentGC);
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    imagePipeline.clearMemoryCaches();
                    imagePipeline.clearDiskCaches();
                    imagePipeline.clearCaches();
                }
        }
    }
}
