// Stand-in for the engine's Play Games plug-in (Play sign-in can't be had and is not rebuilt): it
// answers as a device with no signed-in account does. Only a test's own call to setToken or
// setRecoverableError gives it something else to answer with.
package com.prime31;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class PlayGameServicesPlugin {
    private static final PlayGameServicesPlugin sInstance = new PlayGameServicesPlugin();

    private String mToken;
    private UserRecoverableAuthException mRecoverableError;

    public static PlayGameServicesPlugin instance() {
        return sInstance;
    }

    public synchronized String getAuthToken(String scope) throws IOException, GoogleAuthException {
        if (mRecoverableError != null) {
            UserRecoverableAuthException error = mRecoverableError;
            mRecoverableError = null;
            throw error;
        }
        if (mToken == null) {
            throw new GoogleAuthException("No signed-in account");
        }
        return mToken;
    }

    /** For tests: the token to answer with. */
    public synchronized void setToken(String token) {
        mToken = token;
    }

    /** For tests: thrown by the next getAuthToken. */
    public synchronized void setRecoverableError(UserRecoverableAuthException error) {
        mRecoverableError = error;
    }

    public synchronized void forgetToken(String token) {
        if (token != null && token.equals(mToken)) {
            mToken = null;
        }
    }
}
