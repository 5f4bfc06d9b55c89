/*
 * Resolves an AudioItem to a local file path for a LoadCallback. When the cache already holds the
 * file and it exists on disk, the answer comes at once; otherwise a download starts and the
 * callback waits in pending, keyed by the item's file. A DOWNLOADED or ALREADY_IN_CACHE broadcast
 * naming that key answers the callback, and so does an ERROR broadcast while the key's status is
 * ERROR. The receiver is registered in the constructor and stays registered until release is
 * called.
 */
package com.moe.songs1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Resolves an AudioItem to a local file through the audio cache, which downloads it when it is not
 * cached yet, and answers its LoadCallback on the main thread.
 */
public class ItemResolver extends BroadcastReceiver {
    public interface LoadCallback {
        void onResult(ItemResult result);

        void onMessage(String message, int resultCode);
    }

    private final Context context;
    private final AudioCacheApi cache;
    /**
     * Holds one callback per key, so a second resolve of the same file before an answer replaces
     * the first callback, and that first callback never hears back.
     */
    private final Map<String, LoadCallback> pending = new HashMap<>();

    ItemResolver(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
        IntentFilter filter = new IntentFilter("com.moe.songs1.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.moe.songs1.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.moe.songs1.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void resolve(AudioItem item, LoadCallback callback) {
        String key = item.file;
        String path = cache.getFilePath(key);
        // Both checks are needed: a key that the cache reports available is still downloaded again
        // when its file is missing on disk.
        if (cache.isAvailable(key) && new File(path).exists()) {
            callback.onResult(new ItemResult(path));
            return;
        }
        // The callback is stored before downloadFile so that a broadcast for this key finds it. If
        // the cache refuses the download, the entry is taken back and the callback gets the
        // network message with code -3, then a null path.
        pending.put(key, callback);
        if (!cache.downloadFile(key)) {
            pending.remove(key);
            callback.onMessage(context.getString(R.string.network_unavailable), -3);
            callback.onResult(new ItemResult(null));
        }
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.moe.songs1.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            // The error names no key: it belongs to the pending downloads that the cache marked
            // ERROR.
            String message = intent.getStringExtra("com.moe.songs1.extra.ERROR_MESSAGE");
            // Removing through the iterator avoids ConcurrentModificationException. Each failed
            // entry gets code -1 and then a null result.
            Iterator<Map.Entry<String, LoadCallback>> entries = pending.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, LoadCallback> entry = entries.next();
                if (cache.getItem(entry.getKey()).status == CacheItem.Status.ERROR) {
                    entries.remove();
                    entry.getValue().onMessage(message, -1);
                    entry.getValue().onResult(new ItemResult(null));
                }
            }
        } else {
            // A broadcast for a key nobody is waiting on, or one already answered, finds no
            // callback and is ignored.
            LoadCallback callback = pending.remove(intent.getStringExtra("com.moe.songs1.extra.FROM_URI"));
            if (callback != null) {
                callback.onResult(new ItemResult(intent.getStringExtra("com.moe.songs1.extra.TO_PATH")));
            }
        }
    }
}
