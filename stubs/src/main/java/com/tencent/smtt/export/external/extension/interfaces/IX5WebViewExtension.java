/* Stand-in for Tencent X5's IX5WebViewExtension
 * (com.tencent.smtt.export.external.extension.interfaces), written from this app's calls
 * (VideoPlayActivity: getX5WebViewExtension().invokeMiscMethod). */
package com.tencent.smtt.export.external.extension.interfaces;

import android.os.Bundle;

public interface IX5WebViewExtension {

    Object invokeMiscMethod(String method, Bundle bundle);
}
