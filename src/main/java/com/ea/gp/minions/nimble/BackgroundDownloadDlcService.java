/*
 * Starts GET downloads into files, tracks the running ones in a map keyed by URL, and can abort
 * one URL or all of them. requestBundle sends a request and records its handle; the completion
 * callback, onDownloadResponse, removes the entry and reports size, status and error to the
 * caller's listener. The map is shared by all methods and is only accessed while synchronized on
 * itself.
 */
package com.ea.gp.minions.nimble;

import android.text.TextUtils;
import android.util.Log;

import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.IHttpResponse;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BackgroundDownloadDlcService {
    public interface OnRequestListener {
        /**
         * fileSize is the number of bytes downloaded, contentLength the expected length;
         * errorMessage is empty when there was no error.
         */
        void onResponseCallback(String url, String targetFilePath, boolean isEncoded, long fileSize,
                                long contentLength, int statusCode, String errorMessage);
    }

    private static final String LOG_TAG = "MinionsJar";
    private static final String HEADER_ACCEPT_ENCODING  = "Accept-Encoding";
    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String ENCODING_GZIP        = "gzip";
    private static final String ENCODING_IDENTITY    = "identity";

    /**
     * One handle per URL: a second request for a URL already tracked replaces the earlier handle
     * in the map.
     */
    private static Map<URL, NetworkConnectionHandle> sHandles = new HashMap<>();

    private BackgroundDownloadDlcService() {
        // Throws even when reached through reflection, so the class is used only through its
        // static methods.
        throw new AssertionError();
    }

    private static void abortConnection(NetworkConnectionHandle handle) {
        IHttpRequest request = handle.getRequest();
        URL url = request.getUrl();
        Log.i(LOG_TAG, "abortConnection: " + url);
        IHttpResponse response = handle.getResponse();
        // Only a connection whose response is not yet complete is cancelled.
        if (!response.isCompleted()) {
            handle.cancel();
        } else {
            Log.w(LOG_TAG, "Couldn't abort a completed connection: " + url);
        }
    }

    public static void abortRequest(String url) {
        URL requestUrl = null;
        // A null or empty url leaves requestUrl null, which means abort every tracked request.
        if (!TextUtils.isEmpty(url)) {
            requestUrl = Network.generateURL(url, null);
        }
        Log.i(LOG_TAG, "abortRequest: " + (requestUrl != null ? requestUrl.toString() : "<ALL>"));

        // Handles are copied out under the lock and cancelled after it is released, so the map
        // lock is never held while cancel runs.
        Set<NetworkConnectionHandle> handlesToAbort = new HashSet<>();
        synchronized (sHandles) {
            if (!sHandles.isEmpty()) {
                if (requestUrl != null) {
                    if (sHandles.containsKey(requestUrl)) {
                        handlesToAbort.add(sHandles.get(requestUrl));
                    }
                } else {
                    handlesToAbort.addAll(sHandles.values());
                }
            }
        }

        for (NetworkConnectionHandle handle : handlesToAbort) {
            abortConnection(handle);
        }
    }

    public static String[] getRunningRequests() {
        Log.i(LOG_TAG, "getRunningRequests");

        String[] urlStrings;
        synchronized (sHandles) {
            // A snapshot under the lock; the order follows the HashMap and is unspecified.
            urlStrings = new String[sHandles.size()];
            int urlStringIdx = 0;
            Iterator<URL> urlIter = sHandles.keySet().iterator();
            while (urlIter.hasNext()) {
                urlStrings[urlStringIdx] = urlIter.next().toExternalForm();
                ++urlStringIdx;
            }
        }
        return urlStrings;
    }

    private static void onDownloadResponse(NetworkConnectionHandle handle, OnRequestListener listener) {
        IHttpRequest request = handle.getRequest();
        URL url = request.getUrl();
        Log.i(LOG_TAG, "onDownloadResponse: " + url);
        // The entry is removed even when no listener was given.
        synchronized (sHandles) {
            if (sHandles.containsKey(url)) {
                sHandles.remove(url);
            } else {
                Log.w(LOG_TAG, "Couldn't find a connection to remove: " + url);
            }
        }

        if (listener != null) {
            IHttpResponse response = handle.getResponse();

            boolean isEncoded = false;
            Map<?, ?> responseHeaders = response.getHeaders();
            // A header such as GZIP, deflate is lowercased to gzip, deflate and counts as encoded;
            // a missing or empty header counts as not encoded.
            String contentEncoding = (String) responseHeaders.get(HEADER_CONTENT_ENCODING);
            if (!TextUtils.isEmpty(contentEncoding)) {
                isEncoded = contentEncoding.toLowerCase(Locale.ENGLISH).contains(ENCODING_GZIP);
            }

            String errorDescription = "";
            Exception error = response.getError();
            if (error != null) {
                // getMessage may return null, in which case null is passed on instead of the empty
                // string.
                errorDescription = error.getMessage();
            }

            listener.onResponseCallback(url.toExternalForm(),
                                        request.getTargetFilePath(),
                                        isEncoded,
                                        response.getDownloadedContentLength(),
                                        response.getExpectedContentLength(),
                                        response.getStatusCode(),
                                        errorDescription);
        }
    }

    public static void requestBundle(String url, String targetFilePath, Map<String, String> headers, boolean needEncode, final OnRequestListener listener) {
        Log.i(LOG_TAG, "requestBundle: " + url);
        // Uses the same URL conversion as abortRequest, so the key stored here matches the one
        // looked up there.
        HttpRequest request = new HttpRequest(Network.generateURL(url, null));
        request.method = IHttpRequest.Method.GET;
        if (headers != null) {
            request.headers.putAll(headers);
        }
        String acceptEncoding = needEncode ? ENCODING_GZIP : ENCODING_IDENTITY;
        // Put after the caller's headers, so it replaces any caller value under the same key.
        request.headers.put(HEADER_ACCEPT_ENCODING, acceptEncoding);
        request.targetFilePath = targetFilePath;
        // An existing file at the target path is overwritten.
        request.overwritePolicy = IHttpRequest.OverwritePolicy.OVERWRITE;

        NetworkConnectionHandle handle = Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
            @Override
            public void callback(NetworkConnectionHandle handle) {
                onDownloadResponse(handle, listener);
            }
        });

        IHttpResponse response = handle.getResponse();
        // Tracked only while still running without error; a request that already finished or
        // failed is never added. Checked under the lock, so the callback of a request that
        // completes after the check waits for the put and then removes the entry.
        synchronized (sHandles) {
            if (!response.isCompleted() && (response.getError() == null)) {
                sHandles.put(request.getUrl(), handle);
            }
        }
    }
}
