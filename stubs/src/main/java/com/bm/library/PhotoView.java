/* Stand-in for bm-x's PhotoView (com.bm.library), written from this app's calls: PhotoView(Context)
 * and enable(); the rest is ImageView's. Once enabled, two fingers zoom the picture (1x to 3x), a
 * double tap zooms to 2x or back, and one finger moves a zoomed picture. The zoom is the view's own
 * scale and translation, so any scale type the app sets stays as it is. */
package com.bm.library;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private boolean mEnabled;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
    }

    /** Turns the zoom gestures on. */
    public void enable() {
        mEnabled = true;
        if (mScaleDetector != null) {
            return;
        }
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomTo(getScaleX() * detector.getScaleFactor());
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(getScaleX() > 1f ? 1f : DOUBLE_TAP_SCALE);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScaleX() <= 1f) {
                    return false;
                }
                moveTo(getTranslationX() - distanceX, getTranslationY() - distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed, a pager around this view must not take the finger away.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScaleX() > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    private void zoomTo(float scale) {
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        setScaleX(scale);
        setScaleY(scale);
        moveTo(getTranslationX(), getTranslationY());
    }

    /** Moves the zoomed picture, no further than its edges. */
    private void moveTo(float x, float y) {
        float maxX = getWidth() * (getScaleX() - 1f) / 2f;
        float maxY = getHeight() * (getScaleY() - 1f) / 2f;
        setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
    }
}
