package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current {@link Playlist} on a worker thread
 * and records the playlist manager status in the shared preferences.
 *
 * It supports the following actions:
 *
 * {@link #ACTION_LOAD} loads the playlist from a file. A helper method, {@link #createLoadIntent}, creates such an intent.
 *
 * {@link #ACTION_EXPAND} expands the current playlist with entries taken from string array resources.
 *
 * {@link #ACTION_SAVE} saves the current playlist to a file.
 *
 * {@link #ACTION_CANCEL} cancels a running load or expansion.
 */
public class Audio571316_PlaylistManager extends IntentService {

	/**
	 * Singleton variable. There is only one playlist in this app.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written in onCreate, before any intent reaches onStartCommand or the worker thread.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields below are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile boolean cancelled;

	/**
	 * Set the playlist to be managed by the service.
	 *
	 * @param p the playlist to set
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Static, so the playlist is shared by every instance of the service and stays set after
		// the service stops.
		currentPlaylist = p;
	}

	/**
	 * Gets the playlist managed by the service.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates the service; the worker thread is named after the class.
	 */
	public Audio571316_PlaylistManager() {
		super("Audio571316_PlaylistManager");
	}

	/**
	 * Obtains the local broadcast manager used to report results.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * onDestroy() is called by the Android system when the service is no longer used and is being
	 * removed. Cancels any running load or expansion.
	 */
	@Override
	public void onDestroy() {
		// fileLoader is also reused for saving, so it is not marked cancelled while a save runs.
		if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Checks if the action is to cancel any long running playlist loading or expansion operation
		 * and stops the service if it was the case.
		 */
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, so the worker sees the flag at
			// its next check. The flag stays set for the life of this service instance.
			this.cancelled = true;
			if(fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the action intent passed to the service.
	 *
	 * {@link #ACTION_LOAD} - load a playlist. Post-operation broadcasts are {@link #NEW_PLAYLIST_BROADCAST}
	 * if the playlist is successfully loaded, {@link #NO_PLAYLIST_BROADCAST} if no playlist could be loaded
	 * or {@link #ERROR_BROADCAST} if the file name is missing or the load was cancelled.
	 *
	 * {@link #ACTION_EXPAND} - expand a playlist. Post-operation broadcasts are {@link #EXPANDED_PLAYLIST_BROADCAST}
	 * if the playlist is successfully expanded or {@link #ERROR_BROADCAST}
	 * if the expansion operation was not finished successfully.
	 *
	 * {@link #ACTION_SAVE} - save the current playlist. Post-operation broadcasts are {@link #SAVED_PLAYLIST_BROADCAST}
	 * if the playlist is successfully saved or {@link #ERROR_BROADCAST}
	 * if the playlist could not be saved.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(fileName, maxAge);
				// Cancellation wins over the result: a playlist loaded just before the cancel is
				// discarded and CANCELLED_LOADING is reported.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if(newPlaylist != null) {
					if(newPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(NEW_PLAYLIST_BROADCAST);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(newPlaylist);
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(NO_PLAYLIST_BROADCAST);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING. It is
					// still LOADING if the loader reported cancelled or failed without throwing.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept for the error broadcasts that follow.
				final String currentPlaylistId = currentPlaylist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						Resources rc = getResources();
						if (rc != null) {
							playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistBuilder != null) {
								// All four resource ids must be supplied. The default 0 is not a
								// valid resource id, and getStringArray throws
								// Resources.NotFoundException for it.
								String[] files = rc.getStringArray(filesResId);
								String[] titles = rc.getStringArray(titlesResId);
								String[] descriptions = rc.getStringArray(descriptionsResId);
								String[] trackTypes = rc.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder = playlistBuilder;
								//Copy all properties from the original playlist
								builder.context = this;
								builder.folder = currentPlaylist.folder;
								builder.url = currentPlaylist.url;
								// Only the id and name go through the constructor. The url,
								// tracks, logo and entries are taken from the current playlist
								// here.
								builder.tracks = currentPlaylist.tracks;
								builder.logo = currentPlaylist.logo;
								builder.entries = currentPlaylist.entries;
								//Merge entry data
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives during expansion discards the built playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is the playlist as it was before expansion; the expanded one becomes
					// current just below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if(expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(EXPANDED_PLAYLIST_BROADCAST);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					if(saveAfterExpanding) {
						// savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING, and sends its own broadcast.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded yet, this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//IGNORE - handled in onStartCommand
			}
		}
	}

	/**
	 * Tries to load the playlist from the given file.
	 * @param maxAge max age in milliseconds of the saved playlist. 0 or less means no max age.
	 * @return the loaded playlist if it was saved no more than maxAge milliseconds ago, else null
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loadedPlaylist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		fileLoader = new Playlist.PlaylistLoader();
		if(fileLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if(!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.timestamp;
					// For example, with maxAge 86400000 (one day), a file saved 25 hours ago has
					// age 90000000 and is STALE. A negative age, from a timestamp in the future, is
					// also STALE unless maxAge is 0 or less.
					if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						loadedPlaylist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Tries to save the playlist by filename.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if(p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the field that onStartCommand and onDestroy act on.
		fileLoader = new Playlist.PlaylistLoader(p);
		if (fileLoader == null) {
			return;
		}
		try {
			//now save the data
			fileLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Records the current playlist manager status
	 *
	 * @param newStatus the new playlist manager status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field and the preference are kept in step. broadcastError reads the field, so call
		// this before broadcasting.
		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Stores the status of the playlist manager in the app preferences.
	 *
	 * @param status the new playlist manager status
	 */
	private void saveStatus(String pref, PlaylistStatus status) {
		// This name must match the one in getStatus.
		SharedPreferences settings = getSharedPreferences("com.sampledev.lagubarat.terpopuleroffline.Audio571316.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously on the worker thread, so getStatus callers see the
				// new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Gets the current playlist manager status.
	 *
	 * @param context the current context
	 * @return the stored {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN} if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context
				.getSharedPreferences("com.sampledev.lagubarat.terpopuleroffline.Audio571316.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String savedPlaylistStatus = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			playlistStatus = PlaylistStatus.valueOf(savedPlaylistStatus);
		}
		return playlistStatus;
	}

	/**
	 * Determines if the playlist manager is currently expanding a playlist.
	 *
	 * @param context the current context
	 * @return true if the current status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works without a bound service. If the process dies
		// mid-operation, it keeps reporting the last recorded status.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the playlist manager is currently expanding or loading a playlist.
	 *
	 * @param context the current context
	 * @return true if the current status is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#LOADING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist manager is currently expanding or saving a playlist.
	 *
	 * @param context the current context
	 * @return true if the current status is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#SAVING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for creating a new playlist load intent with a playlist file name.
	 *
	 * @param activity the context
	 * @param fileName the playlist file name
	 */
	static Intent createLoadIntent(Context activity, String fileName) {
		// An explicit intent aimed at this service, with no data URI.
		Intent intent = new Intent(
				ACTION_LOAD, null,
				activity, Audio571316_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		//A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/* Broadcast message helper methods */

	/**
	 * Uses the local broadcast manager to broadcast saving the playlist message.
	 *
	 * @param fileName the file name where the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(SAVED_PLAYLIST_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Uses the local broadcast manager to broadcast playlist error with the current playlist manager error status.
	 *
	 * @param fileName the file name where the playlist was being saved to or loaded from
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the error status before calling; this sends whatever status is current.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/* Generic preference IDs */
	/**
	 * Preference storing the playlist manager state.
	 */
	private static final String PREF_STATUS = "STATUS";

	/* STATIC STRING CONSTANTS */
	/**
	 * Load a playlist from the file named in {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Expand the current playlist with the entries from the string arrays given in
	 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * and {@link #EXTRA_TRACK_TYPES_RES_ID}; optionally save it afterwards.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Save the current playlist into the file named in {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * The identifier of the cancel operation.
	 * It cancels a running load or expansion and stops the service.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The name of the playlist file when saving or loading a playlist.
	 */
	private static final String EXTRA_FILENAME = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME";

	/**
	 * Max age in milliseconds of the saved playlist file when loading.
	 * Older files are reported as stale. 0 disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource id of the string array with the entry file names used when expanding.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource id of the string array with the entry titles used when expanding.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource id of the string array with the entry descriptions used when expanding.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource id of the string array with the entry track types used when expanding.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether the expanded playlist is saved to {@link #EXTRA_FILENAME} afterwards.
	 * Valid only for {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An intent data extra that is broadcast along with {@link #NEW_PLAYLIST_BROADCAST},
	 * {@link #EXPANDED_PLAYLIST_BROADCAST} and {@link #ERROR_BROADCAST} broadcasts.
	 * Holds the playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An intent data extra that is broadcast along with {@link #NO_PLAYLIST_BROADCAST} and {@link #ERROR_BROADCAST}.
	 * The status of the playlist manager when the broadcast was sent.
	 */
	private static final String EXTRA_STATUS = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast message string that notifies any receivers that the current playlist has been loaded.
	 */
	private static final String NEW_PLAYLIST_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast message string that notifies any receivers that no playlist could be loaded.
	 */
	private static final String NO_PLAYLIST_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast message string that notifies any receivers that the current playlist has been expanded.
	 */
	private static final String EXPANDED_PLAYLIST_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast message string that notifies any receivers that the playlist has been saved.
	 */
	private static final String SAVED_PLAYLIST_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast message string that notifies any receivers that an error occurred or an operation was cancelled
	 * when trying to load, expand or save a playlist.
	 */
	private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Returns the prefix used for the actions and broadcast messages of this service.
	 * @return a fully qualified prefix
	 */
	public static String getActionPrefix() {
		// All actions and broadcasts share this prefix, so receivers must match the full strings
		// built from it.
		return "com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.";
	}
}
