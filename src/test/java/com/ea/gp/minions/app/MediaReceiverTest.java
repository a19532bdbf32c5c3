/*
 * Delivers mount and unmount broadcasts to the media receiver declared in the manifest. For each
 * one it checks that both listeners ran, the added one before the set one, and that the storage
 * flags were already updated to the new state when they ran.
 */
package com.ea.gp.minions.app;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaReceiverTest {
    private final List<String> seen = new ArrayList<>();
    /**
     * The listener is kept in a field so the same instance is registered; each entry records which
     * slot fired.
     */
    private final OnReceiveBroadcastListener added = (c, i) -> seen.add("added " + state(i));

    @Test
    public void mediaBroadcastsUpdateStorageStateAndReachListeners() throws Exception {
        MediaReceiver.addOnReceiveBroadcastListener(added);
        MediaReceiver.setOnReceiveBroadcastListener((c, i) -> seen.add("set " + state(i)));

        send(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        send(Environment.MEDIA_MOUNTED_READ_ONLY, Intent.ACTION_MEDIA_MOUNTED);
        send(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        // MEDIA_MOUNTED makes storage available and writable. MEDIA_MOUNTED_READ_ONLY, also sent
        // as a mount action, makes it available but not writable. MEDIA_UNMOUNTED makes it
        // neither.
        assertEquals(List.of(
                "added MEDIA_MOUNTED true true", "set MEDIA_MOUNTED true true",
                "added MEDIA_MOUNTED true false", "set MEDIA_MOUNTED true false",
                "added MEDIA_UNMOUNTED false false", "set MEDIA_UNMOUNTED false false"), seen);
    }

    private static String state(Intent i) {
        // Takes the action's last dotted segment, so "android.intent.action.MEDIA_MOUNTED" becomes
        // "MEDIA_MOUNTED", then appends the two flags as read during delivery.
        return i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " "
                + MediaReceiver.isExternalStorageAvailable() + " " + MediaReceiver.isExternalStorageWritable();
    }

    // Robolectric registers manifest receivers without their data filter, so these intents would
    // miss them: resolve through the manifest and deliver as the system does.
    private static void send(String state, String action) throws Exception {
        ShadowEnvironment.setExternalStorageState(state);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, Uri.parse("file:///sdcard"));
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must resolve, so the test fails if the manifest filter stops
        // matching these intents.
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
    }
}
