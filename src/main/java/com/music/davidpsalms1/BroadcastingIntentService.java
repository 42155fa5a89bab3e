/*
 * Subclasses do their work in onHandleIntent on IntentService's single worker thread, after
 * onCreate has set up broadcastManager. onDestroy raises cancelled so that work can stop early and
 * report CANCELLED.
 */
package com.music.davidpsalms1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What FileDownloader and the cache file services share: they report by local broadcast, and
 * their work on the worker thread sees through cancelled that the service was stopped.
 */
abstract class BroadcastingIntentService extends IntentService {

    LocalBroadcastManager broadcastManager;
    /** Set by onDestroy on the main thread and read in onHandleIntent on the worker thread. */
    volatile boolean cancelled;

    BroadcastingIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Never reset, so a destroyed instance stays cancelled.
        cancelled = true;
        super.onDestroy();
    }

    /** Android requires it of a service started with startForegroundService. */
    void showForeground() {
        // Every subclass that calls this shares one notification id and the audio_cache channel.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
