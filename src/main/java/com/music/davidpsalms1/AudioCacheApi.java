/*
 * Declares the callback an AudioCacheMap calls after each status change, once it has released its
 * lock.
 */
package com.music.davidpsalms1;

/**
 * What AudioCacheService offers beside its intents: listeners of item status changes.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
