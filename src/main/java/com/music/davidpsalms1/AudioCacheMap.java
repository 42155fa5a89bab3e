/*
 * Tracks download records per URI in an access-ordered LinkedHashMap, whose removeEldestEntry
 * enforces the capacity and deletes the files of evicted items, and writes the records to and
 * reads them from a JSON cache file. Setters create an item on first use through obtain, and the
 * status setters call the StatusListener only after leaving the lock. Loading replays the file
 * eldest first through obtain, which rebuilds the recency order the file was saved in.
 */
package com.music.davidpsalms1;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by URI, least recently used first. Past its capacity the eldest item is dropped,
 * its cached file deleted and the DeleteListener told. AudioCacheService changes a map on the
 * main thread while AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater read and fill maps on
 * their worker threads, so every access takes the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told only of evicted items that were cached with a non-empty path; success is also true when
     * the file was already gone.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a real one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because they are set on one thread and read on whichever thread changes or evicts
     * an item.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order, so every get, including the ones in the getters,
        // moves an item to the end, while containsKey does not; eviction therefore hits the item
        // least recently used. With capacity 0, as in EMPTY, each added item is evicted at once,
        // so setters change a detached item and reads find nothing.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached && item.filePath.length() > 0) {
                    File file = new File(item.filePath);
                    boolean success = !file.exists() || file.delete();
                    // Read once into a local, so a listener cleared by another thread between the
                    // check and the call is never dereferenced.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), item.filePath, success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item returned for an absent URI is not added to the map, so changing it has no
        // effect.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String fromUri) {
        // An absent URI gives an empty path and so an empty name.
        return new File(getFilePath(fromUri)).getName();
    }

    public synchronized void setPath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        // Called after the lock is released, so the listener can call back into this map without
        // holding other threads out.
        notifyStatus(fromUri, status);
    }

    public void setItemState(String fromUri, int state, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.state = state;
            item.status = status;
        }
        notifyStatus(fromUri, status);
    }

    /**
     * Where downloads go: java.io.tmpdir, which Android points at the app's cache directory,
     * since a map has no Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A path in getDirectory() named after the URI's file name. */
    public String createFilePath(String fromUri) {
        // A URI ending in /psalm1.mp3 gives psalm1.mp3 under getDirectory(). A URI with no path
        // segment falls back to its hash code in hex, such as ff for a hash of 255.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(fromUri.hashCode());
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Adds the other map's items, which win over this map's items of the same URI. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so merges in opposite directions never hold both locks. Both maps then share the
        // same CacheItem objects. Each put counts as a use, so merged items become the newest and
        // may evict older ones past the capacity.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Callers hold the lock, or own the map alone as load does.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }


    //
    // The cache file: a JSON array of the items, eldest first, in app private storage under the
    // cache's name. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater all go through here.
    //
    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Walking the entry set does not reorder the map, so the array runs eldest first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("state", item.state)
                        .put("progress", item.progress)
                        .put("cached", item.cached)
                        .put("path", item.filePath));
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache " + fileName, e);
        }
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            writer.write(array.toString());
        }
    }

    /** Throws FileNotFoundException when there is no such cache file. */
    static AudioCacheMap load(Context context, String fileName, int capacity)
            throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        // The map has no DeleteListener, so items beyond capacity that are evicted while loading
        // have their cached files deleted without any report.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                // uri and status are required, and an unknown status name makes valueOf throw
                // IllegalArgumentException; the other fields default to 0, false or the empty
                // string.
                CacheItem item = map.obtain(json.getString("uri"));
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.state = json.optInt("state");
                item.progress = json.optInt("progress");
                item.cached = json.optBoolean("cached");
                item.filePath = json.optString("path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache " + fileName, e);
        }
        return map;
    }
}
