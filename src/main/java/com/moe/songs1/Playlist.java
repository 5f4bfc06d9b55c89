/*
 * Holds a playlist's text fields and its ordered tracks. PlaylistLoader flattens them into
 * java.util.Properties as "id", "title", … and "track.N.file", "track.N.title" and so on, with N
 * counting up from 0, plus a "timestamp" written at save. The order of use is: the Playlist
 * constructor then save, or the empty constructor then open then read. PlaylistExpander is itself
 * a Playlist that is filled from parallel arrays. Both helpers keep volatile started/running flags
 * that other threads can poll, and both have a cancel flag checked once per track.
 */
package com.moe.songs1;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Playlist {
    String id;
    String title;
    String description;
    String headphonesHint;
    String imageUri;
    String labelUri;
    String artwork;
    String author;
    String copyright;
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist file: the time it was saved, the playlist's fields and its
     * tracks, as java.util.Properties.
     */
    static class PlaylistLoader {
        /**
         * CANCELLED is the only stop mode; a null stopMode means keep going.
         */
        enum LoaderStopMode { CANCELLED }

        /**
         * Set from outside. Once it is CANCELLED, read stops adding tracks at the next index and
         * returns the tracks gathered so far.
         */
        volatile LoaderStopMode stopMode;
        /**
         * Milliseconds since the epoch. It is set by save before storing and parsed back by open.
         */
        long timestamp;
        private final Properties properties = new Properties();
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set only when open or save throws, and never reset.
         */
        private boolean failed;

        PlaylistLoader() {
        }

        /**
         * Fills properties ready for save. Null fields are left out, so read gives null for them
         * again.
         */
        PlaylistLoader(Playlist playlist) {
            set("id", playlist.id);
            set("title", playlist.title);
            set("description", playlist.description);
            set("headphonesHint", playlist.headphonesHint);
            set("imageUri", playlist.imageUri);
            set("labelUri", playlist.labelUri);
            set("artwork", playlist.artwork);
            set("author", playlist.author);
            set("copyright", playlist.copyright);
            // Track keys must be numbered from 0 with no gap, because read stops at the first
            // missing "track.N.file". For example, three tracks give track.0 to track.2, and read
            // stops on seeing no track.3.file. A track whose file is null writes no file key, so
            // read ends the list there.
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem track = playlist.tracks.get(i);
                set("track." + i + ".file", track.file);
                set("track." + i + ".title", track.title);
                set("track." + i + ".description", track.description);
                set("track." + i + ".trackType", track.trackType);
            }
        }

        /**
         * Properties is a Hashtable, which rejects null values, so a null field is skipped rather
         * than stored.
         */
        private void set(String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        /** Reads the file and its timestamp; read() then gives the playlist. */
        void open(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
            } catch (IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                // Cleared whether the load worked or failed; failed tells the two apart.
                running = false;
            }
        }

        Playlist read(Context context) {
            Playlist playlist = new Playlist();
            playlist.id = properties.getProperty("id");
            playlist.title = properties.getProperty("title");
            playlist.description = properties.getProperty("description");
            playlist.headphonesHint = properties.getProperty("headphonesHint");
            playlist.imageUri = properties.getProperty("imageUri");
            playlist.labelUri = properties.getProperty("labelUri");
            playlist.artwork = properties.getProperty("artwork");
            playlist.author = properties.getProperty("author");
            playlist.copyright = properties.getProperty("copyright");
            // Reads tracks in index order until the next file key is absent or the loader is
            // cancelled.
            for (int i = 0; !isCancelled() && properties.containsKey("track." + i + ".file"); i++) {
                playlist.tracks.add(new AudioItem(properties.getProperty("track." + i + ".file"),
                        properties.getProperty("track." + i + ".title"),
                        properties.getProperty("track." + i + ".description"),
                        properties.getProperty("track." + i + ".trackType")));
            }
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            // The timestamp is stamped into the same properties before store, so the file carries
            // it and a later open can parse it.
            timestamp = System.currentTimeMillis();
            properties.setProperty("timestamp", String.valueOf(timestamp));
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        boolean isCancelled() {
            return stopMode == LoaderStopMode.CANCELLED;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Builds a playlist from the fields of a source playlist and one track per entry of its string
     * arrays.
     */
    static class PlaylistExpander extends Playlist {
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // Each array must have at least files.length entries, or indexing throws. Cancelling
            // from another thread stops the loop before the next entry.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * Returns this same object, so a later addTracks also changes the playlist already handed
         * out.
         */
        Playlist build() {
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
