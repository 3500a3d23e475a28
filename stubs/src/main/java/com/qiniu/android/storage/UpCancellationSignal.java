/* Stand-in for the Qiniu Android SDK's UpCancellationSignal (com.qiniu.android.storage), written
 * from this app's calls: isCancelled(). */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
