/*
 * Runs a playlist screen for bundled and remote audio tracks. It builds or loads a playlist, shows
 * it in a RecyclerView, and drives AudioService by sending it play, pause, stop, previous and next
 * intents. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop undoes all of these, and the receivers feed playback state, ringtone results
 * and playlist-manager results back into the UI. Expandable playlists are loaded, expanded and
 * saved through Audio624193_PlaylistManager, which passes each Playlist back through a static
 * holder that the PLAYLIST_LOADED and PLAYLIST_EXPANDED branches read. Shuffle and repeat choices
 * persist in SharedPreferences. Track context menus lead to ringtone setting behind two permission
 * flows, sharing, cache actions and a metadata dialog, while CacheSyncTask reconciles cache states
 * in the background once the cache service connects.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio624193 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {
   /**
    * Request code for the system write-settings screen. onActivityResult matches it to resume a
    * pending ringtone request, and it stays apart from the ringtone group ids 1 to 3, which double
    * as runtime-permission request codes.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * Ids for the managed dialogs. Showing DIALOG_SHOW_PROGRESS starts the metadata lookup in
    * onPrepareDialog, and DIALOG_TRACK_INFO then displays the result.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_SHOW_PROGRESS = 3;

   /**
    * Context menu group ids; the item id carries the track position. The first three also serve as
    * permission request codes in requestRingtoneSet and onRequestPermissionsResult, so they must
    * stay distinct from WRITE_SETTINGS_REQUEST.
    */
   private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
   private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_INFO = 6;
   /**
    * The caching groups 11 to 19 are decoded in onContextItemSelected, but onTrackContextMenu adds
    * only the info, ringtone, notification, alarm and share groups.
    */
   private static final int CONTEXT_GROUP_CACHING_NONE = 11;
   private static final int CONTEXT_GROUP_CACHING_QUEUED = 12;
   private static final int CONTEXT_GROUP_CACHING_CACHING = 13;
   private static final int CONTEXT_GROUP_CACHING_DOWNLOADED = 14;
   private static final int CONTEXT_GROUP_CACHING_PLAYING = 15;
   private static final int CONTEXT_GROUP_CACHING_PAUSED = 16;
   private static final int CONTEXT_GROUP_CACHING_STOPPED = 17;
   private static final int CONTEXT_GROUP_CACHING_NOT_COMPLETE = 18;
   private static final int CONTEXT_GROUP_CACHING_CACHED = 19;

   private static boolean firstRun = true;
   /**
    * Static, so every instance shares one checker; isParentReachable asks it about the parent
    * named "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private int swatchColor;
   private String statusText;
   /**
    * Taken from the binder in onServiceConnected and nulled in onDestroy. Callers guard it with
    * null checks or through isCurrentPlaylistPlaying.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds bindService's return value or the connection flag; onStop unbinds the cache service
    * only while it is true.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Started on each cache-service connection and cancelled in onStop, before the services are
    * unbound.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;

   /**
    * Contents of the track info dialog. onSaveInstanceState saves them and onCreate restores them,
    * so onPrepareDialog can refill a dialog rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata is being fetched. A value restored in onCreate counts as an open info
    * dialog, which switches the playlist load to a max age of 0 instead of one day.
    */
   AudioItem infoItem;
   MetadataTask infoTask;
   /**
    * isNotLastBadUrl compares against it; a live stream whose uri equals it skips the HTTP lookup.
    * The volatile keyword makes a write from another thread visible here.
    */
   volatile String lastBadUrl;

   /**
    * True when the track resources can be expanded by the playlist manager. It decides whether
    * onRestart and onStop load, expand or save the playlist.
    */
   private boolean playlistExpandable;
   private boolean autoPlayFirst;
   private boolean retainedForConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private MenuItem refreshMenuItem;
   /**
    * startProgressOnReady remembers a refresh-spinner request made before the refresh menu item
    * exists. refreshNeeded decides whether that item is kept in the options menu at all.
    */
   private boolean startProgressOnReady;
   private boolean refreshNeeded;
   /**
    * Set while the info dialog is meant to be visible; both ways of closing the dialog clear it.
    */
   boolean showingTrackInfo;

   /**
    * The playlist this screen shows. A finished load or expand replaces it from the manager's
    * static holder, and play actions hand it to the service.
    */
   private Playlist currentPlaylist;
   private CacheLoadTask cacheLoadTask;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means not yet resolved; onCreate fills it from AppDefaults for the share fallback text.
    */
   int appNameResId = -1;

   /**
    * Ringtone request waiting on a permission or on the settings screen; -1 means none. Every end
    * of the flow resets both values, whether access was granted or not.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;

   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;

   /**
    * applyColors replaces these when the toolbar theme or a swatch supplies a color. Each icon and
    * text in the control bar then takes one of the two.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * bindRequested stops onStart from binding a second time while the first connection is still
    * pending. onStop unbinds if either flag is set and then resets both.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Blink phase of the current-time label; each blinker tick flips it.
    */
   private boolean blinkVisible = false;

   private final Handler handler = new Handler();

   private int displayRotation = -1;
   /**
    * Track index from the AutoPlayTrack extra, or -1 for none. It is played once, either when the
    * service connects or when updateList runs with the service bound, and then reset.
    */
   private int autoPlayTrack = -1;

   /**
    * On connect, reconciles the screen's playlist with the service's, redraws the control bar and
    * runs any pending auto-play.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // Casts the binder to ServiceBinder and takes the service from its serviceReference; the
         // later steps check audioService for null.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;

         refreshPlaybackUi();
         isProgressLoggingEnabled();

         // A service that is paused on this playlist makes the time label start blinking.
         if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
         }

         if (currentPlaylist != null && audioService != null) {
            // A non-empty service playlist that matches this one is adopted, so screen and service
            // share one instance with the same index and order. A null or empty service playlist
            // receives ours instead. A non-empty one that does not match is left alone.
            Playlist listToPlay = audioService.getPlaylist();
            if (listToPlay != null && listToPlay.size() != 0) {
               if (currentPlaylist.matches(listToPlay)) {
                  currentPlaylist = listToPlay;
                  audioService.startPosition = 0;
                  // isCacheSyncEnabled returns false, so auto-resume is switched off here.
                  audioService.setAutoResume(isCacheSyncEnabled());
                  isCacheSyncEnabled();

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(listToPlay);
                  }
               }
            }
            else {
               audioService.setPlaylist(currentPlaylist);
               audioService.startPosition = 0;
               audioService.setAutoResume(isCacheSyncEnabled());
            }
            isCacheSyncEnabled();

            // An explicit track from the intent wins over autoPlayFirst. Both are consumed, so a
            // later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         // Redraws the shuffle and repeat icons for the saved modes.
         updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;

         // mergeAndDelete runs on the shared cache file name before this screen's own cache file
         // is selected.
         audioCacheService.mergeAndDelete("audio_cache.dat");
         audioCacheService.selectCache("Audio624193_cache.dat");
         isCacheSyncEnabled();

         // Each cache connection starts a fresh reconciliation task. It reads this activity's
         // fields from a background thread.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio624193.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // The cache load task is dropped together with the binding.
         cacheBound = false;
         cacheLoadTask = null;
         isCacheSyncEnabled();
      }
   };

   // Toggles the current time view on and off while playback is paused.
   private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
      @Override
      public final void run() {
         // Until currentTimeView is cached, a tick does nothing and the phase stays unchanged.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second and reposts itself only while the service is playing. It
    * stops once isPlaying turns false or seekBar is null, and onStop nulls seekBar.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(formatTime(position));
               }
               else {
                  // A position of -1 still goes to the seek bar, which clamps it to 0, and the
                  // label shows 0:00.
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(Audio624193.this.progressRunnable, 1000L);
               }
               return;
            }
            isProgressLoggingEnabled();
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      // Passes this activity and the parent name "material" to the shared checker.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio624193_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio624193_activity_title);

      // The control bar comes from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root
      // with the id from its own layout. If inflation yields null, the stub is hidden.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because setPlayPauseVisible swaps them; the other
      // buttons need only a click listener.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Adapter updates do not change the list's own size, so RecyclerView can skip relayout of
      // its bounds.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameResId == -1) {
         appNameResId = AppDefaults.getDefaultResourceId(this);
      }

      // True when the info dialog was open or a lookup was pending at save time. It selects a max
      // age of 0 rather than one day for the playlist load below.
      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");

         infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (infoItem != null) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Putting the saved title back shows it before the service connects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 when the extra is absent, meaning no auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = false;

      // When the manager is idle, an expandable playlist is loaded from its saved file, normally
      // with a one-day max age. Otherwise the playlist is built at once from the bundled resource
      // arrays in folder Audio624193/playlist_4, with the saved modes and the class name as its
      // id.
      if (!Audio624193_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio624193_track_types, R.array.Audio624193_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio624193/playlist_4";
            Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio624193_track_files, R.array.Audio624193_track_titles, R.array.Audio624193_track_descriptions, R.array.Audio624193_track_types);
            filledExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
            filledExpander.order = getShuffleMode();
            filledExpander.repeatMode = getRepeatMode();
            filledExpander.id = getClass().getName();

            currentPlaylist = filledExpander.build();
            updateList();
         }
      }
      else {
         // While a manager job runs, a fresh start only computes the expandable flags, and a
         // restart keeps the restored ones. An expansion in progress requests the spinner; the
         // receiver picks up the result.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio624193_track_types, R.array.Audio624193_track_files);
         }

         if (Audio624193_PlaylistManager.isExpanding(this)) {
            startRefresh();
         }
      }

      // Hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 tells applyColors to take the primary color from the toolbar theme.
      applyColors(-1);
   }

   /**
    * Colors the control bar. Play, pause, previous, next, the title and both times get the primary
    * color, and shuffle and repeat get the secondary one, which the toolbar theme derives from the
    * primary. A swatchColor of -1 reads the primary text color from the toolbar theme, and a theme
    * attribute resolving to 0 keeps the previous color.
    */
   private void applyColors(int swatchColor) {
      if (swatchColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeContext(this, toolbarTheme));
         }
      }
      else {
         primaryColor = swatchColor;
      }

      secondaryColor = primaryColor;

      int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeContext(this, toolbarTheme), primaryColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(primaryColor);
      }

      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(primaryColor);
      }

      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(primaryColor);
      }
   }

   /**
    * A swatch other than -1 becomes the control bar background. The title color then drives
    * applyColors, so a titleColor of -1 falls back to the theme's text color.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
      if (swatchColor != -1) {
         this.swatchColor = swatchColor;

         LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.swatchColor);
         }
      }

      applyColors(titleColor);
   }

   /**
    * Lower-cases the literal prefix, giving "audio_event".
    */
   private static String getEventKey() {
      return ("Audio".toLowerCase() + "_event");
   }

   @Override
   public void onStart() {
      super.onStart();

      // Reads the player type preference again on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // The START intent carries player type 0, and BIND_AUTO_CREATE creates the service if needed
      // and keeps it alive while bound.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         // Takes bindService's return value, so a failed bind leaves cacheBound false and onStop
         // skips the unbind.
         cacheBound = bindService(new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }

      // Receivers are registered only with the local broadcast manager, so only
      // LocalBroadcastManager sends in this process reach them. Each is created once per start and
      // released in onStop.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Redraws with whatever service reference remains; onServiceConnected redraws again once the
      // binding completes.
      refreshPlaybackUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // On return from the background, an expandable playlist follows the manager's last status.
      // EXPANDED triggers a fresh expansion, and SAVED reloads the saved file with a one-day max
      // age.
      if (playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus playlistStatus = Audio624193_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onPause() {
      super.onPause();

      // Records the first fully visible row, the player state and the current track in the
      // activity's own preferences; updateList scrolls back to that row.
      saveListPosition();

      retainedForConfig = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();

      // Saves an expandable playlist unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio624193_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Cancelled before the unbinds below, since the task reads audioCacheService and
      // audioService through this activity.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds even when the bind was only requested, because the connection was already
      // registered with bindService.
      if (serviceBound || bindRequested) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Nulling seekBar stops progressRunnable from reposting. Nulling trackTitleView makes the
      // next refreshPlaybackUi rewrite the title.
      trackTitleView = null;

      seekBar = null;

      stopRefresh();
   }

   @Override
   public void onDestroy() {
      // cancel(true) may interrupt a lookup still running; the item and service reference are then
      // dropped.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      infoItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is kept across a configuration change; onPause clears the mark
      // again.
      retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (infoItem != null) {
         outState.putParcelable("GettingTrackInfo", infoItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read only while the dialog is shown and its view exists. Otherwise
      // the key is left out, and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollviewView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollviewView != null) {
            trackInfoScrollY = scrollviewView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Seeds the manager's static playlist with an expander that has this screen's folder, modes and
    * id but no tracks. It then asks the manager service to expand the track resource arrays into
    * it and save the result as Audio624193_playlist.json. The PLAYLIST_EXPANDED branch takes the
    * result and stops the spinner started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624193_PlaylistManager.class);

      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.folder = "Audio624193/playlist_4";
      playlistExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
      playlistExpander.order = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.id = getClass().getName();

      Audio624193_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624193_track_files);
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624193_track_titles);
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624193_track_descriptions);
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624193_track_types);
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio624193_playlist.json");
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      startRefresh();
   }

   private void updateList() {
      // Nothing can be shown before onCreate has found the list.
      if (recyclerView == null) {
         return;
      }

      // The first call creates the adapter with this activity as click and context listener; later
      // calls swap the playlist into the existing adapter.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio624193));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
         }
      }

      restoreListPosition();

      // With the service known, a pending track, or else track 0 when autoPlayFirst is set, starts
      // only if the service is stopped, or is paused on a different playlist. A track already
      // playing is not interrupted, and a service paused on this same playlist starts nothing.
      if (currentPlaylist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean equalPlaylists = currentPlaylist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
               playTrack(autoPlayTrack);
            }
            // Consumed whether or not playback was started.
            autoPlayTrack = -1;
         }
         else if (autoPlayFirst) {
            boolean equalPlaylists = currentPlaylist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
               playTrack(0);
            }
         }
         else {
            return;
         }

         autoPlayFirst = false;
      }
   }

   @Override
   public final void onPlaylistItemClick(int position) {
      // RecyclerView's NO_POSITION of -1 and any other negative position are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio624193");
   }

   /**
    * Marks the index current, hands the playlist to the service and sends a play intent with the
    * track index. Nothing is sent when the adapter has no item there or the service reference is
    * null, though the index has already been set. Without a binding, it binds with the same
    * intent, and the redraw waits for onServiceConnected.
    */
   private void playTrack(int position) {
      if (currentPlaylist != null) {
         currentPlaylist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(currentPlaylist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", position);

         startService(intent);

         // Forces refreshPlaybackUi to write the new track's title.
         trackTitleView = null;

         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private SharedPreferences getPrefs() {
      // Shared file holding REPEAT_MODE and PLAYLIST_MODE. The list position goes instead to the
      // activity's own getPreferences file.
      return (getSharedPreferences("com.example.lagubarat.terpopuleroffline.AudioActivity", MODE_PRIVATE));
   }

   /**
    * Applies the mode to the service and to the screen playlist, redraws the icon and commits it
    * synchronously, so getRepeatMode reads it back at once. A null or empty message shows no
    * toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (currentPlaylist != null) {
         currentPlaylist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The screen playlist is shuffled first. The service's playlist is reshuffled only when
    * sharesOrderWith(currentPlaylist) reports false, or when the screen has no playlist. Switching
    * to SEQUENTIAL only sets the order field.
    */
   private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
      if (currentPlaylist != null) {
         currentPlaylist.order = shuffleMode;
         if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
            currentPlaylist.shuffle();
         }
      }
      // The rows show the new order.
      if (recyclerView != null && recyclerView.getAdapter() != null) {
         recyclerView.getAdapter().notifyDataSetChanged();
      }
      Playlist playlist;
      if (audioService != null) {
         playlist = audioService.getPlaylist();
      }
      else {
         playlist = null;
      }
      if (playlist != null) {
         playlist.order = shuffleMode;
         if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
            boolean needsShuffle = (currentPlaylist != null ? !playlist.sharesOrderWith(currentPlaylist) : true);
            if (needsShuffle) {
               playlist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The stored preference wins. The fallbacks to the playlist, the service and OFF are reached
    * only when getPrefs returns null, because getSavedRepeatMode otherwise defaults to OFF's name.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if (repeatMode == null) {
         if (currentPlaylist != null) {
            repeatMode = currentPlaylist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return (repeatMode);
   }

   private Playlist.PlaylistOrder getShuffleMode() {
      // Same rule as getRepeatMode: with preferences available, the stored value or SEQUENTIAL is
      // returned, and the other fallbacks are not reached.
      Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
      if (shuffleMode == null) {
         if (currentPlaylist != null) {
            shuffleMode = currentPlaylist.order;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
         }
      }
      return (shuffleMode);
   }

   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         // The stored string must be a RepeatMode name; valueOf throws IllegalArgumentException
         // for any other.
         repeatMode = Playlist.RepeatMode.valueOf(str);
      }

      return (repeatMode);
   }

   private Playlist.PlaylistOrder getSavedShuffleMode() {
      Playlist.PlaylistOrder shuffleMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String str = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
         // Likewise, an unknown stored name makes valueOf throw.
         shuffleMode = Playlist.PlaylistOrder.valueOf(str);
      }

      return (shuffleMode);
   }

   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Row 0 when no position has been saved yet.
         int pos = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
         }
      }
   }

   private void saveListPosition() {
      // Save current position in list.
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example an empty list or a row taller than the
         // screen; row 0 is stored then.
         if (position == -1) {
            position = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);

               if (currentPlaylist != null) {
                  // The player state and current index are stored with the row under playerState
                  // and currentTrack.
                  editor.putString("playerState", currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Pins the share item as an always-visible action with its icon; otherwise the item is
      // removed.
      if (shareMenuEnabled) {
         MenuItem shareMenu = menu.findItem(R.id.share);
         if (shareMenu != null) {
            shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenu != null) {
               shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only when refreshNeeded. A spinner requested before the menu
      // existed starts now.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressOnReady) {
            startRefresh();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, true));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Runs each time the menu opens. Any order other than SEQUENTIAL checks "shuffle on", and
      // any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int shuffleMenu;
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
               shuffleMenu = R.id.shuffle_mode_off;
            }
            else {
               shuffleMenu = R.id.shuffle_mode_on;
            }
            MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenu);
            if (shuffleMenuItem != null) {
               shuffleMenuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int repeatMenu;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  repeatMenu = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatMenu = R.id.repeat_mode_all;
                  break;
               default:
                  repeatMenu = R.id.repeat_mode_off;
                  break;
            }

            MenuItem repeatMenuItem = subMenu.findItem(repeatMenu);
            if (repeatMenuItem != null) {
               repeatMenuItem.setChecked(true);
            }
         }
      }

      return (super.onPrepareOptionsMenu(menu));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         // This item only shows the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // Stores the scroll row first so the rebuilt list returns to it, then expands from the
            // resources.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio624193");
            handled = true;
            break;
         // Without a loaded playlist, repeat choices leave handled false and go on to the base
         // class.
         case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         // Prefers the service's now-playing text, followed by the track uri after a space when
         // the track has a link. Without a service track, the screen's current item is used. An
         // empty message is replaced by listening_to with the app's display name.
         case R.id.share: {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem track = audioService.getCurrentItem();
               if (track != null && track.hasLink()) {
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message += track.uri;
               }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
               message = buildShareText(currentPlaylist.getCurrentItem());
            }

            String shareText = message.length() == 0 ? getString(R.string.listening_to, AppDefaults.getDisplayName(this, appNameResId)) : message;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
            break;
         }
         // Shuffle choices are applied but leave handled false, so the base class also receives
         // them.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         default:
            break;
      }

      return (handled || super.onOptionsItemSelected(item));
   }

   private boolean isCurrentPlaylistPlaying() {
      // Compares only the playlists; a paused or stopped service on a matching playlist also
      // yields true.
      return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.matches(audioService.getPlaylist())));
   }

   @Override
   public final void onTrackContextMenu(ContextMenu menu, int position) {
      // Each item's id is the track position and its group the action, which onContextItemSelected
      // decodes. The ringtone entry appears only when hasPhoneService is true.
      if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
         AudioItem audioItem = currentPlaylist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      // An item id of -1 belongs to no track row and goes to the base class.
      if (index == -1) {
         return (super.onContextItemSelected(item));
      }

      int groupId = item.getGroupId();
      // Stores the item and opens the progress dialog, whose onPrepareDialog starts the lookup.
      if (groupId == CONTEXT_GROUP_INFO) {
         if (currentPlaylist != null) {
            AudioItem selectedItem = currentPlaylist.getItem(index);
            if (selectedItem != null) {
               infoItem = selectedItem;
               showDialog(DIALOG_SHOW_PROGRESS);
            }
         }

         return (true);
      }

      switch (groupId) {
         case CONTEXT_GROUP_SET_RINGTONE:
            if (ringtoneEnabled) {
               // Setting a sound needs write-settings access first (canWriteSettings), then
               // storage permission inside requestRingtoneSet.
               if (canWriteSettings()) {
                  requestRingtoneSet(CONTEXT_GROUP_SET_RINGTONE, index);
               }
               else {
                  requestWriteSettings(CONTEXT_GROUP_SET_RINGTONE, index);
               }
            }
            break;
         case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestRingtoneSet(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, index);
               }
               else {
                  requestWriteSettings(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, index);
               }
            }
            break;
         case CONTEXT_GROUP_SET_ALARM_SOUND:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestRingtoneSet(CONTEXT_GROUP_SET_ALARM_SOUND, index);
               }
               else {
                  requestWriteSettings(CONTEXT_GROUP_SET_ALARM_SOUND, index);
               }
            }
            break;
         case CONTEXT_GROUP_SHARE:
            if (shareEnabled) {
               Intent shareIntent = null;
               if (currentPlaylist != null) {
                  AudioItem selectedItem = currentPlaylist.getItem(index);
                  if (selectedItem != null) {
                     String message = buildShareText(selectedItem);
                     String shareText = message.length() == 0 ? getString(R.string.listening_to, AppDefaults.getDisplayName(this, appNameResId)) : message;

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         case CONTEXT_GROUP_CACHING_NONE:
            if (currentPlaylist != null) {
               AudioItem selectedItem = currentPlaylist.getItem(index);
               // Only remote items that are not live streams are queued. With the cache service
               // bound, the download is enqueued directly; otherwise a DOWNLOAD intent with
               // AUTOPLAY extras starts the service. Either way, a PendingIntent plays the track
               // once it completes.
               if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                  // Fresh request codes matter because PendingIntents whose intents differ only in
                  // extras are otherwise shared, and flag 0 would keep the first track's extras.
                  int requestCode = UniqueIds.next();
                  Playlist playlist = currentPlaylist;
                  String title = selectedItem.title;
                  Intent playIntent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX", Audio624193_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TITLE", title);
                  }
                  // The play intent also carries a PendingIntent for the manager's load intent on
                  // Audio624193_playlist.json.
                  Intent loadIntent = Audio624193_PlaylistManager.createLoadIntent(this, "Audio624193_playlist.json");
                  playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                     }
                     getEventKey();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Audio", "Play", "Audio624193");
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case CONTEXT_GROUP_CACHING_QUEUED:
            if (currentPlaylist != null) {
               AudioItem selectedItem = currentPlaylist.getItem(index);
               // Starts a queued download now, without auto-play.
               if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(selectedItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         case CONTEXT_GROUP_CACHING_CACHING:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (currentPlaylist != null && audioCacheService != null) {
               AudioItem selectedItem = currentPlaylist.getItem(index);
               if (selectedItem != null) {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         case CONTEXT_GROUP_CACHING_DOWNLOADED:
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio624193");
            break;
         case CONTEXT_GROUP_CACHING_PLAYING:
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio624193");
            break;
         case CONTEXT_GROUP_CACHING_PAUSED:
            // Acts only when the index is the current track of a service playlist that matches
            // this one.
            if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case CONTEXT_GROUP_CACHING_STOPPED:
            if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         // Resets stored progress to 0. For the current track of a matching playlist it also seeks
         // to the start. Rows redraw only when something changed.
         case CONTEXT_GROUP_CACHING_NOT_COMPLETE:
            if (audioService != null && currentPlaylist != null) {
               boolean changed = false;
               if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case CONTEXT_GROUP_CACHING_CACHED:
            // Deletes through the bound service, or else through a DELETE intent.
            if (currentPlaylist != null) {
               AudioItem selectedItem = currentPlaylist.getItem(index);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(selectedItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", selectedItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return (super.onContextItemSelected(item));
      }

      // Every handled group reports true, even when a guard skipped the action.
      return (true);
   }

   /**
    * Records the request. Without storage permission it asks for WRITE_EXTERNAL_STORAGE, showing
    * an explanation first when the system suggests one, and the pending values survive until
    * onRequestPermissionsResult. With permission it sets the sound at once; for example, group 2
    * on track 5 calls setRingtone(5, TYPE_NOTIFICATION).
    */
   private void requestRingtoneSet(int ringtoneType, int trackIndex) {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The pending type doubles as the request code, which
                        // onRequestPermissionsResult switches on.
                        ActivityCompat.requestPermissions(Audio624193.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request), buttonClickListener, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
            return;
         }
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         return;
      }

      switch (ringtoneType) {
         case CONTEXT_GROUP_SET_RINGTONE:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case CONTEXT_GROUP_SET_ALARM_SOUND:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   private void showPermissionDialog(String explanation, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener that tells them apart by which; a back press or outside
      // touch goes to the cancel listener.
      new AlertDialog.Builder(this)
         .setMessage(explanation)
         .setPositiveButton(android.R.string.ok, buttonClickListener)
         .setNegativeButton(android.R.string.cancel, buttonClickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only the first grant result is checked, since one permission was requested. Empty results,
      // as on an interrupted request, count as denial. The pending values are cleared in every
      // case.
      switch (requestCode) {
         case CONTEXT_GROUP_SET_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case CONTEXT_GROUP_SET_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * From the dialog's OK, opens the system write-settings page for this package. The answer
    * arrives in onActivityResult under WRITE_SETTINGS_REQUEST, which re-enters requestRingtoneSet.
    */
   private void requestWriteSettings(int ringtoneType, int trackIndex) {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
               }
               default: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request), buttonClickListener, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      boolean result = true;
      // Settings.System.canWrite exists from API 23 on. Earlier versions have no such gate, so the
      // result stays true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return (result);
   }

   /**
    * Clears the lookup state at once. Through the handler, on the UI thread, it swaps the progress
    * dialog for the info dialog, filled with stream stats and scrolled to the top.
    */
   private void onTrackInfoReady(final AudioItem item, final ListenerStats listenerStats) {
      infoTask = null;
      infoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_SHOW_PROGRESS);
               fillStreamTrackInfo(item, listenerStats);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNotLastBadUrl(item.uri);
            }
         });
      }
   }

   private boolean isNotLastBadUrl(String url) {
      // Also false for a null url, so a live item without a uri skips the HTTP lookup.
      boolean result = url != null && !url.equals(lastBadUrl);
      return (result);
   }

   // For the track-info callbacks (the lookup listener, the info callback and its fallback): the stream stats shown, the lookup ended, the new info shown from its top.
   void loadTrackInfo(AudioItem item, ListenerStats listenerStats) {
      refreshTrackInfoView();
      onTrackInfoReady(item, listenerStats);
   }

   void resetTrackInfo() {
      infoTask = null;
      infoItem = null;
   }

   void applyTrackInfoState() {
      trackInfoScrollY = 0;
   }

   // Drops the dialog an earlier track's info built, so that showDialog builds it anew from the fields.
   void refreshTrackInfoView() {
      removeDialog(DIALOG_TRACK_INFO);
   }

   private DialogInterface.OnClickListener trackInfoButtonClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
         // Either way of closing the dialog clears the flag, so onPrepareDialog skips filling and
         // a recreated screen does not treat the dialog as open.
         showingTrackInfo = false;
      }
   };
   private DialogInterface.OnCancelListener trackInfoCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
         showingTrackInfo = false;
      }
   };

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case DIALOG_TRACK_INFO: {
            // Replaced each time the dialog is created; onPrepareDialog and onSaveInstanceState
            // read from it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, trackInfoButtonClickListener)
               .setOnCancelListener(trackInfoCancelListener)
               .create();
            break;
         }
         case DIALOG_SHOW_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels a running lookup and discards the dialog, so the next
            // request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     infoItem = null;

                     removeDialog(DIALOG_SHOW_PROGRESS);
                  }
               }
            });
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return (dialog);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO: {
            // Does nothing unless the view exists and the dialog is meant to be shown.
            if (!showingTrackInfo || trackInfoView == null) {
               return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                  titleView.setText(getString(R.string.track_has_no_title));
               }
               else {
                  titleView.setText(trackInfoTitle);
               }
            }

            // Each optional section (artist, album, year, stream stats and description) shows its
            // heading, divider and text only for a non-empty value; otherwise all three are GONE.
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (labelView != null) {
                  labelView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (labelView != null) {
                  labelView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (labelView != null) {
                  labelView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (labelView != null) {
                  labelView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (labelView != null) {
                  labelView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (labelView != null) {
                  labelView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (labelView != null) {
                  labelView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (labelView != null) {
                  labelView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (labelView != null) {
                  labelView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll runs after layout has sized the new text. Here the
                     // saved offset is restored only when a description is shown.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (labelView != null) {
                  labelView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            break;
         }
         case DIALOG_SHOW_PROGRESS: {
            // Picks the lookup by item kind. Live streams query their uri over HTTP unless
            // isNotLastBadUrl rejects it, in which case empty stats show at once. Assets open a
            // descriptor under the playlist folder, and anything else goes to FileInfoTask with
            // the uri. Each path sets infoTask so a cancel can stop it.
            final AudioItem audioItem = infoItem;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  if (isNotLastBadUrl(audioItem.uri)) {
                     infoItem = audioItem;
                     HttpMetadataTask.DownloadListener pageReadyListener = new Audio624193_TrackLookupListener(this, audioItem);

                     HttpMetadataTask task = new HttpMetadataTask(pageReadyListener);
                     infoTask = task;
                     task.execute(new String[]{audioItem.uri});
                     return;
                  }
                  onTrackInfoReady(audioItem, ListenerStats.empty());
                  return;
               }

               infoItem = audioItem;
               InfoListener infoListener = new Audio624193_TrackInfoCallback(this, audioItem);

               if (audioItem.isAsset()) {
                  AssetMetadataTask task = new AssetMetadataTask(infoListener);
                  infoTask = task;
                  try {
                     String url = audioItem.uri;
                     // A lookup restored with the screen may come before the playlist is loaded again.
                     String recordFolder = currentPlaylist != null ? currentPlaylist.folder : "Audio624193/playlist_4";
                     // A folder "Audio624193/playlist_4" and a uri "a.mp3" give
                     // "Audio624193/playlist_4/a.mp3"; a null or empty folder leaves the uri as it
                     // is.
                     String path = recordFolder != null && !"".equals(recordFolder) ? recordFolder + "/" + url : url;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     return;
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     infoItem = null;

                     if (handler != null) {
                        handler.post(new Audio624193_TrackInfoFallbackRunnable(this, audioItem));
                     }
                     return;
                  }
               }

               FileInfoTask task = new FileInfoTask(infoListener);
               infoTask = task;
               task.execute(new String[]{audioItem.uri});
               return;
            }

            // With no item to look up, an error toast runnable is posted.
            if (handler != null) {
               handler.post(new Audio624193_ToastErrorRunnable(this));
            }
            break;
         }
         default:
            break;
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Success is judged by asking canWriteSettings again, not by resultCode. A pending request
      // then resumes with storage permission next.
      if (requestCode == WRITE_SETTINGS_REQUEST) {
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
               requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // Also true when TelephonyManager is unavailable; only a device reporting PHONE_TYPE_NONE
      // counts as having no phone.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
    * and a phone radio when the type is TYPE_RINGTONE. Each failure shows a toast and stops. On
    * success, SetRingtoneService receives the item, folder and type, and its result broadcasts go
    * to SetRingtoneReceiver.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (currentPlaylist != null) {
            AudioItem audioItem;
            if (currentPlaylist.isValidIndex(trackIndex)) {
               audioItem = currentPlaylist.getItem(trackIndex);
            }
            else {
               audioItem = null;
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
               intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private String getRingtoneLabel(int ringtoneType) {
      String label;
      // Other types throw. The only callers pass the three RingtoneManager constants.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return (label);
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Builds the title followed by whichever of album, artist and year are non-empty,
    * comma-separated in parentheses, then appends the uri after a space when the item has a link.
    * For example, title "Song", artist "X" and year "1999" with no album give "Song (X, 1999)".
    * Without a title the uri alone is used, and the result is always wrapped in listening_to.
    */
   private String buildShareText(AudioItem audioItem) {
      String message = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }
               title += ")";
            }

            if (audioItem.hasLink()) {
               message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            }
            else {
               message = title;
            }
         }
         else {
            String url = audioItem.uri;
            if ((url != null) && (url.length() > 0)) {
               message = audioItem.uri;
            }
         }
      }

      return (getString(R.string.listening_to, message));
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      int id = view.getId();
      // Plays the screen playlist from its current index, or 0 with no playlist. Only the service
      // reference is needed, not the binding flag.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
            intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio624193");
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service holds this playlist, previous and next go to it. Otherwise they only
         // move the screen playlist's current index and redraw the rows, without starting
         // playback.
         if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
         if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Expands the refresh item's action view as a spinner when the item exists; otherwise leaves
    * the request for onCreateOptionsMenu.
    */
   private void startRefresh() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressOnReady = false;
         return;
      }
      startProgressOnReady = true;
   }

   private void stopRefresh() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressOnReady = false;
   }

   /**
    * Redraws the control bar from the service. When the service holds this playlist, the seek bar
    * is enabled, its max set to the duration, the times and title updated, polling started while
    * playing, and a seek listener attached. Otherwise everything resets to 0:00 and the no_track
    * title, blinking stops and the rows redraw.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) && (isCurrentPlaylistPlaying())) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The service's text replaces the title only when no title view is cached, no
               // status is known, or the status is the no_track text; otherwise a message already
               // shown stays.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               // A duration of -1 shows 0:00 as the total.
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek, and only on this playlist; the label follows the thumb
                  // in either case.
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(formatTime(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });

            setPlayPauseVisible(audioService.isPlaying());
            return;
         }
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         setPlayPauseVisible(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * PlaylistManagerReceiver handles the outcome: LOADED adopts the playlist, and NOT_LOADED
    * starts an expansion.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.action.LOAD", null, this, Audio624193_PlaylistManager.class);
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio624193_playlist.json");
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * The playlist travels through the manager's static holder, not the intent, so it is set before
    * startService.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.action.SAVE", null, this, Audio624193_PlaylistManager.class);
      intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio624193_playlist.json");
      Audio624193_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(intent);
   }

   /**
    * Shows pause only when playing and the service holds this playlist; otherwise play is shown. A
    * service playing another playlist therefore leaves play visible here.
    */
   private void setPlayPauseVisible(boolean isPlaying) {
      boolean visible;
      if (isPlaying && isCurrentPlaylistPlaying()) {
         visible = true;
      }
      else {
         visible = false;
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (visible) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (visible) {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * An active mode takes the primary color and an inactive one the secondary; SHUFFLE keeps the
    * current drawable.
    */
   private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            case SHUFFLE:
               shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain icon and differ only
    * in color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Reuses one Toast, so rapid mode taps replace the message instead of queuing toasts.
    */
   private void showToast(String toastMessage) {
      if (toastMessage != null && toastMessage.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
         }
      }
   }

   private void setTotalTime(String timeString) {
      // Each view lookup is cached in its field after the first success.
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeString);
      }
   }

   private void setCurrentTime(String timeString) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }

   private void setTrackTitle(String trackTitle) {
      // statusText records the title even without a view, so it can be saved and restored.
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   private void stopBlink() {
      // Only acts once currentTimeView is cached, and leaves the time visible after stopping.
      if ((titleBlinker != null) && (currentTimeView != null)) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private boolean isCachedFilePresent(String fileName) {
      // False without a bound cache service or with an empty name; otherwise it checks that the
      // resolved path exists.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
   }

   /**
    * With real stats, the title gains the stream's current song after a blank line, and the stats
    * block lists status, current and unique listeners, peak, max and bitrate on separate lines.
    * ListenerStats.empty() is compared by reference. Artist, album and year are cleared so values
    * from an earlier item do not show.
    */
   private void fillStreamTrackInfo(AudioItem item, ListenerStats listenerStats) {
      if (listenerStats != null && listenerStats != ListenerStats.empty()) {
         String separator = System.getProperty("line.separator");
         if (listenerStats.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + separator + separator + listenerStats.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }
         // A status of 0 reads as offline; any other value reads as online.
         trackInfoShoutcast = (
            getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
            separator +
            getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) +
            separator +
            getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) +
            separator +
            getString(R.string.metadata_max_listeners, listenerStats.maxListeners) +
            separator +
            getString(R.string.metadata_bitrate, listenerStats.bitrate)
         );
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private static String formatTime(int milliseconds) {
      return TimeFormatter.format(milliseconds);
   }

   private void resetSeekBar() {
      // Finds the seek bar again if onStop cleared it, then zeroes progress and time.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void startBlink() {
      if (titleBlinker != null) {
         titleBlinker.start();
      }
   }

   // Hands the given playlist to the audio service, keeping the track that is currently playing selected.
   private void syncServicePlaylist(Playlist playlist) {
      // When the service's playlist is not isEqualTo currentPlaylist but matches the new one, the
      // service's current index carries over while it still points at the playing item. Otherwise
      // the playing item is searched for in the new list by item, then by uri. A service playlist
      // that matches neither is left untouched. For example, if the playing item sits at index 3
      // before and index 5 after, the new list's index becomes 5.
      if (audioService != null && playlist != null) {
         Playlist existingPlaylist = audioService.getPlaylist();
         if (existingPlaylist != null) {
            Playlist.prepare();
            if (!existingPlaylist.isEqualTo(currentPlaylist)) {
               if (!existingPlaylist.matches(playlist)) {
                  return;
               }
               int trackIndex = existingPlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     trackIndex = playlist.indexOf(item);
                     if (trackIndex == -1) {
                        trackIndex = playlist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     trackIndex = -1;
                  }
               }
               if (playlist.isValidIndex(trackIndex)) {
                  playlist.setCurrentIndex(trackIndex);
               }
            }
            // The new list also takes the service's playback state before the handover.
            playlist.playerState = audioService.getState();
         }
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }

   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   // Fixed feature switches.
   private static boolean isAutoRefreshEnabled() {
      return true;
   }

   private static boolean isProgressLoggingEnabled() {
      return false;
   }

   private static boolean isNowPlayingTextEnabled() {
      return true;
   }

   private static boolean isCacheSyncEnabled() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Taken before currentPlaylist is replaced: true when the service has no playlist or
            // one matching the old screen playlist, so the service follows the loaded copy.
            boolean equalPlaylists = (audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist))));
            // The saved modes override whatever the loaded file carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio624193_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               currentPlaylist = loadedPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.order = shuffleMode;

               syncServicePlaylist(currentPlaylist);
               updateList();
               updateModeIcons();

               // Writes the adopted playlist back through the manager's SAVE action.
               savePlaylist();

               if (equalPlaylists) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startPosition = 0;
               }

               isAutoRefreshEnabled();
               refreshPlaybackUi();
               isProgressLoggingEnabled();

               if ((audioService != null) && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlink();
               }
               isCacheSyncEnabled();
            }
            return;
         }

         // Expands from the resources when no saved playlist could be loaded.
         if ("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         if ("com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handover as the LOADED branch, without saving, since the expand request asked
            // the manager to save after expanding.
            boolean equalPlaylists = (audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist))));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio624193_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               currentPlaylist = expandedPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.order = shuffleMode;

               syncServicePlaylist(currentPlaylist);
               updateList();
               updateModeIcons();

               if (equalPlaylists) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startPosition = 0;
               }
               isCacheSyncEnabled();
            }

            // The spinner stops even when the holder had no playlist.
            stopRefresh();
            return;
         }

         // SAVED is ignored. ERROR carries a PlaylistStatus name, which valueOf throws on if
         // unknown, and only an expansion error stops the spinner.
         if (!"com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.example.lagubarat.terpopuleroffline.Audio624193.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     stopRefresh();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         isCacheSyncEnabled();
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts arriving while the service holds another playlist are ignored, so this bar
         // tracks only its own playlist.
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         if ("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
            intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
            // A missing or unknown state name makes valueOf throw.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               // Shows pause while preparing and zeroes the time.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  setPlayPauseVisible(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // Blanks the title unless it already shows no_track.
               case Stopped:
                  resetSeekBar();
                  setPlayPauseVisible(false);
                  stopBlink();
                  if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  isAutoRefreshEnabled();
                  refreshPlaybackUi();
                  setPlayPauseVisible(true);
                  stopBlink();
                  break;
               case Paused:
                  setPlayPauseVisible(false);
                  startBlink();
                  break;
               default:
                  break;
            }
            // The rows redraw after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(formatTime(seekPosition));
               return;
            }
            isProgressLoggingEnabled();
            return;
         }

         if ("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingTextEnabled();
            String nowPlayingText = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the service is stopped, new text is blanked when
            // a real title is already shown.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
               && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
            return;
         }

         // TRACK_CHANGED takes no action here; ERROR shows its message in the title line.
         if (!"com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED".equals(action)
            && "com.example.lagubarat.terpopuleroffline.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   // Brings the cache states of the playlist items in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set before execute; the background work reads the playlist and both services through it.
       */
      Audio624193 activity;

      @Override
      protected final void onPostExecute(Object result) {
         // Rows redraw only when states changed and the task was not cancelled.
         Boolean cacheChanged = (Boolean) result;
         if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.currentPlaylist;
         boolean cacheChanged = false;
         if (playlist != null && activity.audioCacheService != null) {
            boolean cachingEnabled = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isForCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, rows are compared against
               // AudioItem.empty() instead of the service's item.
               AudioItem currentItem = isForCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.currentPlaylist.size();
               cacheChanged = false;
               for (int j = 0; j < count && !isCancelled(); j++) {
                  AudioItem item = activity.currentPlaylist.getItem(j);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                           if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setFlagged(url, false);
                              cacheChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setFlagged(url, true);
                           }
                           else {
                              activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isForCurrentPlaylist || !isCurrentItem)) {
                           activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                           cacheChanged = true;
                        }
                     }
                     // The current item then takes STREAMING, PLAYING or PAUSED from the player.
                     if (isForCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else {
                           // A current item whose player is neither playing nor paused keeps its
                           // state.
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                        }
                        cacheChanged = true;
                     }
                  }
               }
            }
            else {
               // Without the player, only the cached flag and the DOWNLOADED state are reconciled;
               // play states are left alone.
               int count = activity.currentPlaylist.size();
               cacheChanged = false;
               for (int j = 0; j < count && !isCancelled(); j++) {
                  AudioItem item = activity.currentPlaylist.getItem(j);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                           if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setFlagged(url, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setFlagged(url, true);
                           }
                           else {
                              activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                        }
                        cacheChanged = true;
                     }
                  }
               }
            }
         }
         else if (activity.currentPlaylist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         return cacheChanged;
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
