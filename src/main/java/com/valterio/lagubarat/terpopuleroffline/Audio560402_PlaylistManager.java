/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes a playlist to a file. Every outcome goes out as a local broadcast,
 * and each status change is also written to private shared preferences so other components can
 * query it through readStatus and the is* helpers without binding. The static currentPlaylist
 * carries the result of a LOAD into a later EXPAND or SAVE. Cancellation arrives on the main
 * thread in onStartCommand and reaches the worker through volatile fields.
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

public class Audio560402_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action, broadcast and extra key; through CLASS_NAME it also names the
	 * shared preferences file that holds the status.
	 */
	private static final String PACKAGE_NAME = "com.example.lagubarat.terpopuleroffline";
	private static final String CLASS_NAME = PACKAGE_NAME
			+ ".Audio560402.PlaylistManager";
	private static final String ACTION_PREFIX = CLASS_NAME + ".action.";
	private static final String BROADCAST_PREFIX = CLASS_NAME + ".broadcast.";
	
	/**
	 * Extras are prefixed with PACKAGE_NAME plus ".PlaylistManager.", whereas actions and
	 * broadcasts use CLASS_NAME, so the two families of keys do not share a prefix.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Key of the stored status in the shared preferences
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance. A successful LOAD or EXPAND replaces it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL start and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio560402_PlaylistManager() {
		super("Audio560402_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for writing, so while the status is SAVING the
		// loader is not cancelled and a save under way can finish.
		if(status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because IntentService runs queued intents one at a time; if it
		// were handled in onHandleIntent, it would only be seen after the running load or expand
		// had finished.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		
		// The cancel intent is still queued by super, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {	
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Load
				setStatus(PlaylistStatus.LOADING);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is
				// absent. A value of 0 or less disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if(filename != null && !"".equals(filename)) {
					// After loading, a cancel from the flag, the loader or the expander takes
					// priority; otherwise a null playlist carries the status loadPlaylist left,
					// for example STALE or NOT_FOUND.
					playlist = loadPlaylist(filename, maxAge);
					
					// Not cancelled - proceed
					if(!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// Playlist successfully loaded - broadcast that it is ready to use
						if(playlist != null) {							
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            		// currentPlaylist is set before sending so that a receiver calling
			            		// getCurrentPlaylist sees the new playlist.
			            		currentPlaylist = playlist;
			            		broadcast.putExtra(EXTRA_FILENAME, filename);
			            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            		broadcastManager.sendBroadcast(broadcast);
							}
						} else { // Playlist not loaded - broadcast that
							 Intent broadcast = new Intent();
				        	 broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        	 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		 broadcast.putExtra(EXTRA_STATUS, status.name());
		            		 broadcast.putExtra(EXTRA_FILENAME, filename);
		            		 broadcastManager.sendBroadcast(broadcast);
						}
					} else { // Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { // Error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}		
			} else if(ACTION_EXPAND.equals(action)) {
				// Expand
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a successful LOAD or a call to
				// setCurrentPlaylist must come first.
				Playlist incomplete = currentPlaylist;
				if(incomplete != null) {
					Playlist expanded = null;
					String playlistId = incomplete.id;
					// Each id defaults to 0 when the extra is absent; 0 is never a valid resource
					// id, so getStringArray would throw Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is only considered when a filename was given;
					// savePlaylist checks again for null or empty.
					if(!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomplete.id);
						return;
					} else {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.name);
							if(expander != null) {
								// All four arrays are passed to addTracks together; the expander
								// decides how their entries pair up.
								String[] filenames = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// The expander copies folder, title, author, description and genre
								// from the incomplete playlist so the built playlist keeps them.
								expander.context = this;
								expander.folder = incomplete.folder;
								expander.title = incomplete.title;
								expander.author = incomplete.author;
								expander.description = incomplete.description;
								expander.genre = incomplete.genre;
								expanded = expander.addTracks(filenames, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist as it was before expansion,
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(incomplete);
	 				
						if(expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = expanded;
			            	broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			            	broadcastManager.sendBroadcast(broadcast);
						}
			            
			            // The save runs after the EXPANDED broadcast and moves the stored status
			            // on to SAVED or ERROR_SAVING.
			            if(saveAfterExpanding)
			            	savePlaylist(expanded, filename);
					} else { // Not expanded properly - record error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // Nothing to expand - record error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
						
				// Saves whatever currentPlaylist holds; if it is null the result is ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancel
				// Handled in onStartCommand
			}
		}	
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh enough, and records the outcome
	 * through setStatus. With maxAge one day (86,400,000 ms), a file written two hours earlier has
	 * age 7,200,000 and is FRESH, while one written 30 hours earlier is STALE and yields null. A
	 * timestamp in the future gives a negative age and is STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in a field so that onStartCommand and onDestroy can cancel it during a load.
		loader = new Playlist.PlaylistLoader();
		long lastModified = 0;
		long timeNow;
		long age;
		Playlist playlist = null;
		
		if(loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader reports cancelled or failed, the status stays LOADING and null
				// is returned.
				if(!loader.isCancelled() && !loader.isFailed()) {
					lastModified = loader.timestamp;
					age = timeNow - lastModified;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		return playlist;
	}

	/**
	 * Only a completed save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a loader wrapping the playlist; onDestroy checks for
			// SAVING so that it leaves this one alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the in-memory status, used by broadcastError, and the stored copy read by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPreference(PREF_STATUS, status);
	}
	
	private void writeStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(CLASS_NAME,
				Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if(ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so a receiver of the broadcast that follows and
				// calls readStatus sees the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been written. Otherwise the stored enum name is mapped
	 * back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(CLASS_NAME,
				Context.MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio560402_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so a load started from this intent treats any
		// existing file as FRESH.
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status extra is read from the field, so callers set the status first. Null filename or
	 * playlist id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The common start of every action and broadcast name, which receivers can use to recognise
	 * this service's intents.
	 */
	public static String getPrefix() {
		return CLASS_NAME + ".";
	}	
}
