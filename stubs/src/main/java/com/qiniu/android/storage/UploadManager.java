/* Stand-in for the Qiniu Android SDK's UploadManager (com.qiniu.android.storage), written from this
 * app's calls: new UploadManager(), put(File|byte[], key, token, UpCompletionHandler,
 * UploadOptions). The served SDK picks its upload host from Qiniu's zone servers, so this one
 * sends Qiniu's form upload itself: a multipart/form-data POST (token, key, file, and the options'
 * fields) to http://upload.qiniu.com/, with scheme, host and port replaced through
 * HusaServer.rewrite (the husa.server setting). It runs off the main thread; the progress handler
 * (1.0 once sent) and the completion handler run on the main looper, with the HTTP status and the
 * answer's JSON body ({"key":..,"hash":..}). A cancellation signal is checked before sending. */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.http.HusaServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public final class UploadManager {

    private static final String UPLOAD_URL = "http://upload.qiniu.com/";

    private static final int NETWORK_ERROR = -1;
    private static final int CANCELLED = -2;
    private static final int INVALID_FILE = -3;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UploadManager() {
    }

    public void put(final File file, final String key, final String token,
            final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = readFile(file);
                } catch (IOException e) {
                    finish(key, new ResponseInfo(INVALID_FILE), null, completionHandler, options);
                    return;
                }
                upload(data, file.getName(), key, token, completionHandler, options);
            }
        }, "qiniu-upload").start();
    }

    public void put(final byte[] data, final String key, final String token,
            final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(data, key != null ? key : "file", key, token, completionHandler, options);
            }
        }, "qiniu-upload").start();
    }

    /** Runs on the worker thread. */
    private void upload(byte[] data, String fileName, String key, String token,
            UpCompletionHandler completionHandler, UploadOptions options) {
        if (options != null && options.cancellationSignal != null
                && options.cancellationSignal.isCancelled()) {
            finish(key, new ResponseInfo(CANCELLED), null, completionHandler, options);
            return;
        }
        String boundary = "----qiniu" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = null;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeField(body, boundary, "token", token);
            if (key != null) {
                writeField(body, boundary, "key", key);
            }
            if (options != null) {
                for (Map.Entry<String, String> entry : options.params.entrySet()) {
                    writeField(body, boundary, entry.getKey(), entry.getValue());
                }
                if (options.checkCrc) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(data);
                    writeField(body, boundary, "crc32", String.valueOf(crc32.getValue()));
                }
            }
            String mimeType = options != null ? options.mimeType : "application/octet-stream";
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName.replace("\"", "") + "\"\r\n"
                    + "Content-Type: " + mimeType + "\r\n\r\n").getBytes(UTF8));
            body.write(data);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF8));
            byte[] bytes = body.toByteArray();

            connection = (HttpURLConnection) new URL(HusaServer.rewrite(UPLOAD_URL)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject response = parseJson(in == null ? "" : new String(readAll(in), UTF8));
            String answeredKey = key;
            if (answeredKey == null && response != null) {
                answeredKey = response.optString("key", null);
            }
            finish(answeredKey, new ResponseInfo(status), response, completionHandler, options);
        } catch (IOException e) {
            finish(key, new ResponseInfo(NETWORK_ERROR), null, completionHandler, options);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void finish(final String key, final ResponseInfo info, final JSONObject response,
            final UpCompletionHandler completionHandler, final UploadOptions options) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (info.isOK() && options != null && options.progressHandler != null) {
                    options.progressHandler.progress(key, 1.0);
                }
                if (completionHandler != null) {
                    completionHandler.complete(key, info, response);
                }
            }
        });
    }

    private static void writeField(ByteArrayOutputStream body, String boundary, String name, String value)
            throws IOException {
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes(UTF8));
    }

    private static JSONObject parseJson(String text) {
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
