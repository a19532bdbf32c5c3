/*
 * Robolectric tests of MainActivity's screen handling and deep links. A launch must show the
 * UnityPlayer with a black ImageView overlay that appears while paused, set the immersive UI
 * flags, and route volume keys to music. On focus loss, the requested orientation follows the
 * autorotate setting and the display rotation. On focus regain, the flags, a manually set
 * orientation and the music check are restored or refreshed. A deep link URI is stored by launch
 * and newIntent, and cleared when a later launch has none.
 */
package com.ea.gp.minions;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ea.gp.minions.utils.DeepLinkUtils;
import com.ea.gp.minions.utils.Misc;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The system UI visibility bits the activity is expected to set; checks mask with it so any
     * other bits don't matter.
     */
    private static final int IMMERSIVE = 0x1706;

    private ActivityController<MainActivity> launch(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN, uri, RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The overlay is the first child of the UnityPlayer, which is itself the first child of the
     * content frame.
     */
    private static View overlay(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return ((UnityPlayer) content.getChildAt(0)).getChildAt(0);
    }

    private static void autorotate(int on) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on);
    }

    /**
     * Sends a focus loss, then returns the orientation the activity requests immediately
     * afterwards.
     */
    private static int focusLoss(ActivityController<MainActivity> c) {
        return c.windowFocusChanged(false).get().getRequestedOrientation();
    }

    @Test
    public void launchShowsPlayerAndLocksLandscape() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        assertTrue(overlay(a) instanceof ImageView);
        assertEquals(Color.BLACK, ((ColorDrawable) overlay(a).getBackground()).getColor());
        assertEquals(IMMERSIVE, a.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
        assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
        autorotate(1);
        // With autorotate on, the activity requests sensor landscape. With it off, it locks to the
        // current landscape side: rotation 270 gives reverse landscape and rotation 90 gives plain
        // landscape.
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, focusLoss(c));
        autorotate(0);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, focusLoss(c));
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, focusLoss(c));
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, focusLoss(c));
    }

    @Test
    public void pauseFocusAndMusic() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        View overlay = overlay(a);
        assertEquals(View.GONE, overlay.getVisibility());
        c.pause();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        c.resume();
        assertEquals(View.GONE, overlay.getVisibility());

        autorotate(1);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, focusLoss(c));
        // After the sensor landscape chosen on focus loss, regaining focus with autorotate on
        // requests plain landscape.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, c.windowFocusChanged(true).get().getRequestedOrientation());
        // A portrait request set by hand before a focus loss survives regaining focus, as checked
        // below.
        a.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        focusLoss(c);
        a.getWindow().getDecorView().setSystemUiVisibility(0);
        assertFalse(MainActivity.isUserMusicPlaying());
        // Music reported active at the moment focus returns flips isUserMusicPlaying to true, and
        // the UI flags cleared above are set again.
        shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        c.windowFocusChanged(true);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(MainActivity.isUserMusicPlaying());
        assertEquals(IMMERSIVE, a.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);

        // While finishing, pause hides the overlay instead of showing it.
        a.finish();
        c.pause();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void deepLinkStoredAndClearedOnCreate() {
        // The first launch stores link a, a VIEW intent replaces it with b, and a URI-less intent
        // leaves b in place. A fresh launch with no URI clears it on create.
        ActivityController<MainActivity> c = launch(Uri.parse("com.ea.gp.minions://a"));
        assertEquals("com.ea.gp.minions://a", link());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ea.gp.minions://b")));
        assertEquals("com.ea.gp.minions://b", link());
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("com.ea.gp.minions://b", link());
        launch(null);
        assertNull(link());
    }

    private static String link() {
        return Misc.getPlayerPrefs().getString(DeepLinkUtils.DEEP_LINK_KEY, null);
    }
}
