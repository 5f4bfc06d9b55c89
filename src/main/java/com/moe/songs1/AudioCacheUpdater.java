package com.moe.songs1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records KEY as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one of AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null)
                || !"com.moe.songs1.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.showForeground(this);
        String filename = intent.getStringExtra("com.moe.songs1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.moe.songs1.extra.KEY");
        String event = "SAVED";
        try {
            // A map still registered for that file is the newest copy of it.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.moe.songs1.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
