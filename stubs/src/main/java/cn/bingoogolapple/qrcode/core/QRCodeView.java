/* Stand-in for BGAQRCode's QRCodeView (cn.bingoogolapple.qrcode.core), written from this app's
 * calls (HusaScanActivity): the older two-method Delegate, setDelegate, startCamera, stopCamera,
 * startSpot, stopSpot, onDestroy. The camera is a device that can't be had here, so the view is a
 * plain dark frame and whoever plays the camera hands the text that it decoded to scanned(String):
 * while the camera is open and spotting is on, the text reaches the delegate's
 * onScanQRCodeSuccess on the main looper, as the library's decoding delivers it. */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class QRCodeView extends RelativeLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Delegate mDelegate;
    private boolean mCameraOpen;
    private boolean mSpotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void startCamera() {
        mCameraOpen = true;
    }

    public void stopCamera() {
        stopSpot();
        mCameraOpen = false;
    }

    public void startSpot() {
        mSpotting = true;
    }

    public void stopSpot() {
        mSpotting = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    /** The camera's part: a code in view was decoded to this text. */
    public void scanned(final String text) {
        if (!mCameraOpen || !mSpotting) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSpotting && mDelegate != null) {
                    mDelegate.onScanQRCodeSuccess(text);
                }
            }
        });
    }
}
