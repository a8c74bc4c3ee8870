/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves. It
 * really downloads: OkHttp fetches each request on a worker thread into its destination file,
 * retrying as the request's policy says; the listener is called on the main looper. A cancelled
 * request stops and leaves no file.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ThinDownloadManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_STARTED = 2;
    public static final int STATUS_CONNECTING = 4;
    public static final int STATUS_RUNNING = 8;
    public static final int STATUS_SUCCESSFUL = 16;
    public static final int STATUS_FAILED = 32;
    public static final int STATUS_NOT_FOUND = 64;
    public static final int STATUS_RETRYING = 128;

    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    private final ExecutorService m_executor;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final AtomicInteger m_nextId = new AtomicInteger(1);
    private final Map<Integer, Integer> m_status = new ConcurrentHashMap<>();

    public ThinDownloadManager(int threadPoolSize) {
        m_executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public int add(final DownloadRequest request) {
        final int id = m_nextId.getAndIncrement();
        request.m_downloadId = id;
        m_status.put(id, STATUS_PENDING);
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return id;
    }

    public int cancel(int downloadId) {
        return m_status.remove(downloadId) == null ? 0 : 1;
    }

    public int query(int downloadId) {
        Integer status = m_status.get(downloadId);
        return status == null ? STATUS_NOT_FOUND : status;
    }

    /**
     * Changes the status only while the request is not cancelled; false once it is.
     */
    private boolean setStatus(int id, int status) {
        return m_status.replace(id, status) != null;
    }

    private void download(final DownloadRequest request) {
        final int id = request.m_downloadId;
        File dest = new File(request.m_destinationUri.getPath());
        while (setStatus(id, STATUS_CONNECTING)) {
            int timeout = request.m_retryPolicy.getCurrentTimeout();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            Request.Builder builder = new Request.Builder().url(request.m_uri.toString());
            if (request.m_user != null) {
                builder.header("Authorization", Credentials.basic(request.m_user, request.m_password == null ? "" : request.m_password));
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                if (!response.isSuccessful()) {
                    // The HTTP status itself (401, 404, …) goes out as errorCode, unlike the
                    // library, which reports its own codes such as ERROR_UNHANDLED_HTTP_CODE.
                    fail(request, response.code(), "HTTP " + response.code() + " " + response.message());
                    return;
                }
                final long total = response.body().contentLength();
                dest.getParentFile().mkdirs();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (!setStatus(id, STATUS_RUNNING))
                            break;
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress(request, total, done, percent);
                        }
                    }
                }
                if (!setStatus(id, STATUS_SUCCESSFUL)) {
                    dest.delete();
                    return;
                }
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a finished request leaves the queue
                        m_status.remove(id);
                        request.m_listener.onDownloadComplete(request);
                    }
                });
                return;
            } catch (IOException e) {
                dest.delete();
                // Any IOException is retried, and ERROR_HTTP_DATA_ERROR follows once the policy is
                // used up. The library retries only socket timeouts and then reports
                // ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES.
                if (!request.m_retryPolicy.retry()) {
                    fail(request, ERROR_HTTP_DATA_ERROR, String.valueOf(e.getMessage()));
                    return;
                }
                setStatus(id, STATUS_RETRYING);
            }
        }
        dest.delete();
    }

    private void progress(final DownloadRequest request, final long total, final long done, final int percent) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                request.m_listener.onProgress(request, total, done, percent);
            }
        });
    }

    private void fail(final DownloadRequest request, final int code, final String message) {
        if (!setStatus(request.m_downloadId, STATUS_FAILED))
            return;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                request.m_listener.onDownloadFailed(request, code, message);
            }
        });
    }
}
