package com.dralaria.husa.service;

import android.app.IntentService;

/**
 * Adds nothing beyond IntentService; subclasses still pass the worker thread name.
 */
public abstract class BaseIntentService extends IntentService {
    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public BaseIntentService(String name) {
        super(name);
    }


}
