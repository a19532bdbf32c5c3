/*
 * Schedules local notifications with AlarmManager, keeps every scheduled one in a shared id-keyed
 * cache, and posts them grouped by reason. scheduleNotification creates a StackableNotification,
 * arms a SHOW broadcast and caches it; when the receiver gets that broadcast it calls issue. issue
 * merges the shown, undismissed cached entries of the same reason into one system notification
 * tagged by that reason. Cancelling clears the posted notification, any pending broadcasts with
 * the same request code, and the cache entry. All state is static and set once in the static
 * initializer, so the application's package context must exist before first use.
 */
package com.ea.gp.minions.notifications;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ea.gp.minions.MinionsApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NotificationManagerHelper {

    private static final String LOG_TAG = NotificationManagerHelper.class.getSimpleName();

    private static final String DEFAULT_ICON = "pn_icon";

    /**
     * Filled once by the static initializer from the application's package context; every method
     * relies on these being set.
     */
    private static Context sContext = null;
    private static AlarmManager sAlarmManager = null;
    private static NotificationManagerCompat sNotificationManager = null;

    /**
     * Drawable id of the default icon, used when scheduleNotification gets an empty icon name;
     * getIdentifier yields 0 when no such drawable exists.
     */
    private static int sIconId = -1;
    /**
     * Next id handed out by scheduleNotification, which takes the current value and increments it;
     * cancelAllNotifications resets it to 0. The id is both the cache key and the PendingIntent
     * request code.
     */
    private static int sNotificationId = 0;

    /**
     * Shared with NotificationReceiver through getNotificationCache; entries are added on
     * scheduling (or by the receiver when absent) and removed by cancel.
     */
    private static SparseArray<StackableNotification> sNotificationCache = new SparseArray<>();

    // Static initialization
    static {
        sContext = MinionsApplication.getPackageContext();

        sAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        sNotificationManager = NotificationManagerCompat.from(sContext);

        sIconId = getIconId(DEFAULT_ICON);
    }

    // Block constructor
    private NotificationManagerHelper() {
        // Throws even on reflective construction, so the class is used only through its static
        // members.
        throw new AssertionError();
    }

    private static int getIconId(@NonNull String name) {
        return sContext.getResources().getIdentifier(name, "drawable", sContext.getPackageName());
    }

    private static void cancel(@NonNull StackableNotification notification) {
        // Posted notifications are tagged by reason with id 0, so this removes the one
        // notification currently shown for this reason.
        sNotificationManager.cancel(notification.getReason(), 0);

        for (NotificationReceiver.Action action : NotificationReceiver.Action.values()) {
            // Each action's Intent is rebuilt without extras; PendingIntent matching ignores
            // extras, so with the same request code this finds the broadcast made for this
            // notification, and FLAG_NO_CREATE returns null instead of creating one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext, notification.getId(),
                    action.newIntent(), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                // Cancels both the pending alarm and the PendingIntent itself so a later lookup no
                // longer finds it.
                sAlarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

        sNotificationCache.remove(notification.getId());
    }

    public static void cancelAllNotifications() {
        Log.d(LOG_TAG, "cancelAllNotifications()");

        // Cancel all from the cache
        while (sNotificationCache.size() > 0) {
            // cancel removes the entry from the cache, so taking index 0 on each pass drains it; a
            // plain indexed loop would skip entries.
            cancel(sNotificationCache.valueAt(0));
        }

        // Ids restart at 0 only here, after the cache is empty, so new ids cannot clash with cache
        // keys.
        sNotificationId = 0;

        // Remove any remaining notifications from the manager
        sNotificationManager.cancelAll();
    }

    /**
     * Cancels cached notifications with a matching reason (case-insensitive) that were never
     * opened; when iterateSlow is true, only those already shown qualify. For example, with A
     * shown and B still scheduled under the same reason, passing true cancels A and leaves B's
     * alarm armed.
     */
    public static void cancelNotification(String reason, boolean iterateSlow) {
        for (int i = 0; i < sNotificationCache.size(); i++) {
            StackableNotification notification = sNotificationCache.valueAt(i);
            if (notification.getReason().equalsIgnoreCase(reason) && (!iterateSlow || notification.isShown) && !notification.isOpened) {
                cancel(notification);
                // cancel removed index i, shifting later entries down one, so the index steps back
                // to revisit that slot.
                i--;
            }
        }
    }

    public static SparseArray<StackableNotification> getNotificationCache() {
        return sNotificationCache;
    }

    /**
     * Returns the distinct reasons of shown, undismissed notifications in cache key order; if an
     * opened notification is met, the result is just its reason. E.g. ids 0 (shown, reason a), 1
     * (shown, b) and 2 (opened, c) yield only c.
     */
    public static String[] getReceivedNotificationReasons() {
        List<String> reasons = new ArrayList<>();

        for (int i = 0; i < sNotificationCache.size(); i++) {
            StackableNotification notification = sNotificationCache.valueAt(i);
            if (notification.isOpened) {
                reasons.clear();
                reasons.add(notification.getReason());
                break;
            } else if (notification.isShown && !notification.isDismissed && !reasons.contains(notification.getReason())) {
                reasons.add(notification.getReason());
            }
        }

        return reasons.toArray(new String[reasons.size()]);
    }

    /**
     * Asks AppOpsManager whether this app's uid may post notifications, finding checkOpNoThrow and
     * OP_POST_NOTIFICATION by name through reflection; any reflection failure is printed and the
     * result is false.
     */
    public static boolean isNotificationEnabled() {
        AppOpsManager appOps = (AppOpsManager)sContext.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = sContext.getApplicationInfo();
        String packageName = sContext.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        try {
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotification = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is a static field, so the object passed to get is ignored.
            int value = (Integer) opPostNotification.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; any other mode returns false.
            return ((int) checkOpNoThrow.invoke(appOps, value, uid, packageName)) == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds and posts the system notification for this notification's reason. OPEN and DELETE
     * broadcasts use the notification id as request code with FLAG_UPDATE_CURRENT, so they carry
     * its latest data; posting with the reason as tag and id 0 replaces whatever was shown for
     * that reason.
     */
    public static void issue(@NonNull StackableNotification notification) {
        // Create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(sContext)
                .setSmallIcon(notification.getIconId())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(
                        sContext,
                        notification.getId(),
                        NotificationReceiver.Action.OPEN.newIntent(notification),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(
                        sContext,
                        notification.getId(),
                        NotificationReceiver.Action.DELETE.newIntent(notification),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Setup the sound
        builder.setDefaults(notification.getSound() == null ? Notification.DEFAULT_ALL : ~Notification.DEFAULT_SOUND);
        // When a sound is given, the defaults drop only the sound bit so this Uri plays instead of
        // the default sound.
        if (notification.getSound() != null) {
            builder.setSound(notification.getSound());
        }

        // Find all stacked notifications
        List<StackableNotification> stackedNotifications = new ArrayList<>();
        // Collects same-reason entries that are shown and not dismissed; the notification being
        // issued counts only if it is itself cached and marked shown, as the receiver does before
        // calling this.
        int badgeNumber = 0;
        for (int i = 0; i < sNotificationCache.size(); i++) {
            StackableNotification stackable = sNotificationCache.valueAt(i);
            if (stackable.getReason().equalsIgnoreCase(notification.getReason()) && stackable.isShown && !stackable.isDismissed) {
                badgeNumber += stackable.getBadgeNumber();
                stackedNotifications.add(stackable);
            }
        }

        // The count badge is set only for totals above 1; e.g. two stacked entries with badge 1
        // each show 2, while a single badge of 1 shows none.
        if (badgeNumber > 1) {
            builder.setNumber(badgeNumber);
        }

        // Sort all the notifications by time to display them in the proper order
        Collections.sort(stackedNotifications);

        // Determine whether or not we should display stacked notifications or not
        boolean isStacked = stackedNotifications.size() > 1;

        // Update the display of the notification depending on whether or not we should stack the notification
        builder.setContentTitle(isStacked ? notification.getStackedTitle() : notification.getTitle());
        builder.setContentText(isStacked ? notification.getStackedMessage() : notification.getMessage());
        builder.setTicker(isStacked ? notification.getStackedMessage() : notification.getMessage());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stacking needs at least two collected entries; their messages are added in sorted
            // order, earliest fire time first.
            if (isStacked) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                        .setBigContentTitle(notification.getStackedTitle());
                for (StackableNotification stackable : stackedNotifications) {
                    inboxStyle.addLine(stackable.getMessage());
                }

                // Summarize how many notifications exceed six
                if (stackedNotifications.size() > 6) {
                    // E.g. with 9 stacked entries the summary reads + 3..., counting those beyond
                    // the first six.
                    inboxStyle.setSummaryText(String.format(" + %d...", stackedNotifications.size() - 6));
                }

                builder.setStyle(inboxStyle);
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(notification.getTitle())
                        .bigText(notification.getMessage()));
            }
        }

        // One notification per reason, tagged by the reason
        sNotificationManager.notify(notification.getReason(), 0, builder.build());
    }

    /**
     * Creates and caches a notification that the alarm shows after delay milliseconds. Empty icon,
     * stacked title and stacked message fall back to the default icon, title and message; an empty
     * sound leaves the sound null so issue uses the default.
     */
    public static void scheduleNotification(long delay, String reason, String icon, String sound, String title, String message, String stackedTitle, String stackedMessage, int badgeNumber) {
        // This wall-clock fire time is stored for sorting stacked entries; the alarm itself uses
        // the elapsed-realtime clock.
        long fireTime = System.currentTimeMillis() + delay;
        Log.d(LOG_TAG, String.format(Locale.ENGLISH, "scheduleNotification(): current time = %d, fire time = %d", System.currentTimeMillis(), fireTime));

        // Create a new notification
        StackableNotification notification = new StackableNotification(sNotificationId++, fireTime)
                .setReason(reason)
                .setIconId(TextUtils.isEmpty(icon) ? sIconId : getIconId(icon))
                .setTitle(title)
                .setMessage(message)
                .setStackedTitle(TextUtils.isEmpty(stackedTitle) ? title : stackedTitle)
                .setStackedMessage(TextUtils.isEmpty(stackedMessage) ? message : stackedMessage)
                .setBadgeNumber(badgeNumber)
        ;

        if (!TextUtils.isEmpty(sound)) {
            // A sound name is resolved as a raw resource of this package, so ding names raw/ding.
            notification.setSound(Uri.parse(String.format(Locale.ENGLISH, "android.resource://%s/raw/%s", sContext.getPackageName(), sound)));
        }

        // ELAPSED_REALTIME counts from boot and ignores wall-clock changes; as a non-wakeup alarm
        // it is delivered once the device is awake.
        long elapsedTime = SystemClock.elapsedRealtime() + delay;
        // The SHOW intent carries the notification as an extra; its request code is the id, which
        // cancel later uses to find and cancel this alarm.
        sAlarmManager.set(AlarmManager.ELAPSED_REALTIME, elapsedTime,
                PendingIntent.getBroadcast(sContext, notification.getId(), NotificationReceiver.Action.SHOW.newIntent(notification), PendingIntent.FLAG_UPDATE_CURRENT));

        // Attach the notification to the cache
        sNotificationCache.put(notification.getId(), notification);
    }

}
