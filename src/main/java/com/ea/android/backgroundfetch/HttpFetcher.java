/*
 * Fetches a URL's body as a UTF-8 string over HTTP, with bounded waits for connecting and reading.
 * getContent checks the status before it reads anything, buffers the whole stream, and always
 * disconnects in finally. Non-2xx statuses, I/O errors and argument errors all reach the caller as
 * the one checked HttpFetchException.
 */
package com.ea.android.backgroundfetch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
    // BackgroundFetchService's cleanup waits behind a running pass, so no read may hang.
    private static final int TIMEOUT_MS = 15000;

    public static class HttpFetchException extends Exception {
        public HttpFetchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The body of a GET on url, read as UTF-8. A failed connection or a status other than 2xx
     * throws.
     */
    public static String getContent(String url) throws HttpFetchException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode connects and sends the request, so an error body is never read as
            // content. For example, a 404 throws "HTTP 404 from <url>" with a null cause; the
            // catch below does not rewrap it because HttpFetchException is not an IOException.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpFetchException("HTTP " + status + " from " + url, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // Decoding happens only after the whole body is buffered, so a multi-byte
                // character split across two 8192-byte reads still decodes whole.
                return body.toString("UTF-8");
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new HttpFetchException("Failed to fetch " + url, e);
        } finally {
            // connection stays null only when new URL or openConnection threw, and then there is
            // nothing to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
