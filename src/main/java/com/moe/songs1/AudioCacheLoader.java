/*
 * Loads a saved cache file on the worker thread, hands the parsed map to AudioCacheService under
 * that file's name, and reports the outcome by a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.moe.songs1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService and answers with a local
 * broadcast carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.moe.songs1.extra.FILENAME");
        String event;
        try {
            // The map is registered before the broadcast goes out, so a receiver of LOADED can
            // already fetch it.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.moe.songs1.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.moe.songs1.extra.FILENAME", filename);
        // Passed through unchanged from the request, or false if the request lacks it.
        result.putExtra("com.moe.songs1.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.moe.songs1.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
