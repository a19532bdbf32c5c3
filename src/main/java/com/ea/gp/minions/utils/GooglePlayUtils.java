/*
 * Fetches an auth token for a scope through the game-services plugin and, when Google Play
 * services reports a user-recoverable failure, starts recovery UI on the activity's UI thread
 * under a fresh request code. A pending map of scope and callback, shared across threads behind a
 * lock, links that code to the result. The host activity must pass its activity results to
 * handleRequestResult. That method either retries the fetch after the user recovers or reports
 * failure. Every outcome reaches the caller through handleResult.
 */
package com.ea.gp.minions.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.prime31.PlayGameServicesPlugin;

import java.io.IOException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class GooglePlayUtils {

    private static final String                                                    LOG_TAG                 = GooglePlayUtils.class.getSimpleName();
    // Next recovery request code, starting at 1001; it is read and advanced only under the map's
    // lock, so concurrent recoveries never share a code.
    private static       int                                                       sRequestCode            = 1001;
    // Pending recoveries keyed by request code, each holding the scope to fetch again and the
    // callback to notify; handleRequestResult removes an entry when it consumes it.
    private static       SparseArray<Pair<String, OnFetchAuthTokenCallback>> sAuthTokenFetchRequests = new SparseArray<>();


    // Throws so the static holder is never instantiated, even reflectively.
    private GooglePlayUtils() {
        throw new AssertionError();
    }


    // Clears a token from the cache so the next fetch gets a fresh one; failures are only logged
    // and the caller is not told.
    public static void clearAuthToken(@NonNull Activity activity, @NonNull String token) {
        try {
            GoogleAuthUtil.clearToken(activity, token);
        } catch (GoogleAuthException | IOException e) {
            Log.e(LOG_TAG, "clearAuthToken: failed with error: " + e.toString());
        }
    }

    // The callback, which may be null, hears the outcome now on success or hard failure, or later
    // after user recovery through handleRequestResult.
    public static void fetchAuthToken(@NonNull final Activity activity, @NonNull final String scope, final OnFetchAuthTokenCallback callback) {
        try {
            final String token = PlayGameServicesPlugin.instance().getAuthToken(scope);
            // A null or empty token with no error is reported as "Unknown error." by handleResult.
            handleResult(callback, token, null);
        } catch (final UserRecoverableAuthException e) {
            Log.i(LOG_TAG, "fetchAuthToken: trying to recover after: " + e.toString());
            final int requestCode;
            // Locked, as this method may run on several threads while results arrive on the UI one.
            synchronized (sAuthTokenFetchRequests) {
                requestCode = sRequestCode;
                sRequestCode++;
                sAuthTokenFetchRequests.put(requestCode, Pair.create(scope, callback));
            }
            // The dialog and the activity start both run on the UI thread, whatever thread the
            // fetch ran on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing or outdated Play services install is shown as the standard error
                    // dialog, whose result comes back under requestCode.
                    if (e instanceof GooglePlayServicesAvailabilityException) {
                        final GooglePlayServicesAvailabilityException gpsAvailabilityException = (GooglePlayServicesAvailabilityException) e;
                        final Dialog gpsAvailabilityDialog = GoogleApiAvailability.getInstance()
                                .getErrorDialog(activity, gpsAvailabilityException.getConnectionStatusCode(), requestCode);
                        // Dismissed without acting, the dialog brings no activity result, so the
                        // request ends here as a failed recovery.
                        gpsAvailabilityDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handleRequestResult(activity, requestCode, Activity.RESULT_CANCELED, null);
                            }
                        });
                        gpsAvailabilityDialog.show();
                    } else {
                        // Other recoverable errors carry an intent whose result returns through
                        // the host's onActivityResult, which must forward it here.
                        activity.startActivityForResult(e.getIntent(), requestCode);
                    }
                }
            });
        } catch (GoogleAuthException | IOException e) {
            Log.e(LOG_TAG, "fetchAuthToken: failed with error: " + e.toString());
            handleResult(callback, null, e.toString());
        }
    }

    // Returns false for codes this class did not issue, so the host can handle them itself. For
    // example, code 1001 with RESULT_OK fetches the stored scope again, and any other result code
    // reports "Failed to recover user auth."
    public static boolean handleRequestResult(@NonNull Activity activity, int requestCode, int resultCode, Intent data) {
        final Pair<String, OnFetchAuthTokenCallback> authFetchRequestData;
        // Taken out under one lock, so a result and a cancelled dialog cannot both end the same
        // request; a retry that needs recovery again gets a fresh code.
        synchronized (sAuthTokenFetchRequests) {
            authFetchRequestData = sAuthTokenFetchRequests.get(requestCode);
            sAuthTokenFetchRequests.remove(requestCode);
        }
        boolean handled;
        if (authFetchRequestData == null) {
            handled = false;
        } else {
            final OnFetchAuthTokenCallback callback = authFetchRequestData.second;
            if (resultCode == Activity.RESULT_OK) {
                Log.i(LOG_TAG, "handleRequestResult: fetching again after successful user recovery");
                // This retry may itself need recovery and would then register a new code.
                fetchAuthToken(activity, authFetchRequestData.first, callback);
            } else {
                final String errorMessage = "Failed to recover user auth.";
                Log.w(LOG_TAG, "handleRequestResult: " + errorMessage);
                handleResult(callback, null, errorMessage);
            }
            handled = true;
        }
        return handled;
    }

    // A non-empty error wins even if a token is present; an empty token with no error becomes
    // "Unknown error."; a null callback drops the result.
    private static void handleResult(OnFetchAuthTokenCallback callback, String token, String errorMessage) {
        if (callback != null) {
            final boolean isFail = !TextUtils.isEmpty(errorMessage);
            if (TextUtils.isEmpty(token) || isFail) {
                callback.onError(isFail ? errorMessage : "Unknown error.");
            } else {
                callback.onGetAuthToken(token);
            }
        }
    }


    // Receives fetchAuthToken's outcome, either on the fetching thread or on the thread that
    // delivers the recovery result.
    public interface OnFetchAuthTokenCallback {
        void onError(String errorMessage);

        void onGetAuthToken(String authToken);
    }
}
