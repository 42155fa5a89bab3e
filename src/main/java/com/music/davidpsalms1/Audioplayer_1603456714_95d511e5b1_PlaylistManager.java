/*
 * Runs load, expand and save jobs for a single playlist on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts named by the
 * constants below. Each job records its PlaylistStatus both in a volatile field and in a private
 * SharedPreferences file, so the static readStatus helpers can answer from any component without a
 * service instance. The last loaded or expanded playlist lives in a static field that expand reads
 * and save writes out, so an expand needs a prior successful load or a setCurrentPlaylist call.
 * Cancel intents are handled in onStartCommand, before queueing, by flagging the running store or
 * expander so the job in progress ends as cancelled.
 */
package com.music.davidpsalms1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603456714_95d511e5b1_PlaylistManager extends IntentService {

    //
    // Actions this service can handle
    //
    public static final String ACTION_LOAD =
            "com.music.davidpsalms1.Audioplayer_1603456714_95d511e5b1.PlaylistManager.action.LOAD";
    /**
     * Expand reads four string array resource ids from the EXTRA_*_RES_ID keys and works on the
     * current static playlist, not on a file.
     */
    public static final String ACTION_EXPAND =
            "com.music.davidpsalms1.Audioplayer_1603456714_95d511e5b1.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.music.davidpsalms1.Audioplayer_1603456714_95d511e5b1.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.music.davidpsalms1.Audioplayer_1603456714_95d511e5b1.PlaylistManager.action.CANCEL";

    //
    // Action prefix for information broadcasts
    //
    public static String getActionPrefix() {
        // The prefix ends with a dot; readStatus and writeStatus strip that dot to name the
        // preferences file, so broadcast actions and the persisted status share one root.
        return "com.music.davidpsalms1.Audioplayer_1603456714_95d511e5b1.PlaylistManager.";
    }

    //
    // Information broadcast actions this service emits
    //
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; BROADCAST_EXTRA_STATUS
     * tells why, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name at send time, plus the filename or playlist id when the failing job
     * had one.
     */
    public static final String BROADCAST_ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";


    //
    // Extra key for the status name in broadcasts
    //
    public static final String BROADCAST_EXTRA_STATUS =
            "com.music.davidpsalms1.PlaylistManager.extra.STATUS";


    //
    // Extra keys for the actions
    //
    // extra arguments for ACTION_LOAD and ACTION_SAVE, both required.
    public static final String EXTRA_FILENAME =
            "com.music.davidpsalms1.PlaylistManager.extra.FILENAME";         // String
    // Maximum age in millis (since the stored timestamp) before a loaded
    // playlist counts as STALE instead of FRESH.
    // Only meaningful for ACTION_LOAD.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.music.davidpsalms1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // extra arguments for ACTION_EXPAND.
    public static final String EXTRA_FILES_RES_ID = "com.music.davidpsalms1.PlaylistManager.extra.FILES_RES_ID";   // int
    public static final String EXTRA_TITLES_RES_ID = "com.music.davidpsalms1.PlaylistManager.extra.TITLES_RES_ID";   // int
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.music.davidpsalms1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";   // int
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.music.davidpsalms1.PlaylistManager.extra.TRACK_TYPES_RES_ID";   // int
    // if true needs also EXTRA_FILENAME, see ACTION_LOAD and ACTION_SAVE above.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.music.davidpsalms1.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean


    //
    // Returned extra keys for broadcasts
    //
    public static final String EXTRA_PLAYLIST_ID = "com.music.davidpsalms1.PlaylistManager.extra.PLAYLIST_ID";


    //
    // Intent creators
    //
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check in loadPlaylist, so a stored playlist of any
        // age loads as FRESH; an intent without this extra would get the one day default instead.
        return new Intent(ACTION_LOAD, null, context,
                Audioplayer_1603456714_95d511e5b1_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }


    //
    // Private members
    //
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate and used by every broadcast, so broadcasts stay inside this app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by onStartCommand on a cancel intent and never cleared on this instance, so every
     * later load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Store and expander are replaced per job but kept in fields so onStartCommand and onDestroy,
     * which run on the main thread, can reach the one in progress; volatile makes the worker's
     * latest assignment visible there.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;


    //
    // Static getters
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Status reading helpers without instance
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned until some instance has written a status; valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same file name as writeStatus: the action prefix without its trailing dot.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These read the persisted value, not an instance field, so they reflect the last status
        // written even after the writing instance is gone.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    //
    // Setters
    //
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts and onDestroy; the preference feeds the
        // static readers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    //
    // Helper broadcasters
    //
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    //
    // Status writer
    //
    private void writeStatus(String key, PlaylistStatus val) {
        // commit writes synchronously, and setStatus runs before each broadcast, so a receiver
        // that calls readStatus sees the new status.
        SharedPreferences prefs = this.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, val.name());
                edit.commit();
            }
        }
    }


    //
    // Playlist loader
    //
    private Playlist loadPlaylist(String filename, long saveWindowMillisecs) {
        // Returns null for stale, missing, unreadable, cancelled or failed loads; the caller tells
        // these apart through the cancel flags and the status set here.
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            long              millisecs;
            long              ageMillisecs;
            try {
                // Taken before load starts, so the age is measured from the start of loading.
                millisecs = System.currentTimeMillis();
                store.load(
                        this,
                        filename
                );
                if (!store.isCancelled()
                        && store.state != Playlist.PlaylistStore.StoreState.FAILED
                        ) {
                    // Example: window 86,400,000 ms and a store timestamp 90,000,000 ms old gives
                    // an age above the window, so STALE and null; a negative age, a timestamp in
                    // the future, is also STALE; a window of 0 skips the check.
                    ageMillisecs = millisecs - store.timestamp;
                    if (saveWindowMillisecs > 0L
                            && (ageMillisecs < 0 || ageMillisecs > saveWindowMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here on the worker thread, before onHandleIntent
                        // checks for cancellation and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    //
    // Playlist saver
    //
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING and an error broadcast; success returns early to skip that.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this store running instead of marking it
            // cancelled.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(
                        this,
                        filename
                );
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    //
    // Lifecycle methods
    //
    public Audioplayer_1603456714_95d511e5b1_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super(Audioplayer_1603456714_95d511e5b1_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled on destroy, but a save is allowed to finish; an expander
        // that is started or running is always cancelled.
        if (status != PlaylistStatus.SAVING
                && store != null
                && (store.state == Playlist.PlaylistStore.StoreState.STARTED
                || store.state == Playlist.PlaylistStore.StoreState.RUNNING)
                ) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Available actions for this service to act upon
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent;
            // newLoadIntent passes 0, which disables the check.
            long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, ageMillisecs);
                // Checked after loading returns because cancellation arrives on the main thread
                // while the load runs; an expander left cancelled by an earlier expand job also
                // makes this load report cancellation.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful, uncancelled load, before the
                    // broadcast, so receivers reading getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(
                            EXTRA_FILENAME,
                            filename
                    );
                    broadcast.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id
                    );
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name here is whatever loadPlaylist last set, which tells
                    // receivers why no playlist came back.
                    broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    broadcast.putExtra(
                            EXTRA_FILENAME,
                            filename
                    );
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Held in a local so the source playlist stays the same for the whole job even if
            // setCurrentPlaylist is called meanwhile.
            Playlist unExpandedPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            if (unExpandedPlaylist != null) {
                String unExpandedPlaylistId = unExpandedPlaylist.id;
                // Callers must supply all four ids; a missing one reads as 0, for which
                // getStringArray throws Resources.NotFoundException, and that is not caught here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                );
                boolean continueExpanding = true;
                // A cancel received before this job began stops expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unExpandedPlaylist.id);
                    continueExpanding = false;
                }
                Resources resources = null;
                if (continueExpanding && (resources = getResources()) == null) {
                    continueExpanding = false;
                }
                if (continueExpanding) {
                    expander = new Playlist.PlaylistExpander(
                            unExpandedPlaylist.id,
                            unExpandedPlaylist.name
                    );
                    if (expander == null) {
                        continueExpanding = false;
                    }
                    if (continueExpanding) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        // Current track, shuffle, repeat and position are copied onto the expander
                        // before expand runs, so they are in place when toPlaylist builds the new
                        // playlist.
                        expander.currentTrack = unExpandedPlaylist.currentTrack;
                        expander.shuffle = unExpandedPlaylist.shuffle;
                        expander.repeat = unExpandedPlaylist.repeat;
                        expander.position = unExpandedPlaylist.position;
                        newPlaylist = expander.expand(
                                files,
                                titles,
                                descriptions,
                                types
                        ).toPlaylist();
                    }
                }
                // Checked after expand returns because onStartCommand may cancel the expander
                // while it runs; any result is then discarded.
                if (expander != null && expander.isCancelled()) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unExpandedPlaylistId);

                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // swapped.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Swapped after AudioService is notified and before the broadcast, so
                    // receivers that call getCurrentPlaylist see the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        // Runs in the same job, so the status moves from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unExpandedPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this queued job runs, which may be a
            // playlist loaded or expanded after the save was requested.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is done in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // reaches a job already running on the worker; stopSelf then leads to onDestroy, which
        // cancels whatever is still started or running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
