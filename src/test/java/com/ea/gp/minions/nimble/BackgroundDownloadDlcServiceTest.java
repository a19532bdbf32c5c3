/*
 * Tests BackgroundDownloadDlcService against a local server. The server returns fixed bytes,
 * gzip-compressed when the request asks for it, 404 for /missing, and holds /block paths open.
 * requestBundle's callback fills heard, keyed by URL, and await idles the main looper until the
 * expected number of reports arrives. The tests check reported fields, files on disk, and the
 * running-request list through completion, single aborts and abort-all.
 */
package com.ea.gp.minions.nimble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadDlcServiceTest {
    private static final byte[] BODY = "bundle bytes".getBytes();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each exchange gets its own pool thread, so the three held /block requests do not delay one
     * another or later requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> heard = new HashMap<>();
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private HttpServer server;
    private String base;
    private byte[] gz;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(BODY);
        }
        gz = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/block")) {
                    // release counts down only in tearDown, so within a test these requests stay
                    // open for up to 5 seconds, long enough to be seen running and aborted.
                    release.await(5, TimeUnit.SECONDS);
                }
                byte[] body = BODY;
                // Only an exact "gzip" header triggers compression; the compressed bytes are sent
                // and labelled, and the saved file is expected to keep them as they are.
                if ("gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
                    body = gz;
                    ex.getResponseHeaders().add("Content-Encoding", "gzip");
                }
                // A 404 still sends the full body, which the missing case reports as its second
                // size.
                ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception ignored) {
            } finally {
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Saves to the cache dir under the same path, and records the seven callback arguments joined
     * by spaces, with the last one in brackets.
     */
    private String request(String path, boolean gzip) {
        String url = base + path;
        BackgroundDownloadDlcService.requestBundle(url, dir + path, null, gzip,
                (u, p, e, s, l, st, err) -> heard.put(u, p + " " + e + " " + s + " " + l + " " + st + " [" + err + "]"));
        return url;
    }

    /**
     * Polls up to 500 times at 10 ms intervals, idling the main looper each time so callbacks
     * delivered through it can run, then requires exactly n reports.
     */
    private void await(int n) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, heard.size());
    }

    private static Set<String> running() {
        return new HashSet<>(Arrays.asList(BackgroundDownloadDlcService.getRunningRequests()));
    }

    @Test
    public void downloadsBundlesAndReportsThem() throws Exception {
        String zipped = request("/a", true);
        String plain = request("/b", false);
        await(2);
        // A gzip request reports its flag as true and both sizes as the compressed length, with
        // status 200 and empty error brackets.
        assertEquals(dir + "/a true " + gz.length + " " + gz.length + " 200 []", heard.get(zipped));
        assertEquals(dir + "/b false " + BODY.length + " " + BODY.length + " 200 []", heard.get(plain));
        assertArrayEquals(gz, Files.readAllBytes(new File(dir, "a").toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "b").toPath()));
        assertEquals(0, BackgroundDownloadDlcService.getRunningRequests().length);
    }

    @Test
    public void reportsErrorsAndAborts() throws Exception {
        String missing = request("/missing", false);
        await(1);
        // The 404 reports 0 for the first size and the full 12-byte body for the second, with
        // empty error brackets.
        assertEquals(dir + "/missing false 0 " + BODY.length + " 404 []", heard.get(missing));

        String a = request("/block1", false), b = request("/block2", false), c = request("/block3", false);
        // All three held requests are listed as running, keyed by URL.
        assertEquals(Set.of(a, b, c), running());
        BackgroundDownloadDlcService.abortRequest(a);
        await(2);
        // The aborted request is reported with error text, and only b and c remain running.
        assertFalse(heard.get(a).endsWith("[]"));
        assertEquals(Set.of(b, c), running());

        // null aborts every request still running.
        BackgroundDownloadDlcService.abortRequest(null);
        await(4);
        assertFalse(heard.get(b).endsWith("[]") || heard.get(c).endsWith("[]"));
        assertEquals(0, running().size());
    }
}
