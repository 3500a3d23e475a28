/* Stand-in for the Qiniu Android SDK's UploadOptions (com.qiniu.android.storage), written from this
 * app's calls: UploadOptions(params, mimeType, checkCrc, progressHandler, cancellationSignal).
 * UploadManager sends the "x:" params as form fields, the mime type (trimmed; empty means
 * application/octet-stream) on the file part, and a crc32 field when checkCrc. */
package com.qiniu.android.storage;

import java.util.HashMap;
import java.util.Map;

public final class UploadOptions {

    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
            UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey().startsWith("x:") && entry.getValue() != null
                        && !entry.getValue().isEmpty()) {
                    this.params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        String mime = mimeType == null ? "" : mimeType.trim();
        this.mimeType = mime.isEmpty() ? "application/octet-stream" : mime;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
