/*
 * Records a finished download in a cache on the worker thread. It uses the registered map if there
 * is one, else reads the cache file, else starts an empty map, then marks the item and writes the
 * whole map back. A map read from the file here is not registered, so its changes reach only the
 * file.
 */
package com.music.davidpsalms1;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the cache AUDIO_CACHE_FILENAME (its registered map,
 * else its file) and saves that cache. Broadcasts SAVED, CANCELLED or ERROR with the extras it was
 * started with: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {

    static final String ACTION_SET_DOWNLOADED =
            "com.music.davidpsalms1.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.music.davidpsalms1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.davidpsalms1.extra.KEY");
        String path = intent.getStringExtra("com.music.davidpsalms1.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, fileName,
                                AudioCacheService.getCacheCapacity());
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the first finished download creates the
                        // cache file.
                        cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                // Status is set last because setStatus calls the listener, which then finds the
                // path and cached flag already set.
                cache.setPath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // putExtras copies every start extra, so receivers get back whatever context the starter
        // attached.
        broadcastManager.sendBroadcast(
                newBroadcast("com.music.davidpsalms1.AudioCacheUpdater.broadcast." + result)
                        .putExtras(intent));
    }
}
