/*
 * Broadcast receiver that recalculates the external storage state on each broadcast and then
 * passes the broadcast to listeners. Registered listeners are held through weak references and
 * called in registration order, and one strongly held listener set by
 * setOnReceiveBroadcastListener is called last. The storage flags are static, filled when the
 * class loads and updated before any listener runs.
 */
package com.ea.gp.minions.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MediaReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = MediaReceiver.class.getSimpleName();

    private static boolean sIsExternalStorageAvailable = false;
    private static boolean sIsExternalStorageWritable = false;
    /**
     * Weak references keep registration from holding listeners alive; entries whose referent was
     * collected are pruned in onReceive and removeOnReceiveBroadcastListener.
     */
    private static List<Reference<OnReceiveBroadcastListener>> sReceiveListenerRefs = null;
    /**
     * Held strongly, and replaced rather than added to; passing null turns it off.
     */
    private static OnReceiveBroadcastListener sReceiveListener = null;

    static
    {
        sReceiveListenerRefs = new ArrayList<>();

        // Runs at class load, so the getters return a real state before the first broadcast.
        updateExternalStorageState();
    }

    public MediaReceiver() {
    }

    public static void addOnReceiveBroadcastListener(@NonNull OnReceiveBroadcastListener listener) {
        sReceiveListenerRefs.add(new WeakReference<>(listener));
    }

    public static boolean isExternalStorageAvailable() {
        return sIsExternalStorageAvailable;
    }

    public static boolean isExternalStorageWritable() {
        return sIsExternalStorageWritable;
    }

    /**
     * Matches by identity and removes every matching entry, so a listener added twice is dropped
     * completely.
     */
    public static void removeOnReceiveBroadcastListener(OnReceiveBroadcastListener listener) {
        OnReceiveBroadcastListener tempListener;
        Iterator<Reference<OnReceiveBroadcastListener>> iter = sReceiveListenerRefs.iterator();
        while (iter.hasNext()) {
            tempListener = iter.next().get();
            if ((tempListener == null) || (tempListener == listener)) {
                iter.remove();
            }
        }
    }

    public static void setOnReceiveBroadcastListener(OnReceiveBroadcastListener listener) {
        sReceiveListener = listener;
    }

    private static void updateExternalStorageState() {
        // MEDIA_MOUNTED gives readable and writable, MEDIA_MOUNTED_READ_ONLY gives readable only,
        // and every other state gives neither.
        switch (Environment.getExternalStorageState()) {
            case Environment.MEDIA_MOUNTED:
                sIsExternalStorageAvailable = true;
                sIsExternalStorageWritable = true;
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                sIsExternalStorageAvailable = true;
                sIsExternalStorageWritable = false;
                break;
            default:
                sIsExternalStorageAvailable = false;
                sIsExternalStorageWritable = false;
                break;
        }
        Log.i(LOG_TAG, String.format(
                Locale.ENGLISH, "External storage has become %s.",
                sIsExternalStorageWritable ? "Writable" :
                        (sIsExternalStorageAvailable ? "Readonly" : "Unavailable")));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Logs the last segment of the action, for example MEDIA_MOUNTED from
        // android.intent.action.MEDIA_MOUNTED; it requires the intent to carry both an action and
        // a data URI.
        Log.i(LOG_TAG, String.format(
                Locale.ENGLISH, "%s: %s",
                action.substring(action.lastIndexOf('.') + 1), intent.getData().getPath()));

        OnReceiveBroadcastListener tempListener;
        // Updated before the listeners run, so they read the new state through the static getters.
        updateExternalStorageState();

        Iterator<Reference<OnReceiveBroadcastListener>> iter = sReceiveListenerRefs.iterator();
        while (iter.hasNext()) {
            tempListener = iter.next().get();
            if (tempListener != null) {
                tempListener.onReceiveBroadcast(context, intent);
            } else {
                iter.remove();
            }
        }

        if (sReceiveListener != null) {
            sReceiveListener.onReceiveBroadcast(context, intent);
        }
    }
}
