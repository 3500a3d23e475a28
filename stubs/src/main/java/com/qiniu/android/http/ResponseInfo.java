/* Stand-in for the Qiniu Android SDK's ResponseInfo (com.qiniu.android.http), written from this
 * app's calls: isOK() and statusCode. statusCode is the upload's HTTP status, -1 when the request
 * failed, -2 when it was cancelled, -3 when the file could not be read. */
package com.qiniu.android.http;

public final class ResponseInfo {

    public final int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isOK() {
        return statusCode == 200;
    }
}
