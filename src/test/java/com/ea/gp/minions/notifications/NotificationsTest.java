/*
 * Robolectric tests of the notification helper and StackableNotification. They cover scheduling
 * and alarm firing, stacking of notifications that share a reason, opening through the content
 * intent, cancelling, the list of received reasons, and the Parcel round trip and sort order. The
 * tests share the helper's static notification cache through the cache field and read and write it
 * directly, so the first test empties it at its end and the second empties it at its start. The
 * a_, b_ and c_ prefixes make NAME_ASCENDING run the tests in that order. The put, fire and idle
 * helpers seed cache entries, fire alarms and drain the main looper.
 */
package com.ea.gp.minions.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.util.SparseArray;

import com.ea.gp.minions.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The helper keeps the first test's context, so the job test must run first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the app's NotificationManager, used to read what was posted by tag
     * and id.
     */
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * The tests rely on this being the helper's live cache: entries put here or removed here
     * change what issue and getReceivedNotificationReasons see.
     */
    private final SparseArray<StackableNotification> cache = NotificationManagerHelper.getNotificationCache();

    @Test
    public void a_scheduledNotificationsStackOpenAndCancel() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Arguments, as the assertions below read them: delay in ms, reason, icon name, sound
        // name, title, message, stacked title, stacked message and badge number.
        NotificationManagerHelper.scheduleNotification(60000, "daily", "", "", "Gift", "one", "", "", 1);
        NotificationManagerHelper.scheduleNotification(120000, "daily", "pn_icon", "ding", "Gift", "two", "2 gifts", "Open them", 2);
        fire(alarms);
        // A single notification for reason "daily" is posted under that tag with id 0.
        Bundle x = nm.getNotification("daily", 0).extras;
        assertEquals("Gift", x.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A lone notification carries number 0 rather than its badge of 1.
        assertEquals(0, nm.getNotification("daily", 0).number);
        fire(alarms);
        // The second alarm for the same reason replaces the first notification rather than adding
        // one. It uses the stacked title and message, lists both messages with the earlier fire
        // time first, and numbers the summed badges, 1 + 2 = 3.
        assertEquals(1, nm.size());
        Notification n = nm.getNotification("daily", 0);
        x = n.extras;
        assertEquals("2 gifts", x.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open them", x.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[one, two]", Arrays.toString(x.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(3, n.number);
        // The sound name "ding" is expected as a raw resource Uri in the app's package.
        assertEquals(Uri.parse("android.resource://com.ea.gp.minions/raw/ding"), n.sound);

        // Sending the pending intent opens the stack, and idle lets the activity start and any
        // posted work run before the checks.
        n.contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, nm.size());
        // After opening, the test expects no notification on screen, the first entry (id 0) gone
        // from the cache, and the second entry kept but flagged as opened.
        assertNull(cache.get(0));
        assertTrue(cache.get(1).isOpened);

        NotificationManagerHelper.scheduleNotification(60000, "daily", "", "", "Gift", "three", "", "", 1);
        // The reason is passed in capitals, so this checks that the match ignores case. The
        // pending alarm for "three" must be unscheduled.
        NotificationManagerHelper.cancelNotification("DAILY", false);
        assertNull(alarms.peekNextScheduledAlarm());
        // cancelNotification with false still leaves one entry in the cache, which
        // cancelAllNotifications then removes.
        assertEquals(1, cache.size());
        NotificationManagerHelper.cancelAllNotifications();
        assertEquals(0, cache.size());
    }

    @Test
    public void b_stackingAndReceivedReasons() {
        // Empties the cache left over from the first test, so the ids below start from a known
        // state.
        NotificationManagerHelper.cancelAllNotifications();
        // Ids 0 to 6 get fire times 100 down to 94 and badge 1 each. Id 7 is dismissed, id 8 was
        // never shown and id 9 has another reason, and none of these three appears among the
        // stack's lines.
        for (int i = 0; i < 7; i++) {
            put(i, "daily", true);
        }
        put(7, "daily", true).isDismissed = true;
        put(8, "gone", false);
        put(9, "other", true);
        NotificationManagerHelper.issue(cache.get(0));
        Notification n = nm.getNotification("daily", 0);
        // Issuing any daily entry rebuilds the whole stack. Lines run from m6 (fire time 94) to m0
        // (fire time 100), earliest first, and number is the sum of the seven badges.
        assertEquals("[m6, m5, m4, m3, m2, m1, m0]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // With seven lines the summary reads " + 1...". After id 6 is removed and the stack is
        // issued again, six lines remain and no summary text is set.
        assertEquals(" + 1...", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(7, n.number);
        cache.remove(6);
        NotificationManagerHelper.issue(cache.get(0));
        assertNull(nm.getNotification("daily", 0).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));

        // Received reasons are the distinct reasons of shown entries, so "gone" is left out
        // because its entry was never shown.
        assertEquals("[daily, other]", Arrays.toString(NotificationManagerHelper.getReceivedNotificationReasons()));
        // Once an entry is marked opened, the test expects only that entry's reason to be
        // reported.
        put(10, "opened", true).isOpened = true;
        assertEquals("[opened]", Arrays.toString(NotificationManagerHelper.getReceivedNotificationReasons()));
    }

    @Test
    public void c_parcelRoundTripAndOrder() {
        // Every field gets a distinct value, so the comparison below catches a field swapped or
        // dropped. isShown stays false and isOpened is true, so the flags are checked separately.
        StackableNotification s = new StackableNotification(4, 50).setReason("r").setIconId(7).setSound(Uri.parse("a://s"))
                .setTitle("t").setMessage("m").setStackedTitle("st").setStackedMessage("sm").setBadgeNumber(3);
        s.isOpened = true;
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was just written.
        p.setDataPosition(0);
        StackableNotification c = StackableNotification.CREATOR.createFromParcel(p);
        assertEquals(Arrays.asList(false, true, false, 4, 50L, "r", 7, Uri.parse("a://s"), "t", "m", "st", "sm", 3),
                Arrays.asList(c.isShown, c.isOpened, c.isDismissed, c.getId(), c.getFireTime(), c.getReason(), c.getIconId(),
                        c.getSound(), c.getTitle(), c.getMessage(), c.getStackedTitle(), c.getStackedMessage(), c.getBadgeNumber()));

        // f (fire time 1) sorts before the four with fire time 5. Among those four the expected
        // order is a, d, e, b (ids 0, -1, 2, 3), which differs from the input order b, e, d, a.
        StackableNotification a = new StackableNotification(0, 5), b = new StackableNotification(3, 5),
                d = new StackableNotification(-1, 5), e = new StackableNotification(2, 5), f = new StackableNotification(9, 1);
        List<StackableNotification> l = Arrays.asList(b, e, d, a, f);
        Collections.sort(l);
        assertEquals(Arrays.asList(f, a, d, e, b), l);
    }

    private StackableNotification put(int id, String reason, boolean shown) {
        // Fire time is 100 - id, so a higher id fires earlier. Every entry carries badge 1 and the
        // message "m" plus its id.
        StackableNotification s = new StackableNotification(id, 100 - id).setReason(reason).setMessage("m" + id).setBadgeNumber(1);
        s.isShown = shown;
        cache.put(id, s);
        return s;
    }

    private static void fire(ShadowAlarmManager alarms) {
        // Fires the alarm that ShadowAlarmManager reports next, then drains the main looper so the
        // work its pending intent triggers completes before the caller asserts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
