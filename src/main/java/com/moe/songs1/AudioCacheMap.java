/*
 * Tracks each song URL's cache record in insertion order and caps how many records are kept. A put
 * that takes the count past the cap evicts the oldest record and deletes its downloaded file off
 * the main thread. Mutators take the map's own lock, and status changes go to a listener outside
 * that lock. The map round-trips through a private text file by read and write, and mergeFrom
 * copies another map's records in.
 */
package com.moe.songs1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records by key (the song's URL), oldest first. Past its size the oldest record is
 * dropped, and a file it kept is deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    public interface FileDeleteListener {
        void onDeleteResult(String filename, String path, boolean deleted);
    }

    /**
     * Its cap is 0, so any record put into it is evicted straight away.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int size;
    private final String directory;
    /**
     * These are volatile because listeners are set and read from different threads without the
     * map's lock.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Android points java.io.tmpdir at the app's cache folder when it starts the app.
        directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // LinkedHashMap calls this after each insertion. With a cap of 2 and a third record just
        // put, size() is 3, so the first record is dropped.
        if (size() <= size) {
            return false;
        }
        final String key = eldest.getKey();
        final String path = getFilePath(key);
        // Only a record whose file exists starts a delete, and the listener hears the result later
        // on the main thread.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    // The field is read once into a local, so a listener cleared in the meantime
                    // is never called as null.
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
        return true;
    }

    /**
     * This method takes no lock itself: callers hold the map's lock, or, as in read, own a map no
     * other thread sees yet. A missing key gets a fresh READY record, and that put can evict the
     * oldest record.
     */
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    synchronized boolean isTracked(String key) {
        return containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = get(key);
        return (item != null) && item.pinned;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        // An unknown key gives a new default record that is not stored, so changing it leaves the
        // map as it was.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Setting the same status again counts as no change and sends no callback.
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs after the lock is released, so it can call back into this map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Each step takes the lock on its own, so another thread can see the new progress before
        // the new status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    String getFilePath(String key) {
        try {
            return new File(directory, URLEncoder.encode(key, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    String getDirectory() {
        return directory;
    }

    synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is taken before the other's. putAll copies references, so both maps then
        // share the same CacheItem objects, and the copy may evict old records here.
        synchronized (other) {
            putAll(other);
        }
    }

    /**
     * The cache file: a line a record, "STATUS pinned key".
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The default cap applies while reading, so a file with more lines than the cap keeps only
        // its last ones, and the records evicted on the way also have their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ", 3);
                if (fields.length != 3) {
                    throw new IOException("Bad cache record: " + line);
                }
                CacheItem item = map.item(fields[2]);
                // valueOf throws IllegalArgumentException on an unknown status, which the catch
                // below turns into an IOException. parseBoolean gives false for anything but
                // "true" in any letter case.
                item.status = CacheItem.Status.valueOf(fields[0]);
                item.pinned = Boolean.parseBoolean(fields[1]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file. Only status, pinned and key are written, so progress and
        // temp paths are not restored by read.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : entrySet()) {
                writer.write(entry.getValue().status + " " + entry.getValue().pinned + " " + entry.getKey() + "\n");
            }
        }
    }
}
