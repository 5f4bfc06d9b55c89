package com.moe.songs1;

/**
 * One record of the audio cache, kept by AudioCacheMap under the song's URL.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    /** True while a downloaded file is kept in the cache. */
    boolean pinned;
    int progress;
    String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
