/*
 * Hands background asset fetching off between the game activity and a service: stopping the
 * activity registers the download-complete receiver and starts BackgroundFetchService, and
 * starting the activity again stops the service and unregisters the receiver. The service's
 * shutdown cancels the downloads it recorded. The remaining lifecycle hooks do nothing.
 */
package com.ea.android.backgroundfetch;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class BackgroundActivityProxy {
    public final static String LOG_TAG = "BackgroundFetch";

    /**
     * One receiver instance is shared across all stop/start cycles, so the unregister in onStart
     * matches the register in onStop.
     */
    private static BroadcastReceiver sDownloadCompleteReceiver = new DownloadCompleteReceiver();

    public static void onCreate(Bundle savedInstanceState) {}

    public static void onStart() {
    	Log.d(LOG_TAG, "BackgroundActivityProxy.onStart");
    	Context appContext = UnityPlayer.currentActivity.getApplicationContext();
		// Stopping the service runs its onDestroy, which cancels the downloads it queued.
		appContext.stopService(new Intent(appContext, BackgroundFetchService.class));
		try {
			appContext.unregisterReceiver(sDownloadCompleteReceiver);
		} catch (IllegalArgumentException ignored) {
			// Not registered: the first start after launch comes before any stop.
		}
	}

    public static void onStop() {
    	Log.d(LOG_TAG, "starting background service");
    	Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context so it keeps receiving completions after the
        // activity has stopped.
        appContext.registerReceiver(sDownloadCompleteReceiver, filter);
        // Each start reaches the service's onStart, which schedules its first pass 30 seconds
        // later.
        appContext.startService(new Intent(appContext, BackgroundFetchService.class));
	}

    public static void onResume() {}
    public static void onPause() {}
    public static void onRestart() {}

    public static void onSaveInstanceState(Bundle outState) {}

    public static void onRestoreInstanceState(Bundle savedInstanceState) {}
    public static void onDestroy() {}

    public static void onNewIntent(Intent intent) {}

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {}
    public static void onWindowFocusChanged(boolean hasFocus) {}

    public static void onConfigurationChanged(Configuration newConfig) {}
    public static void onBackPressed() {}

    public static void onKeyDown(int keyCode, KeyEvent event) {}

    public static void onKeyUp(int keyCode, KeyEvent event) {}
}
