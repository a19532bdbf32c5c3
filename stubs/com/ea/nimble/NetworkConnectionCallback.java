// Stand-in for the Nimble SDK's network callback (the SDK can't be had).
package com.ea.nimble;

public interface NetworkConnectionCallback {
    void callback(NetworkConnectionHandle handle);
}
