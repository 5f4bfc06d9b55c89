/*
 * Shows the playlist's tracks in a grid. It loads the playlist file through the playlist manager,
 * and when the file is missing or fails to load, it expands the shipped track arrays into a new
 * playlist. A tap resolves the track through the bound cache service and starts AudioService on
 * the resulting path. A long press reads the cached file's tags on a background thread and shows
 * them in dialog 2, with progress dialog 3 shown while it waits. The helper callbacks fill the
 * track fields before the dialog is shown, and a request token lets a cancelled or superseded tag
 * read be ignored.
 */
package com.moe.songs1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks. A tap plays a track through the audio cache,
 * a long press shows its track info.
 */
public class Audioplayer_1603736483_5ed8dbcdce extends Activity {
    /**
     * These are the app-private file names for the playlist and the cache records, passed to the
     * playlist manager and to selectCache.
     */
    static final String PLAYLIST_FILENAME = "songs.playlist";
    static final String AUDIO_CACHE_FILENAME = "songs.cache";

    /**
     * ResolveCallback.onMessage sets this for certain result codes, and it is shown when a resolve
     * ends without a path.
     */
    String lastErrorMessage;
    /**
     * These fields feed getTrackInfoText and are filled before dialog 2 is shown.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoAvailable;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * This is null until the cache service is bound and again after it disconnects, and
     * showTrackInfo does nothing while it is null.
     */
    private AudioCacheApi cache;
    /**
     * The resolver is built on connection, so play ignores taps made before that.
     */
    private ItemResolver resolver;
    /** The track-info request whose answer is still wanted. */
    private Object trackInfoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_STATUS);
            // A missing playlist, or an ERROR broadcast whose status is ERROR_LOADING, falls back
            // to expanding the shipped tracks. Any other ERROR is ignored.
            if (Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)
                    || (Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action)
                    && PlaylistStatus.ERROR_LOADING.name().equals(status))) {
                expandPlaylist();
            } else if (!Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action)) {
                // LOADED and EXPANDED both replace the whole list with the manager's loaded
                // playlist, then redraw the grid.
                tracks.clear();
                tracks.addAll(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<? extends AudioCacheApi>) binder).getService();
            // The cache is selected before the resolver is built, so resolving works on
            // songs.cache from the start.
            cache.selectCache(AUDIO_CACHE_FILENAME);
            resolver = new ItemResolver(Audioplayer_1603736483_5ed8dbcdce.this, cache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only cache is cleared here; resolver stays set.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // The receiver is registered before the load request starts below, so no answer is missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.BROADCAST_ACTION_ERROR);
        // A broadcast matches only if the filter lists every category the broadcast carries, so
        // adding this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer comes back as one of the four broadcasts registered above.
        startService(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // resolver is null if the service never connected.
        if (resolver != null) {
            resolver.release();
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** With no usable playlist file, the shipped tracks are expanded into a new one and saved. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.title = getString(R.string.playlist_title);
        // The empty playlist with its id and title becomes the loaded one before the expand
        // request is sent. The EXPANDED broadcast that follows then refills the grid from it.
        Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.setLoadedPlaylist(playlist);
        // The shipped arrays are passed as resource ids, together with PLAYLIST_FILENAME.
        startService(new Intent(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.class)
                .putExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    void play(AudioItem item) {
        if (resolver != null) {
            // Each request gets its own callback carrying its item.
            resolver.resolve(item, new ResolveCallback(this, item));
        }
    }

    void onResolveComplete(AudioItem item, ItemResult result) {
        // A null path means the resolve produced no file. The toast then shows the last message
        // kept by onMessage, which may come from an earlier request.
        if (result.path != null) {
            startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.path));
        } else {
            Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Reads the cached file's tags off the main thread and answers on it, unless cancelled. */
    void showTrackInfo(final AudioItem item) {
        if (cache == null) {
            return;
        }
        // The progress dialog is shown first, and every answer path below removes it.
        showDialog(3);
        // A file not held by the cache fills the dialog at once from the playlist data alone.
        if (!cache.isAvailable(item.file)) {
            new ShowWithoutTrackInfo(this, item).run();
            return;
        }
        // Each request gets a fresh token. Cancelling sets trackInfoRequest to null and a newer
        // long press replaces it, so an older answer fails the identity check and is dropped.
        final Object request = new Object();
        trackInfoRequest = request;
        // The path is computed on the main thread before the worker starts, so the worker touches
        // no cache state.
        final String path = cache.getFilePath(item.file);
        final TrackInfoCallback callback = new ShowTrackInfo(this, item);
        new Thread(() -> {
            Runnable answer;
            try {
                TrackInfo info = TrackInfo.read(path);
                answer = () -> callback.onTrackInfo(info);
            } catch (IOException | RuntimeException e) {
                answer = new ShowTrackInfoError(this);
            }
            final Runnable result = answer;
            // The token check and the answer both run on the main thread, which is where
            // trackInfoRequest is written.
            runOnUiThread(() -> {
                if (trackInfoRequest == request) {
                    result.run();
                }
            });
        }).start();
    }

    void onProgressDialogCancel() {
        // Clearing the token makes a tag read that is still running be ignored when it finishes.
        trackInfoRequest = null;
    }

    void onProgressUpdate() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the window to the system brightness, dropping any override.
     */
    void resetScreenDim() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attributes);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The callbacks call removeDialog(3), which discards this dialog, so each long press
        // builds a new one.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            // Backing out of the progress dialog drops the pending answer.
            dialog.setOnCancelListener(d -> onProgressDialogCancel());
            return dialog;
        }
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Robolectric, the host here, calls onPrepareDialog only when it creates the dialog.
            dialog.setOnShowListener(d -> onPrepareDialog(2, dialog));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Activity keeps dialog 2 after its first showDialog, so the title and message are
        // refreshed from the track fields every time it is shown.
        if (id == 2) {
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(getTrackInfoText());
        }
    }

    private String getTrackInfoText() {
        // The format arguments are filled in this order: title, artist, album, genre, comment,
        // description.
        return getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackDescription);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // The padding is in pixels, while setTextSize takes scaled pixels.
            view.setPadding(32, 48, 32, 48);
            view.setTextSize(20);
            // ViewHolder is abstract, so an empty anonymous subclass is used.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are set on every bind, so a recycled view acts on the item now at its
            // position.
            holder.itemView.setOnClickListener(v -> play(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    // Receives the outcome of resolving an audio item
    static final class ResolveCallback implements ItemResolver.LoadCallback{
        private final AudioItem item;
        final Audioplayer_1603736483_5ed8dbcdce outer;
        ResolveCallback(Audioplayer_1603736483_5ed8dbcdce outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onResult(ItemResult result)
        {
            // The item is passed along with the result, so the outer class knows which request
            // finished.
            outer.onResolveComplete(item, result);
        }
        @Override
        public final void onMessage(String message, int resultCode)
        {
            // Only the result codes -3 and -1 keep the message
            if (resultCode == -3 ||
                    resultCode == -1)
            {
                // Any other code leaves the previously stored message unchanged.
                outer.lastErrorMessage = message;
            }
        }
    }

    // Shows the track info dialog once the track info has been fetched
    static final class ShowTrackInfo implements TrackInfoCallback{
        private final AudioItem item;
        final Audioplayer_1603736483_5ed8dbcdce outer;


        ShowTrackInfo(Audioplayer_1603736483_5ed8dbcdce outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed and progress cancelled before dialog 2 opens. Missing info becomes
            // empty strings rather than nulls.
            outer.removeDialog(3);
            outer.onProgressDialogCancel();
            outer.trackTitle = item.title;

            if (info != null)
            {
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackGenre = info.genre;
            }
            else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }

            // The comment field is always emptied, even when info is present.
            outer.trackComment = "";
            outer.trackDescription = item.description;
            // The grid is redrawn before the dialog opens.
            outer.onProgressUpdate();
            // Set before showDialog(2), so the dialog finds the fields filled.
            outer.trackInfoAvailable = true;
            outer.resetScreenDim();
            outer.showDialog(2);
        }
    }

    // Shows the track info dialog without the fetched track info
    static final class ShowWithoutTrackInfo implements Runnable{
        final Audioplayer_1603736483_5ed8dbcdce outer;
        private final AudioItem item;

        ShowWithoutTrackInfo(Audioplayer_1603736483_5ed8dbcdce outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * run is called on the main thread straight from showTrackInfo, just after dialog 3 was
         * shown, so the progress dialog closes at once.
         */
        @Override
        public final void run()
        {
            // The same steps as onTrackInfo with no info, so dialog 2 shows only title and
            // description.
            outer.removeDialog(3);
            outer.onProgressDialogCancel();
            outer.resetScreenDim();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackDescription = item.description;
            outer.onProgressUpdate();
            outer.trackInfoAvailable = true;
            outer.showDialog(2);
        }
    }

    // Shows a toast when the track info could not be obtained
    static final class ShowTrackInfoError implements Runnable{
        final Audioplayer_1603736483_5ed8dbcdce outer;

        ShowTrackInfoError(Audioplayer_1603736483_5ed8dbcdce outer) {
            this.outer = outer;
        }
        @Override
        public final void run()
        {
            // Only dialog 3 is removed here. No track info dialog is shown, just the toast.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
