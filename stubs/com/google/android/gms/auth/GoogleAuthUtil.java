// Stand-in for Play services' GoogleAuthUtil (Play sign-in can't be had): clearing a token makes
// the sign-in stand-in forget it.
package com.google.android.gms.auth;

import android.content.Context;

import com.prime31.PlayGameServicesPlugin;

import java.io.IOException;

public class GoogleAuthUtil {
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        PlayGameServicesPlugin.instance().forgetToken(token);
    }
}
