// Stand-in for the Nimble SDK's network request (the SDK can't be had): what Network sends.
package com.ea.nimble;

import java.net.URL;
import java.util.HashMap;

public class HttpRequest implements IHttpRequest {
    public URL url;
    public Method method = Method.GET;
    public HashMap<String, String> headers = new HashMap<>();
    public String targetFilePath;
    public OverwritePolicy overwritePolicy = OverwritePolicy.OVERWRITE;

    public HttpRequest(URL url) {
        this.url = url;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getTargetFilePath() {
        return targetFilePath;
    }
}
