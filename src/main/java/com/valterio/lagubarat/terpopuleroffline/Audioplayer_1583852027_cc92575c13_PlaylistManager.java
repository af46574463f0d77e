package com.valterio.lagubarat.terpopuleroffline;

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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * operations: load, save and expand.
 */
public class Audioplayer_1583852027_cc92575c13_PlaylistManager extends IntentService {

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist = null;


	/**
	 * The current playlist is static, so it is shared across service instances and outlives each
	 * one. Load and expand replace it only when they succeed and were not cancelled.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	
	// Latest playlist manager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
		"com.exampledev.lagubarat.terpopuleroffline.Audioplayer_1583852027_cc92575c13.PlaylistManager.";
	
	// Prefix of the extra keys
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
		"com.exampledev.lagubarat.terpopuleroffline.PlaylistManager.";

	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	
	private static final String SHARED_PREFERENCES_NAME =
		"com.exampledev.lagubarat.terpopuleroffline.Audioplayer_1583852027_cc92575c13.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	
	// Actions
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX+"action.CANCEL";

	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
		PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
		PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.ERROR";
	
	
	/**
	 * Intent-filter string providing the category under which broadcast
	 * intents should be sent.
	 */
	public static final String BROADCAST_INTENT_CATEGORY = "android.intent.category.DEFAULT";

	
	
	// Extra keys
	public static final String EXTRA_FILES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.STATUS";

	

	

	/**
	 * Default constructor. Required by the system.
	 */
	public Audioplayer_1583852027_cc92575c13_PlaylistManager() {
		super("Audioplayer_1583852027_cc92575c13_PlaylistManager");
	}


	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless we're saving
		if (status != PlaylistStatus.SAVING) {
			// A loader in use while SAVING is left alone, so destroying the service does not
			// cancel a save in progress.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel the expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because intents reach onHandleIntent one at a
		// time. A cancel queued behind a long load would otherwise only run after that load ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Request the service be stopped
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id stops the service whatever intents are still queued.
			stopSelf();
		}
			
		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}


	
	/**
	 * Conducts the operations specified in the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		
		if (intent == null) return;
		
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Get file name and maximum age (in millisecs, default one day)
			// of saved playlist to load from intent extras
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			
			// A null filename puts no filename extra on the error broadcast. An empty one is put
			// as an empty string.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load the playlist
				playlist = loadPlaylist(filename, maxAge);
				
				// A cancel from any source wins even when a playlist was read. The result is
				// dropped and currentPlaylist keeps its old value.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					// Playlist load was not cancelled and is not in the process
					// of being cancelled
					if (playlist != null) {
						// Playlist was successfully loaded - use it and
						// broadcast the event
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY);
						// The status here is the one loadPlaylist left, such as STALE or
						// NOT_FOUND. It tells receivers why no playlist was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// The playlist to expand
			Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Get the current playlist identifier
			String playlistId = sourcePlaylist.id;
			
			// Expand the playlist

			// Get resource identifiers of arrays of track file names, titles,
			// descriptions and track types from intent extras
			int trackFilenamesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTitlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackDescriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Get playlist save parameters
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false);
				
			// Only an empty name turns saving off here. A null name still reaches savePlaylist,
			// which ends in ERROR_SAVING.
			if ("".equals(saveFilename)) {
				saveAfterExpanding = false;
			}
			
			playlist = null;
			
			// A cancel that arrives before this point skips expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources resources = null;
				if (sourcePlaylist != null)
					resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
							sourcePlaylist.name);
					if (expander != null) {
						String[] trackFilenames =
							resources.getStringArray(trackFilenamesResId);
						String[] trackTitles =
							resources.getStringArray(trackTitlesResId);
						String[] trackDescriptions =
							resources.getStringArray(trackDescriptionsResId);
						String[] trackTypes =
							resources.getStringArray(trackTypesResId);
		
						// Copy the playlist's settings to the expander
						expander.context = this;
						expander.folder = sourcePlaylist.folder;
						expander.mode = sourcePlaylist.mode;
						expander.options = sourcePlaylist.options;
						expander.flags = sourcePlaylist.flags;
						expander.extras = sourcePlaylist.extras;
						
						playlist = expander.addTracks(trackFilenames, trackTitles,
								trackDescriptions, trackTypes).build();
					}				
				}
			}
			
			// A cancel during addTracks and build discards the expanded playlist even if one was produced.
			if (expander != null && expander.isCancelled()) {
				// Expand operation was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
				
			if (playlist != null) {
				// Playlist was successfully expanded - use it
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is notified with the source playlist before currentPlaylist is
				// replaced below.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				// Broadcast event
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Save the playlist if requested
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast. The status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Whatever playlist is current is saved. If there is none, savePlaylist reports
			// ERROR_SAVING.
			playlist = currentPlaylist;
			
			// Get file name from intent extras
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the playlist
			savePlaylist(playlist, filename);			
		} else if (ACTION_CANCEL.equals(action)) {
			// No action
		}
	}


	
	/**
	 * Loads the playlist.
	 * 
	 * @param filename The file from which to load the playlist.
	 * 
	 * @param maxAge The maximum age of the saved playlist, in milliseconds.
	 * 
	 * @return Returns the loaded playlist, or <code>null</code> if it was
	 * not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		
		// Create and run loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// The method returns here without changing the status. The caller's cancel check
				// decides what is reported.
				if (loader.isCancelled() || loader.isFailed()) {
					// Loading has been cancelled or there was an error
					return null;
				} else {
					long age = now - loader.timestamp;
					// maxAge <= 0 disables the age check. Otherwise a timestamp in the future
					// (negative age) counts as stale. Example: maxAge 86,400,000 and a playlist
					// saved 90,000,000 ms ago gives STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Playlist is fresh -- continue to load it
						p = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(p);
					} else {
						// Saved playlist is too old to be used
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	

	
	/**
	 * Saves the playlist.
	 * 
	 * @param playlist The playlist to be saved.
	 * 
	 * @param filename The file into which the playlist is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {	
		// A null playlist or a null or empty filename is rejected before the loader field is
		// replaced.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Save playlist object to the given file
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Returning here keeps a successful save from falling through to the error path below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	
	/**
	 * Sets and saves the playlist manager status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also persisted, so getStatus can read it through any ContextWrapper
		// without this instance.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	
	
	/**
	 * Saves the playlist manager status.
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}


	
	/**
	 * Loads the playlist manager status.
	 * 
	 * @param context
	 * 
	 * @return The loaded status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// Determine if there is a stored status
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}


	
	/**
	 * To be called to determine if an expand operation is in progress.
	 * 
	 * @param context
	 * 
	 * @return If an expand operation is in progress <code>true</code> is
	 * returned; otherwise <code>false</code> is returned.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	
	/**
	 * To be called to determine if a load or expand operation is in progress.
	 * 
	 * @param context
	 * 
	 * @return If a load or expand operation is in progress <code>true</code>
	 * is returned; otherwise <code>false</code> is returned.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	
	
	/**
	 * To be called to determine if a save or expand operation is in progress.
	 * 
	 * @param context
	 * 
	 * @return If a save or expand operation is in progress <code>true</code>
	 * is returned; otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	
	
	/**
	 * Creates an Intent suitable for requesting a playlist load operation.
	 * 
	 * @param context
	 * 
	 * @param filename The file from which to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1583852027_cc92575c13_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	

	
	private void broadcastSaved(String filename) {
		Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_INTENT_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_INTENT_CATEGORY);
		// The status set just before this call travels with the error, so callers must call
		// setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	

}
