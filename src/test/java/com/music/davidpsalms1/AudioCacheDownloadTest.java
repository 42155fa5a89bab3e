/*
 * Drives AudioCacheService downloads end to end against a local HTTP server. StartedServices runs
 * the download and save services that the code starts, and Broadcasts records the local
 * broadcasts. Each test starts a fresh service in setUp and checks the cached bytes, item status
 * and broadcasts. tearDown destroys every started service and then stops the server. The server
 * counts requests, so a test can show that a URI already cached is not fetched again.
 */
package com.music.davidpsalms1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    private static final String PREFIX = "com.music.davidpsalms1.AudioCache.broadcast.";
    private static final String FROM_URI = "com.music.davidpsalms1.extra.FROM_URI";

    private Application app;
    private StartedServices services;
    private AudioCacheService service;
    private Broadcasts broadcasts;
    private HttpServer server;
    /**
     * Counts every request the server answers; the first test expects two after three downloads,
     * so the repeated download must be answered from the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        service = services.startCacheService();
        broadcasts = Broadcasts.listen(app, PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED",
                PREFIX + "ALREADY_IN_CACHE", PREFIX + "ERROR", PREFIX + "SAVED");
        // Serves each path's own name as its body; paths ending in .html are typed text/html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Echoing the path as the body lets each test compare cached bytes against the path it
            // asked for.
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body length, so the client gets a complete
            // fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        services.destroyAll();
        server.stop(0);
    }

    /**
     * Uses whatever port the server was bound to, since port 0 in setUp lets the system choose a
     * free one.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Reads the whole file at the path the service records for the URI, and throws if nothing was
     * written there.
     */
    private byte[] cachedBytes(String uri) throws Exception {
        return Files.readAllBytes(new File(service.getFilePath(uri)).toPath());
    }

    @Test
    public void downloadsTwoUrlsAndSendsAutoplay() throws Exception {
        // The autoplay target is a broadcast with a test-only action, so it can be counted among
        // the application's sent broadcasts below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String first = url("/dl/psalm_10.mp3");
        String second = url("/dl/psalm_11.mp3");
        // One download is queued through the method and one through a DOWNLOAD start intent, so
        // both entry points are covered before runAll carries out the queued work.
        assertTrue(service.download(first, false, true, autoplay));
        service.onStartCommand(new Intent("com.music.davidpsalms1.AudioCache.action.DOWNLOAD")
                .putExtra(FROM_URI, second), 0, 2);
        services.runAll();

        assertArrayEquals("/dl/psalm_10.mp3".getBytes(StandardCharsets.UTF_8), cachedBytes(first));
        assertArrayEquals("/dl/psalm_11.mp3".getBytes(StandardCharsets.UTF_8), cachedBytes(second));
        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        assertEquals("psalm_11.mp3", service.getFileName(second));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(second).status);
        // Only the five actions registered in setUp are counted, so other broadcasts the service
        // sends do not change this number.
        assertEquals(4, broadcasts.actions().size());
        assertEquals(second, broadcasts.last(PREFIX + "DOWNLOADED").getStringExtra(FROM_URI));
        // The autoplay intent must fire exactly once, although two downloads completed.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());

        // A repeat download of a cached URI must answer ALREADY_IN_CACHE without a new request, so
        // the request count stays at two.
        assertTrue(service.download(first, false, false, null));
        services.runAll();
        assertEquals(2, requests.get());
        assertEquals(first, broadcasts.last(PREFIX + "ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        // Once no download is left, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAndEmptyUris() {
        String page = url("/dl/psalm_12.html");
        // The call accepts an HTML URL; the refusal comes only when the response's Content-Type
        // turns out to be text/html.
        assertTrue(service.download(page, false, false, null));
        services.runAll();

        assertTrue(broadcasts.last(PREFIX + "ERROR")
                .getStringExtra("com.music.davidpsalms1.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        // No file may remain at the path the service would have used for the page.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertNull(broadcasts.last(PREFIX + "DOWNLOADED"));

        // An empty URI is refused at once with false.
        assertFalse(service.download("", false, false, null));
    }

    @Test
    public void savesTheCurrentCacheWhenTheLastDownloadEnds() throws Exception {
        // Registering a map under a name lets switchCache adopt it without reading a file; the
        // finished download is then expected to save it under that name.
        AudioCacheService.registerCache("auto", new AudioCacheMap(AudioCacheService.getCacheCapacity(), null));
        service.switchCache("auto", false);
        String uri = url("/dl/psalm_13.mp3");
        service.downloadIfMissing(uri);
        services.runAll();

        assertEquals("auto", broadcasts.last(PREFIX + "SAVED")
                .getStringExtra("com.music.davidpsalms1.extra.FILENAME"));
        // Reloads the saved file rather than the registered map, so the check shows that the file
        // itself holds the URI.
        assertTrue(AudioCacheMap.load(app, "auto", 8).isCached(uri));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileThere() throws Exception {
        AudioCacheService.registerCache("before", new AudioCacheMap(AudioCacheService.getCacheCapacity(), null));
        // Both downloads are queued while "before" is current, and the switch to "after" happens
        // before runAll. The finished download must therefore be recorded into the "before" file
        // and not into the current cache.
        service.switchCache("before", false);
        String uri = url("/dl/psalm_14.mp3");
        service.downloadIfMissing(uri);
        String path = service.getFilePath(uri);
        String page = url("/dl/psalm_15.html");
        // This HTML download fails when it runs, so it ends without a file, yet it must still
        // leave the pending set.
        service.downloadIfMissing(page);
        service.switchCache("after", false);
        services.runAll();
        assertFalse(service.isPending(page));
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheMap before = AudioCacheMap.load(app, "before", 8);
        assertTrue(before.isCached(uri));
        assertEquals(path, before.getFilePath(uri));
        // The current cache, "after", never gets the URI, but the DOWNLOADED broadcast still goes
        // out.
        assertFalse(service.containsItem(uri));
        assertEquals(uri, broadcasts.last(PREFIX + "DOWNLOADED").getStringExtra(FROM_URI));
    }
}
