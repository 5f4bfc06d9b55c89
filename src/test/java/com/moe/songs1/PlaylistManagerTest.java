/*
 * Tests the load, save, expand and cancel jobs shared by two playlist manager services; each
 * subclass wires the abstract hooks to one manager's static API. Before each test, a local
 * broadcast receiver records each result event as its action suffix plus an optional status, so
 * tests compare that list with what they expect. run clears the list, starts the service with an
 * intent and pumps until the work is done, so the list holds only that intent's events. The
 * playlist passes between test and service through the manager's static current playlist, which
 * the hooks set and read.
 */
package com.moe.songs1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of both playlist managers; a subclass a manager. */
public abstract class PlaylistManagerTest {
    /**
     * Event names that follow the prefix's "broadcast." part; the receiver subscribes to all five.
     */
    private static final String[] EVENTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};
    final AppHost host = new AppHost();
    final List<String> events = new ArrayList<>();

    abstract Class<? extends IntentService> manager();

    abstract String prefix();

    abstract void setPlaylist(Playlist playlist);

    abstract Playlist getPlaylist();

    abstract Intent loadIntent(Context context, String filename);

    abstract PlaylistStatus readStatus(ContextWrapper context);

    /** The manager's answers to: loading? expanding? saving? */
    abstract boolean[] busy(ContextWrapper context);

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : EVENTS) {
            filter.addAction(prefix() + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.moe.songs1.PlaylistManager.extra.STATUS");
                // Strips the prefix and the 10 characters of "broadcast.", so the ERROR action
                // with status ERROR_SAVING is recorded as "ERROR:ERROR_SAVING".
                events.add(intent.getAction().substring(prefix().length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // Explicit intent to the manager whose action is the prefix plus "action." plus the name;
        // the file name goes in an extra and may be null or empty.
        return new Intent(prefix() + "action." + action, null, host.app, manager())
                .putExtra("com.moe.songs1.PlaylistManager.extra.FILENAME", filename);
    }

    private void run(Intent intent) throws Exception {
        events.clear();
        host.app.startService(intent);
        // pump lets the service finish and deliver its broadcasts before the caller reads events.
        host.pump();
    }

    static Playlist sample() {
        Playlist playlist = new Playlist();
        playlist.id = "road";
        playlist.title = "On the road";
        // The tab here and the newline in the track description check that saving and loading keep
        // such characters.
        playlist.description = "Songs\tfor a drive";
        playlist.headphonesHint = "Best with headphones";
        playlist.imageUri = "content://image";
        playlist.artwork = "content://artwork";
        playlist.author = "Moe";
        playlist.tracks.add(new AudioItem("http://localhost/a.wav", "A", "First\nsong", "audio/wav"));
        return playlist;
    }

    static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.headphonesHint,
                p.imageUri, p.labelUri, p.artwork, p.author, p.copyright));
        for (AudioItem track : p.tracks) {
            text.append("|").append(String.join(",", track.file, track.title, track.description, track.trackType));
        }
        return text.toString();
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        setPlaylist(sample());
        run(intent("SAVE", "road.playlist"));
        assertEquals(List.of("PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("road.playlist").exists());

        // Clearing the playlist makes sure that what getPlaylist returns comes from the load.
        setPlaylist(null);
        run(loadIntent(host.app, "road.playlist"));
        assertEquals(List.of("PLAYLIST_LOADED"), events);
        // A load leaves the status FRESH, where the save left SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertEquals(describe(sample()), describe(getPlaylist()));
    }

    @Test
    public void loadsThatFindNoUsablePlaylist() throws Exception {
        setPlaylist(sample());
        run(intent("SAVE", "old.playlist"));
        // Sleeps so the saved file is older than the 1 ms maximum age passed next, which gives
        // STALE.
        Thread.sleep(5);
        run(intent("LOAD", "old.playlist").putExtra("com.moe.songs1.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), events);
        run(loadIntent(host.app, "missing.playlist"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), events);
        // An empty name yields an ERROR broadcast, whereas unreadable contents below yield
        // PLAYLIST_NOT_LOADED with ERROR_LOADING.
        run(loadIntent(host.app, ""));
        assertEquals(List.of("ERROR:ERROR_LOADING"), events);
        try (FileOutputStream out = host.app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        run(loadIntent(host.app, "bad.playlist"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), events);
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // An expand with a null file name and no array extras reports ERROR_EXPANDING.
        run(intent("EXPAND", null));
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), events);

        Playlist source = sample();
        source.tracks.clear();
        setPlaylist(source);
        // The four arrays supply each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING makes the same job save to songs.playlist, hence the two events.
        run(intent("EXPAND", "songs.playlist")
                .putExtra("com.moe.songs1.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.moe.songs1.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.moe.songs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.moe.songs1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.moe.songs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist expanded = getPlaylist();
        // The expanded playlist must be the very object held in AudioService's static field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("Evening", expanded.tracks.get(2).title);
        assertEquals(3, expanded.tracks.size());
        run(loadIntent(host.app, "songs.playlist"));
        assertEquals(describe(expanded), describe(getPlaylist()));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception {
        setPlaylist(sample());
        run(intent("SAVE", "road.playlist"));
        IntentService service = host.service(manager());
        // mServiceLooper is IntentService's private worker looper; pausing it leaves the next
        // three intents queued without running them.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).pause();
        service.onStartCommand(loadIntent(host.app, "road.playlist"), 0, 1);
        service.onStartCommand(intent("EXPAND", null), 0, 2);
        // CANCEL arrives after the load and the expand are queued, yet both report cancellation
        // instead of running.
        service.onStartCommand(intent("CANCEL", null), 0, 3);
        // Drops the events from the earlier save so that only the queued jobs' results are
        // compared.
        events.clear();
        shadowOf(worker).unPause();
        host.pump();
        assertEquals(List.of("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
    }

    @Test
    public void saveWithoutPlaylistOrName() throws Exception {
        run(intent("SAVE", "none.playlist"));
        assertEquals(List.of("ERROR:ERROR_SAVING"), events);
        setPlaylist(sample());
        run(intent("SAVE", ""));
        assertEquals(List.of("ERROR:ERROR_SAVING"), events);
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // The preferences file is named by the prefix minus its last character, and the status is
        // stored there under STATUS.
        String prefs = prefix().substring(0, prefix().length() - 1);
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as busy for all three checks, while LOADING and SAVING each count only
        // for themselves.
        assertArrayEquals(new boolean[] {true, true, true}, busy(host.app));
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertArrayEquals(new boolean[] {true, false, false}, busy(host.app));
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        assertArrayEquals(new boolean[] {false, false, true}, busy(host.app));
    }
}
