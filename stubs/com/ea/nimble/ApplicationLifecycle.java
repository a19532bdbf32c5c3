// Stand-in for the Nimble SDK's ApplicationLifecycle (the SDK can't be had): no SDK component is
// here to receive the host activity's events, so each one is logged with its activity.
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ApplicationLifecycle {
    private static final String LOG_TAG = "ApplicationLifecycle";

    private static void log(String event, Activity activity) {
        Log.i(LOG_TAG, event + ": " + activity);
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        log("onActivityCreate", activity);
    }

    public static void onActivityStart(Activity activity) {
        log("onActivityStart", activity);
    }

    public static void onActivityRestart(Activity activity) {
        log("onActivityRestart", activity);
    }

    public static void onActivityResume(Activity activity) {
        log("onActivityResume", activity);
    }

    public static void onActivityPause(Activity activity) {
        log("onActivityPause", activity);
    }

    public static void onActivityStop(Activity activity) {
        log("onActivityStop", activity);
    }

    public static void onActivityDestroy(Activity activity) {
        log("onActivityDestroy", activity);
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {
        log("onActivitySaveInstanceState", activity);
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity) {
        log("onActivityRestoreInstanceState", activity);
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {
        log("onActivityWindowFocusChanged(" + hasFocus + ")", activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        log("onActivityResult(" + requestCode + ", " + resultCode + ")", activity);
    }

    /**
     * Nothing here consumes the back key.
     */
    public static boolean onBackPressed() {
        log("onBackPressed", null);
        return false;
    }
}
