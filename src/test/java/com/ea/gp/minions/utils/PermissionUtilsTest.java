/*
 * Robolectric test of PermissionUtils.checkSelfPermission for CAMERA. It covers a request made
 * while another is pending, a grant, a denial with and without rationale, and a permission that is
 * already granted. A permission request shows up in Robolectric as an activity started for result.
 * ask returns that intent, and answer plays back a result with the permission names and grant
 * results as extras. got records each callback in order.
 */
package com.ea.gp.minions.utils;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ea.gp.minions.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private final List<String> got = new ArrayList<>();
    private final PermissionUtils.OnPermissionRequestCallback cb = new PermissionUtils.OnPermissionRequestCallback() {
        public void onGrantResult(boolean isGranted) { got.add("" + isGranted); }
        public void onShowRationale() { got.add("rationale"); }
        public void onCancel() { got.add("cancel"); }
    };
    private MainActivity a;
    /**
     * Request code of the previous ask. Starting at -1 lets the first comparison pass, and each
     * later ask must use a fresh code.
     */
    private int last = -1;

    private Intent ask() {
        PermissionUtils.checkSelfPermission(a, CAMERA, cb);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, r.requestedPermissions);
        assertNotEquals(last, r.requestCode);
        last = r.requestCode;
        // The returned intent identifies the pending request when answer replies to it.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent request, int result) {
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void answersReachTheCallback() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pending = ask();
        // A second check while the first request is unanswered gives "cancel", the first entry in
        // got.
        PermissionUtils.checkSelfPermission(a, CAMERA, cb);
        answer(pending, PERMISSION_GRANTED);
        // Passing the result again, directly, for the already answered code adds nothing to got.
        a.onRequestPermissionsResult(last, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // When a denial comes while a rationale should be shown, the callback gets onShowRationale
        // rather than a false grant result.
        answer(ask(), PERMISSION_DENIED);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        // A denial without rationale reports false.
        answer(ask(), PERMISSION_DENIED);
        assertEquals(Arrays.asList("cancel", "true", "rationale", "false"), got);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Once the permission is granted, the check answers true at once and starts no request.
        PermissionUtils.checkSelfPermission(a, CAMERA, cb);
        assertEquals("true", got.get(4));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
