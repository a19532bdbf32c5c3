/*
 * Keeps a process-wide static handle to the application context, null until onCreate runs, and the
 * process start time in milliseconds since the epoch.
 */
package com.ea.gp.minions;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MinionsApplication extends Application
{
    private static final String LOG_TAG = MinionsApplication.class.getSimpleName();
    private static Context sPackageContext = null;

    /**
     * Set when the class is initialized, which happens before onCreate.
     */
    public static final long APP_START_TIME =  System.currentTimeMillis();

    public static Context getPackageContext() {
        return sPackageContext;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate();

        sPackageContext = getApplicationContext();
    }

    @Override
    public void onLowMemory() {
        Log.d(LOG_TAG, "onLowMemory()");
        super.onLowMemory();
    }
}
