/*
 * Checks that AudioCacheService's map survives a save and a reload into a second service instance.
 * It also checks that loading a missing file reports an error, and that merge-and-delete folds
 * another saved map into the current one and removes its file. Services run through
 * StartedServices while Broadcasts watches SAVED, LOADED and ERROR.
 */
package com.music.davidpsalms1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String PREFIX = "com.music.davidpsalms1.AudioCache.broadcast.";
    private static final String FILENAME = "com.music.davidpsalms1.extra.FILENAME";

    private Application app;
    private StartedServices services;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        broadcasts = Broadcasts.listen(app, PREFIX + "SAVED", PREFIX + "LOADED", PREFIX + "ERROR");
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        AudioCacheService first = services.startCacheService();
        // Sets path, cached flag and status separately, then gives a second URI only a state and
        // an error status, so the round trip covers both a cached item and an uncached one.
        first.audioCache.setPath("u1", "/cache/u1.mp3");
        first.setItemFlag("u1", true);
        first.setStatus("u1", CacheItem.Status.DOWNLOADED);
        first.setItemState("u2", 7, CacheItem.Status.ERROR);
        // Saving goes through the SAVE_CACHE intent, whose started service must be run by runAll
        // before SAVED arrives.
        first.onStartCommand(new Intent("com.music.davidpsalms1.AudioCache.action.SAVE_CACHE")
                .putExtra(FILENAME, "psalms.cache"), 0, 2);
        services.runAll();
        assertEquals("psalms.cache", broadcasts.last(PREFIX + "SAVED").getStringExtra(FILENAME));

        // a new process: nothing registered
        AudioCacheService.registerCache("psalms.cache", null);
        // With the name unregistered, the map can only come from the saved file, and LOADED
        // confirms it was read.
        AudioCacheService second = services.startCacheService();
        second.switchCache("psalms.cache", false);
        services.runAll();

        assertEquals("psalms.cache", broadcasts.last(PREFIX + "LOADED").getStringExtra(FILENAME));
        assertTrue(second.isCached("u1"));
        assertEquals("/cache/u1.mp3", second.getFilePath("u1"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem("u1").status);
        assertFalse(second.isCached("u2"));
        // State and status are kept even for an uncached item that has no path.
        assertEquals(7, second.getItem("u2").state);
        assertEquals(CacheItem.Status.ERROR, second.getItem("u2").status);
    }

    @Test
    public void loadingAMissingCacheFails() {
        AudioCacheService service = services.startCacheService();
        service.onStartCommand(new Intent("com.music.davidpsalms1.AudioCache.action.LOAD_CACHE")
                .putExtra(FILENAME, "missing.cache"), 0, 2);
        services.runAll();
        // A missing file must produce ERROR and never LOADED.
        assertNotNull(broadcasts.last(PREFIX + "ERROR"));
        assertNull(broadcasts.last(PREFIX + "LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        AudioCacheService service = services.startCacheService();
        service.setItemFlag("current", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("other", "/cache/other.mp3");
        other.setCached("other", true);
        other.save(app, "other.cache");

        // Starts AudioCacheLoader directly, not through AudioCacheService, with MERGE_AND_DELETE
        // set; the "current" item still being cached afterwards shows that the file is merged in
        // rather than replacing the map.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(FILENAME, "other.cache")
                .putExtra("com.music.davidpsalms1.extra.MERGE_AND_DELETE", true));
        services.runAll();
        // The file is deleted only after runAll returns, so the test polls until it is gone before
        // asserting.
        StartedServices.await(() -> !app.getFileStreamPath("other.cache").exists());

        assertEquals("other.cache", broadcasts.last(PREFIX + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("other"));
        assertEquals("/cache/other.mp3", service.getFilePath("other"));
        assertTrue(service.isCached("current"));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        // After the merge, the file name is no longer registered as a cache.
        assertNull(AudioCacheService.findCache("other.cache"));
    }
}
