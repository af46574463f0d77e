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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is
 * handled on arrival in onStartCommand. Results go out as local broadcasts, and each status change
 * is also written to shared prefs.
 */
public class Audio624193_PlaylistManager extends IntentService {

	/*
	 * Internal static constants
	 */
	
	/**
	 * Prefix for all actions defined by this Intent Service. 
	 */
	private static final String ACTION_PREFIX = "com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Receivers match on these exact strings, so changing the prefix changes every broadcast
	 * action.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Prefix for all extras used by this Intent Service.
	 */
	private static final String EXTRA_PREFIX = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.";
	
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * readStatus reads this same file, so both sides must keep this name.
	 */
	private static final String SHARED_PREFS = "com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager";
	private static final String BUNDLE_KEY_STATUS = "STATUS";
	
	
	/*
	 * Internal static variables
	 */
	
	private static Playlist currentPlaylist;
	
	
	/*
	 * Internal variables
	 */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Once set, it
	 * stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced on the worker thread but cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	
	/*
	 * Constructor
	 */
	
	public Audio624193_PlaylistManager() {
		super("Audio624193_PlaylistManager");
	}

	
	/*
	 * Methods in lifecycle
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * The loader is only cancelled mid-read or mid-write, and never while status is SAVING. The
	 * expander is cancelled in any active state.
	 */
	@Override
	public void onDestroy() {
		// If a save is in progress, let it finish:
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/*
	 * Extension of parent template methods
	 * 
	 * The functioning of IntentService is as follows: When a request to start the service is made by 
	 * calling startService(Intent), the Intent is queued up and it will eventually be delivered to 
	 * onHandleIntent(). Before this occurs, onStartCommand(Intent, int, int) is called and the Intent
	 * is delivered there. 
	 * 
	 * So, here we are least concerned with onStartCommand(), since all processing can occur wholly in
	 * onHandleIntent(). The only processing we do in onStartCommand() is handling CANCEL commands that
	 * come in. This ensures that they are recognized the moment they’re received. If they were handled
	 * in onHandleIntent(), they would not be processed until the service is already running normally.
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here so a cancel takes effect while the worker is still busy. The intent is
			// still queued afterwards and reaches onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
		final String action = intent.getAction();
		
			// LOAD
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A value of 0 turns off the age check, which is what createLoadIntent sends.
				final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					this.broadcastError(filename, null);
					return;
				}
				
				final Playlist pl = this.loadPlaylist(filename, maxAge);
				// Checked after loading because a cancelled load also returns null. It is then
				// reported as an error with CANCELLED_LOADING rather than as NOT_LOADED.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					this.broadcastError(filename, null);
					return;
				}
					
				// Status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader
				// reported cancel or failure.
				if (pl == null) {
					Intent spi = new Intent();
					spi.setAction(ACTION_PLAYLIST_NOT_LOADED);
					spi.addCategory(Intent.CATEGORY_DEFAULT);
					spi.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					spi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(spi);
					
					return;
				}
				
				if (pl != null) {
					Intent spi = new Intent();
					spi.setAction(ACTION_PLAYLIST_LOADED);
					spi.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before broadcasting, because only the id travels in the intent.
					// Receivers fetch the playlist itself via getCurrentPlaylist.
					Audio624193_PlaylistManager.currentPlaylist = pl;
					spi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					spi.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, pl.id);
					
					broadcaster.sendBroadcast(spi);
				}
			}
			
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND only works on a playlist left by an earlier LOAD or by
				// setCurrentPlaylist.
				final Playlist pl = currentPlaylist;
				
				if (pl == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					this.broadcastError(null, null);
					return;
				}
				
				Playlist expanded = null;
				
				final String plId = pl.id;
				
				// All four array ids must be supplied. The default 0 is not a valid resource id,
				// and getStringArray throws for it.
				final int filesId = intent.getIntExtra(Audio624193_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(Audio624193_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descsId = intent.getIntExtra(Audio624193_PlaylistManager.PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(Audio624193_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (this.cancelled) { 
					// An expansion was cancelled via service Intent command
	
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					this.broadcastError(null, plId);
					return;
				} else if (pl != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it
						// mid-expansion.
						this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
													
						if (this.expander != null) {
							// - expand pl with data from string-array resources
							final String[] 
									filesArray = res.getStringArray(filesId), 
									titlesArray = res.getStringArray(titlesId), 
									descsArray = res.getStringArray(descsId), 
									typesArray = res.getStringArray(typesId);
							
							this.expander.context = this;
							this.expander.folder = pl.folder;
							this.expander.format = pl.format;
							this.expander.version = pl.version;
							this.expander.locale = pl.locale;
							this.expander.updated = pl.updated;
							expanded = this.expander.addTracks(filesArray, titlesArray, descsArray, typesArray).build();
						}
					}
				}
				
				// Cancellation wins over success, even when expand returned a result.
				if (this.expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					this.broadcastError(null, plId);
				} else if (expanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist as loaded, before expansion.
					AudioService.onPlaylistExpanded(pl);
					
					if (expanded != null) {
						Intent spi = new Intent();
						spi.setAction(Audio624193_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						spi.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio624193_PlaylistManager.currentPlaylist = expanded;
						spi.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expanded.id);
						
						broadcaster.sendBroadcast(spi);
					}
					
					// Runs on this same worker thread, so status moves from EXPANDED to SAVING,
					// then to SAVED or ERROR_SAVING.
					if (save) this.savePlaylist(expanded, filename);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, plId);
				}
			}
			
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				// If nothing is loaded, pl is null and the save ends in ERROR_SAVING.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				this.savePlaylist(pl, filename);
			}
			
			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is already processed in onStartCommand.
			}
		}
	}
	
	
	/*
	 * Load & save methods
	 */
	
   /**
    * Creates a loader instance, uses it to load the playlist from local storage,
    * and returns it.
    * 
    * May return NULL if cancelled, too old, or unable to load.
    * 
    * @param filename  Name of locally saved playlist
    * @param maxAge  Maximum age of the saved playlist in milliseconds, or 0 for no limit
    * @return  The loaded playlist object, or NULL
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {
   	   	
   	   this.loader = new Playlist.PlaylistLoader();
   	   if (this.loader != null) {
   		   Playlist pl = null;
   		   
   	   		try {
   	   			// Taken before the load, so age is measured from the start of the request.
   	   			final long loadStart = System.currentTimeMillis();
   	   			loader.load(this, filename);
   	   			
   	   			// Returns without changing status, so status remains LOADING.
   	   			if (loader.isCancelled() || loader.isFailed()) return pl;
   	   			
   	   			// Check if local playlist is too old to use
   	   			final long age = (loadStart - loader.timestamp);
   	   			// Example: a file written 3600000 ms before loadStart with maxAge 86400000 is
   	   			// fresh. A negative age, meaning a timestamp in the future, counts as stale.
   	   			if (maxAge > 0L && (age < 0L || age > maxAge)) {
   					this.setStatus(PlaylistStatus.STALE);
   					return null;
   	   			}
   	   			
   	   			pl = loader.getPlaylist(this);
   	   			this.setStatus(PlaylistStatus.FRESH);
   				AudioService.onPlaylistLoaded(pl);
   		   		
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

   	   		return pl;
   	   }
   	   
   	   return null;
   }
   
   /**
    * Saves the playlist object passed in to local storage, using a loader instance.
    * 
    * @param playlist  Current playlist state to be saved
    * @param filename  Name of file to save in local storage
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
	   	if (playlist == null || filename == null || "".equals(filename)) {
	   		this.setStatus(PlaylistStatus.ERROR_SAVING);
	   		this.broadcastError(filename, null);
	   		return;
	   	}
		
	   	this.setStatus(PlaylistStatus.SAVING);
	   	// Stored in the field, but onDestroy skips cancelling it while status is SAVING.
	   	this.loader = new Playlist.PlaylistLoader(playlist);
	   	if (this.loader == null) return;
	   	
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
	   		this.setStatus(PlaylistStatus.ERROR_SAVING);
	   		this.broadcastError(filename, null);
		}   		
	}
   
   
   /*
    * Status & broadcast methods
    */
   
   private void setStatus(final PlaylistStatus status) {
	   this.status = status;
	   
	   this.storeStatus(BUNDLE_KEY_STATUS, status);
   }
   
   private void storeStatus(final String key, final PlaylistStatus status) {
	   // Provides access to current operational status without needing to connect to service & wait for broadcast
	   final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
	   if (prefs != null) {
		   final SharedPreferences.Editor edit = prefs.edit();
		   if (edit != null) {
			   edit.putString(key, status.name());
			   // commit writes synchronously, so readStatus sees the new value as soon as this
			   // returns.
			   edit.commit();
		   }
	   }
   }
   
   static PlaylistStatus readStatus(final ContextWrapper context) {
	   final PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   
	   // Read current service status from shared prefs without having to connect to service or wait for a broadcast
	   final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
	   if (prefs != null && prefs.contains(BUNDLE_KEY_STATUS)) {
		   // The stored name must match an enum constant, or valueOf throws. Renaming a constant
		   // breaks values stored earlier.
		   return PlaylistStatus.valueOf(prefs.getString(BUNDLE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	   }
	   
	   return status;
   }
   
   static boolean isExpanding(final ContextWrapper context) {
	   return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
	   final PlaylistStatus status = readStatus(context);
	   return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(final ContextWrapper context) {
	   final PlaylistStatus status = readStatus(context);
	   return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   /*
    * Setter and getter for currentPlaylist  
    */
   static void setCurrentPlaylist(final Playlist pl){
	   currentPlaylist = pl;
   }

   static Playlist getCurrentPlaylist(){
	   return currentPlaylist;
   }

   /**
    * A max age of 0 means any saved playlist is accepted regardless of age.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
	   final Intent plLoadIntent = new Intent(ACTION_LOAD, null, context, Audio624193_PlaylistManager.class);
	   plLoadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
	   plLoadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
	   
	   return plLoadIntent;
   }
   /**
    * Post a message to local broadcast manager when a playlist is saved to local storage
    * @param filename  Name of the saved file
    */
   private void broadcastSaved(final String filename) {
    	Intent spi = new Intent();
    	spi.setAction(ACTION_PLAYLIST_SAVED);
    	spi.addCategory(Intent.CATEGORY_DEFAULT);
    	spi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(spi);
	}
   
   private void broadcastError(final String filename, final String plId) {
       	Intent spi = new Intent();
       	spi.setAction(ACTION_ERROR);
       	spi.addCategory(Intent.CATEGORY_DEFAULT);

       	// Carries whatever status is current, so callers set the error status before calling this.
       	spi.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

       	if (filename != null) spi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
       	if (plId != null) spi.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, plId);

       	broadcaster.sendBroadcast(spi);
   }

   public static String getActionPrefix() {
   	return ACTION_PREFIX;
   }
}
