// Stand-in for the Nimble SDK's handle on a sent request (the SDK can't be had).
package com.ea.nimble;

public interface NetworkConnectionHandle {
    IHttpRequest getRequest();

    IHttpResponse getResponse();

    void cancel();
}
