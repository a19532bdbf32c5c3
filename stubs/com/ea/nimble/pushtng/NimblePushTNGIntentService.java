// Stand-in for the Nimble SDK's push intent service (the SDK can't be had): when the app's
// displayNotification agrees, posts the message's "alert" text; a tap opens the app with the
// message under the "PushNotification" and "messageId" extras.
package com.ea.nimble.pushtng;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import org.json.JSONObject;

public abstract class NimblePushTNGIntentService extends IntentService {
    private static final String TAG = "NimblePushTNG";
    private static int sNotificationId = 0;

    public NimblePushTNGIntentService() {
        super(TAG);
    }

    protected abstract boolean displayNotification(Bundle bundle);

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || !displayNotification(extras)) {
            return;
        }
        JSONObject message = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                message.put(key, String.valueOf(extras.get(key)));
            } catch (org.json.JSONException ignored) {
            }
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName())
                .putExtra("PushNotification", message.toString())
                .putExtra("messageId", extras.getString("pushId"));
        int id = sNotificationId++;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(extras.getString("alert"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManagerCompat.from(this).notify(TAG, id, builder.build());
    }
}
