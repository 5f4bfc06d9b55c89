/*
 * Queued requests run one by one on the worker thread. A shared set of cancelled keys lets a
 * CANCEL seen on the main thread stop a running download at its next chunk and turn queued
 * downloads of that key into CANCELLED. Each download request ends in DOWNLOADED, CANCELLED or
 * ERROR. CANCEL requests and requests missing FROM_URI or TO_PATH send no broadcast.
 */
package com.moe.songs1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread and reports through local broadcasts, each
 * carrying the extras of its request. The body goes to TO_PATH + ".tmp" first and is renamed to
 * TO_PATH once all of it has arrived, so TO_PATH only ever holds a whole file. CANCEL is handled at
 * once in onStartCommand.
 */
public class FileDownloader extends IntentService {
    /**
     * This prefix builds both the action names and the broadcast names.
     */
    private static final String PREFIX = "com.moe.songs1.FileDownloader.";
    private static final String EXTRA = "com.moe.songs1.extra.";

    /** Keys whose CANCEL arrived; cleared when the CANCEL itself comes off the queue. */
    private final Set<String> cancelledKeys = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the key is marked
        // while an earlier download of it is still running.
        if ((intent != null) && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                cancelledKeys.add(key);
            }
        }
        // The CANCEL intent is queued as well, so it later clears the mark in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Every download queued before this CANCEL has been handled by now.
            cancelledKeys.remove(key);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without either extra ends with no broadcast.
        if ((key == null) || (toPath == null)) {
            return;
        }
        if (cancelledKeys.contains(key)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(toPath);
        File temp = new File(toPath + ".tmp");
        // Without OVERWRITE, an existing finished file is reported as DOWNLOADED with no network
        // access.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after ";" are dropped, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + ": " + key);
            }
            // This is -1 when the server sends no length, and a negative total turns off the
            // cut-off check below.
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long progress = 0;
                int count;
                // Each pass writes up to 16384 bytes and broadcasts PROGRESS with the running
                // total. A 40000-byte body read in full buffers gives 16384, 32768, then 40000.
                while ((count = in.read(buffer)) > 0) {
                    // The check comes before writing, so a cancel discards the chunk just read.
                    if (cancelledKeys.contains(key)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcast("PROGRESS", intent.putExtra(EXTRA + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // The progress extras were put on the request itself, so they are removed here to keep
            // them off the final broadcast.
            intent.removeExtra(EXTRA + "PROGRESS_BYTES");
            intent.removeExtra(EXTRA + "TOTAL_BYTES");
            boolean done = !cancelledKeys.contains(key);
            // For example, a total of 50000 with 30000 bytes written raises ERROR.
            if (done && (total >= 0) && (temp.length() < total)) {
                throw new IOException("Download cut off at " + temp.length() + " of " + total + " bytes: " + key);
            }
            if (done && !temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp + " to " + toPath);
            }
            broadcast(done ? "DOWNLOADED" : "CANCELLED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This removes a partial or cancelled body. After a successful rename the temp file no
            // longer exists, so the call does nothing.
            temp.delete();
        }
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including FROM_URI and TO_PATH, goes along, so receivers can
        // tell which download the broadcast is about.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
