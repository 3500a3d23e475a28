/* Stand-in for the Qiniu Android SDK's UpProgressHandler (com.qiniu.android.storage), written from
 * this app's calls: progress(key, percent). */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
