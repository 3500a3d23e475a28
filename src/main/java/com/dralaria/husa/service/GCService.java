package com.dralaria.husa.service;

import android.app.IntentService;
import android.content.Intent;

public class GCService extends IntentService {
    private static final String TAG = GCService.class.getName();

    /**
     * The system creates services through the no-argument constructor; the tag doubles as the
     * worker thread name.
     */
    public GCService(){
        this(TAG);
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public GCService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread and only requests a collection.
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
