package com.ea.gp.minions.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Keeps the URI of the intent that opened the app in the player prefs, where the game reads it.
 */
public class DeepLinkUtils {
    public static final String DEEP_LINK_KEY = "DeepLink";

    private DeepLinkUtils() {
        throw new AssertionError();
    }

    /**
     * An intent without a URI leaves the stored one as it is.
     */
    public static void processDeeplink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null) {
            Misc.getPlayerPrefs().edit().putString(DEEP_LINK_KEY, uri.toString()).commit();
        }
    }

    public static void clearDeepLinkPersistenceStorage() {
        Misc.getPlayerPrefs().edit().remove(DEEP_LINK_KEY).commit();
    }
}
