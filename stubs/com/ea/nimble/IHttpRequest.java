// Stand-in for the Nimble SDK's network request interface (the SDK can't be had).
package com.ea.nimble;

import java.net.URL;

public interface IHttpRequest {
    enum Method { GET }

    enum OverwritePolicy { OVERWRITE }

    URL getUrl();

    String getTargetFilePath();
}
