/*
 * Runs on the IntentService worker thread. It loads the named cache file at the service's capacity
 * and registers the map, unless the service was stopped in the meantime. It always ends with
 * exactly one broadcast naming the outcome, so a listener waiting on that name hears back even on
 * failure.
 */
package com.music.davidpsalms1;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends BroadcastingIntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.music.davidpsalms1.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.music.davidpsalms1.extra.MERGE_AND_DELETE", false);
        String result = "ERROR";
        try {
            // FileNotFoundException is an IOException, so its catch must stay above the general
            // one to tell a missing file from an unreadable one.
            AudioCacheMap cache = AudioCacheMap.load(this, fileName,
                    AudioCacheService.getCacheCapacity());
            // Checked after the read, so a map loaded by a stopped service is dropped without
            // being registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastManager.sendBroadcast(
                newBroadcast("com.music.davidpsalms1.AudioCacheLoader.broadcast." + result)
                        .putExtra("com.music.davidpsalms1.extra.FILENAME", fileName)
                        .putExtra("com.music.davidpsalms1.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
