// Stand-in for the Nimble SDK's network response interface (the SDK can't be had).
package com.ea.nimble;

import java.util.Map;

public interface IHttpResponse {
    boolean isCompleted();

    /** Header names are matched ignoring case. */
    Map<String, String> getHeaders();

    Exception getError();

    long getDownloadedContentLength();

    /** -1 when the server gave no length. */
    long getExpectedContentLength();

    int getStatusCode();
}
