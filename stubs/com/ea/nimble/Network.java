// Stand-in for the Nimble SDK's network component (the SDK can't be had): sends each request on a
// worker thread over HttpURLConnection and hands the completed connection to the callback on the
// main thread.
package com.ea.nimble;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class Network {
    private static final String LOG_TAG = "Network";
    private static final Network sComponent = new Network();

    public static Network getComponent() {
        return sComponent;
    }

    /**
     * The url with the parameters appended as a query; null when the url is malformed.
     */
    public static URL generateURL(String url, Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder(url);
        try {
            if (parameters != null) {
                char separator = url.contains("?") ? '&' : '?';
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    builder.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            return new URL(builder.toString());
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "generateURL: " + builder, e);
            return null;
        }
    }

    public NetworkConnectionHandle sendRequest(HttpRequest request, NetworkConnectionCallback callback) {
        NetworkConnection connection = new NetworkConnection(request, callback);
        new Thread(connection, "NimbleNetwork").start();
        return connection;
    }
}
