/* Stand-in for BGAQRCode's ZXingView (cn.bingoogolapple.qrcode.zxing), the QRCodeView that the
 * layout names (HusaScanActivity's R.id.zv_scan): all of it is the stand-in QRCodeView's. */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
