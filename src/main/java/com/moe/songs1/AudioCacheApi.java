package com.moe.songs1;

/**
 * The calls the app makes on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void selectCache(String audioCacheFilename);

    boolean downloadFile(String key);

    CacheItem getItem(String key);

    boolean isAvailable(String key);

    String getFilePath(String key);
}
