/*
 * Stand-in for KJFrameForAndroid's KJBitmap (org.kymjs.kjframe), written from this app's calls:
 * new KJBitmap(), display(view, url) (the views are ImageView subclasses), and, through
 * Core.getKJBitmap(), cleanCache().
 * display fetches the image over HTTP (GET, through HusaServer.rewrite, on KJHttp's thread pool),
 * decodes it with BitmapFactory and sets it on the main looper: setImageBitmap on an ImageView,
 * else as the view's background. If display is called again for the same view before the
 * answer arrives, only the latest url is shown. A null or empty url, a failed request or an
 * undecodable body leave the view unchanged.
 * The bitmaps are kept in one in-memory LruCache shared by all instances (no disk cache);
 * cleanCache() empties it.
 */
package org.kymjs.kjframe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public class KJBitmap {

	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return Math.max(1, value.getByteCount());
		}
	};

	/** The latest url asked for each view (main thread only). */
	private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

	public KJBitmap() {
	}

	public void display(final View view, final String url) {
		if (view == null || url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = MEMORY.get(url);
		if (cached != null) {
			PENDING.remove(view);
			show(view, cached);
			return;
		}
		PENDING.put(view, url);
		KJHttp.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					KJHttp.Response r = KJHttp.execute("GET", url, null, null);
					if (r.ok() && r.body.length > 0) {
						bitmap = BitmapFactory.decodeByteArray(r.body, 0, r.body.length);
					}
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							MEMORY.put(url, result);
						}
						if (!url.equals(PENDING.get(view))) {
							return;
						}
						PENDING.remove(view);
						if (result != null) {
							show(view, result);
						}
					}
				});
			}
		});
	}

	public void cleanCache() {
		MEMORY.evictAll();
	}

	private static void show(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
		}
	}
}
