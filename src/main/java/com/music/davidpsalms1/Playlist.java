/*
 * Playlist is an immutable snapshot, and its two builders fill mutable state on a worker thread to
 * feed its constructors. PlaylistStore reads and writes the JSON form and moves from STARTED to
 * RUNNING, then to DONE, CANCELLED or FAILED. PlaylistExpander fills tracks from parallel arrays
 * and ends DONE or CANCELLED. Both check a volatile cancel flag between lines or tracks so another
 * thread can stop them.
 */
package com.music.davidpsalms1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist with its playback state. PlaylistStore reads and writes it in app private storage
 * as one JSON object; PlaylistExpander builds its tracks from the app's string arrays.
 */
class Playlist {

    /**
     * Fields are stored as given; tracks read from JSON use the empty string for absent keys.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String id;
    final String name;
    final int currentTrack;
    final boolean shuffle;
    final boolean repeat;
    /** Position in the current track, in milliseconds. */
    final long position;
    final List<Track> tracks;

    private Playlist(String id, String name, int currentTrack, boolean shuffle, boolean repeat,
                     long position, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.currentTrack = currentTrack;
        this.shuffle = shuffle;
        this.repeat = repeat;
        this.position = position;
        // The list is copied and then wrapped, so later changes to a store's or expander's list do
        // not reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Takes the store's fields as they are, so after a cancelled load it holds whatever was read
     * so far.
     */
    Playlist(PlaylistStore store, Context context) {
        this(store.id, store.name, store.currentTrack, store.shuffle, store.repeat,
                store.position, store.tracks);
    }


    static final class PlaylistStore {

        enum StoreState { STARTED, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from the main thread while load runs on a worker thread. */
        volatile StoreState state = StoreState.STARTED;
        /** When the loaded playlist was saved, in System.currentTimeMillis time. */
        long timestamp;
        private String id;
        private String name;
        private int currentTrack;
        private boolean shuffle;
        private boolean repeat;
        private long position;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistStore() {
        }

        /**
         * Copies a playlist so it can be saved; timestamp stays 0 until save sets it.
         */
        PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            currentTrack = playlist.currentTrack;
            shuffle = playlist.shuffle;
            repeat = playlist.repeat;
            position = playlist.position;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, an unreadable one
         * IOException. A cancel seen on the way leaves the store CANCELLED and part read.
         */
        void load(Context context, String filename) throws IOException {
            // The state becomes RUNNING only after the file opens, so a missing file leaves it
            // STARTED.
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                state = StoreState.RUNNING;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked on each line, so a cancel stops reading before any field is
                    // replaced.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, timestamp and tracks are required, and a missing one fails the load as
                // FAILED; the other fields default to empty, 0 or false.
                id = json.getString("id");
                name = json.optString("name");
                currentTrack = json.optInt("currentTrack");
                shuffle = json.optBoolean("shuffle");
                repeat = json.optBoolean("repeat");
                position = json.optLong("position");
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("tracks");
                // Cleared before refilling, so a store loaded twice does not keep earlier tracks.
                // A cancel mid-loop leaves the top-level fields replaced and the tracks only
                // partly filled.
                tracks.clear();
                for (int i = 0; i < array.length(); ++i) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // Keeps a cancel that arrived during parsing from being overwritten with DONE.
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // Set before the JSON is built, so the file and this store hold the same timestamp.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                String text = new JSONObject()
                        .put("id", id)
                        .put("name", name)
                        .put("currentTrack", currentTrack)
                        .put("shuffle", shuffle)
                        .put("repeat", repeat)
                        .put("position", position)
                        .put("timestamp", timestamp)
                        .put("tracks", array)
                        .toString();
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE),
                        StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            }
            state = StoreState.DONE;
        }
    }


    static final class PlaylistExpander {

        enum ExpanderState { STARTED, RUNNING, DONE, CANCELLED }

        /**
         * Volatile like cancelled because cancel runs on another thread; the other non-final
         * fields are plain, and the caller sets them before toPlaylist.
         */
        volatile ExpanderState state = ExpanderState.STARTED;
        int currentTrack;
        boolean shuffle;
        boolean repeat;
        long position;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** May be called from any thread; a running expand stops at its next track. */
        void cancel() {
            // Sets both flags. The loop reads only cancelled, and so does the final state
            // assignment, so a cancel that lands mid-loop still ends CANCELLED.
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** Track i is made of entry i of each array. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
            state = ExpanderState.RUNNING;
            tracks.clear();
            // titles, descriptions and types each need at least files.length entries, or the loop
            // throws ArrayIndexOutOfBoundsException. If cancel came before the call, the state
            // still goes RUNNING, the loop adds nothing and the state ends CANCELLED.
            for (int i = 0; i < files.length && !cancelled; ++i) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
            return this;
        }

        Playlist toPlaylist() {
            // A cancelled expand gives a playlist of the tracks made before the cancel; with three
            // files and a cancel after the first track, it holds one.
            return new Playlist(id, name, currentTrack, shuffle, repeat, position, tracks);
        }
    }
}
