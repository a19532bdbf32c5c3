/*
 * Sends a C2DM receive broadcast carrying an alert and a push id. It checks that the forwarder
 * logs the message and starts PushTNGIntentService with the extras, and that handling that intent
 * posts one notification with the alert text. It then checks that a second handling posts none
 * once the dev environment's push flag is "false".
 */
package com.ea.gp.minions.nimble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushMessageIsShownUnlessDisabled() {
        Application app = RuntimeEnvironment.getApplication();
        // The category is set to the package name; idling the main looper then delivers the
        // broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", "Hello").putExtra("pushId", "7"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushTNGIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("pushId"));
        assertEquals("PushTNGBroadcastForwarder.showMessage(): messageId: 7, msg: Hello",
                ShadowLog.getLogsForTag("Minions").get(0).msg);

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Builds a fresh service for each call and runs its intent handler synchronously on the
        // test thread.
        handle(started);
        assertEquals(1, notifications.size());
        assertEquals("Hello", notifications.getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        // With env prefix "dev", the key read is "devAllowPushNotifications". Its "false" value
        // must leave the count at one.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("EnvPrefix", "dev").putString("devAllowPushNotifications", "false").commit();
        handle(started);
        assertEquals(1, notifications.size());
    }

    private static void handle(Intent intent) {
        Robolectric.buildIntentService(PushTNGIntentService.class, intent).create().handleIntent();
    }
}
