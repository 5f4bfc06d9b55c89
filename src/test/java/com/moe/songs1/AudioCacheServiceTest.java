/*
 * Drives AudioCacheService under Robolectric against the local HTTP server from AppHost, and
 * checks its broadcasts, the files it leaves and the services it starts. Before each test, a
 * receiver records every cache broadcast as a short string, and the service selects songs.cache
 * with its startup broadcasts discarded. Tests start work through downloadFile or explicit
 * intents, then pump with host.until until the state settles. They check files on disk and server
 * hits through host.requests.
 */
package com.moe.songs1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action suffixes after "com.moe.songs1.AudioCache.broadcast."; the recorder listens to
     * all of them.
     */
    private static final String[] EVENTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
            "SAVED", "LOADED", "STATUS_CHANGE"};
    private final AppHost host = new AppHost();
    private final List<String> events = new ArrayList<>();
    private AudioCacheService cache;
    private String songs;

    @Before
    public void start() throws Exception {
        songs = host.serveSongs();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : EVENTS) {
            filter.addAction("com.moe.songs1.AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.moe.songs1.extra.STATUS");
                String message = intent.getStringExtra("com.moe.songs1.extra.ERROR_MESSAGE");
                // The 36 characters cut off are exactly that shared prefix. For example,
                // STATUS_CHANGE with STATUS "QUEUED" is recorded as "STATUS_CHANGE:QUEUED", and
                // ERROR with a message as "ERROR:<message>".
                events.add(intent.getAction().substring(36) + (status != null ? ":" + status : "")
                        + (message != null ? ":" + message : ""));
            }
        }, filter);
        cache = host.service(AudioCacheService.class);
        cache.selectCache("songs.cache");
        // Pumping delivers the broadcasts from selecting the cache, so clearing afterwards leaves
        // each test only its own events.
        host.pump();
        events.clear();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Builds an explicit intent for the service with the key as FROM_URI. Cache-wide actions pass
     * a null key.
     */
    private Intent intent(String action, String key) {
        return new Intent("com.moe.songs1.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.moe.songs1.extra.FROM_URI", key);
    }

    private void download(String key) throws Exception {
        assertTrue(cache.downloadFile(key));
        // Waits until the status leaves QUEUED and DOWNLOADING, that is, until the download has
        // succeeded, failed or been cancelled. The assertion fails after ten seconds.
        assertTrue(host.until(() -> cache.getItem(key).status != CacheItem.Status.QUEUED
                && cache.getItem(key).status != CacheItem.Status.DOWNLOADING));
    }

    @Test
    public void downloadIntentCachesTheSongAndAutoplays() throws Exception {
        String key = songs + "/a.wav";
        // The service is expected to fire this "play" broadcast once the song is cached, which is
        // checked as the first broadcast intent below.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(intent("DOWNLOAD", key).putExtra("com.moe.songs1.extra.AUTOPLAY", true)
                .putExtra("com.moe.songs1.extra.AUTOPLAY_INTENT", autoplay));
        assertTrue(host.until(() -> cache.isAvailable(key)));
        // Exact order: queued, downloading, then downloaded, each status change before its
        // matching event.
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
        assertEquals(("song /a.wav").repeat(2000), Files.readString(new File(cache.getFilePath(key)).toPath()));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The download ran as a foreground service under this notification, and foreground is
        // stopped once it ends.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        assertTrue(cache.downloadFile(key));
        host.pump();
        // A key already cached is answered from the cache: READY and then ALREADY_IN_CACHE. Only
        // the first two events are checked.
        assertEquals(List.of("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events.subList(0, 2));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void secondCallWhilePendingOrNoNetworkStartsNothing() throws Exception {
        String key = songs + "/a.wav";
        assertTrue(cache.downloadFile(key));
        // The first call starts a service. The second, made while the key is still pending, is
        // accepted but starts nothing.
        assertNotNull(shadowOf(host.app).getNextStartedService());
        assertTrue(cache.downloadFile(key));
        assertNull(shadowOf(host.app).getNextStartedService());

        // With no active network, both download and delete are refused and start no service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(songs + "/b.wav"));
        assertFalse(cache.deleteCachedFile(key));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        // One key for each failure AppHost can produce: 404, an HTML content type, and a body cut
        // after 19 bytes.
        for (String name : new String[] {"/missing.wav", "/page.html", "/cut.wav"}) {
            String key = songs + name;
            download(key);
            assertEquals(CacheItem.Status.ERROR, cache.getItem(key).status);
            assertFalse(new File(cache.getFilePath(key)).exists());
        }
        assertTrue(events.contains("ERROR:HTTP 404 Not Found: " + songs + "/missing.wav"));
        assertTrue(events.contains("ERROR:Unacceptable content type text/html: " + songs + "/page.html"));
        // "song /cut.wav" is 13 characters, times 2000 gives the 26000 bytes the server announced.
        assertTrue(events.contains("ERROR:Download cut off at 19 of 26000 bytes: " + songs + "/cut.wav"));
    }

    @Test
    public void leftoverPartialFileIsFetchedAgain() throws Exception {
        String key = songs + "/a.wav";
        File partial = new File(cache.getFilePath(key) + ".tmp");
        partial.getParentFile().mkdirs();
        // 19 bytes of the real body are left as the .tmp file. The finished file must equal the
        // full body with nothing doubled, and the .tmp must be gone.
        Files.writeString(partial.toPath(), "song /a.wavsong /a.");
        download(key);
        assertEquals(("song /a.wav").repeat(2000), Files.readString(new File(cache.getFilePath(key)).toPath()));
        assertFalse(partial.exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String key = songs + "/a.wav";
        // Pausing FileDownloader's worker looper holds the download intent, so the cancel is
        // processed before the download runs. The server then never sees a request.
        Looper worker = ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper");
        shadowOf(worker).pause();
        cache.downloadFile(key);
        cache.cancelDownload(key);
        host.pump();
        shadowOf(worker).unPause();
        assertTrue(host.until(() -> cache.getItem(key).status == CacheItem.Status.CANCELLED));
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertFalse(host.requests.containsKey("/a.wav"));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String key = songs + "/a.wav";
        download(key);
        events.clear();
        host.app.startService(intent("DELETE", key));
        assertTrue(host.until(() -> !cache.isAvailable(key)));
        assertTrue(events.containsAll(List.of("STATUS_CHANGE:READY", "DELETED")));
        assertFalse(new File(cache.getFilePath(key)).exists());
    }

    @Test
    public void savedCacheLoadsInAFreshService() throws Exception {
        String key = songs + "/a.wav";
        download(key);
        // The download changed the map, so the first ONLY_IF_CHANGED save writes. The second, with
        // nothing changed, sends no event. A plain save always broadcasts SAVED.
        host.app.startService(intent("SAVE_CACHE", null).putExtra("com.moe.songs1.extra.ONLY_IF_CHANGED", true));
        assertTrue(host.until(() -> events.contains("SAVED")));
        events.clear();
        host.app.startService(intent("SAVE_CACHE", null).putExtra("com.moe.songs1.extra.ONLY_IF_CHANGED", true));
        host.pump();
        assertEquals(List.of(), events);
        host.app.startService(intent("SAVE_CACHE", null));
        assertTrue(host.until(() -> events.contains("SAVED")));

        // A new process: no registered maps, a new service.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Built outside the host, because host.pump would route started intents to the old
        // instance. LOAD_CACHE is therefore handed to this instance directly below.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache("songs.cache");
        assertTrue(host.until(() -> fresh.isAvailable(key)));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(key).status);
        events.clear();
        fresh.onStartCommand(intent("LOAD_CACHE", null), 0, 1);
        assertTrue(host.until(() -> events.contains("LOADED")));
    }

    @Test
    public void selectCacheSavesTheOldAndLoadsTheNew() throws Exception {
        String key = songs + "/a.wav";
        download(key);
        cache.selectCache("other.cache");
        // Selecting the new cache saves songs.cache. The test also waits for an ERROR, since
        // other.cache has no file yet.
        assertTrue(host.until(() -> events.contains("SAVED") && events.contains("ERROR")));
        assertFalse(cache.isTracked(key));
        assertTrue(AudioCacheMap.read(host.app, "songs.cache").isCached(key));
        events.clear();
        // FILENAME saves songs.cache while another cache is selected, and the key is still
        // recorded in it.
        host.app.startService(intent("SAVE_CACHE", null).putExtra("com.moe.songs1.extra.FILENAME", "songs.cache"));
        assertTrue(host.until(() -> events.contains("SAVED")));
        assertTrue(AudioCacheMap.read(host.app, "songs.cache").isCached(key));

        cache.selectCache("songs.cache");
        // No pump is needed: switching back makes the key available at once.
        assertTrue(cache.isAvailable(key));
    }

    @Test
    public void loadAndMergeJoinsTheOtherFileThenDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPinned("http://elsewhere/b.wav", true);
        other.write(host.app, "old.cache");
        cache.loadAndMerge("old.cache");
        // The merge broadcasts LOADED and then deletes old.cache, so the test waits for both.
        assertTrue(host.until(() -> events.contains("LOADED") && !host.app.getFileStreamPath("old.cache").exists()));
        assertTrue(cache.isAvailable("http://elsewhere/b.wav"));

        cache.loadAndMerge("gone.cache");
        host.pump();
        // After a first merge of a missing file has been pumped, a repeat starts no service.
        cache.loadAndMerge("gone.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String key = songs + "/a.wav";
        // The download is queued under songs.cache and then the cache is switched. The finished
        // download is written to songs.cache's file, not the selected map.
        cache.downloadFile(key);
        cache.selectCache("other.cache");
        assertTrue(host.until(() -> events.contains("DOWNLOADED")));
        assertFalse(cache.isTracked(key));
        assertTrue(AudioCacheMap.read(host.app, "songs.cache").isCached(key));
    }

    @Test
    public void entryPastTheCapacityLosesItsFile() throws Exception {
        // Registered before selecting, so small.cache uses this one-entry map.
        AudioCacheService.registerCacheMap("small.cache", new AudioCacheMap(1, null));
        cache.selectCache("small.cache");
        String first = songs + "/a.wav";
        download(first);
        events.clear();
        download(songs + "/b.wav");
        // The second download pushes the first entry out, which deletes its file and stops
        // tracking it.
        assertTrue(host.until(() -> events.contains("DELETED")));
        assertFalse(new File(cache.getFilePath(first)).exists());
        assertFalse(cache.isTracked(first));
    }

    @Test
    public void statusChangesAreBroadcastOnlyWhenTheyChange() throws Exception {
        cache.setItemStatus("k", CacheItem.Status.ERROR);
        // A progress change that keeps the status ERROR sends no second STATUS_CHANGE.
        cache.setItemProgressAndStatus("k", 5, CacheItem.Status.ERROR);
        host.pump();
        assertEquals(List.of("STATUS_CHANGE:ERROR"), events);
    }
}
