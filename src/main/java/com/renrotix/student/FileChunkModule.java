package com.renrotix.student;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileChunkModule extends UniModule {
    private static final String TAG = "FileChunkModule";

    /**
     * 获取文件真实字节大小 (兼容 content://、file:// 及 external files 沙盒目录)
     */
    @UniJSMethod(uiThread = false)
    public long getFileSize(String filePath) {
        try {
            // -1 is the only failure value: a null or empty path, an unopenable content URI, a
            // missing file and any exception all end in it.
            if (filePath == null || filePath.isEmpty()) return -1L;

            if (filePath.startsWith("content://")) {
                if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                    Uri uri = Uri.parse(filePath);
                    // The file descriptor gives the size without reading the content, and
                    // getStatSize can itself return -1 when the provider cannot tell the size.
                    android.os.ParcelFileDescriptor pfd = mUniSDKInstance.getContext().getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        long size = pfd.getStatSize();
                        pfd.close();
                        return size;
                    }
                }
                // Without an SDK instance or context a content URI cannot be opened, so it reports
                // failure rather than falling through to the file-path branch.
                return -1L;
            }

            String actualPath = resolvePath(filePath);
            File file = new File(actualPath);
            // A missing file falls out of the try to the warning below and returns -1.
            if (file.exists()) {
                long size = file.length();
                Log.i(TAG, "getFileSize bytes=" + size);
                return size;
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileSize exceptionType=" + e.getClass().getName());
        }
        Log.w(TAG, "getFileSize: 文件不存在或无法获取大小");
        return -1L;
    }

    /**
     * 以 PUT 方式上传文件分块到预签名 URL
     *
     * @param options  {"filePath": "...", "start": 123, "length": 456,
     *                 "url": "预签名URL", "contentType": "",
     *                 "traceId": "...", "partNumber": 1, "attempt": 1}
     * @param callback 上传完成回调 {"code": 0, "etag": "xxx"} 或 {"code": 9010001~9010004, "message": "..."}
     */
    @UniJSMethod(uiThread = false)
    public void uploadPart(final JSONObject options, final UniJSCallback callback) {
        // 在子线程中执行网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                // result is filled in step by step, so a failure report still carries the trace
                // fields and whatever byte counts were reached.
                JSONObject result = new JSONObject();
                // stage names the step in progress, and the catch block maps it to an error code,
                // so any new step must set it before it can throw.
                String stage = "init";
                long startedAt = System.currentTimeMillis();
                InputStream inputStream = null;
                HttpURLConnection connection = null;
                long totalRead = 0;

                result.put("diagnosticVersion", 1);
                if (options != null) {
                    // These fields are echoed back without checks so replies can be matched to
                    // requests; missing numbers read as 0.
                    result.put("traceId", options.getString("traceId"));
                    result.put("partNumber", options.getIntValue("partNumber"));
                    result.put("attempt", options.getIntValue("attempt"));
                }

                try {
                    stage = "validate";
                    if (options == null) throw new IllegalArgumentException("分片参数为空");
                    String filePath = options.getString("filePath");
                    long start = options.getLongValue("start");
                    int length = options.getIntValue("length");
                    String urlStr = options.getString("url");
                    String contentType = options.getString("contentType");
                    if (contentType == null || contentType.isEmpty()) contentType = "application/octet-stream";
                    result.put("start", start);
                    result.put("length", length);
                    // length is an int, so one part is limited to Integer.MAX_VALUE bytes, while
                    // start is a long, so offsets past 2 GB still work.
                    if (filePath == null || filePath.isEmpty() || urlStr == null || urlStr.isEmpty()
                            || start < 0 || length <= 0) {
                        throw new IllegalArgumentException("分片参数错误: filePath/url/start/length");
                    }
                    Log.i(TAG, "uploadPart traceId=" + result.getString("traceId")
                            + ", part=" + result.getIntValue("partNumber")
                            + ", start=" + start
                            + ", length=" + length);

                    stage = "read-file";
                    if (filePath.startsWith("content://")) {
                        Uri uri = Uri.parse(filePath);
                        // Any exception while opening here is caught with stage read-file and
                        // reported as 9010001.
                        inputStream = mUniSDKInstance.getContext().getContentResolver().openInputStream(uri);
                    } else {
                        inputStream = new FileInputStream(new File(resolvePath(filePath)));
                    }
                    // openInputStream can return null instead of throwing; that case gets the same
                    // code as a read exception but responds directly.
                    if (inputStream == null) {
                        result.put("code", 9010001);
                        result.put("message", "无法读取文件");
                        Log.e(TAG, "uploadPart: 无法读取文件");
                        respond(callback, result, stage, startedAt);
                        return;
                    }

                    // skip may move fewer bytes than asked, so the loop keeps skipping until start
                    // is reached, and a skip of zero or less ends it early. bytesSkipped below
                    // start shows that the file was shorter than the offset.
                    long skipped = inputStream.skip(start);
                    while (skipped < start) {
                        long s = inputStream.skip(start - skipped);
                        if (s <= 0) break;
                        skipped += s;
                    }
                    result.put("bytesSkipped", skipped);

                    stage = "connect";
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(30_000);
                    connection.setReadTimeout(120_000);

                    connection.setRequestProperty("Content-Type", contentType);
                    // 使用固定长度模式上传
                    connection.setFixedLengthStreamingMode(length);

                    stage = "write-part";
                    OutputStream os = connection.getOutputStream();
                    // Each read is capped by remaining, so no byte past start+length is sent.
                    // Example: a length of 150,000 reads at most 65,536, then 65,536, then 18,928.
                    byte[] buffer = new byte[65536];
                    int remaining = length;

                    // 只读取本分片范围内的字节
                    while (remaining > 0) {
                        int readSize = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
                        // An early end of file leaves remaining above zero, and bytesRemaining
                        // records it.
                        if (readSize == -1) break;
                        os.write(buffer, 0, readSize);
                        remaining -= readSize;
                        totalRead += readSize;
                    }
                    result.put("bytesWritten", totalRead);
                    result.put("bytesRemaining", remaining);
                    os.flush();
                    os.close();

                    stage = "http-response";
                    // Reading the status completes the request, and a failure here still maps to
                    // 9010003.
                    int statusCode = connection.getResponseCode();
                    result.put("statusCode", statusCode);
                    // Three request-id headers are tried in turn, and requestId stays null if none
                    // is present.
                    String requestId = connection.getHeaderField("x-obs-request-id");
                    if (requestId == null) requestId = connection.getHeaderField("x-oss-request-id");
                    if (requestId == null) requestId = connection.getHeaderField("x-amz-request-id");
                    result.put("requestId", requestId);
                    String etag = connection.getHeaderField("ETag");
                    // A lower-case lookup is tried second. Surrounding quotes are then stripped,
                    // so "abc" becomes abc, while a lone quote character is kept because of the
                    // length check.
                    if (etag == null) etag = connection.getHeaderField("etag");
                    if (etag != null) {
                        etag = etag.trim();
                        if (etag.startsWith("\"") && etag.endsWith("\"") && etag.length() >= 2) {
                            etag = etag.substring(1, etag.length() - 1);
                        }
                    }

                    Log.i(TAG, "uploadPart done: range=[" + start + " - " + (start + length) + "], statusCode=" + statusCode + ", etag=" + etag);

                    // Any status outside 200–299, including 3xx, is a failure with code 9010004
                    // and up to 4096 bytes of the error body. Success always carries an etag,
                    // which is empty when the header was missing.
                    if (statusCode < 200 || statusCode >= 300) {
                        result.put("code", 9010004);
                        result.put("statusCode", statusCode);
                        result.put("message", "HTTP状态码异常: " + statusCode);
                        result.put("responseBody", readErrorBody(connection));
                    } else {
                        result.put("code", 0);
                        result.put("statusCode", statusCode);
                        result.put("etag", etag != null ? etag : "");
                    }
                    respond(callback, result, stage, startedAt);

                } catch (Exception e) {
                    Log.e(TAG, "uploadPart exceptionType=" + e.getClass().getName() + ", stage=" + stage);
                    // Failures in validate (null options or bad fields) give 9010002, failures in
                    // read-file give 9010001, and connect, write-part and http-response failures
                    // give 9010003.
                    result.put("code", "validate".equals(stage) ? 9010002
                            : "read-file".equals(stage) ? 9010001 : 9010003);
                    // The message passes through safeMessage, so query strings of any URL it
                    // mentions are not returned.
                    result.put("message", safeMessage(e.getMessage()));
                    result.put("exceptionType", e.getClass().getName());
                    result.put("bytesWritten", totalRead);
                    respond(callback, result, stage, startedAt);
                } finally {
                    // This runs after respond, so the callback fires before the file and the
                    // connection are released.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Adds the final stage and the time elapsed since the thread began, logs a warning for any
     * non-zero code, then invokes the callback once if there is one.
     */
    private static void respond(UniJSCallback callback, JSONObject result, String stage, long startedAt) {
        result.put("stage", stage);
        result.put("elapsedMs", System.currentTimeMillis() - startedAt);
        if (result.getIntValue("code") != 0) {
            Log.w(TAG, "uploadPart failed traceId=" + result.getString("traceId")
                    + ", stage=" + stage
                    + ", statusCode=" + result.getIntValue("statusCode"));
        }
        if (callback != null) callback.invoke(result);
    }

    private static String safeMessage(String message) {
        if (message == null) return "未知原生异常";
        return message.replaceAll("(https?://[^\\s?\"'<>]+)\\?[^\\s\"'<>]*", "$1?[REDACTED]");
    }

    /**
     * Reads at most 4096 bytes of the error stream and decodes them as UTF-8. It returns an empty
     * string when there is no error stream and a bracketed exception name if reading fails.
     */
    private static String readErrorBody(HttpURLConnection connection) {
        try (InputStream es = connection.getErrorStream()) {
            if (es == null) return "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            while (baos.size() < 4096) {
                // Each read asks only for the room left under the cap: after 4000 bytes the next
                // read asks for 96.
                int read = es.read(b, 0, Math.min(b.length, 4096 - baos.size()));
                if (read <= 0) break;
                baos.write(b, 0, read);
            }
            return baos.toString("UTF-8");
        } catch (Exception e) {
            return "[读取错误响应失败: " + e.getClass().getSimpleName() + "]";
        }
    }

    private String resolvePath(String filePath) {
        if (filePath == null) return "";
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring(7);
        }
        if (!filePath.startsWith("/")) {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                File baseDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
                if (baseDir != null) {
                    filePath = baseDir.getAbsolutePath() + "/" + filePath;
                }
            }
        }
        return Uri.decode(filePath);
    }
}
