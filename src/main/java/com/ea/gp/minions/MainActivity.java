/*
 * Hosts the game player view in a landscape-only, full-screen activity and masks the player with a
 * black overlay while the activity is paused but not finishing. It remembers the orientation last
 * requested and restores it whenever the window regains focus. Deep links, activity results and
 * permission results are passed to helper classes. A static flag records whether other music was
 * active, sampled at creation and on each focus gain.
 */
package com.ea.gp.minions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ea.gp.minions.utils.DeepLinkUtils;
import com.ea.gp.minions.utils.GooglePlayUtils;
import com.ea.gp.minions.utils.Misc;
import com.ea.gp.minions.utils.PermissionUtils;
import com.prime31.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static so other code can read it through isUserMusicPlaying without an activity instance; it
     * is refreshed in onCreate and each time the window gains focus.
     */
    private static boolean mIsMusicPlaying = false;
    private ImageView mOverlay = null;
    /**
     * Orientation to restore on focus gain: computed once in onCreate, then replaced by every call
     * to the overridden setRequestedOrientation.
     */
    private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Called after super.onCreate because it expects the first child of the content view to
     * already be the player view; the cast throws ClassCastException otherwise.
     */
    private void createOverlay() {
        mOverlay = new ImageView(this);
        mOverlay.setBackgroundColor(Color.BLACK);
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ViewGroup viewGroup = findViewById(android.R.id.content);

        final UnityPlayer unityPlayer = (UnityPlayer) viewGroup.getChildAt(0);
        // Added as the player's last child, so it draws over the game; it starts visible and stays
        // so until onResume hides it.
        unityPlayer.addView(mOverlay);
    }

    @SuppressLint("InlinedApi")
    private void enableImmersiveMode()
    {
        // The immersive flags exist only from API 19, so older devices keep the system bars as
        // they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private int getDesiredOrientation()
    {
        boolean autoLandscapeOnly = Misc.getAutorotateSetting() != 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // With autorotate on, either landscape side follows the sensor; otherwise the current side
        // is locked: ROTATION_0 (a naturally landscape device held normally) and ROTATION_90 give
        // LANDSCAPE, ROTATION_180 and ROTATION_270 give REVERSE_LANDSCAPE.
        return autoLandscapeOnly ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /**
     * Returns the value sampled at the last onCreate or focus gain, not a live reading.
     */
    public static boolean isUserMusicPlaying()
    {
        return mIsMusicPlaying;
    }

    @SuppressLint("InlinedApi")
    private void setupVisibilityChangeListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        final View decorView = getWindow().getDecorView();
        // When the system bars come back (for example after a swipe), FULLSCREEN is cleared from
        // the visibility flags and immersive mode is applied again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    enableImmersiveMode();
                }
            }
        });
    }

    private void toggleOverlay(boolean visible)
    {
        mOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIsMusicPlaying  = Misc.IsMusicActive(this);
        super.onCreate(savedInstanceState);
        // Locks the landscape side the device is in at launch, or sensor landscape when autorotate
        // is on.
        mRequestedOrientation = getDesiredOrientation();
        createOverlay();
        // Storage is cleared only here on creation; deep links arriving later through onNewIntent
        // are processed without clearing it.
        DeepLinkUtils.clearDeepLinkPersistenceStorage();
        DeepLinkUtils.processDeeplink(this.getIntent());
        enableImmersiveMode();
        setupVisibilityChangeListener();
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
        DeepLinkUtils.processDeeplink(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first chance at each result; the parent class sees it only when the
        // helper returns false.
        if (!GooglePlayUtils.handleRequestResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The parent implementation is not called, so every permission result is handled by
        // PermissionUtils alone.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The overlay hides the player surface while the activity is in the background; it is
        // skipped when finishing because the activity is going away.
        if (!isFinishing())
        {
            toggleOverlay(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        toggleOverlay(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus gain the stored orientation is restored; on focus loss it is recomputed from
        // the current rotation and autorotate setting. Example: stored SENSOR_LANDSCAPE,
        // autorotate off, rotation ROTATION_270 gives REVERSE_LANDSCAPE on loss and
        // SENSOR_LANDSCAPE again on gain.
        int orientation = hasFocus ? this.mRequestedOrientation : getDesiredOrientation();
        if (orientation != getRequestedOrientation()) {
            // Calls the parent directly so the value applied on focus loss does not overwrite
            // mRequestedOrientation.
            super.setRequestedOrientation(orientation);
        }
        if (hasFocus) {
            mIsMusicPlaying  = Misc.IsMusicActive(this);
            enableImmersiveMode();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        this.mRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(requestedOrientation);
    }
}
