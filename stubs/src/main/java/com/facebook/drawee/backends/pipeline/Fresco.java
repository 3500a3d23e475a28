/* Stand-in for Fresco (com.facebook.fresco), whose AARs don't run under Robolectric here: 1.3.0
 * needs com.android.internal.util.Predicate, which SDK 35 no longer has, and 1.13.0's initialize
 * needs SoLoader's native library folder. Written from this app's calls: Fresco.getImagePipeline()
 * and the pipeline's clear calls (see ImagePipeline). The app's pictures are loaded by Picasso
 * (utils/HuSaUtils), so the caches that the pipeline clears are Picasso's. */
package com.facebook.drawee.backends.pipeline;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {

    private static final ImagePipeline sImagePipeline = new ImagePipeline();

    private Fresco() {
    }

    public static ImagePipeline getImagePipeline() {
        return sImagePipeline;
    }
}
