/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Load and expand results go into the
 * static current playlist before their broadcast is sent, and expand and save both take that same
 * static playlist as input, so a load or set must come first. Each stage records a PlaylistStatus
 * in private shared preferences, which the static query methods read from any context. A CANCEL
 * intent is caught on the main thread in onStartCommand, where it flags the shared loader and
 * expander and stops the service.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * playlist file manipulation (load, expand, save, etc).
 */
public class Audio544805_PlaylistManager
  extends IntentService {
  /**
   * Request actions handled by onHandleIntent; each starts with the prefix returned by
   * getActionPrefix.
   */
  static final String ACTION_LOAD                 = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND               = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE                 = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL               = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.CANCEL";
  /**
   * Actions of the broadcasts sent back. Every broadcast adds CATEGORY_DEFAULT, and an intent
   * filter must list each category of an intent to match it, so receivers' filters need that
   * category.
   */
  static final String ACTION_PLAYLIST_LOADED      = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED  = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED    = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED       = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_ERROR                = "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.ERROR";
  /**
   * Extra keys use a different prefix from the actions, so getActionPrefix does not cover them.
   */
  static final String EXTRA_FILENAME              = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS     = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID           = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS                = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS";
  static final String EXTRA_FILES_RES_ID          = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID         = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID    = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so it outlives a single service instance. Load and expand store their results here
   * before broadcasting, and expand and save read it as their input.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus            status       = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so once it is set, every later load or expand
   * on this instance ends as cancelled.
   */
  private volatile boolean                   cancelled;
  private LocalBroadcastManager broadcaster;

  public Audio544805_PlaylistManager(){
    super("Audio544805_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist){
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  @Override
  public void onCreate(){
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy(){
    /* Cancel any load or expansion in progress; a save is left to finish. */

    if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    // The expander is cancelled whatever the status. The loader is left alone during SAVING
    // because savePlaylist reuses the loader field.
    if(expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){

    if(intent != null){

      String action = intent.getAction();

      // Handled here rather than in onHandleIntent because the worker thread runs intents one at a
      // time and would only reach CANCEL after the current job finished.
      if(ACTION_CANCEL.equals(action)){
        cancelled = true;

        if(loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if(expander != null)
          expander.cancel();

        // stopSelf leads to onDestroy, which again cancels anything still pending or running.
        stopSelf();
      }
    }

    // CANCEL is still passed on, so it is queued and later reaches onHandleIntent, which ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent){

    if(intent != null){

      final String action = intent.getAction();

      if(ACTION_LOAD.equals(action)){
        setStatus(PlaylistStatus.LOADING);

        final String filename  = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 24 hours, or 86,400,000 ms. createLoadIntent sends 0 instead,
        // which skips the age check.
        final long   maxAgeMsc = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

        // A null or empty filename goes straight to ERROR_LOADING without creating a loader.
        if(filename != null && !"".equals(filename)){
          Playlist playlist = loadPlaylist(filename, maxAgeMsc);

          // A cancel from any source overrides the result, so even a loaded playlist is reported
          // as an error with CANCELLED_LOADING.
          if(!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())){
            if(playlist != null)
              broadcastLoaded(filename, playlist);
            else
              broadcastNotLoaded(filename);
          }
          else{
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else{
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action)){
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion builds on whatever playlist was last loaded, expanded or set; with none, it
        // fails at once with no id in the error.
        Playlist basePlaylist = currentPlaylist;

        if(basePlaylist != null){
          String    basePlaylistId = basePlaylist.id;
          Playlist  expandedPlaylist = null;

          // Each id names a string array resource; the four arrays are passed together to
          // addTracks.
          final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not empty. A null filename passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if(cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if(basePlaylist != null){
            Resources r = getResources();

            if(r != null){
              // The expander keeps the base playlist's id and name and copies its metadata. It is
              // stored in a field so a CANCEL or onDestroy on the main thread can cancel it while
              // addTracks runs.
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

              if(expander != null){
                expander.context = this;
                expander.folder = basePlaylist.folder;
                expander.description = basePlaylist.description;
                expander.image = basePlaylist.image;
                expander.creationMode = basePlaylist.creationMode;
                expander.genre = basePlaylist.genre;
                expandedPlaylist = expander.addTracks(r.getStringArray(playlistFilesResId), r.getStringArray(playlistTitlesResId), r.getStringArray(playlistDescriptionsResId), r.getStringArray(playlistTypesResId)).build();
              }
            }
          }

          // Cancellation is checked before the result, so a playlist built just before a cancel is
          // dropped.
          if(expander != null && expander.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if(expandedPlaylist != null){
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the base playlist; broadcastExpanded then replaces the current
            // playlist with the expanded one.
            AudioService.onPlaylistExpanded(basePlaylist);
            broadcastExpanded(expandedPlaylist);

            // The save runs after the expanded broadcast, so receivers see EXPANDED first and then
            // SAVED or an error.
            if(saveAfterExpanding)
              savePlaylist(expandedPlaylist, playlistFilename);
          }
          else{
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        else{
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action)){
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever the current playlist is at this moment.
        Playlist itemList = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(itemList, filename);
      }
      else if(ACTION_CANCEL.equals(action)){
        /* Cancellation is handled in onStartCommand. */
      }
    }
  }

  /**
   * Returns the playlist only when the load finished without being cancelled or failing, and
   * within the age limit; otherwise it returns null and the status says why.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeInMsc){
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if(loader != null){

      try{
        // The time is taken before loading, so age is measured from when the request started.
        long loadTime = System.currentTimeMillis();
        loader.load(this, playlistFilename);

        if(!loader.isCancelled() && !loader.isFailed()){
          // Age is the request time minus the stored timestamp. With loadTime 10,000, timestamp
          // 4,000 and a limit of 5,000, the age is 6,000, which exceeds the limit, so the status
          // becomes STALE. A negative age is stale too, and a limit of 0 accepts any age.
          long age = loadTime - loader.timestamp;

          /* If there's a maximum age specified, then check this is fulfilled. */
          if(maxAgeInMsc > 0L && (age < 0L || age > maxAgeInMsc)){
            setStatus(PlaylistStatus.STALE);
          }
          else{
            // Only a fresh load notifies AudioService; the static current playlist is set later,
            // in broadcastLoaded.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch(FileNotFoundException e){
        // This catch comes first because FileNotFoundException is a subclass of IOException; a
        // missing file gives NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e){
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * On success it sets SAVED, broadcasts and returns early. A null playlist, a null or empty
   * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename){
    if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)){
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving, which is why onDestroy skips cancelling it while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader == null)
        return;

      try{
        loader.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(playlistFilename);
        return;
      }
      catch(IOException e){
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * Set the current status and store it in a preference, for querying.
   */
  private void setStatus(PlaylistStatus newStatus){
    // Status is kept in memory for the EXTRA_STATUS of broadcasts, and in preferences for the
    // static queries.
    status = newStatus;
    persistStatus("STATUS", newStatus);
  }

  /**
   * Store specified status in a preference, for querying.
   */
  private void persistStatus(String key, PlaylistStatus value){
    // This preference file name must match the one in getStatus, or queries will not see the
    // written status.
    SharedPreferences prefs = getSharedPreferences("com.appdev.lagubarat.terpopuleroffline.Audio544805.PlaylistManager", MODE_PRIVATE);

    if(prefs != null){
      SharedPreferences.Editor editor = prefs.edit();

      if(editor != null){
        editor.putString(key, value.name());
        // commit blocks until the write finishes; this runs on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted value, so a status such as LOADING remains after the service stops until a
   * later setStatus replaces it.
   */
  static PlaylistStatus getStatus(ContextWrapper context){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.appdev.lagubarat.terpopuleroffline.Audio544805.PlaylistManager", MODE_PRIVATE);

    // With no stored STATUS the result is UNKNOWN. Values written by persistStatus come from
    // name(), so valueOf maps them back.
    return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
  }

  /**
   * Query whether playlist is currently (flagged as) being expanded.
   */
  static boolean isExpanding(ContextWrapper context){
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Query whether playlist is currently (flagged as) being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Query whether playlist is currently (flagged as) being saved or expanded.
   */
  static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String playlistFilename){
    Intent i = new Intent(ACTION_LOAD, null, context, Audio544805_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, playlistFilename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return i;
  }

  private void broadcastLoaded(String playlistFilename, Playlist playlist){
    if(playlist != null){
      Intent i = new Intent();
      i.setAction(ACTION_PLAYLIST_LOADED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist is set before sending, so a receiver can read it through
      // getCurrentPlaylist when the broadcast arrives.
      currentPlaylist = playlist;
      i.putExtra(EXTRA_FILENAME, playlistFilename);
      i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(i);
    }
  }

  private void broadcastNotLoaded(String playlistFilename){
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
    i.putExtra(EXTRA_STATUS, status.name());
    i.putExtra(EXTRA_FILENAME, playlistFilename);

    broadcaster.sendBroadcast(i);
  }

  private void broadcastExpanded(Playlist playlist){
    if(playlist != null){
      Intent i = new Intent();
      i.setAction(ACTION_PLAYLIST_EXPANDED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(i);
    }
  }

  private void broadcastSaved(String playlistFilename){
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, playlistFilename);

    broadcaster.sendBroadcast(i);
  }

  private void broadcastError(String playlistFilename, String playlistId){
    Intent i = new Intent();
    i.setAction(ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The in-memory status tells which stage failed or was cancelled; the filename and id are
    // added only when they are not null.
    i.putExtra(EXTRA_STATUS, status.name());

    if(playlistFilename != null)
      i.putExtra(EXTRA_FILENAME, playlistFilename);

    if(playlistId != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcaster.sendBroadcast(i);
  }

  /**
   * Shared prefix of the action and broadcast strings above, so callers can match them by prefix.
   */
  public static String getActionPrefix(){
    return "com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.";
  }
}
