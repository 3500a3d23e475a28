/* Stand-in for Fresco's image pipeline (see drawee/backends/pipeline/Fresco): the cache clearing
 * that this app calls, done on Picasso's caches, where the app's pictures are kept. */
package com.facebook.imagepipeline.core;

import android.net.http.HttpResponseCache;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;

public class ImagePipeline {

    /**
     * Empties the memory cache of Picasso's shared instance, when one was made. Picasso 2.5 has
     * no public call that clears that instance's cache, so its fields are read.
     */
    public void clearMemoryCaches() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            Picasso picasso = (Picasso) singleton.get(null);
            if (picasso != null) {
                Field cache = Picasso.class.getDeclaredField("cache");
                cache.setAccessible(true);
                ((Cache) cache.get(picasso)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empties the disk cache: the HTTP response cache that Picasso's downloader installs. It is
     * deleted, so later pictures come from the network.
     */
    public void clearDiskCaches() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            try {
                cache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearCaches() {
        clearMemoryCaches();
        clearDiskCaches();
    }
}
