/*
 * Drives the player activity through a test host that launches the app, serves song files, runs
 * pending work and waits on conditions with until. Each test starts with either the app's default
 * playlist or a saved three-track playlist whose URLs point at the served songs. It then taps or
 * long-presses grid cells and checks playback state, toasts and dialogs. The After hook stops the
 * server, so no test inherits one. startWithNoonCached plays the second track once, so its file is
 * cached before the long-press tests read its metadata.
 */
package com.moe.songs1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final AppHost host = new AppHost();
    private Audioplayer_1603736483_5ed8dbcdce activity;
    private RecyclerView grid;
    /**
     * Base URL from serveSongs; kept so tests can ask the cache service for a track's file path.
     */
    private String songs;

    @After
    public void stopServer() {
        host.stop();
    }

    private void start() throws Exception {
        activity = (Audioplayer_1603736483_5ed8dbcdce) host.launch();
        // Waits until the grid shows three titles, so the taps on children 0 to 2 find cells.
        assertTrue(host.until(() -> AppHost.titles(activity).size() == 3));
        grid = activity.findViewById(R.id.tracks);
    }

    /** Starts the app with a saved playlist of its own whose songs are at songs. */
    private void start(String songs) throws Exception {
        this.songs = songs;
        Playlist playlist = new Playlist();
        playlist.tracks.add(new AudioItem(songs + "/morning.wav", "Morning", "A low tone", "audio/wav"));
        playlist.tracks.add(new AudioItem(songs + "/noon.wav", "Noon", "A middle tone", "audio/wav"));
        playlist.tracks.add(new AudioItem(songs + "/evening.wav", "Evening", "A high tone", "audio/wav"));
        // Saved under the activity's playlist file name before launch, so the launch shows these
        // three tracks.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1603736483_5ed8dbcdce.PLAYLIST_FILENAME);
        start();
    }

    private void startWithNoonCached() throws Exception {
        start(host.serveSongs());
        // Child 1 is Noon, the second track.
        grid.getChildAt(1).performClick();
        // A non-null player means the tap's download finished and playback began.
        assertTrue(host.until(() -> host.service(AudioService.class).player != null));
    }

    private String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void secondStartLoadsTheSavedPlaylist() throws Exception {
        start();
        // Waits until the first launch's playlist is saved before launching a second time.
        assertTrue(host.until(() -> Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.readStatus(activity)
                == PlaylistStatus.SAVED));
        // A new host launches a second activity, which should read the file the first one saved.
        Activity again = new AppHost().launch();
        assertTrue(host.until(() -> AppHost.titles(again).size() == 3));
        assertEquals(Arrays.asList("Morning", "Noon", "Evening"), AppHost.titles(again));
        // Read through the first activity: the status comes from storage both activities share,
        // and the second load leaves it FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.readStatus(activity));
    }

    @Test
    public void tapDownloadsAndPlaysThenPlaysFromTheCache() throws Exception {
        start(host.serveSongs());
        AudioService audio = host.service(AudioService.class);
        grid.getChildAt(1).performClick();
        assertTrue(host.until(() -> audio.player != null));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        // Keeps the first player's shadow so the test can see that the second tap makes a new
        // player.
        ShadowMediaPlayer first = shadowOf(audio.player);
        grid.getChildAt(1).performClick();
        assertTrue(host.until(() -> shadowOf(audio.player) != first));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        // A single request for noon.wav over both taps shows that the second play came from the
        // cache.
        assertEquals(Integer.valueOf(1), host.requests.get("/noon.wav"));
    }

    @Test
    public void tapWithTheServerDownShowsTheErrorAndPlaysNothing() throws Exception {
        start(host.serveSongs());
        // Nothing answers at the playlist's URLs now.
        host.stop();
        grid.getChildAt(0).performClick();
        // The failed download sets lastErrorMessage, and the toast must show that same text.
        assertTrue(host.until(() -> activity.lastErrorMessage != null));
        assertEquals(activity.lastErrorMessage, ShadowToast.getTextOfLatestToast());
        assertNull(host.service(AudioService.class).player);
    }

    @Test
    public void tapWithNoNetworkShowsItsMessage() throws Exception {
        start();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the tap report that no network is available.
        shadowOf(manager).setActiveNetworkInfo(null);
        grid.getChildAt(0).performClick();
        host.pump();
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        // Other result codes keep the message.
        new Audioplayer_1603736483_5ed8dbcdce.ResolveCallback(activity, null).onMessage("later", 0);
        assertEquals(activity.getString(R.string.network_unavailable), activity.lastErrorMessage);
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        startWithNoonCached();
        // The shadow retriever keys metadata by the cached file's path, so these values are
        // returned for Noon.
        String path = host.service(AudioCacheService.class).getFilePath(songs + "/noon.wav");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
        grid.getChildAt(1).performLongClick();
        // The progress dialog appears at once; the info dialog replaces it when the read finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals("Title: Noon\nArtist: Ann\nAlbum: null\nGenre: Tone\nComment: \n\nA middle tone", dialogText());

        ShadowDialog.getLatestDialog().dismiss();
        grid.getChildAt(0).performLongClick();
        host.pump();
        // Morning was never tapped and all its tags come out empty; only its title and
        // description, taken from the playlist item, appear.
        assertEquals("Title: Morning\nArtist: \nAlbum: \nGenre: \nComment: \n\nA low tone", dialogText());
    }

    @Test
    public void longPressOnACachedFileWithoutTagsOrUnreadable() throws Exception {
        startWithNoonCached();
        grid.getChildAt(1).performLongClick();
        // trackInfoAvailable turns true once the info dialog is ready.
        assertTrue(host.until(() -> activity.trackInfoAvailable));
        assertEquals("Title: Noon\nArtist: \nAlbum: \nGenre: \nComment: \n\nA middle tone", dialogText());

        String path = host.service(AudioCacheService.class).getFilePath(songs + "/noon.wav");
        // From here on, reading this path throws, so the next long press fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.dismiss();
        grid.getChildAt(1).performLongClick();
        assertTrue(host.until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The earlier dialog stays dismissed; the failure is shown only as a toast.
        assertFalse(shown.isShowing());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheAnswer() throws Exception {
        startWithNoonCached();
        grid.getChildAt(1).performLongClick();
        // What the progress dialog's cancel calls; the answer, posted to this thread, comes later.
        activity.onProgressDialogCancel();
        // until returns false because the cancel drops the posted answer, so the flag never turns
        // true.
        assertFalse(host.until(() -> activity.trackInfoAvailable));
    }
}
