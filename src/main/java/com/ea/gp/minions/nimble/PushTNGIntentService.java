/*
 * Decides whether a push notification is displayed by reading a player preference whose key is the
 * EnvPrefix value (default ".") followed by AllowPushNotifications; when that preference is
 * missing, notifications are displayed.
 */
package com.ea.gp.minions.nimble;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.ea.gp.minions.utils.Misc;
import com.ea.nimble.pushtng.NimblePushTNGIntentService;

public class PushTNGIntentService extends NimblePushTNGIntentService {

    private static final String ALLOW_PN_KEY = "AllowPushNotifications";

    @Override
    protected boolean displayNotification(Bundle bundle) {

        SharedPreferences pref = Misc.getPlayerPrefs();
        String allowPNKey = pref.getString("EnvPrefix", ".") + ALLOW_PN_KEY;
        // parseBoolean returns true only for "true" in any case, so any other stored text hides
        // notifications.
        return Boolean.parseBoolean(pref.getString(allowPNKey, Boolean.toString(true)));
    }
}
