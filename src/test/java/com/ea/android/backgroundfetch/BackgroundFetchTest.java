/*
 * Robolectric tests of BackgroundFetchService against a local HTTP server. The server serves a
 * manifest of four bundles with tiers, and the player prefs are seeded with an env prefix and a
 * dlc tier. Each pass runs on the service's handler thread, whose looper the tests reach by
 * reflection and drive by advancing the shadow clock. Outcomes are read from
 * ShadowDownloadManager's recorded requests and from DownloadPrefs. Together the tests cover
 * starting and stopping with the activity, retries after failed passes, destroy during a fetch,
 * bulk cleanup, and completion handling.
 */
package com.ea.android.backgroundfetch;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ea.gp.minions.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchTest {
    private static final String PROVIDER = "com.android.providers.downloads";
    /**
     * Used both to look up which receiver is registered for completions and as the template for
     * the completion broadcasts sent in the last test.
     */
    private static final Intent COMPLETE = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private final ShadowDownloadManager sdm = shadowOf(dm);
    private final DownloadPrefs dp = new DownloadPrefs(app);
    /**
     * Counts manifest requests only; the bundle URLs under /b are never fetched in these tests.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private ServiceController<BackgroundFetchService> sc;
    private Looper looper;

    @Before
    public void setUp() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PROVIDER;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The provider's ids start at 1; the shadow's at 0, which DownloadPrefs reads as "none".
        dm.remove(dm.enqueue(request()));
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m", this::serveManifest);
        server.start();
        // Prefix "P" pairs with the "PManifestUrl" key that manifestUrl writes, and tier 1 is the
        // player tier the manifest's bundle tiers are matched against.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("EnvPrefix", "P").putInt("PdlcTier", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Replies with a manifest whose baseURL points at /b on this server, listing a (tier 1), b
     * (tier 2), c (tier 0) and d (tier 0).
     */
    private void serveManifest(HttpExchange ex) throws IOException {
        hits.incrementAndGet();
        byte[] b = ("{\"baseURL\":\"" + url("/b") + "\",\"bundles\":[{\"name\":\"a\",\"tier\":1},"
                + "{\"name\":\"b\",\"tier\":2},{\"name\":\"c\",\"tier\":0},{\"name\":\"d\",\"tier\":0}]}").getBytes();
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void manifestUrl(String url) {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("PManifestUrl", url).commit();
    }

    private static DownloadManager.Request request() {
        return new DownloadManager.Request(Uri.parse("http://127.0.0.1/x"));
    }

    /**
     * Creates and starts the service and captures its pass looper. It then advances 30 seconds and
     * idles, which the tests rely on to make the first pass due and run it.
     */
    private void start(Intent intent) throws Exception {
        sc = Robolectric.buildService(BackgroundFetchService.class, intent).create().startCommand(0, 1);
        looper = looper(sc.get());
        pass(30);
    }

    /**
     * Reads the private handler field by reflection; its looper belongs to the thread that runs
     * the passes.
     */
    private static Looper looper(BackgroundFetchService service) throws Exception {
        Field f = BackgroundFetchService.class.getDeclaredField("handler");
        f.setAccessible(true);
        return ((Handler) f.get(service)).getLooper();
    }

    /** The cleanup runs on the pass thread, which ends with it. */
    private static void destroy(ServiceController<BackgroundFetchService> sc) throws Exception {
        // The thread is captured before destroy so it can still be joined after the service lets
        // it finish.
        Thread thread = looper(sc.get()).getThread();
        sc.destroy();
        // The join is bounded so that a cleanup that never ends shows up as failed assertions
        // instead of a stuck run.
        thread.join(20000);
    }

    /**
     * Moves the simulated clock forward, then runs every message now due on the pass looper and
     * waits for them, so a delayed pass completes before this call returns.
     */
    private void pass(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        shadowOf(looper).idle();
    }

    @Test
    public void stopFetchesBundlesAndStartCancelsThem() throws Exception {
        // Stopping the activity is expected to register the completion receiver and start the
        // service, and restarting it to undo both.
        manifestUrl(url("/m"));
        File dlc = app.getExternalFilesDir("dlc");
        // With c.unity3d already on disk, only a and d remain among the bundles at tier 1 or
        // below.
        new File(dlc, "c.unity3d").createNewFile();
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("UnityPlayerActivity").isEmpty());
        ac.pause().stop();
        assertTrue(shadowOf(app).getReceiversForIntent(COMPLETE).get(0) instanceof DownloadCompleteReceiver);
        // The activity's own start intent is passed to start(), so the service runs with exactly
        // what the activity sent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundFetchService.class.getName(), service.getComponent().getClassName());
        start(service);
        // a (tier 1) and d (tier 0) are queued. b is skipped because tier 2 is above PdlcTier 1,
        // and c because its file exists. Each request's URI is baseURL plus the file name, and its
        // destination is in dlc.
        assertEquals(2, sdm.getRequestCount());
        assertEquals(2, dp.getAllDownloadIds().length);
        for (String name : new String[] {"a.unity3d", "d.unity3d"}) {
            DownloadManager.Request r = sdm.getRequest(dp.getDownloadIdForAssetName(name));
            assertEquals(url("/b/" + name), shadowOf(r).getUri().toString());
            assertEquals(new File(dlc, name).getPath(), shadowOf(r).getDestination().getPath());
        }
        // A second pass fetches the manifest again (hits becomes 2) but leaves the count at 2, so
        // bundles already recorded are not queued twice.
        pass(1800);
        assertEquals(2, hits.get());
        assertEquals(2, sdm.getRequestCount());

        ac.restart();
        assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(shadowOf(app).hasReceiverForIntent(COMPLETE));
        // Destroy's cleanup is expected to remove both downloads from the manager and clear every
        // DownloadPrefs record.
        destroy(sc);
        assertEquals(0, sdm.getRequestCount());
        assertNull(dp.getAllDownloadIds());
    }

    @Test
    public void failedPassesQueueNothingAndAreRetried() throws Exception {
        PackageManager pm = app.getPackageManager();
        pm.setApplicationEnabledSetting(PROVIDER, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        manifestUrl(url("/m"));
        start(new Intent(app, BackgroundFetchService.class));
        pm.setApplicationEnabledSetting(PROVIDER, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pass(1800);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        manifestUrl(null);
        pass(1800);
        // The socket is closed at the end of the try block, so nothing listens on that port when
        // the next pass connects.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            manifestUrl("http://127.0.0.1:" + closed.getLocalPort() + "/m");
        }
        pass(1800);
        // The first three failures stop before any manifest request, and the fourth never reaches
        // this server.
        assertEquals(0, hits.get());
        assertEquals(0, sdm.getRequestCount());
        manifestUrl(url("/m"));
        pass(1800);
        // a, c and d: every bundle at tier 1 or below, since this test puts no file in dlc.
        assertEquals(3, sdm.getRequestCount());
        sc.destroy();
    }

    @Test
    public void destroyDuringAFetchReturnsAndQueuesNothing() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The handler signals that the request arrived, then holds its reply until the test counts
        // down answer, keeping the pass blocked inside the fetch.
        server.createContext("/slow", ex -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            serveManifest(ex);
        });
        manifestUrl(url("/slow"));
        // start() is not used here because its idle would block the test thread; the pass thread
        // picks up the due pass on its own once the clock moves.
        sc = Robolectric.buildService(BackgroundFetchService.class).create().startCommand(0, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        Thread thread = looper(sc.get()).getThread();
        // Destroy is called while the fetch is still waiting for its reply; answer is released
        // only afterwards.
        sc.destroy();
        answer.countDown();
        thread.join(20000);
        // The pass was still fetching when destroy returned; it then left its loop.
        assertTrue(ShadowLog.getLogsForTag("BackgroundFetch").stream()
                .anyMatch(l -> l.msg.equals("BackgroundFetchService exiting loop")));
        // The manifest arrived after destroy, and still nothing was queued or recorded.
        assertEquals(0, sdm.getRequestCount());
        assertNull(dp.getAllDownloadIds());
    }

    @Test
    public void destroyRemovesMoreThanOneBlock() throws Exception {
        // 250 downloads are queued and recorded before the service exists; destroy must remove
        // every one of them.
        for (int i = 0; i < 250; i++) {
            dp.addDownload(dm.enqueue(request()), "x" + i);
        }
        // The service is only created, never started, so cleanup does not depend on a pass having
        // run.
        destroy(Robolectric.buildService(BackgroundFetchService.class).create());
        assertEquals(0, sdm.getRequestCount());
        assertNull(dp.getAllDownloadIds());
    }

    @Test
    public void completionDropsOnlySuccessfulRecords() {
        // Stopping the activity registers the completion receiver that the broadcasts below reach.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        long ok = dm.enqueue(request());
        long failed = dm.enqueue(request());
        dp.addDownload(ok, "ok");
        dp.addDownload(failed, "failed");
        shadowOf(sdm.getRequest(ok)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(sdm.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : new long[] {ok, failed, 999}) {
            app.sendBroadcast(new Intent(COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Broadcasts are delivered on the main looper, so idling it runs the receiver for all
        // three ids.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dp.getAssetNameForDownloadId(ok));
        assertEquals(0, dp.getDownloadIdForAssetName("ok"));
        assertEquals("failed", dp.getAssetNameForDownloadId(failed));
        assertEquals(failed, dp.getDownloadIdForAssetName("failed"));
    }
}
