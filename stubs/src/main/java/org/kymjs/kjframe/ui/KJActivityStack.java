/*
 * Stand-in for KJFrameForAndroid's KJActivityStack (org.kymjs.kjframe.ui), written from this
 * app's call: KJActivityStack.create().appExit(context).
 * KJActivity adds itself in onCreate (addActivity) and removes itself in onDestroy
 * (removeActivity); activities are held weakly. appExit finishes every activity still in the
 * stack. It does not kill the process (the library ends the process too; here that would also
 * end the Robolectric host).
 */
package org.kymjs.kjframe.ui;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class KJActivityStack {

	private static final KJActivityStack INSTANCE = new KJActivityStack();

	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	private KJActivityStack() {
	}

	public static KJActivityStack create() {
		return INSTANCE;
	}

	/** Used by KJActivity.onCreate. */
	public synchronized void addActivity(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	/** Used by KJActivity.onDestroy. */
	public synchronized void removeActivity(Activity activity) {
		for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
			Activity a = it.next().get();
			if (a == null || a == activity) {
				it.remove();
			}
		}
	}

	/** Finishes every activity in the stack, the newest first. */
	public void appExit(Context context) {
		List<Activity> toFinish = new ArrayList<Activity>();
		synchronized (this) {
			for (int i = activities.size() - 1; i >= 0; i--) {
				Activity a = activities.get(i).get();
				if (a != null) {
					toFinish.add(a);
				}
			}
			activities.clear();
		}
		for (Activity a : toFinish) {
			if (!a.isFinishing()) {
				a.finish();
			}
		}
	}
}
