/*
 * Requests one runtime permission and routes the answer to a callback. If the permission is
 * already granted, the callback hears at once. Otherwise the system is asked under a new request
 * code, with the callback stored against it. The host activity must forward
 * onRequestPermissionsResult here; that method removes the callback and reports a grant, a denial,
 * a rationale request or a cancellation. The static state has no locking.
 */
package com.ea.gp.minions.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.ea.gp.minions.MinionsApplication;

public class PermissionUtils {
    /**
     * Callbacks waiting on a permission dialog, keyed by request code; null callbacks are not
     * stored.
     */
    private static final SparseArray<OnPermissionRequestCallback> sRequestResultCallbacks = new SparseArray<>();

    /**
     * Advanced once per system request; these codes start at 10101, far from GooglePlayUtils'
     * 1001.
     */
    private static int sRequestCode = 10101;


    private PermissionUtils() {
        throw new AssertionError();
    }


    /**
     * If the permission is already granted, the callback gets true synchronously and no dialog
     * appears.
     */
    public static void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, OnPermissionRequestCallback callback) {
        if (!hasSelfPermission(permission)) {
            final int requestCode = sRequestCode;
            sRequestCode++;
            if (callback != null) {
                sRequestResultCallbacks.put(requestCode, callback);
            }
            // The code is used even without a callback, so its result later finds nothing and is
            // ignored.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else if (callback != null) {
            callback.onGrantResult(true);
        }
    }

    public static boolean hasSelfPermission(@NonNull String permission) {
        // Checked against the application's package context, not an activity, so no activity is
        // needed.
        return ContextCompat.checkSelfPermission(MinionsApplication.getPackageContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final OnPermissionRequestCallback callback = sRequestResultCallbacks.get(requestCode);
        // Removed before the callback runs, so a repeated result for the same code finds nothing.
        if (callback != null || sRequestResultCallbacks.indexOfKey(requestCode) >= 0) {
            sRequestResultCallbacks.remove(requestCode);
        }
        if (callback != null) {
            // Empty arrays are treated as an interrupted request.
            if (permissions.length == 0 || grantResults.length == 0) {
                callback.onCancel();
            } else {
                final String permission = permissions[0];
                final int grantResult = grantResults[0];
                // Only the first permission is examined. A denial for which the system still
                // permits a rationale goes to onShowRationale. Grants and other denials go to
                // onGrantResult.
                if (grantResult == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    callback.onShowRationale();
                } else {
                    callback.onGrantResult(grantResult == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }


    public interface OnPermissionRequestCallback {
        void onGrantResult(boolean isGranted);

        void onShowRationale();

        void onCancel();
    }
}
