/* Stand-in for the Qiniu Android SDK's UpCompletionHandler (com.qiniu.android.storage), written
 * from this app's calls: complete(key, info, response), called on the main thread. */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
