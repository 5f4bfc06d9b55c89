/*
 * Plays one file at a time. Each start request that carries a path releases the current player and
 * starts a new one. Playlist updates from the managers are stored in a static field.
 */
package com.moe.songs1;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays with MediaPlayer the file that it is given in EXTRA_PATH, and keeps the playlist that the
 * playlist managers hand it.
 */
public class AudioService extends Service {
    static final String EXTRA_PATH = "com.moe.songs1.extra.PATH";

    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = (intent != null) ? intent.getStringExtra(EXTRA_PATH) : null;
        if (path != null) {
            // The old player is released first, so only one player is ever playing.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(path);
                // prepare blocks until the file is ready. On IOException the half-set player is
                // released and left null.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
