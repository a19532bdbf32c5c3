/*
 * Prints the application class, then after launch, after backgrounding, and after returning to the
 * foreground, prints the requested orientation, the system UI flags in hex, and the content view
 * tree. It makes no assertions.
 */
package com.ea.gp.minions;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command (not part of the test run): launches the app as a tap on its icon
 * does, prints the screen and the log, then sends it to the background and back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Routes the app's Log output to stdout so it interleaves with the printed screens.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Uses the package's launch intent as resolved from the manifest, not a hand-built one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        print("Started", controller.get());
        controller.pause().stop();
        print("In the background", controller.get());
        controller.restart().resume();
        print("Back in the foreground", controller.get());
    }

    private static void print(String title, MainActivity activity) {
        System.out.println("== " + title + ": requested orientation " + activity.getRequestedOrientation()
                + ", system UI flags 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * Walks the tree depth first, indenting two more spaces per level. Any view that is not
     * VISIBLE, whether INVISIBLE or GONE, prints as hidden.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
