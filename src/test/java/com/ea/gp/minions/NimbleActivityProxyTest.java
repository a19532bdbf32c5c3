/*
 * Checks that MainActivity copies push extras from new intents into the PushNotification prefs,
 * and logs each lifecycle step under the ApplicationLifecycle tag in order.
 */
package com.ea.gp.minions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NimbleActivityProxyTest {
    @Test
    public void hostLifecycleAndPushExtrasReachNimble() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity a = c.get();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("PushNotification", Context.MODE_PRIVATE);

        c.newIntent(new Intent().putExtra("PushNotification", "{\"a\":1}").putExtra("messageId", "m1"));
        assertEquals("{\"a\":1}", prefs.getString("PushNotification", null));
        assertEquals("m1", prefs.getString("messageId", null));
        // An intent without the push extras leaves both stored values as they were.
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("{\"a\":1}", prefs.getString("PushNotification", null));
        assertEquals("m1", prefs.getString("messageId", null));

        c.resume().pause().stop();
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApplicationLifecycle")) {
            logs.add(item.msg);
        }
        // Exactly five entries appear, in lifecycle order, each naming this activity instance.
        // Create and start, run before the newIntent calls, are logged first.
        assertEquals(Arrays.asList("onActivityCreate: " + a, "onActivityStart: " + a,
                "onActivityResume: " + a, "onActivityPause: " + a, "onActivityStop: " + a), logs);
    }
}
