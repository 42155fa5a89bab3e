/*
 * Saves, on the worker thread, the map currently registered under the name, so only a cache that
 * was loaded or registered earlier can be saved. The outcome is always broadcast once.
 */
package com.music.davidpsalms1;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to its cache file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends BroadcastingIntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so the foreground notification is up before the first intent is
        // handled.
        showForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.music.davidpsalms1.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        // A stopped service skips the save; an unregistered name gives ERROR without touching the
        // file.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastManager.sendBroadcast(
                newBroadcast("com.music.davidpsalms1.AudioCacheSaver.broadcast." + result)
                        .putExtra("com.music.davidpsalms1.extra.FILENAME", fileName));
    }
}
