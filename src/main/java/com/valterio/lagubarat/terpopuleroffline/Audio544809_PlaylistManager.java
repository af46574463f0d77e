/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A CANCEL action is caught in onStartCommand on
 * the main thread, so it can flag the loader or expander while another request is still running in
 * onHandleIntent. Each stage change goes through setStatus, which keeps it in a volatile field and
 * also commits it to SharedPreferences, so the static readStatus helpers can check progress from
 * other components. The static currentPlaylist is replaced after a successful load or expand, and
 * it is the input to later EXPAND and SAVE requests.
 */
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

public class Audio544809_PlaylistManager extends IntentService {
	public Audio544809_PlaylistManager() {
		super("Audio544809_PlaylistManager");
	}

	/**
	 * Volatile because these are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is visible to other classes through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The broadcast manager must exist before onHandleIntent runs, because every result path sends
	 * through it.
	 */
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// When the service is destroyed mid-save, the loader is not marked cancelled, so the save
		// can finish its write.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// IntentService queues work serially, so cancelling here is the only way to reach a
		// request already running. The intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. Zero or a negative value turns the
				// age check off.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the request with ERROR_LOADING and never
				// creates a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);
					// A cancel from any of the three sources wins, even if a playlist was
					// returned, and it is reported as an error with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist that was not cancelled carries the status loadPlaylist
						// left behind: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
						// loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist working_playlist = currentPlaylist;
				String playlist_id = null;
				if (working_playlist != null) {
					playlist_id = working_playlist.id;
					final int textFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int textTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int textDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int textTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check, so saving can be requested;
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, working_playlist.id);
						return;
					} else if (working_playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id, name and
							// metadata, and the tracks named in the resource arrays are added
							// before build.
							expander = new Playlist.PlaylistExpander(working_playlist.id, working_playlist.name);
							if (expander != null) {
								expander.context = this;
								expander.folder = working_playlist.folder;
								expander.description = working_playlist.description;
								expander.category = working_playlist.category;
								expander.author = working_playlist.author;
								expander.language = working_playlist.language;
								playlist = expander.addTracks(res.getStringArray(textFilesArrayResId), res.getStringArray(textTitlesArrayResId), res.getStringArray(textDescriptionsArrayResId), res.getStringArray(textTrackTypesArrayResId)).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist is replaced below by the newly built one.
						AudioService.onPlaylistExpanded(working_playlist);
						if (playlist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then either SAVED or an ERROR_SAVING error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current; if none has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * The clock is read before load, and age is that time minus the file's stored timestamp.
	 * Example: with max_age 86,400,000 and a timestamp two hours earlier, age is 7,200,000, so the
	 * file is FRESH. A timestamp in the future gives a negative age, which makes it STALE. A
	 * max_age of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load that throws nothing returns null and leaves the
				// status unchanged.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (max_age <= 0 || (!(age < 0) && !(age > max_age))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by one wrapping the playlist, so onDestroy's SAVING check
		// covers this loader too.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change is persisted, not only held in the field, so readers in other processes
	 * or components see the latest stage.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		persistStatus("STATUS", s);
	}
	
	private void persistStatus(String key, PlaylistStatus s) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
			    // commit writes synchronously, so the stored status is in place before the
			    // broadcast that follows.
			    editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio544809_PlaylistManager.ACTION_LOAD, null, context, Audio544809_PlaylistManager.class);
		intent.putExtra(Audio544809_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so an intent built here loads the file however
		// old it is.
		intent.putExtra(Audio544809_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed. Filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		return "com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// extras use a prefix without the "Audio544809" part
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILENAME = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS";
	
	/**
	 * The action prefix without its trailing dot.
	 */
	private static final String SHARED_PREF_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	
}
