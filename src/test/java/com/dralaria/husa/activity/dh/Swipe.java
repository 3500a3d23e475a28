package com.dralaria.husa.activity.dh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.time.Duration;

/** A finger on the exchange's and the missions' lists: reading on to the end and swiping up there. */
public final class Swipe {

    private Swipe() {
    }

    /** Scrolls the list to its end, then swipes up on target (the list, or the layout around it). */
    public static void upAtEnd(View target, AbsListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (list.canScrollList(1)) {
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10f;
        float step = 30 * list.getResources().getDisplayMetrics().density;
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 10 * step, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
