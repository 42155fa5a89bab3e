/*
 * Exercises one started AudioCacheService directly: its notification channel and binder, the item
 * setters and the STATUS_CHANGE broadcasts they send, deleting a cached file, and eviction when a
 * small registered cache overflows. cachedFile() is the shared fixture step. It creates a real
 * empty file in the app cache directory and records it as cached, so deletion and eviction show up
 * on disk.
 */
package com.music.davidpsalms1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.music.davidpsalms1.AudioCache.broadcast.";

    private Application app;
    private StartedServices services;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        service = services.startCacheService();
        broadcasts = Broadcasts.listen(app, PREFIX + "STATUS_CHANGE", PREFIX + "DELETED",
                PREFIX + "ERROR");
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    private File cachedFile(String uri) throws IOException {
        File file = new File(app.getCacheDir(), uri.substring(uri.lastIndexOf('/') + 1));
        assertTrue(file.createNewFile());
        service.audioCache.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);
        return file;
    }

    @Test
    public void startsAndBindsItself() {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist as soon as the service is created, before any work asks for a
        // notification.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void itemSettersShowInLookupsAndBroadcastStatus() {
        String uri = "http://127.0.0.1/psalm_1.mp3";
        assertFalse(service.containsItem(uri));
        // setStatus alone creates the item, so containsItem becomes true while isCached stays
        // false.
        service.setStatus(uri, CacheItem.Status.QUEUED);
        assertTrue(service.containsItem(uri));
        assertFalse(service.isCached(uri));
        service.setItemState(uri, 3, CacheItem.Status.DOWNLOADING);
        service.setProgress2(uri, 40);
        service.setItemFlag(uri, true);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(3, item.state);
        assertEquals(40, item.progress);
        assertTrue(service.isCached(uri));
        // Four setter calls yield only two broadcasts among the three actions listened for, and
        // the last carries the DOWNLOADING status name and the URI.
        assertEquals(2, broadcasts.actions().size());
        Intent last = broadcasts.last(PREFIX + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", last.getStringExtra("com.music.davidpsalms1.extra.STATUS"));
        assertEquals(uri, last.getStringExtra("com.music.davidpsalms1.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = "http://127.0.0.1/psalm_2.mp3";
        File file = cachedFile(uri);
        // Deletion through the DELETE intent finishes on another thread, so the test polls for the
        // DELETED broadcast rather than calling runAll.
        service.onStartCommand(new Intent("com.music.davidpsalms1.AudioCache.action.DELETE")
                .putExtra("com.music.davidpsalms1.extra.FROM_URI", uri), 0, 2);
        StartedServices.await(() -> broadcasts.last(PREFIX + "DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcasts.last(PREFIX + "DELETED")
                .getStringExtra("com.music.davidpsalms1.extra.TO_PATH"));
        assertFalse(service.isCached(uri));
        // A second delete of the same URI returns false because nothing is cached any more.
        assertFalse(service.delete(uri));
    }

    @Test
    public void evictionDeletesTheEldestFile() throws Exception {
        // A registered map of capacity two makes the third cached URI evict the oldest one.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File eldest = cachedFile("http://127.0.0.1/psalm_3.mp3");
        File kept = cachedFile("http://127.0.0.1/psalm_4.mp3");
        assertTrue(eldest.exists());
        // Eviction happens within this call: psalm_3's file and item are removed at once, and a
        // DELETED broadcast names its path, while psalm_4 is kept.
        cachedFile("http://127.0.0.1/psalm_5.mp3");

        assertFalse(eldest.exists());
        assertTrue(kept.exists());
        assertFalse(service.containsItem("http://127.0.0.1/psalm_3.mp3"));
        assertEquals(eldest.getPath(), broadcasts.last(PREFIX + "DELETED")
                .getStringExtra("com.music.davidpsalms1.extra.TO_PATH"));
    }
}
