// Stand-in for Play services' auth error (Play sign-in can't be had and is not rebuilt).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
