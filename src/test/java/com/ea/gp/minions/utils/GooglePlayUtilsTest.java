package com.ea.gp.minions.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ea.gp.minions.MainActivity;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.prime31.PlayGameServicesPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayUtilsTest {
    private final List<String> got = new ArrayList<>();
    private final GooglePlayUtils.OnFetchAuthTokenCallback cb = new GooglePlayUtils.OnFetchAuthTokenCallback() {
        public void onError(String errorMessage) { got.add("error"); }
        public void onGetAuthToken(String authToken) { got.add(authToken); }
    };
    private final PlayGameServicesPlugin plugin = PlayGameServicesPlugin.instance();
    private MainActivity a;

    private ShadowActivity.IntentForResult recover() {
        plugin.setRecoverableError(new UserRecoverableAuthException("sign in", new Intent("fix")));
        int before = got.size();
        GooglePlayUtils.fetchAuthToken(a, "scope", cb);
        // A recoverable error must not reach the callback yet; the answer comes only after the
        // recovery activity returns.
        assertEquals(before, got.size());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("fix", r.intent.getAction());
        return r;
    }

    @Test
    public void fetchRecoverAndClear() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no token yet the plug-in throws a plain auth error, and the callback gets "error".
        GooglePlayUtils.fetchAuthToken(a, "scope", cb);
        plugin.setToken("t1");
        GooglePlayUtils.fetchAuthToken(a, "scope", cb);
        assertEquals(Arrays.asList("error", "t1"), got);

        ShadowActivity.IntentForResult ok = recover();
        // RESULT_OK makes GooglePlayUtils fetch again, which now returns "t1".
        shadowOf(a).receiveResult(ok.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult cancel = recover();
        // Each recovery is expected to get its own request code.
        assertNotEquals(ok.requestCode, cancel.requestCode);
        // RESULT_CANCELED ends that recovery with "error".
        shadowOf(a).receiveResult(cancel.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("error", "t1", "t1", "error"), got);

        // Answering the same request code a second time adds nothing to got. MainActivity still
        // passes the result to ApplicationLifecycle, whose log line shows resultCode -1, the value
        // of RESULT_OK.
        shadowOf(a).receiveResult(cancel.intent, Activity.RESULT_OK, null);
        assertEquals(4, got.size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ApplicationLifecycle");
        assertEquals("onActivityResult(" + cancel.requestCode + ", -1): " + a, logs.get(logs.size() - 1).msg);

        GooglePlayUtils.clearAuthToken(a, "t1");
        GooglePlayUtils.fetchAuthToken(a, "scope", cb);
        assertEquals("error", got.get(4));

        // An availability error (status 2) is recovered through a dialog instead of an activity,
        // and no callback fires while the dialog shows.
        plugin.setRecoverableError(new GooglePlayServicesAvailabilityException(2, "update", null));
        GooglePlayUtils.fetchAuthToken(a, "scope", cb);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(5, got.size());
        // Cancelling the dialog reports "error" once the looper runs its posted work.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error", "t1", "t1", "error", "error", "error"), got);
    }
}
