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

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1603733572_42752e7337_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are this prefix plus a suffix. The extras use a shorter prefix,
	 * so the two sets of names never collide.
	 */
	private static final String prefix = "com.moe.songs1.Audioplayer_1603733572_42752e7337.PlaylistManager.";  

	// Input intent parameters
	public static final String EXTRA_FILENAME = "com.moe.songs1.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.moe.songs1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.moe.songs1.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.moe.songs1.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.moe.songs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.moe.songs1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.moe.songs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Output intent parameters
	public static final String EXTRA_STATUS = "com.moe.songs1.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.moe.songs1.PlaylistManager.extra.PLAYLIST_ID";

	// Action commands received in intent
	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";
	private static final String ACTION_SAVE = prefix + "action.SAVE";

	// Events broadcast by this intent service
	private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND set it through their
	 * broadcasts, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile, as are the fields below.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;	

	/**
	 * Note standard constructor of IntentService takes string input 
	 */
	public Audioplayer_1603733572_42752e7337_PlaylistManager() {
		super("Audioplayer_1603733572_42752e7337_PlaylistManager");
	}
	/**
	 * A set of static helper methods for use by an enclosing Activity as it uses 
	 * this service
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading and, in isSaving, as saving, because an EXPAND request may
		// save its result afterwards.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** Creates the intent that starts this service to perform action LOAD. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * The max age is passed in as 0, which means that the contents of the
	 * playlist file are used without checking their age.
	 * 
	 * Note this returns an intent rather than launch the service; the
	 * caller starts the service itself.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603733572_42752e7337_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check. Without this extra, onHandleIntent defaults to
		// 86400000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public static String getPrefix() {
		return prefix;
	}
	/**
	 * Sets the playlist that the EXPAND and SAVE actions work on
	 * @param playlist the playlist to use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Loads the playlist from the given file on the service thread.
	 * The service has only one thread so no other action can access
	 * the service data at the same time.
	 * 
	 * Unless the load is cancelled or stopped, the result is written
	 * to the stored status so other components can read it.
	 * 
	 * @param maxAgeMillisecs max age in milliseconds for a cached playlist, 0 for no limit
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before opening the file, so a slow open does not shorten the
				// measured age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// Nothing is returned when the loader was cancelled or failed
				} else {
					long ageOfPlaylist = now - playlistFile.timestamp;
					// A check only happens when the max age is positive. With max 86400000 and a
					// timestamp 90000000 ms old, the playlist is STALE and null is returned. A
					// timestamp in the future, giving a negative age, also counts as stale.
					if (maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh load, never about a stale or
						// failed one.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return newPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	@Override
	public void onDestroy() {
		// Stop a load in progress unless the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning())) {
				playlistFile.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Executed if the service gets an intent to take action.
	 * This method runs on the worker thread created by
	 * {@link android.app.IntentService}, so the file i/o takes place there.
	 * It handles the LOAD, EXPAND and SAVE actions.
	 */     
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents built without createLoadIntent,
				// which always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over the result. Even a
					// playlist that was read is then reported as CANCELLED_LOADING through the
					// error broadcast.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled()))  {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoad(filename, playlist);
						} else {
							broadcastNotLoad(filename);
						}  
					}

				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// EXPAND works on the playlist last set through setCurrentPlaylist, usually by the
				// load broadcast.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String id = playlist.id;
					// All four IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);    		    	
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);                               
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Only the tracks come from the resource arrays. Description, hint
								// and URIs are copied from the source playlist.
								playlistBuilder.description = playlist.description;
								playlistBuilder.headphonesHint = playlist.headphonesHint;
								playlistBuilder.imageUri = playlist.imageUri;
								playlistBuilder.labelUri = playlist.labelUri;
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();          		  
							} 
						}            	  
					}           
					// A cancelled expander takes precedence, even if build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);                        
						AudioService.onPlaylistExpanded(newPlaylist);       		
						// broadcastExpand makes newPlaylist current before the save. The status
						// then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						broadcastExpand(newPlaylist);        		
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);  				        		
					}        		
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);    				       
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}      

		}
	}/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param playlist the playlist to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// No file is touched when the playlist is null or the filename is null or empty.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);    		    	
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile means a later cancel or onDestroy acts on this save, not on
			// an earlier loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);    				        	
				}
			} 
		}   	
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread. Queued intents reach onHandleIntent one
			// at a time, so a cancel queued there would be seen only after the running task ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}    	
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Updates the status and stores it
	 * @param newStatus
	 */  
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the broadcasts, and the stored copy feeds readStatus in other
		// components.
		status = newStatus;
		saveStatus("STATUS", status);     	
	}
	// The status is kept in shared preferences so other components can
	// monitor the progress of the service.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		String preferenceFile = "com.moe.songs1.Audioplayer_1603733572_42752e7337.PlaylistManager";
		// The file name must match the one in saveStatus.
		SharedPreferences settings = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant, for example after a constant is renamed.
				readStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	} 
	private void saveStatus(String key, PlaylistStatus value) {
		String preferenceFile = "com.moe.songs1.Audioplayer_1603733572_42752e7337.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null){
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		} 
	}       

	// Broadcast the completion status through local broadcasts
	private void broadcastLoad(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before sending, so receivers calling getCurrentPlaylist
		// find it.
		Audioplayer_1603733572_42752e7337_PlaylistManager.setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastNotLoad(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);       
		// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}  	
	private void broadcastExpand(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1603733572_42752e7337_PlaylistManager.setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	} 
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	} 
	private void broadcastError(String filename, String playListId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so the broadcast carries the reason for the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}	
		broadcastManager.sendBroadcast(broadcastIntent);
	}  	




}
