package com.music.davidpsalms1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
            AudioCacheMap cache = AudioCacheMap.load(this, fileName,
                    AudioCacheService.getCacheCapacity());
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
        Intent broadcast = new Intent("com.music.davidpsalms1.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.davidpsalms1.extra.FILENAME", fileName);
        broadcast.putExtra("com.music.davidpsalms1.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
