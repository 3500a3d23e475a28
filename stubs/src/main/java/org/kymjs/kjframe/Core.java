/*
 * Stand-in for KJFrameForAndroid's Core (org.kymjs.kjframe), written from this app's calls:
 * Core.getKJBitmap().cleanCache(). getKJBitmap() returns one shared KJBitmap.
 */
package org.kymjs.kjframe;

public final class Core {

	private static final KJBitmap KJ_BITMAP = new KJBitmap();

	private Core() {
	}

	public static KJBitmap getKJBitmap() {
		return KJ_BITMAP;
	}
}
