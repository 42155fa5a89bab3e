/*
 * Plain mutable fields with no locking of their own. The defaults are READY, zero state and
 * progress, uncached and an empty path, and eviction treats an empty path as having no file.
 */
package com.music.davidpsalms1;

/**
 * One URI of an AudioCacheMap: its download status, the state and progress the player sets, and
 * where its file is. The map changes it under its own lock.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int state;
    public int progress;
    public boolean cached;
    public String filePath = "";

    /** What a lookup of an absent URI gets: a new, uncached, READY item. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
