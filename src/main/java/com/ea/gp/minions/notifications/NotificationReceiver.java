package com.ea.gp.minions.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.ea.gp.minions.MinionsApplication;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Handles the SHOW, OPEN and DELETE broadcasts. Each carries a parceled StackableNotification, and
 * state flags are recorded on the cached instance with the same id.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = NotificationReceiver.class.getSimpleName();

    public enum Action {
        SHOW, OPEN, DELETE;

        /**
         * Compares against the full action string from toString, ignoring case. Returns null when
         * nothing matches.
         */
        public static Action get(String name) {
            for (Action action : values()) {
                if (action.toString().equalsIgnoreCase(name)) {
                    return action;
                }
            }

            return null;
        }

        /**
         * No extras: such intents serve only to look up existing PendingIntents, which match by
         * action.
         */
        public Intent newIntent() {
            return newIntent(null);
        }

        public Intent newIntent(StackableNotification notification) {
            Intent intent = new Intent(toString());
            if (notification != null) {
                // Use the app class loader so the StackableNotification extra can be unmarshalled
                intent.setExtrasClassLoader(MinionsApplication.getPackageContext().getClassLoader());
                intent.putExtra(StackableNotification.KEY, notification);
            }
            return intent;
        }

        @Override
        public String toString() {
            // Yields "<package>.action.<NAME>", e.g. com.ea.gp.minions.notifications.action.SHOW,
            // because an enum constant without a body has class Action.
            return String.format(Locale.ENGLISH, "%s.%s.%S", getClass().getPackage().getName(), getClass().getSimpleName().toLowerCase(Locale.ENGLISH), name());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Use the app class loader so the StackableNotification extra can be unmarshalled
        intent.setExtrasClassLoader(MinionsApplication.getPackageContext().getClassLoader());

        // Extract the values from the Intent
        StackableNotification notification = intent.getParcelableExtra(StackableNotification.KEY);

        // Check if the notification was properly received
        if (notification == null) {
            Log.e(LOG_TAG, "onReceive(): no notification received to process");
            return;
        }

        // Extract the cache container
        SparseArray<StackableNotification> cache = NotificationManagerHelper.getNotificationCache();

        // Check if the notification exists in the cache
        StackableNotification stackable = cache.get(notification.getId());
        // The cache is static, so it can be empty when the process was recreated. The parceled
        // copy then becomes the cached state, flags included.
        if (stackable == null) {
            Log.w(LOG_TAG, "onReceive(): notification was absent in cache: " + notification.toString());

            cache.put(notification.getId(), notification);

            // Update the link
            stackable = notification;
        }

        String action = intent.getAction();
        Action type = Action.get(action);
        // Unknown actions return after the cache insert above but before any flag changes.
        if (type == null) {
            Log.e(LOG_TAG, "onReceive(): unknown action = " + action);
            return;
        }
        switch (type) {
            case SHOW:
                // Notification arrives
                // Will only show the notification if the app is closed or in the background
                stackable.isShown = true;
                Activity activity = UnityPlayer.currentActivity;
                if (activity == null || activity.hasWindowFocus() == false) {
                    Log.d(LOG_TAG, "onReceive(): notification shown, reason = " + stackable.getReason());
                    NotificationManagerHelper.issue(stackable);
                } else {
                    Log.d(LOG_TAG, "onReceive(): activity has focus, not showing notification");
                }
                break;

            case OPEN:
                // Notification was opened and we need to bring the app on top
                stackable.isOpened = true;
                Log.d(LOG_TAG, "onReceive(): notification opened, reason = " + stackable.getReason());

                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(startIntent);

                // When this DELETE arrives here, it marks the entry dismissed and cancels the
                // shown, unopened entries of its reason. The opened entry itself stays cached.
                Intent completeIntent = NotificationReceiver.Action.DELETE.newIntent(stackable);
                context.sendBroadcast(completeIntent);
                break;

            case DELETE:
                // Notification was dismissed
                // cancel the shown, unopened notifications of the same reason
                stackable.isDismissed = true;
                Log.d(LOG_TAG, "onReceive(): notification dismissed, reason = " + stackable.getReason());
                // Passing true leaves entries that have not fired yet with their alarms in place.
                NotificationManagerHelper.cancelNotification(stackable.getReason(), true);
                break;

            default:
                Log.e(LOG_TAG, "onReceive(): unknown action = " + action);
                break;
        }
    }
}
