/*
 * Lets tests run AudioCacheService and its helper services synchronously on the test thread. Each
 * intent passed to startService is taken from Robolectric's queue of started services and handled
 * on a new controller. Every controller created is kept so that destroyAll can end them all.
 * Between services the main looper is idled, so queued broadcasts and posted work are delivered in
 * order.
 */
package com.music.davidpsalms1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system for the cache services: starts AudioCacheService with START, and runs each
 * service that the code started, on a new instance, until none is left. destroyAll() ends them.
 */
final class StartedServices {
    private final Application app;
    /**
     * Holds every controller created, including those runAll makes, in creation order.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    StartedServices(Application app) {
        this.app = app;
    }

    AudioCacheService startCacheService() {
        // Delivers the START action through startCommand with start id 1, as the system would
        // after startService.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(
                AudioCacheService.class, new Intent("com.music.davidpsalms1.AudioCache.action.START"))
                .create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    /** Runs every started service in turn, delivering the local broadcasts after each. */
    void runAll() {
        // Loops because handling one service may start others; it ends only when the queue of
        // started intents is empty.
        while (true) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            // An intent for any other component is taken off the queue and dropped without being
            // run.
            if (name.equals(FileDownloader.class.getName())) {
                run(Robolectric.buildService(FileDownloader.class, intent)).onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                run(Robolectric.buildService(AudioCacheSaver.class, intent)).onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                run(Robolectric.buildService(AudioCacheLoader.class, intent)).onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                run(Robolectric.buildService(AudioCacheUpdater.class, intent)).onHandleIntent(intent);
            }
        }
    }

    private <T extends Service> T run(ServiceController<T> controller) {
        controllers.add(controller);
        // Only create runs here; the caller passes the intent to onHandleIntent itself, so
        // onStartCommand and any worker thread are skipped.
        return controller.create().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on AsyncTask threads to reach the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 500 tries, about five seconds, and returns quietly on
        // timeout, leaving the caller's assertions to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            Thread.sleep(10);
            idle();
        }
    }

    void destroyAll() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        // Idles once more so that work posted while the services were being destroyed runs now.
        idle();
    }
}
