/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. A load reads a named file through PlaylistLoader and can
 * reject it as stale by its timestamp. An expand adds tracks from four string-array resources to
 * the current playlist through PlaylistExpander. A save writes the current playlist to a file.
 * Each status change is kept in a field and written to private shared preferences, so other
 * components can query it through the static read methods, and a cancel intent is acted on at once
 * on the main thread.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.valterio.lagubarat.terpopuleroffline.Playlist.PlaylistExpander;
import com.valterio.lagubarat.terpopuleroffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.valterio.lagubarat.terpopuleroffline.PlaylistStatus.*;

/**
 * IntentService queues incoming intents and passes them to onHandleIntent one by one on a single
 * worker thread, so a load, expand and save never overlap within one instance.
 */
public class Audio624207_PlaylistManager extends IntentService {

    /**
     * Both saveStatus and the static readStatus open this preferences file, so renaming it makes
     * any status already stored unreadable.
     */
    private static final String PREFS_NAME = "com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager";
    private static final String PREFS_KEY_PREFIX = "";
    private static final String PREFS_KEY_STATUS = PREFS_KEY_PREFIX + "STATUS";

    /**
     * Starts as UNKNOWN and is written by the worker; volatile because onDestroy and
     * onStartCommand run on the main thread while the worker may be changing it.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker; once true it stays true
     * for the life of this service instance.
     */
    private volatile boolean cancelled;

    // set when a long operation is loading or saving a playlist
    private volatile PlaylistLoader loader;
    // set when a long operation is expanding a playlist
    private volatile PlaylistExpander expander;

    /**
     * Shared by everything in the process: a successful load or expand replaces it, and both
     * expand and save take it as input, so an expand before any load fails with ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio624207_PlaylistManager() {
        super(Audio624207_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's own process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished work, but let a running save complete
        if ((status != SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is busy with a long load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final Context ctx = this;
            if (ACTION_LOAD.equals(action)) {
                String fn;
                Playlist p;
                // LOADING is stored before the filename is checked, so a query made during the
                // load sees it.
                setStatus(LOADING);
                fn = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported with ERROR_LOADING before any loader is
                // created.
                if ((fn == null) || "".equals(fn)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fn, null);
                    return;
                }
                p = loadPlaylist(fn, maxAgeMillis);
                // Cancellation from any of the three sources overrides the result: even a playlist
                // that was built is neither broadcast nor made current.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(fn, null);
                } else {
                    if (p != null) {
                        // broadcast playlist loaded
                        if (p != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(p);
                            response.putExtra(EXTRA_FILENAME, fn);
                            response.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(response);
                        } // end if (p != null){...
                    } else {
                        // broadcast playlist not loaded
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING as
                        // set in loadPlaylist, or still LOADING when the loader failed without
                        // throwing.
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, fn);
                        broadcastManager.sendBroadcast(response);
                    }
                } // end if cancelled...
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // The static field is copied once so the whole expand works on the same playlist.
                final Playlist current = currentPlaylist;
                if ((current != null)) {
                    String id = current.id;
                    // Each of the four ids defaults to 0 when the extra is missing; all four must
                    // name string-array resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fn = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the save flag true and no filename, fn is null, so
                    // !"".equals(null) is true and savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist p = null;
                    // A cancel that arrived earlier aborts before any resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources r = ctx.getResources();
                        if (r != null) {
                            // The expander is kept in a field so that a cancel intent or onDestroy
                            // can reach it while addTracks runs.
                            expander = new PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] trackTypes = r.getStringArray(typeResId);
                                // The expanded playlist inherits the current one's folder,
                                // description, genre, artist and image; only its tracks come from
                                // the resource arrays.
                                expander.context = this;
                                expander.folder = current.folder;
                                expander.description = current.description;
                                expander.genre = current.genre;
                                expander.artist = current.artist;
                                expander.image = current.image;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            } // end if expander != null...
                        } else {
                            p = null;
                        } // end if (r != null){...
                    }
                    // A cancel that arrives during expansion discards the built playlist, even
                    // when build succeeded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expanding, while p
                        // becomes the current playlist just below.
                        AudioService.onPlaylistExpanded(current);
                        if (p != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            response.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        if (saveAfterExpanding) {
                            // Saving changes the stored status from EXPANDED to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(p, fn);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    //==============================================================================================
    // P R I V A T E    M E T H O D S
    //==============================================================================================

    private Playlist loadPlaylist(final String source, final long maxAgeMillis) {
        // The loader is kept in a field so that a cancel intent or onDestroy can flag it while
        // load runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            Playlist p = null;
            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, source);
                // If the loader was cancelled or failed without throwing, p stays null and the
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: now 1000, timestamp 400 gives an age of 600. With a max age of
                    // 500 the playlist is STALE.
                    final long ageMillis = now - loader.timestamp;
                    // a positive max age rejects playlists older than it (or dated in the future)
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(STALE);
                    } else {
                        // FRESH is set and AudioService is notified here, before onHandleIntent
                        // sends the loaded broadcast.
                        p = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
            return p;
        }
        return null;
    }

    private void savePlaylist(final Playlist p, final String fn) {
        // Invalid input falls through to the shared error reporting at the end.
        if ((p == null) || (fn == null) || "".equals(fn)) {
            // handled below
        } else {
            setStatus(SAVING);
            // This replaces the loader field; onDestroy's SAVING check is what keeps it from being
            // cancelled.
            loader = new PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fn);
                setStatus(SAVED);
                broadcastSaved(fn);
                // Returning here is what skips the error reporting that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws, so the error broadcast carries the
        // filename whenever there is one.
        setStatus(ERROR_SAVING);
        broadcastError(fn, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preference write, so broadcastError, called right after,
        // reports the new status.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made just after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key, as before any operation has run, gives UNKNOWN.
        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            // valueOf throws for an unknown name; saveStatus only ever stores PlaylistStatus
            // names.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Status queries read the stored value, not the field, so they work from any component without
     * a reference to this service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == SAVING) || (status == EXPANDING);
    }

    //==============================================================================================
    // I N T E N T    B U I L D E R S
    //==============================================================================================

    static Intent createLoadIntent(final Context c, final String fn) {
        // An explicit intent aimed at this service; the max age of 0 means the loaded file is
        // never rejected as stale.
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio624207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fn);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //==============================================================================================
    // B R O A D C A S T    H E L P E R S
    //==============================================================================================

    private void broadcastSaved(final String fn) {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * The current status is always included, so receivers can tell cancellation from other
     * failures; the filename and id are added only when known.
     */
    private void broadcastError(final String fn, final String id) {
        Intent r = new Intent();
        r.setAction(BROADCAST_ERROR);
        r.addCategory(Intent.CATEGORY_DEFAULT);
        r.putExtra(EXTRA_STATUS, this.status.name());
        if (fn != null) {
            r.putExtra(EXTRA_FILENAME, fn);
        }
        if (id != null) {
            r.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(r);
    }


    //==============================================================================================
    // C O N S T A N T S    A N D    E N U M S
    //==============================================================================================

    private static final String ACTION_PREFIX = "com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.";

    /**
     * Action and broadcast names all begin with this prefix, so receivers can build their intent
     * filters from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // intent extras
    private static final String EXTRA_FILENAME = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // result
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.PLAYLIST_ID"; // id of p
    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
