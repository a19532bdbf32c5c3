// Part of the Nimble SDK stand-in (the SDK can't be had): one request in flight and its response.
// The body is written to the request's target file as it arrives, without decoding.
package com.ea.nimble;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class NetworkConnection implements NetworkConnectionHandle, IHttpResponse, Runnable {
    private final HttpRequest mRequest;
    private final NetworkConnectionCallback mCallback;
    private final TreeMap<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private volatile HttpURLConnection mConnection;
    private volatile boolean mCompleted;
    private volatile Exception mError;
    private volatile long mDownloaded;
    private volatile long mExpected = -1;
    private volatile int mStatusCode;

    NetworkConnection(HttpRequest request, NetworkConnectionCallback callback) {
        mRequest = request;
        mCallback = callback;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) mRequest.url.openConnection();
            mConnection = connection;
            connection.setRequestMethod(mRequest.method.name());
            for (Map.Entry<String, String> header : mRequest.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            mStatusCode = connection.getResponseCode();
            mExpected = connection.getContentLengthLong();
            synchronized (mHeaders) {
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        mHeaders.put(header.getKey(), header.getValue().get(0));
                    }
                }
            }
            if (mStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                File target = new File(mRequest.targetFilePath);
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target, false)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (!mCompleted && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        mDownloaded += read;
                    }
                }
            }
            complete(null);
        } catch (IOException | RuntimeException e) {
            complete(e);
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /** Only the first call completes the response and schedules the callback. */
    private synchronized void complete(Exception error) {
        if (mCompleted) {
            return;
        }
        mError = error;
        mCompleted = true;
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.callback(NetworkConnection.this);
                }
            });
        }
    }

    @Override
    public void cancel() {
        complete(new IOException("Request cancelled: " + mRequest.url));
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public IHttpRequest getRequest() {
        return mRequest;
    }

    @Override
    public IHttpResponse getResponse() {
        return this;
    }

    @Override
    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public Map<String, String> getHeaders() {
        synchronized (mHeaders) {
            return new TreeMap<>(mHeaders);
        }
    }

    @Override
    public Exception getError() {
        return mError;
    }

    @Override
    public long getDownloadedContentLength() {
        return mDownloaded;
    }

    @Override
    public long getExpectedContentLength() {
        return mExpected;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }
}
