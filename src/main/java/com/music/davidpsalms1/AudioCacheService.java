/*
 * Runs the app's audio download cache as an Android service. It keeps one current AudioCacheMap of
 * URI entries and hands the slow work to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. It learns their outcomes through local broadcasts caught by four
 * inner receivers. A download moves from download() to a QUEUED entry and a foreground
 * notification, then to FileDownloader, whose DOWNLOADING, PROGRESS and DOWNLOADED, CANCELLED or
 * ERROR broadcasts update the map, the pending URI set and the active download count. When that
 * count drops to zero, the map is saved if a change was stamped after the last save, and the
 * notification is removed. Maps are shared by file name in a static registry so they can be looked
 * up with findCache, and each status change the map reports is sent on as an AudioCache broadcast.
 */
package com.music.davidpsalms1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the same current map in two ways: by starting the service with one of the
 * AudioCache actions handled in onStartCommand, or by binding and calling the AudioCacheApi
 * methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is current. download() tags each request with it, and the
     * downloader receiver compares broadcasts against it to tell results for the current cache
     * from results for another file. It stays empty until switchCache sets it.
     */
    String currentFile = "";
    /**
     * Assigned in onCreate; every broadcast send and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * with a formatted message on failure. It is declared above audioCache because field
     * initializers run in textual order, so it is already set when the initializer below hands it
     * to the first map.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(String fromUri, String filePath,
                                            boolean success) {
                    if (success) {
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            };

    /**
     * Initial map. onCreate replaces it only if it is null or EMPTY, and attaches the status
     * listener there rather than here.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Together with savingFile, guards loadFile and startSaver: a name held here is not started
     * again until the matching loader or saver broadcast clears it back to empty.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * When non-empty, this name is loaded as soon as the running save ends, whatever its outcome.
     * loadFile clears it when it starts that same name.
     */
    private String pendingFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener; mapStatusListener forwards each status change to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Installed as the statusListener of whichever map is current. Each change stamps
     * lastChangeTime, which keeps hasChanged true until the next successful save. The change is
     * then sent as a STATUS_CHANGE broadcast that carries the enum name, for example DOWNLOADING,
     * and the file name argument.
     */
    private AudioCacheApi.StatusListener mapStatusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public final void onStatusChanged(String fileName,
                                                  CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.davidpsalms1.extra.STATUS", status.name());
                    intent.putExtra("com.music.davidpsalms1.extra.FILE", fileName);
                    localBroadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };

    /**
     * Static registry of maps by cache file name, shared across instances. registerCache creates
     * it on first use, so it is null until then, and findCache handles that by returning null.
     * ConcurrentHashMap rejects null keys and values, and the checks in registerCache keep both
     * out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Count of downloads covered by the foreground notification. showForeground raises it, and
     * each finished, cancelled or failed download that is current or pending lowers it, with a
     * floor of zero. Reaching zero triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * With lastSavedTime, drives hasChanged. Both are wall-clock milliseconds, so a save stamped
     * after the last change makes the map count as saved.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * URIs with a download in flight. The set is created lazily and reset to null when it empties,
     * so every reader must accept null, as isPending does.
     */
    private Set<String> pendingUrls;

    /**
     * Capacity given to every AudioCacheMap this service builds.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads. It uses the same notification id as the PROGRESS
     * updates, so later progress notifications replace this one instead of stacking.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Public and static, so any holder of a map can publish it under a name without touching
     * instance state. A null or empty name is ignored, and a null cache unregisters the name.
     */
    public static void registerCache(String fileName,
                               AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Writes notfound_<name> = true into the private AudioCacheService preferences. apply()
     * updates memory at once and writes to disk in the background, so the call does not block. A
     * null or empty name writes nothing, and nothing in this class reads the flag back.
     */
    private static void markNotFound(Context context,
                                     String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" +
                                    fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a name unless that same name is already being saved. The map is
     * registered first, so findCache can find it under that name. savingFile is set before the
     * start, so a second call made meanwhile is dropped, and the saver receiver clears it again on
     * SAVED, CANCELLED or ERROR for that name. ContextCompat uses startForegroundService on
     * Android O and later, and plain startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra("com.music.davidpsalms1.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or for a name
     * that was never registered.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Saves the current map only if a status change or a load was stamped after the last
     * successful save. For example, with lastChangeTime 5000 and lastSavedTime 4000 a save starts;
     * once SAVED stamps 6000, a second call does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, audioCache);
        }
    }

    /**
     * Saves without checking hasChanged. It always writes the current map under the given name,
     * and startSaver skips a null or empty name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, audioCache);
    }

    /**
     * This and the three setters below do nothing when audioCache is null, as it is after
     * onDestroy.
     */
    public final void setItemFlag(String fromUri,
                                  boolean flag) {
        if (audioCache != null) {
            audioCache.setCached(fromUri, flag);
        }
    }

    public final void setProgress2(String fromUrl,
                                   int progress) {
        if (audioCache != null) {
            audioCache.setProgress(fromUrl, progress);
        }
    }

    public final void setItemState(String fromUrl, int state,
                                   CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setItemState(fromUrl, state, status);
        }
    }

    public final void setStatus(String fileName,
                                CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(fileName, status);
        }
    }

    /**
     * Announces a finished download. Both the FileDownloader receiver and the AudioCacheUpdater
     * receiver send it.
     */
    final void broadcastDownloaded(String fromUri,
                                          String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.davidpsalms1.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the named cache current. If a map is registered under that name, it is adopted with
     * this service's listeners attached; when saveCurrent is set and it differs from the map in
     * use, the map in use is merged into it first. Otherwise a fresh empty map is registered and
     * the loader is started. The later LOADED broadcast for this name calls switchCache again, now
     * that currentFile matches. currentFile is set last, so during the switch it still names the
     * old cache.
     */
    final void switchCache(String newCacheName,
                                      boolean saveCurrent) {
        AudioCacheMap cache = findCache(newCacheName);

        if (cache == null) {
            audioCache = new AudioCacheMap(getCacheCapacity(),
                deleteListener);
            audioCache.statusListener = mapStatusListener;
            registerCache(newCacheName, audioCache);
            loadFile(newCacheName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = mapStatusListener;

            if (saveCurrent && audioCache != null && cache != audioCache) {
                cache.merge(audioCache);
            }

            audioCache = cache;
        }

        currentFile = newCacheName;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * queued for download. Returns false for an empty URI, no map, or no network. The foreground
     * notification is shown only for a download that is queued.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // Checked before the argument checks. isPending returns false for null, so a null URI
        // still reaches the empty-URI check below.
        if (isPending(fromUri)) {
            return true;
        }

        if (audioCache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // With overwrite off, an entry marked cached whose file still exists ends here. It gets
        // READY status and an ALREADY_IN_CACHE broadcast, with no notification and no network use.
        // A cached entry whose file has gone falls through to a fresh download.
        if (!overwrite && audioCache.isCached(fromUri)) {
            String toPath = audioCache.getFilePath(fromUri);
            File file = new File(toPath);

            if (file.exists()) {
                audioCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Checked only after the cache shortcut, so files already on disk are still reported while
        // offline.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // Clears the shared builder's text, which may still hold the file name from the last
        // PROGRESS update, and counts this download in activeDownloads.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Creates the cache directory on demand. The result of mkdirs is not checked, so a
        // directory that already exists causes no error.
        File dir = new File(audioCache.getDirectory());
        dir.mkdirs();
        // The new path is stored in the entry and then read back for the TO_PATH extra, so the
        // downloader writes exactly where the map points.
        String toPath = audioCache.createFilePath(fromUri);
        audioCache.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.music.davidpsalms1.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.davidpsalms1.extra.TO_PATH",
            audioCache.getFilePath(fromUri));
        intent.putExtra("com.music.davidpsalms1.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.music.davidpsalms1.extra.AUTOPLAY", autoplay);
        // Tags the request with the current cache name. The downloader receiver compares the name
        // carried back in broadcasts with currentFile, which may have changed by the time the
        // download ends.
        intent.putExtra("com.music.davidpsalms1.extra.AUDIO_CACHE_FILENAME",
            currentFile);
        intent.putExtra("com.music.davidpsalms1.extra.TIMESTAMP",
            System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.music.davidpsalms1.extra.AUTOPLAY_INTENT",
                autoplayIntent);
        }

        intent.putExtra("com.music.davidpsalms1.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.music.davidpsalms1.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        // The URI is marked pending only after the service start. The downloader or updater
        // receiver removes it again on a terminal broadcast.
        startService(intent);
        trackPending(fromUri);

        return true;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * With no map, this returns CacheItem.empty() rather than null. The string getters below
     * return an empty string in the same case.
     */
    public final CacheItem getItem(String fromUri) {
        return audioCache != null ? audioCache.getItem(fromUri) :
                CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return audioCache != null && audioCache.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return audioCache != null && audioCache.isCached(fromUri);
    }

    /**
     * Same as download with overwrite and autoplay off, so a cached entry whose file is on disk is
     * reported rather than fetched again.
     */
    public final boolean downloadIfMissing(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a missing map, an empty URI, no network, or an entry not marked cached. It
     * returns true whenever the entry is marked cached, even if the stored path is empty and
     * nothing is removed.
     */
    public final boolean delete(final String fromUri) {
        if (audioCache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        if (audioCache.isCached(fromUri)) {
            final String filePath = audioCache.getFilePath(fromUri);

            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);

                // The existing file goes to FileDeleteTask. The entry is marked uncached and READY
                // only in the callback after a successful delete; on failure the entry is left as
                // it was and an ERROR message is broadcast.
                if (file.exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask
                        .DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                audioCache.setCached(fromUri, false);
                                audioCache.setStatus(fromUri, CacheItem.Status
                                    .READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };

                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(filePath);
                } else {
                    // A file that is already gone is treated as deleted at once: the entry is
                    // updated, but no DELETED broadcast is sent.
                    audioCache.setCached(fromUri, false);
                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getFilePath(String fromUri) {
        return audioCache != null ? audioCache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return audioCache != null ? audioCache.getFileName(fromUri) :
                "";
    }

    public final String getCacheDirPath() {
        return audioCache != null ? audioCache.getDirectory() :
                "";
    }

    /**
     * Starts AudioCacheLoader for a name unless that same name is already loading; the loader
     * receiver clears loadingFile. If the name was waiting in pendingFile, it is taken off there,
     * because its load is now running.
     */
    final void loadFile(String newCacheName) {
        if (newCacheName != null && newCacheName.length() > 0 &&
                !newCacheName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.music.davidpsalms1.extra.FILENAME",
                    newCacheName);
            loadingFile = newCacheName;
            startService(loaderIntent);

            if (newCacheName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Gives binding clients a ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up what the other methods assume is ready: the broadcast manager, the notification
     * manager and channel, the current map's listener, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and the id audio_cache must match the one
        // in getNotificationBuilder. Low importance, with no lights, vibration, badge or
        // lock-screen content, keeps the download notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES
                .O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so a new one is made only if that map is null
        // or EMPTY. The status listener is attached in both cases.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getCacheCapacity(),
                deleteListener);
        }

        audioCache.statusListener = mapStatusListener;

        // Each receiver is created and registered only while its field is null, so a receiver that
        // is already set is not registered a second time. LocalBroadcastManager delivers to these
        // receivers on the main thread.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.music.davidpsalms1.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                "com.music.davidpsalms1.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.music.davidpsalms1.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.music.davidpsalms1.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.music.davidpsalms1.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                    downloaderFilter);
            }
        }

        // Registering the saver receiver also resets savingFile, so no save counts as running at
        // start. The loader block does the same for loadingFile.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.music.davidpsalms1.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.music.davidpsalms1.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.music.davidpsalms1.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.music.davidpsalms1.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "com.music.davidpsalms1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.music.davidpsalms1.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.music.davidpsalms1.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.music.davidpsalms1.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.music.davidpsalms1.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.music.davidpsalms1.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first. The current map is then saved if it changed, cut off from
     * its listeners, and dropped. A map left in the static registry stays there.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before audioCache is set to null, because startSaver skips a null map.
        saveIfChanged();

        // Detaching the listeners stops a map still held in the static registry from calling back
        // into this destroyed instance.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }

        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only return. Every branch returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it just to
     * deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.music.davidpsalms1.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.music.davidpsalms1.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.music.davidpsalms1.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current cache name. If both are empty,
            // saveCache gets the empty name and startSaver does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile
                    != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves whether or not
            // anything changed.
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.music.davidpsalms1.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }

            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.music.davidpsalms1.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.music.davidpsalms1.extra.FILENAME");

            // Same fallback as SAVE_CACHE; an empty result makes loadFile do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile
                    != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            loadFile(fileName);
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.music.davidpsalms1.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        // The extras mirror the download() parameters. A missing URI makes download return false,
        // and the result is not reported back to the sender.
        if (action.equals("com.music.davidpsalms1.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "com.music.davidpsalms1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.music.davidpsalms1.extra.OVERWRITE",
                false);
            boolean autoplay = intent.getBooleanExtra(
                "com.music.davidpsalms1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra
                ("com.music.davidpsalms1.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.music.davidpsalms1.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.music.davidpsalms1.extra.FROM_URI");
            delete(fromUri);
            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Sent by delete() after a successful FileDeleteTask and by deleteListener for deletions the
     * map reports.
     */
    final void broadcastDeleted(String fromUri,
                                       String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.davidpsalms1.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk, in place of starting FileDownloader.
     */
    private void broadcastAlreadyInCache(String fromUri,
                                         String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.davidpsalms1.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error without a message. FILE is set to an empty string, so listeners that read it get a
     * value.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and, under FILE, the URI it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.music.davidpsalms1.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused. download() and each PROGRESS update set text or progress on this same
     * builder, so each build carries over whatever the last caller set. The channel id must match
     * the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns false for a null URI or when no pending set exists.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * ArraySet holds a URI only once, so tracking it again on DOWNLOADING adds no second entry.
     */
    private void trackPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }

        pendingUrls.add(fromUri);
    }

    /**
     * Reports a cancelled save or load, keyed by the cache file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load for the current cache or a completed merge-and-delete load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.music.davidpsalms1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.davidpsalms1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. Entries are updated when the broadcast names the current
     * cache or the current map holds the URI. Each terminal action (DOWNLOADED, CANCELLED and
     * ERROR) removes the URI from pendingUrls and lowers activeDownloads, but only for a URI that
     * is current or still pending. The checks are made before the removal, so a URI already
     * removed is not counted off again.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra(
                    "com.music.davidpsalms1.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without the cache name extra counts as not current.
            boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);

            if ("com.music.davidpsalms1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // A broadcast for a URI that is neither tagged for the current cache nor held
                    // by its map is ignored.
                    if (!isCurrent && !audioCache.contains(fromUri)) {
                        return;
                    }

                    String toPath = intent.getStringExtra(
                            "com.music.davidpsalms1.extra.TO_PATH");
                    AudioCacheService.this.audioCache.setStatus
                        (fromUri, CacheItem.Status.DOWNLOADING);
                    // Re-adds the URI so the terminal broadcast for it finds it pending.
                    trackPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.music.davidpsalms1.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.music.davidpsalms1.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.music.davidpsalms1.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.music.davidpsalms1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || audioCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.music.davidpsalms1.extra.TO_PATH");
                        AudioCacheService.this.audioCache.setCached
                            (fromUri, true);
                        AudioCacheService.this.audioCache.setStatus
                                (fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.music.davidpsalms1.extra.AUTOPLAY", false);

                        // Autoplay fires here only for a URI tagged current or held by the current
                        // map. A canceled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra
                                    ("com.music.davidpsalms1.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be computed before the URI leaves pendingUrls. After the removal,
                        // isPending would be false, and a download tagged for another cache would
                        // not lower the count.
                        boolean processed = isCurrent || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (processed) {
                            --activeDownloads;

                            // For example, two queued downloads give activeDownloads 2. The first
                            // DOWNLOADED leaves 1 and the notification stays; the second reaches
                            // 0, saves the map if it changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded there by AudioCacheUpdater.

                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(
                            "com.music.davidpsalms1.extra.TO_PATH");

                        // If the current map did not hold the URI, it is still in pendingUrls
                        // here. The updater receiver then removes it and lowers the count on
                        // SAVED, CANCELLED or ERROR. The forwarded intent copies every extra of
                        // the downloader broadcast, then sets the cache name, KEY and PATH
                        // explicitly.
                        if (cacheFile != null && cacheFile.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                            Intent updaterIntent =
                                new Intent("com.music.davidpsalms1.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.music.davidpsalms1.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.music.davidpsalms1.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.music.davidpsalms1.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.music.davidpsalms1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || audioCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.music.davidpsalms1.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.music.davidpsalms1.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.music.davidpsalms1.extra.TO_PATH");

                        // Cuts the path down to its last segment for the notification text:
                        // /x/y/track.mp3 becomes track.mp3. A path that contains only backslashes
                        // is split at the last backslash, a path with no separator is shown whole,
                        // and a missing path shows empty text.
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');

                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                toPath = toPath.substring(index + 1);
                            }
                        } else {
                            toPath = "";
                        }

                        // When TOTAL_BYTES is absent, both values are 0, and setProgress with a
                        // zero maximum shows the notification without a progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes,
                                             (int) progressBytes,
                                             false)
                                .build();
                        // Uses the foreground notification's id, so this update replaces that
                        // notification instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            if ("com.music.davidpsalms1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || audioCache.contains(fromUri)) {
                        AudioCacheService.this.audioCache.setStatus
                            (fromUri, CacheItem.Status.CANCELLED);
                    }

                    // A download queued for a cache file that is no longer current is still
                    // pending here, so it is counted off even when the current map lacks it.
                    boolean processed = isCurrent || isPending(fromUri);

                    if (processed) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.music.davidpsalms1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The downloader's error text is passed on when it is present; otherwise a
                    // message-less ERROR broadcast goes out.
                    if (isCurrent || audioCache.contains(fromUri)) {
                        AudioCacheService.this.audioCache.setStatus
                            (fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.music.davidpsalms1.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }

                    // Computed before the removal, as in the DOWNLOADED branch, so a pending
                    // download for another cache is still counted off.
                    boolean processed = isCurrent || isPending(fromUri);

                    if (processed) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for the name held in savingFile count, and any
     * other name is ignored. SAVED, CANCELLED and ERROR each clear savingFile and then start the
     * load waiting in pendingFile, so a load queued behind a save runs after it whatever the
     * outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.davidpsalms1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save moves lastSavedTime, so after CANCELLED or ERROR
                    // hasChanged stays true and the next trigger tries again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.music.davidpsalms1.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.music.davidpsalms1.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadFile clears pendingFile only when it actually starts a load. This
                        // line also clears it when the name was already loading and loadFile did
                        // nothing.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.music.davidpsalms1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.music.davidpsalms1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load counts only when it is for the current cache.
     * A merge-and-delete load folds another cache file's map into the current one and then
     * discards that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.davidpsalms1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.music.davidpsalms1.extra.MERGE_AND_DELETE", false);
                    boolean success = false;

                    // For example, suppose the current cache is b and a merge-and-delete LOADED
                    // arrives for a. The map registered as a takes this service's listeners and
                    // has the map for b merged into it, then becomes the current map and is
                    // registered as b. File a in the app's private files directory is deleted,
                    // notfound_a is set, and the registry drops a.
                    if (mergeAndDelete) {
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFile)) {
                            // If nothing is registered under the name, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap cache =
                                AudioCacheService.findCache(fileName);

                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = mapStatusListener;

                                if (cache != audioCache &&
                                    audioCache != null) {
                                    cache.merge(audioCache);
                                }

                                audioCache = cache;
                                AudioCacheService.registerCache
                                    (currentFile, audioCache);

                                success = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete callback ignores the result.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback =
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean success) {
                                            }
                                        };

                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    task.execute(filePath);
                                }

                                // Marking the name not found and removing it from the registry
                                // happen after the merge, so the merged map stays reachable only
                                // under the current name.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null &&
                                        fileName.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                    } else if (fileName.equals(currentFile)) {
                        // A plain load for the current name goes through switchCache. It adopts
                        // the registered map and merges in the map that was in use during the
                        // load.
                        success = true;
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                    }

                    if (success) {
                        // Stamping a change makes hasChanged true, so the loaded or merged map is
                        // written again on the next save trigger.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // A merge-and-delete load leaves loadingFile as it was, so a plain load
                        // still running for another name stays guarded.
                        if (!mergeAndDelete) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.music.davidpsalms1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");

                // Ignored unless the name matches the load in progress.
                if (fileName != null &&
                        fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.music.davidpsalms1.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.music.davidpsalms1.extra.MERGE_AND_DELETE", false);

                // For a merge-and-delete load, a missing file only records the not-found flag and
                // sends no error. For a plain load, an error is broadcast only if the name matches
                // loadingFile.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null &&
                            fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.music.davidpsalms1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.music.davidpsalms1.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null &&
                            fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that are forwarded because they were tagged
     * for a cache other than the current one. Like the downloader's terminal actions, these remove
     * a URI that is still pending and count it off activeDownloads. SAVED sends a DOWNLOADED
     * broadcast whether or not the URI was pending; CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.davidpsalms1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromKey = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.KEY");

                if (fromKey != null && fromKey.length() > 0) {
                    String toPath = intent.getStringExtra(
                            "com.music.davidpsalms1.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.music.davidpsalms1.extra.AUTOPLAY", false);

                    // Fires whenever the SAVED broadcast asks for autoplay, whether or not the URI
                    // is pending.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra
                                ("com.music.davidpsalms1.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // False when the downloader receiver already counted this URI off because the
                    // current map also held it; in that case only the DOWNLOADED broadcast is
                    // sent.
                    boolean processed = isPending(fromKey);

                    if (processed) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromKey, toPath);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromKey, toPath);
                    }
                }
            } else if ("com.music.davidpsalms1.AudioCacheUpdater.broadcast.CANCELLED".equals
                (action)) {
                String fromKey = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.KEY");

                if (fromKey != null && fromKey.length() > 0) {
                    // Only a URI that is still pending changes state here, and no CANCELLED
                    // broadcast is sent from this branch.
                    boolean processed = isPending(fromKey);

                    if (processed) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.davidpsalms1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromKey = intent.getStringExtra(
                        "com.music.davidpsalms1.extra.KEY");

                if (fromKey != null && fromKey.length() > 0) {
                    boolean processed = isPending(fromKey);

                    if (processed) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
