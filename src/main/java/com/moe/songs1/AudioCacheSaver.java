/*
 * Runs in the foreground only while it writes a registered cache map back to its file. It then
 * reports SAVED or ERROR by a local broadcast and drops its notification.
 */
package com.moe.songs1;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the map registered under FILENAME to that cache file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** Started with startForegroundService, so it shows its notification on the cache's channel. */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // This runs before any work, because Android requires a service started with
        // startForegroundService to call startForeground soon after it starts.
        showForeground(this);
        String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The event starts as ERROR, so both a missing map and a failed write report ERROR.
        String event = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.moe.songs1.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.moe.songs1.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
