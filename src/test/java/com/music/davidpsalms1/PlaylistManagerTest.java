/*
 * Tests Audioplayer_1603456714_95d511e5b1_PlaylistManager by handling one intent at a time on a
 * fresh instance, with the shared current playlist cleared before each test. Each test checks the
 * status read back through readStatus, the broadcasts and the current playlist. Save, load and
 * expand pass data through files in app storage, so a later run sees what an earlier one wrote.
 * The cancel test shows that a cancel start command received before handling stops the next load.
 */
package com.music.davidpsalms1;

import static com.music.davidpsalms1.Audioplayer_1603456714_95d511e5b1_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static state shared across instances and tests, so it is cleared
        // first.
        setCurrentPlaylist(null);
        broadcasts = Broadcasts.listen(app, BROADCAST_ACTION_PLAYLIST_LOADED,
                BROADCAST_ACTION_PLAYLIST_NOT_LOADED, BROADCAST_ACTION_PLAYLIST_EXPANDED,
                BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_ERROR);
    }

    /** Handles one intent on a new service, as its worker thread would. */
    private Audioplayer_1603456714_95d511e5b1_PlaylistManager run(Intent intent) {
        // Calls onHandleIntent directly after create, skipping onStartCommand, so no worker thread
        // is involved and the outcome is ready when the call returns.
        Audioplayer_1603456714_95d511e5b1_PlaylistManager manager = Robolectric.buildService(
                Audioplayer_1603456714_95d511e5b1_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, Audioplayer_1603456714_95d511e5b1_PlaylistManager.class);
    }

    private Playlist playlist() {
        // Builds a three-track playlist with a non-default track index, position, shuffle and
        // repeat, so a round trip that dropped any of them would fail.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("psalms", "Psalms");
        expander.currentTrack = 2;
        expander.position = 61000L;
        expander.shuffle = true;
        expander.repeat = true;
        return expander.expand(new String[] {"a.mp3", "b.mp3", "c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"audio", "audio", "audio"}).toPlaylist();
    }

    /**
     * Compares the id and playback state but not the tracks, since expansion replaces the tracks
     * while keeping this state.
     */
    private void assertSameState(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.currentTrack, actual.currentTrack);
        assertEquals(expected.position, actual.position);
        assertEquals(expected.shuffle, actual.shuffle);
        assertEquals(expected.repeat, actual.repeat);
    }

    @Test
    public void saveThenLoadRoundTrips() {
        Playlist saved = playlist();
        setCurrentPlaylist(saved);
        // Saving takes the current playlist, so setCurrentPlaylist must come first.
        run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "psalms.json"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // Clearing the current playlist shows that the loaded one comes from the file; loading
        // also sets AudioService.playlist to that same object.
        setCurrentPlaylist(null);
        run(newLoadIntent(app, "psalms.json"));

        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertEquals("psalms", broadcasts.last(BROADCAST_ACTION_PLAYLIST_LOADED)
                .getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertSameState(saved, loaded);
        assertEquals(3, loaded.tracks.size());
        assertEquals("c.mp3", loaded.tracks.get(2).file);
        assertEquals("C", loaded.tracks.get(2).title);
        assertEquals("c", loaded.tracks.get(2).description);
        assertEquals("audio", loaded.tracks.get(2).type);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A missing file gives NOT_FOUND in the PLAYLIST_NOT_LOADED broadcast rather than an
        // error.
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts
                .last(BROADCAST_ACTION_PLAYLIST_NOT_LOADED).getStringExtra(BROADCAST_EXTRA_STATUS));

        setCurrentPlaylist(playlist());
        run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old.json"));
        // Sleeping 20 ms ages the saved playlist past the 10 ms limit given next, so the load
        // reports STALE.
        Thread.sleep(20);
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts
                .last(BROADCAST_ACTION_PLAYLIST_NOT_LOADED).getStringExtra(BROADCAST_EXTRA_STATUS));
        // without the extra, the 24-hour default keeps it fresh
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.json"));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        // An empty file name is an error, reported both by readStatus and in the ERROR broadcast,
        // not as NOT_FOUND.
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts
                .last(BROADCAST_ACTION_ERROR).getStringExtra(BROADCAST_EXTRA_STATUS));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() {
        Playlist unExpanded = playlist();
        setCurrentPlaylist(unExpanded);
        // The four resource arrays supply files, titles, descriptions and types; with
        // SAVE_AFTER_EXPANDING set, the final status is SAVED, not EXPANDED.
        run(intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.json"));

        assertTrue(broadcasts.actions().contains(BROADCAST_ACTION_PLAYLIST_EXPANDED));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        // Expansion makes a new Playlist with the old id and playback state and tracks from the
        // arrays, and publishes it to AudioService as well.
        assertNotSame(unExpanded, expanded);
        assertSame(expanded, AudioService.playlist);
        assertSameState(unExpanded, expanded);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);

        // Reloading the saved file confirms that the expanded tracks were written and not only
        // held in memory.
        setCurrentPlaylist(null);
        run(newLoadIntent(app, "expanded.json"));
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutPlaylistFails() {
        // With no current playlist set, the expand must end in ERROR_EXPANDING with an ERROR
        // broadcast and no EXPANDED broadcast.
        run(intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
        assertFalse(broadcasts.actions().contains(BROADCAST_ACTION_PLAYLIST_EXPANDED));
        assertTrue(broadcasts.actions().contains(BROADCAST_ACTION_ERROR));
    }

    @Test
    public void cancelStopsALoad() {
        setCurrentPlaylist(playlist());
        run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "psalms.json"));
        // The CANCEL start command reaches this instance before it handles the load, so the load
        // ends as CANCELLED_LOADING and no LOADED broadcast is sent.
        Audioplayer_1603456714_95d511e5b1_PlaylistManager manager = Robolectric.buildService(
                Audioplayer_1603456714_95d511e5b1_PlaylistManager.class, intent(ACTION_CANCEL))
                .create().startCommand(0, 1).get();
        manager.onHandleIntent(newLoadIntent(app, "psalms.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertFalse(broadcasts.actions().contains(BROADCAST_ACTION_PLAYLIST_LOADED));
    }
}
