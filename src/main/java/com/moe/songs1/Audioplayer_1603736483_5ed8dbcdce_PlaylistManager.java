/*
 * Runs playlist load, expand, save and cancel requests for the app and reports each outcome as a
 * local broadcast. Load, expand and save run one at a time on the IntentService worker thread.
 * Each step sets a PlaylistStatus that is kept both in a volatile field and in private shared
 * preferences, so the static is…Expanding helpers can read it without a service instance. A
 * successful load or expand stores its result in the static loadedPlaylist, which a later EXPAND
 * or SAVE works on, so those two need an earlier load or setLoadedPlaylist. A cancel request acts
 * in onStartCommand, on the main thread, while the worker may still be busy.
 */
package com.moe.songs1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603736483_5ed8dbcdce_PlaylistManager extends IntentService {
	public Audioplayer_1603736483_5ed8dbcdce_PlaylistManager() {
		super(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.class.getSimpleName());
	}
	
	static private final String PREFIX = "com.moe.songs1.Audioplayer_1603736483_5ed8dbcdce.PlaylistManager.";

	/**
	 * Name of the shared-preferences file whose "STATUS" key is written by saveStatus and read by
	 * readStatus.
	 */
	static private final String PREFS_NAME = "com.moe.songs1.Audioplayer_1603736483_5ed8dbcdce.PlaylistManager";

	public static final String ACTION_LOAD
		= PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND
		= PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE
		= PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL
		= PREFIX + "action.CANCEL";


	public static final String EXTRA_FILENAME
		= "com.moe.songs1.PlaylistManager.extra.FILENAME";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.moe.songs1.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID
		= "com.moe.songs1.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID
		= "com.moe.songs1.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.moe.songs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.moe.songs1.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when the filename extra is not the empty string; a missing filename still lets it
	 * through, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.moe.songs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
		= PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED
		= PREFIX + "broadcast." + "PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
		= PREFIX + "broadcast." + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED
		= PREFIX + "broadcast." + "PLAYLIST_SAVED";

	public static final String BROADCAST_ACTION_ERROR
		= PREFIX + "broadcast." + "ERROR";


	public static final String EXTRA_STATUS
		= "com.moe.songs1.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID
		= "com.moe.songs1.PlaylistManager.extra.PLAYLIST_ID";



	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set by a cancel request and never reset, so every later request handled by this service
	 * instance sees it.
	 */
	private volatile boolean cancelled = false;


	private LocalBroadcastManager broadcaster;


	/**
	 * Static, so the playlist outlives the service instance and is shared by every instance in the
	 * process.
	 */
	private static Playlist loadedPlaylist = null;


	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist loads whatever its
	 * timestamp.
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent newIntent = new Intent(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.ACTION_LOAD,
			null, ctx, Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.class);
		
		newIntent.putExtra(EXTRA_FILENAME,
			filename);

		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
			0L);

		return newIntent;
	}


	/**
	 * Returns null on a cancelled or failed open, a stale file, a missing file or an IO error. A
	 * cancelled or failed open leaves the status as the caller set it; the other cases set their
	 * own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader==null) return playlist;

		try {
			// Taken before open, so the time open takes is not counted in the age.
			long now = System.currentTimeMillis();

			loader.open(this, filename);
			if(loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}

			// With a one-day limit (86,400,000 ms) and a file saved 25 hours ago, age is
			// 90,000,000 and the file is STALE. A negative age, meaning a timestamp in the future,
			// is stale too.
			long age = now - loader.timestamp;
			if ( maxAgeMillisecs > 0
				 && (age < 0 || age > maxAgeMillisecs) ) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.read(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService learns of the playlist before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException xcp) {
			xcp.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static public String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
		return;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The save runs
	 * through a loader wrapping the playlist, which also becomes the current loader seen by
	 * onDestroy and a cancel request.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if(loader==null) return;

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

		} catch(IOException xcp) {
		xcp.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}
	}


	/**
	 * commit in saveStatus writes synchronously, so readStatus called from other components sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();

		bcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		bcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(bcast);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(
		PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String pid) {
		Intent bcast = new Intent();

		bcast.setAction(BROADCAST_ACTION_ERROR);

		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		bcast.putExtra(EXTRA_STATUS, status.name());

		if(filename!=null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (pid!=null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, pid);
		}

		broadcaster.sendBroadcast(bcast);
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field. The stored value stays as last written
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading or expanding that is still in progress.

		if( status!=PlaylistStatus.SAVING
		    && loader!=null
		    && (loader.isStarted() || loader.isRunning()) ) {
			loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
		}

		if(expander!=null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) return;

		String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports it while the file is read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when absent; newLoadIntent passes 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A playlist that was read is still discarded once cancelled is set. An expander
			// cancelled during an earlier EXPAND in this instance also makes this load count as
			// cancelled.
			if( cancelled
			    ||
			    (loader!=null && loader.isCancelled())
			    ||
			    (expander!=null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist!=null) {
			Intent bcast = new Intent();

			bcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);

			bcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before the broadcast, so a receiver calling getLoadedPlaylist gets the new
			// playlist.
			loadedPlaylist = playlist;

			bcast.putExtra(EXTRA_FILENAME, filename);

			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(bcast);
			} else {
			Intent bcast = new Intent();

			bcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

			bcast.addCategory(Intent.CATEGORY_DEFAULT);

			// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the open
			// failed.
			bcast.putExtra(EXTRA_STATUS, status.name());

			bcast.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(bcast);
			}

		} else

		if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			Playlist loaded = loadedPlaylist;
			String loadedPid = null;

			if(loaded==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			loadedPid = loaded.id;


			int files_res_id =
			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

			int titles_res_id =
			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

			int descriptions_res_id =
			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

			int track_types_res_id =
			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean save_after = false;
			if(!"".equals(filename)) {
				save_after = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// The cancelled flag is checked before the expander is built, so no resources are read
			// after a cancel.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
				return;
			} else if (loaded!=null) {
			Resources res = getResources();
			if(res!=null) {
				expander = new Playlist.PlaylistExpander(
				                 loaded.id,
				                 loaded.title);
				if(expander!=null) {
				String[] files = res.getStringArray(files_res_id);
				String[] titles = res.getStringArray(titles_res_id);
				String[] descriptions = res.getStringArray(descriptions_res_id);
				String[] trackTypes = res.getStringArray(track_types_res_id);

				expander.description = loaded.description;
				expander.artwork = loaded.artwork;
				expander.author = loaded.author;
				expander.copyright = loaded.copyright;

				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			}

			// A cancel that arrives while the tracks are being added is caught here, after build
			// has returned.
			if( (expander!=null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPid);
				return;
			}

			if (playlist!=null) {
			setStatus(PlaylistStatus.EXPANDED);

			// AudioService is told first, then EXPANDED is broadcast, and only then is the
			// optional save run, so PLAYLIST_SAVED comes after PLAYLIST_EXPANDED.
			AudioService.onPlaylistExpanded(playlist);

			Intent bcast = new Intent();

			bcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);

			bcast.addCategory(Intent.CATEGORY_DEFAULT);

			loadedPlaylist = playlist;

			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(bcast);
			if (save_after) {
				savePlaylist(playlist, filename);
			}
			} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, loadedPid);
			}

		} else

		if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever loadedPlaylist holds now; if nothing was loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

		} else

		if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.

		}
	}

	/**
	 * Runs on the main thread when an intent arrives, so a cancel reaches the current loader and
	 * expander while the worker is still busy. stopSelf then leads to onDestroy. The cancel intent
	 * is still passed to the superclass and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader!=null) {
				loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


}
