/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, and coordinates the download,
 * load, save and update work done by other services through local broadcasts. It then re-announces
 * results as its own AudioCache broadcasts. Downloads start in download, run in FileDownloader and
 * report back to FileDownloaderReceiver. That receiver updates the live map, or hands results that
 * belong to another cache file to AudioCacheUpdater. Cache files are loaded by AudioCacheLoader
 * and written by AudioCacheSaver. The static cacheMaps registry passes maps between them by
 * filename, and savingFilename and loadingFilename stop the same file from being saved or loaded
 * twice at once. lastChangeTime and lastSaveTime decide whether a save is due, and
 * pendingDownloads with foregroundCount decide how long the download notification keeps the
 * service in the foreground.
 */
package com.moe.songs1;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate; every broadcast this service sends or listens for goes through it, so none
     * of these events leave the process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Rises by one for each showForeground call and falls in releaseForeground. Foreground state
     * ends only when it reaches zero, so two overlapping downloads keep the notification until
     * both finish.
     */
    private int foregroundCount;

    /**
     * Keys whose download was started or reported as DOWNLOADING and has not yet finished. It is
     * null rather than empty when nothing is pending, and isPendingDownload handles that case.
     */
    private Set<String> pendingDownloads;

    /**
     * The live map that every getter and setter acts on. It is replaced by switchCache and
     * mergeAndDelete and set to null in onDestroy, which is why the public accessors check it for
     * null.
     */
    private AudioCacheMap cache;
    /**
     * Name of the cache file the live map belongs to. An empty string means no file has been
     * chosen yet. It is stamped onto each download request so that later results can be matched to
     * the cache that asked for them.
     */
    private String currentFilename = "";
    /**
     * Static registry shared by every instance and by the worker services, keyed by cache
     * filename. A map is placed here before it is saved or switched to, and getCacheMap reads it
     * back.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * lastSaveTime is updated only when a save succeeds. lastChangeTime is updated on every status
     * change and on every applied load. isDirty compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Optional outside listener; cacheStatusListener forwards each status change to it after
     * broadcasting.
     */
    private StatusListener statusListener;

    /**
     * Capacity value passed to every AudioCacheMap this service creates, so all maps share the
     * same limit.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Name of the file whose save is in flight, or empty. startSaving skips a second save of the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the file whose plain load is in flight, or empty. Merge loads started by
     * loadAndMerge do not set it.
     */
    private String loadingFilename;
    /**
     * A load waiting behind a save: when the save finishes, is cancelled or fails, the saver
     * receiver starts this load and clears it.
     */
    private String pendingFilename = "";

        /**
         * Posts the download notification and makes the service foreground. Each call must be
         * matched by one releaseForeground call for the notification to be removed.
         */
        private void showForeground(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reports the result of the map's own file deletions. A success becomes a DELETED broadcast,
     * and a failure becomes an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run before this body, so deleteListener is already set here.
     * cacheStatusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Every item status change bumps lastChangeTime, which marks the cache dirty so the next
     * saveIfChanged writes it out. The change is then rebroadcast and passed to statusListener.
     */
    private StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles AudioCacheSaver results. Only a result for the file named in savingFilename is acted
     * on, and any of the three outcomes frees that name and starts a load queued in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.moe.songs1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                if ((filename != null)  && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or an
                    // error, lastChangeTime stays ahead, so isDirty remains true and a later
                    // saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The queued load starts only after the save is finished, so the file is not
                    // read while it is being written.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.moe.songs1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                if ((filename != null)  && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.moe.songs1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                if ((filename != null)  && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which arrive for downloads that finished after their
     * cache file stopped being the current one. See saveDownloadedUrl.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.moe.songs1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.moe.songs1.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.moe.songs1.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the extras copied from the original
                    // download broadcast. If it has been cancelled, the exception is swallowed and
                    // nothing plays.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.moe.songs1.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A pending key means this service holds a foreground slot for it. The key is
                    // removed before releaseForeground so the pending set and foregroundCount stay
                    // in step, and the DOWNLOADED broadcast is sent either way.
                    if (isPendingDownload(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.moe.songs1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error here only frees the pending entry and its foreground slot; no
                // broadcast is sent for it.
                String key = intent.getStringExtra("com.moe.songs1.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePending(key);
                        releaseForeground();
                    }
                }
            } else if ("com.moe.songs1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePending(key);
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads marked MERGE_AND_DELETE come from loadAndMerge and
     * fold another file into the current cache. Plain loads come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.moe.songs1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.moe.songs1.extra.MERGE_AND_DELETE", false);
                    // A merge load reports LOADED only when mergeAndDelete found the loaded map
                    // registered under that filename.
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one; if
                        // selectCache has moved on since the load began, the result is ignored,
                        // and only the name is freed for a later load.
                        if (filename.equals(currentFilename)) {
                            // loadingFilename still holds this name while switchCache runs, so a
                            // loadCache call made from inside switchCache does not start a second
                            // load of the same file.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A stale load only frees loadingFilename, so that a later loadCache
                            // for that name is not skipped.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.moe.songs1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                // Cancel is matched against loadingFilename, so a cancel for a merge load, which
                // never sets that name, is ignored.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.moe.songs1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.moe.songs1.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in preferences, so loadAndMerge never asks
                // for it again. A missing plain load becomes an ERROR broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.moe.songs1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.moe.songs1.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete && (filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the live map when the request was
     * stamped with the current cache filename, or when the live map already tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.moe.songs1.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current. For DOWNLOADED, that sends the
            // result to saveDownloadedUrl, which then does nothing because the name is empty.
            boolean isCurrentCache = (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);
            if ("com.moe.songs1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.isTracked(key))) {
                    String path = intent.getStringExtra("com.moe.songs1.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // ArraySet keeps one entry per key, so repeated DOWNLOADING broadcasts for the
                    // same key do not grow the pending set.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.moe.songs1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cache.isTracked(key)) {
                        String path = intent.getStringExtra("com.moe.songs1.extra.TO_PATH");
                        // A finished download is pinned before its status becomes DOWNLOADED, so
                        // listeners reacting to the status change already see it pinned.
                        cache.setPinned(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.moe.songs1.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.moe.songs1.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // For the current cache the foreground slot is released even when the key
                        // is not pending. releaseForeground clamps the count at zero, so an extra
                        // release cannot drive it negative.
                        if (isCurrentCache || isPendingDownload(key)) {
                            removePending(key);
                            broadcastDownloaded(key, path);
                            releaseForeground();
                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                    // Results for another cache file are also handed to AudioCacheUpdater so that
                    // file's saved map records the download, even when the live map tracks the key
                    // too.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.moe.songs1.extra.TO_PATH");
                        saveDownloadedUrl(audioCacheFilename, key, path, intent);
                    }
                }
            } else if ("com.moe.songs1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cache.isTracked(key)) {
                        long progress = intent.getLongExtra("com.moe.songs1.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.moe.songs1.extra.TOTAL_BYTES", 0);
                        Notification notification;
                        String path = intent.getStringExtra("com.moe.songs1.extra.TO_PATH");
                        String filename = (path != null) ? fileNameOf(path) : "";
                        // Reuses the same notification id as the foreground notification, so
                        // progress replaces its content instead of adding a second notification.
                        // For example, total 2000000 and progress 500000 shows a quarter-full bar
                        // labelled with the file name taken from the target path.
                        notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.moe.songs1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // The CANCELLED status is set through the map, so cacheStatusListener
                    // broadcasts it. Only the pending entry and the foreground slot are freed
                    // here.
                    if (isCurrentCache || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPendingDownload(key)) {
                            removePending(key);
                            releaseForeground();
                        }
                    }
                }
            } else if ("com.moe.songs1.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // A non-empty ERROR_MESSAGE extra is forwarded as is; otherwise the generic
                    // ERROR broadcast without a message is sent.
                    if (isCurrentCache || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.moe.songs1.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            broadcastErrorMessage(error);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPendingDownload(key)) {
                            removePending(key);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this service in a new LocalBinder, which callers use to reach the public
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered and before anything broadcasts, because
        // every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id must match the one passed to the
        // builder in getNotificationBuilder, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor normally leaves a map here. A new one is made only if none exists or the
        // shared EMPTY placeholder is in place.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here rather than in the constructor. Without it, status changes would neither
        // mark the cache dirty nor be broadcast.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice. onDestroy resets the fields so they can be
        // registered again.
        if (downloaderReceiver == null) {
            IntentFilter downloadReceiverFilter = new IntentFilter("com.moe.songs1.FileDownloader.broadcast.DOWNLOADED");
            downloadReceiverFilter.addAction("com.moe.songs1.FileDownloader.broadcast.DOWNLOADING");
            downloadReceiverFilter.addAction("com.moe.songs1.FileDownloader.broadcast.PROGRESS");
            downloadReceiverFilter.addAction("com.moe.songs1.FileDownloader.broadcast.CANCELLED");
            downloadReceiverFilter.addAction("com.moe.songs1.FileDownloader.broadcast.ERROR");
            downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadReceiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveReceiverFilter = new IntentFilter("com.moe.songs1.AudioCacheSaver.broadcast.SAVED");
            saveReceiverFilter.addAction("com.moe.songs1.AudioCacheSaver.broadcast.CANCELLED");
            saveReceiverFilter.addAction("com.moe.songs1.AudioCacheSaver.broadcast.ERROR");
            saveReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveReceiverFilter);
                // savingFilename and loadingFilename start empty so that the first save or load is
                // never mistaken for one already in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadReceiverFilter = new IntentFilter("com.moe.songs1.AudioCacheLoader.broadcast.LOADED");
            loadReceiverFilter.addAction("com.moe.songs1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadReceiverFilter.addAction("com.moe.songs1.AudioCacheLoader.broadcast.CANCELLED");
            loadReceiverFilter.addAction("com.moe.songs1.AudioCacheLoader.broadcast.ERROR");
            loadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadReceiverFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.moe.songs1.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.moe.songs1.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.moe.songs1.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no result arriving during teardown reaches a cache
        // that is about to be nulled.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared: startSaving registers this map under currentFilename
        // so the saver can still read it after the service has dropped its reference.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners keeps the registered map, which outlives the service in
            // cacheMaps, from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so the system does not restart the service with
        // these commands after killing it.
        String action = intent.getAction();
        if (action.equals("com.moe.songs1.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        // An empty or missing filename falls back to the current cache file. If both are empty,
        // startSaving does nothing.
        if (action.equals("com.moe.songs1.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when isDirty is true. For example, a
            // lastChangeTime of 5000 against a lastSaveTime of 4000 saves, and equal times skip
            // the save.
            boolean dirtyOnly = intent.getBooleanExtra("com.moe.songs1.extra.ONLY_IF_CHANGED", false);
            if (dirtyOnly) {
                if (isDirty()) {
                    selectCacheAndSave(filename);
                }
            } else {
                selectCacheAndSave(filename);
            }
        } else if (action.equals("com.moe.songs1.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // loadCache ignores an empty name and a name whose load is already in flight.
            loadCache(filename);
        } else if (action.equals("com.moe.songs1.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.moe.songs1.AudioCache.action.DOWNLOAD")) {
            // Here FROM_URI carries the item key, the same value download and deleteCachedFile
            // take as their key.
            String filename = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.moe.songs1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.moe.songs1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.moe.songs1.extra.AUTOPLAY_INTENT");
            download(filename, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.moe.songs1.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("com.moe.songs1.extra.FROM_URI");
            deleteCachedFile(filename);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
            // Returning true makes the system call onRebind, instead of onBind, when clients bind
            // again after all of them have unbound.
            return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts a plain AudioCacheLoader run for the named file. The LOADED result is applied by the
     * loader receiver only if the name is still currentFilename at that point.
     */
    final void loadCache(String audioCacheFilename) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
            // A load already running for this name is not started again. loadingFilename is set
            // before startService, so the result can be matched when it arrives.
            if (!audioCacheFilename.equals(loadingFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.moe.songs1.extra.FILENAME", audioCacheFilename);
                loadingFilename = audioCacheFilename;
                startService(loadIntent);
                if (audioCacheFilename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Folds the map loaded from another file into the current cache, then deletes that file. It
     * returns true only when the name differs from currentFilename and a map is registered under
     * it.
     */
    private boolean mergeAndDelete(String audioCacheFilename) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
            if (!audioCacheFilename.equals(currentFilename)) {
                // The loader is expected to have registered the map it read under this filename;
                // when none is found, nothing changes and false is returned.
                AudioCacheMap cache = getCacheMap(audioCacheFilename);
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = cacheStatusListener;
                    // The current entries are merged into the loaded map, and that map then
                    // becomes the live cache under the current filename. The loaded map is the one
                    // that receives the merge, and this.cache is replaced by it.
                    if (cache != this.cache) {
                        if (this.cache != null) {
                            cache.mergeFrom(this.cache);
                        }
                    }
                    this.cache =  cache;
                    registerCacheMap(currentFilename, this.cache);
                    File cacheFile = getFileStreamPath(audioCacheFilename);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                            }
                        };
                        // The deletion result is ignored; the preference flag set next already
                        // keeps loadAndMerge from requesting this file again.
                        new FileDeleteTask(callback).execute(path);
                    }
                    // Set even if the file is already gone, so that this name is never merged
                    // twice.
                    markNotFound(this, audioCacheFilename);
                    if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (cacheMaps != null)) {
                        cacheMaps.remove(audioCacheFilename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores or clears a map under a filename. Empty or null names are ignored. A null map removes
     * the entry instead of storing it, because ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Writes a flag under "notfound_" plus the filename in this service's private preferences;
     * loadAndMerge reads it back to skip that file. apply() writes asynchronously, but the
     * in-memory preferences reflect the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts one AudioCacheSaver run for the named file. Nothing happens for an empty name, a null
     * map, or a file already being saved.
     */
    private void startSaving(String audioCacheFilename, AudioCacheMap cacheMap) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (cacheMap != null)) {
            if (!audioCacheFilename.equals(savingFilename)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver is started so that the saver can fetch this exact
                // map by filename.
                registerCacheMap(audioCacheFilename, cacheMap);
                saveIntent.putExtra("com.moe.songs1.extra.FILENAME", audioCacheFilename);
                savingFilename = audioCacheFilename;
                // ContextCompat uses startForegroundService from API 26 and startService on older
                // versions.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Tells listeners that a cache file has been applied to the live map, either by a plain load
     * or by a merge.
     */
    final void broadcastLoaded(String audioCacheFilename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.moe.songs1.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.moe.songs1.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String audioCacheFilename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.moe.songs1.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.moe.songs1.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Makes the named file's map the live cache and sets currentFilename. A registered map is
     * reused and wired to this service's listeners. Otherwise an empty map is created, registered,
     * and a load of that file is requested.
     */
    private void switchCache(String filename, boolean copyData) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(filename, cache);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // With copyData, entries from the outgoing map are merged into the incoming one.
            // selectCache passes false after saving the outgoing map, so the two caches stay
            // separate.
            if (copyData) {
                if ((this.cache != null) && (cacheMap != cache)) {
                    cacheMap.mergeFrom(cache);
                }
            }
            cache = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * True while a status change or applied load is newer than the last successful save.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Generic error without a message; the FILE extra is an empty string rather than a filename.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.moe.songs1.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.moe.songs1.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Built once and reused, so each caller sets its own content text before build. download
     * clears the text left by the last progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Leaves the set null once it is empty; addPending creates it again when needed.
     */
    private void removePending(String key){
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Decrements foregroundCount, never below zero. For example, with two downloads running the
     * count goes 2, then 1 with the notification kept, then 0. At zero it saves if dirty and calls
     * stopForeground(true), which also removes the notification.
     */
    private void releaseForeground() {
        this.foregroundCount -= 1;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Announces a finished download with its key and the path it was written to.
     */
    final void broadcastDownloaded(String key, String outPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.moe.songs1.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.moe.songs1.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.moe.songs1.extra.TO_PATH", outPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Keeps the part after the last '/' or, when there is none, after the last '\'. For example,
     * "/music/a/b.mp3" gives "b.mp3" and "x\y.mp3" gives "y.mp3"; a path with neither separator is
     * returned whole.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int delim = path.lastIndexOf('/');
        if (delim < 0) {
            delim = path.lastIndexOf('\\');
        }
        if (delim >= 0) {
            path = path.substring(delim + 1);
        }
        return path;
    }

    /**
     * Saves the live map when the name is the current file; otherwise it saves the registered map,
     * and does nothing if none is registered.
     */
    private void selectCacheAndSave(final String audioCacheFilename) {
        startSaving(audioCacheFilename, currentFilename.equals(audioCacheFilename) ? cache : getCacheMap(audioCacheFilename));
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Switches the live cache to another file. A non-empty name is required. Selecting the current
     * file does nothing.
     */
    public final void selectCache(String audioCacheFilename) {
        if (audioCacheFilename.length() > 0) {
            if (cache != null) {
                if (audioCacheFilename.equals(currentFilename)) {
                    return;
                }
                // With no current file yet, the entries gathered so far are merged into the chosen
                // file's map instead of being saved under an empty name.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(audioCacheFilename, true);
                    return;
                }
                // The outgoing map is registered and saved before the switch, so its entries are
                // kept on disk and stay available through getCacheMap.
                registerCacheMap(currentFilename, cache);
                selectCacheAndSave(currentFilename);
            }
            // Also reached when cache is null, in which case nothing is saved first.
            switchCache(audioCacheFilename, false);
        }
    }

    /**
     * Plain download: no forced refetch, no autoplay.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the file is already pending, already cached on disk, or has just been
     * requested. It returns false for a missing cache, an empty key, or no network, and in those
     * cases the item status is not changed.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if ((cache == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }

        // overwrite only decides whether this shortcut is skipped. A cached entry whose file still
        // exists is reported with ALREADY_IN_CACHE and marked READY without any download.
        if (!overwrite) {
            if (cache.isCached(key)) {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyCached(key, path);
                    return true;
                }
            }
        }

        // Checked before QUEUED is set, so an offline request leaves the item status as it was.
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        cache.setStatus(key, CacheItem.Status.QUEUED);

        String dirName = cache.getDirectory();
        File dir = new File(dirName);
        dir.mkdirs();

        // The temp path is stored on the item before the downloader starts.
        String tmpPath = cache.createTempPath(key);
        cache.setTempPath(key, tmpPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.moe.songs1.extra.FROM_URI", key);
        intent.putExtra("com.moe.songs1.extra.TO_PATH", cache.getFilePath(key));
        intent.putExtra("com.moe.songs1.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.moe.songs1.extra.AUTOPLAY", autoplay);
        // Stamps the request with the current cache file so FileDownloaderReceiver can tell
        // whether the result still belongs to the live map.
        intent.putExtra("com.moe.songs1.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.moe.songs1.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.moe.songs1.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.moe.songs1.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.moe.songs1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The foreground notification is shown before the downloader service starts, and each call
        // here adds one to foregroundCount.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);
        startService(intent);
        // Added after startService, so the pending set holds the key from here until a result for
        // it removes it.
        addPending(key);

        return true;
    }

    /**
     * Sends a CANCEL request to FileDownloader only for items that are QUEUED or DOWNLOADING. The
     * outcome comes back as a FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (cache == null) {
            return;
        }
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        CacheItem.Status status = cache.getStatus(key);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            Intent intent = new Intent("com.moe.songs1.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.moe.songs1.extra.FROM_URI", key);
            intent.putExtra("com.moe.songs1.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.moe.songs1.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false without side effects for a missing cache, an empty key, no network, or an item
     * not cached. Otherwise it returns true before the asynchronous delete has finished, and the
     * DELETED or ERROR broadcast reports the result.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null) {
            return false;
        }
        if ((key == null) || (key.length() <= 0)) {
            return false;
        }

        // Like download, it refuses to act when NetworkUtils reports no connection.
        if (!NetworkUtils.isConnected()) {
            return false;
        }

        if (!cache.isCached(key)) {
            return false;
        }
        final String path = cache.getFilePath(key);

        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            // When the file is already gone, the item is unpinned and set READY at once, and no
            // DELETED broadcast is sent.
            if (!file.exists()) {
                cache.setPinned(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
                return true;
            }
            // The callback updates the item and broadcasts only after FileDeleteTask reports its
            // result.
            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        cache.setPinned(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
            new FileDeleteTask(callback).execute(path);
        }

        // Also reached when the stored path is empty, in which case nothing is deleted.
        return true;
    }

    /**
     * Each accessor below falls back to an empty item, an empty string, or false once onDestroy
     * has cleared the cache.
     */
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return (cache != null) ? cache.isTracked(key) : false;
    }

    public final boolean isAvailable(String key) {
        return (cache != null) ? cache.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    /**
     * Saves the live map under currentFilename only when isDirty is true; startSaving skips it
     * when no file is current.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, cache);
        }
    }

    public final String getTempPath(String key) {
        return (cache != null) ? cache.getTempPath(key) : "";
    }

    public final String getCachePath() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Announces a removed file with its key and path. Deletions made by the map itself and by
     * deleteCachedFile both use it.
     */
    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.moe.songs1.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.moe.songs1.extra.FROM_URI", key);
        deletedIntent.putExtra("com.moe.songs1.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Announces that a download has begun writing to outPath.
     */
    void broadcastDownloading(String key, String outPath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.moe.songs1.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.moe.songs1.extra.FROM_URI", key);
        downloadingIntent.putExtra("com.moe.songs1.extra.TO_PATH", outPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the named cache file rather than the
     * live map. Nothing is sent unless the filename, key and path are all non-empty.
     */
    private void saveDownloadedUrl(String audioCacheFilename, String key, String path, Intent intent) {
        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty()
                && (key != null) && !key.isEmpty()
                && (path != null) && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.moe.songs1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            // All extras of the download broadcast are copied, including AUTOPLAY and
            // AUTOPLAY_INTENT, which the updater receiver later reads back. The three extras set
            // after this overwrite any copied values with the same names.
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.moe.songs1.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updateIntent.putExtra("com.moe.songs1.extra.KEY", key);
            updateIntent.putExtra("com.moe.songs1.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Error with a message but no FILE extra. The two-argument form below also names the file or
     * key.
     */
    void broadcastErrorMessage(String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.moe.songs1.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.moe.songs1.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String audioCacheFilename, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.moe.songs1.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.moe.songs1.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.moe.songs1.extra.FILE", audioCacheFilename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null)
                && (key != null)
                && pendingDownloads.contains(key);
    }

    /**
     * Sent by download when a cached file already exists, instead of starting a download.
     */
    private void broadcastAlreadyCached(String key, String outPath) {
        final Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.moe.songs1.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.moe.songs1.extra.FROM_URI", key);
        cachedIntent.putExtra("com.moe.songs1.extra.TO_PATH", outPath);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    /**
     * Sent by the saver receiver only after a successful save of the file in savingFilename.
     */
    void broadcastSaved(String audioCacheFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.moe.songs1.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.moe.songs1.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status is sent as its enum name, and the key travels in the FILE extra.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.moe.songs1.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("com.moe.songs1.extra.STATUS", status.name());
        statusChangeIntent.putExtra("com.moe.songs1.extra.FILE", key);
        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    /**
     * These setters act on the live map. Its status listener marks the cache dirty and broadcasts
     * each change.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Requests a merge load of another cache file into the current one. The LOADED result runs
     * mergeAndDelete, which deletes that file. A non-empty name is required.
     */
    public final void loadAndMerge(String audioCacheFilename) {
        if (audioCacheFilename.length() > 0) {
            boolean isMissing = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                isMissing = prefs.getBoolean("notfound_" + audioCacheFilename, false);
            }
            // Files flagged by markNotFound, whether missing or already merged, are skipped. The
            // current file is skipped too, since merging it into itself would delete it.
            if (!isMissing) {
                if (!audioCacheFilename.equals(currentFilename)) {
                    final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.moe.songs1.extra.FILENAME", audioCacheFilename);
                    // This flag routes the loader's reply to the merge branches of the loader
                    // receiver; loadingFilename is left untouched, so a plain load of another file
                    // can run at the same time.
                    loadIntent.putExtra("com.moe.songs1.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }
}
