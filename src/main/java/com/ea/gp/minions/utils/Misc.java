package com.ea.gp.minions.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;

import com.ea.gp.minions.MinionsApplication;

public class Misc {
    private Misc() {
        throw new AssertionError();
    }

    /**
     * The system's accelerometer-rotation setting; 0 when it is unset.
     */
    public static int getAutorotateSetting() {
        return Settings.System.getInt(MinionsApplication.getPackageContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public static boolean IsMusicActive(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }

    /**
     * The game's player prefs: the private preferences file named after the package, the same one
     * BackgroundFetchService reads.
     */
    public static SharedPreferences getPlayerPrefs() {
        Context context = MinionsApplication.getPackageContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
