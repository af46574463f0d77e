/*
 * Drives one playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and hands
 * playback to a bound AudioService while a bound AudioCacheService keeps download records in step.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds and unregisters, so those pairs have
 * to stay matched. Service broadcasts drive the seek bar, the time labels and the title.
 * Playlist-manager broadcasts swap in a loaded or expanded playlist and pass it to the service.
 * Context-menu items set ringtones through a chain of write-settings and storage-permission
 * checks, share tracks, or open a track-info dialog filled by background metadata tasks. Shuffle
 * and repeat modes are kept in SharedPreferences and copied into both the local playlist and the
 * service's playlist.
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
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.valterio.lagubarat.terpopuleroffline.AudioService.PlaybackState;
import com.valterio.lagubarat.terpopuleroffline.Playlist.AdvanceReason;
import com.valterio.lagubarat.terpopuleroffline.Playlist.PlaylistCreationMode;
import com.valterio.lagubarat.terpopuleroffline.Playlist.PlaylistOrder;
import com.valterio.lagubarat.terpopuleroffline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and also the adapter's item-click
 * and context-menu listener. That is why refreshAdapter passes this activity to PlaylistAdapter
 * more than once.
 */
public class Audio544809 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {

	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppDefaults, and the share
	 * paths use it to get the fallback display name when no track text is available.
	 */
	int themeId = -1;

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Each key must
	 * be the same on both sides, or the value comes back as its default: false, 0 or null.
	 */
	private static final String OUT_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * A saved track-info item marks a lookup that was still running. onCreate treats its presence
	 * as gettingTrackInfo and then asks for a fresh playlist load, with age 0.
	 */
	private static final String OUT_TRACK_INFO_ITEM = "GettingTrackInfo";
 	private static final String OUT_TRACK_INFO_TITLE = "TrackInfoTitle";
 	private static final String OUT_TRACK_INFO_ALBUM = "TrackInfoAlbum";
 	private static final String OUT_TRACK_INFO_ARTIST = "TrackInfoArtist";
 	private static final String OUT_TRACK_INFO_YEAR = "TrackInfoYear";
 	private static final String OUT_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
 	private static final String OUT_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
 	private static final String OUT_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
 	private static final String OUT_BAD7_HTML = "LastBad7Html";
 	private static final String OUT_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
 	private static final String OUT_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String OUT_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String OUT_STATUS_TEXT = "StatusText";

	// context menu groups; the first three are also the permission request codes
    private static final int RINGTONE = 1;
    /**
     * Each of RINGTONE, NOTIFICATION and ALARM is also passed to ActivityCompat.requestPermissions
     * as the request code. That lets onRequestPermissionsResult map a result back to the
     * RingtoneManager type it was asked for.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * These are group ids only. Every context-menu entry uses the row position as its item id, and
     * onContextItemSelected reads it back with getItemId.
     */
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * FIRST_ID plus 1 through 9 gives the cache and transport groups 11 to 19. These sit above the
     * group ids below 10, so no two cases of the switch in onContextItemSelected share a value.
     */
    private static final int FIRST_ID = 10;
    private static final int PLAY_FROM_CACHE_ID = FIRST_ID + 1;
    private static final int DOWNLOAD_ID = FIRST_ID + 2;
    private static final int CANCEL_DOWNLOAD_ID = FIRST_ID + 3;
    private static final int SELECT_ID = FIRST_ID + 4;
    private static final int PLAY_ID = FIRST_ID + 5;
    private static final int PAUSE_ID = FIRST_ID + 6;
    private static final int STOP_ID = FIRST_ID + 7;
    private static final int RESET_ID = FIRST_ID + 8;
    private static final int DELETE_ID = FIRST_ID + 9;
    
	/**
	 * Dialog ids used only with showDialog, removeDialog, onCreateDialog and onPrepareDialog. They
	 * are a separate space from the menu groups that reuse the numbers 2 and 3.
	 */
	static final int TRACK_INFO_DIALOG = 2;

	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult matches on it before continuing the ringtone chain.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum playlist age to loadPlaylist
	 * from onCreate and onRestart.
	 */
	private static final long DAY_IN_MILLISECONDS = 86400000L;
	
	/**
	 * The SharedPreferences file that getPreferences() opens. It holds the shuffle and repeat mode
	 * names written by setShuffleMode and setRepeatMode.
	 */
	private static final String PREFS_FILENAME = "com.example.lagubarat.terpopuleroffline.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Intent extras shared with the services. TRACK_INDEX carries a playlist position to the
	 * service's play action, and FROM_URI and AUTOPLAY go to the cache service's download and
	 * delete actions.
	 */
	private static final String TRACK_INDEX = "com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE";
	private static final String FROM_URI = "com.example.lagubarat.terpopuleroffline.extra.FROM_URI";
	private static final String AUTOPLAY = "com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY";
	private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD";
	private static final String PLAYLIST_MANAGER_FILENAME = "com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME";

	/**
	 * Actions the audio service broadcasts through LocalBroadcastManager. onStart registers
	 * AudioServiceReceiver for exactly these five.
	 */
	private static final String AUDIO_SERVICE_STATE_CHANGED = "com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED";
	private static final String AUDIO_SERVICE_NOW_PLAYING_TEXT = "com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_SERVICE_PLAYBACK_POSITION = "com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED";
	private static final String AUDIO_SERVICE_TRACK_CHANGED = "com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED";
	private static final String AUDIO_SERVICE_ERROR = "com.example.lagubarat.terpopuleroffline.broadcast.ERROR";

	/**
	 * Results broadcast after setRingtone starts SetRingtoneService. SetRingtoneReceiver is
	 * registered for both.
	 */
	private static final String SET_RINGTONE_BROADCAST_ACTION = "com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ERROR = "com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR";

	/**
	 * Answers from Audio544809_PlaylistManager to the LOAD, SAVE and EXPAND actions.
	 * PlaylistManagerReceiver handles them and replaces the playlist on LOADED and EXPANDED.
	 */
	private static final String PLAYLIST_LOADED = "com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_ERROR = "com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.broadcast.ERROR";

   	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this screen. isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;
	/**
	 * Starting colours only. applyToolbarColors, which runs at the end of onCreate and again when
	 * a toolbar swatch arrives, replaces both before the indicators are tinted.
	 */
	private int accentColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while the first
	 * connection is still pending. onStop uses it to unbind even if onServiceConnected never ran.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The ringtone type and row waiting on the permission chain, where -1 means none. Both are set
	 * on entry and cleared on every cancel, denial or finish. Across the write-settings screen
	 * they are the only record of what the user picked.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * The URI that isNotLastBadUrl compares against before a live stream is queried. It is saved
	 * and restored with the instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * Created once by showToast and then reused. A new message replaces the text of the same toast
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This screen's list. It can be replaced by the service's matching instance on connect, or by
	 * the manager's list on LOADED and EXPANDED. Because of that, code reads the field again
	 * rather than keeping a local copy.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Row index to start playing, taken from the AutoPlayTrack extra, where -1 means none.
	 * onServiceConnected or refreshAdapter, whichever runs with both a playlist and a service,
	 * uses it up.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	/**
	 * playlistExpandable decides whether this screen loads, saves and expands through the playlist
	 * manager. needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a
	 * progress request made before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
	/**
	 * On connect, the playlist is settled between the activity and the service before any autoplay
	 * runs. That way playTrack hands over a list the service already holds or has just been given.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
	
			// The reference in the binder can yield null. Every later use in this method checks
			// audioService first.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist handoff. If the service is already on a matching list, the
			// seek bar and title show its track right away.
			refreshPlaybackUi();
			
			// When the service is paused on our list, the blinking started by refreshPlaybackUi is
			// stopped and the current time is left shown steadily.
			if (audioService != null && isCurrentPlaylistPlaying() && 
				audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
				if (currentTimeView != null) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that matches ours, its instance is
				// adopted, so the adapter and the service share one current index and state. A
				// non-matching non-empty list is left playing untouched. An empty or missing list
				// is replaced with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending autoplay runs here, once the service has the playlist, and is then
				// cleared so refreshAdapter cannot start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are updated last because getShuffleMode and getRepeatMode fall back
			// on the playlist or the service. Both may only now be set.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
	    public final void onServiceDisconnected(ComponentName className) {
	    	serviceBound = false;
	    }
	};
	
	/**
	 * On connect, the cache service folds an older shared cache file into this screen's own file,
	 * switches to it, and then starts CacheSyncTask to reconcile the playlist with the cache
	 * records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
	
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			// This must run before selectCache, so entries from the merged file exist in the
			// selected cache before the sync task reads them.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Audio544809_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio544809.this;
			cacheSyncTask.execute();
		}

		@Override
	    public final void onServiceDisconnected(ComponentName className) {
	    	cacheBound = false;
	    	cacheLoadTask = null;
	    }
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheLoadTask cacheLoadTask;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while playback is stopped or preparing. blinkVisible records which state comes next.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
        	if (currentTimeView != null) {
        		if (blinkVisible) {
        			currentTimeView.setVisibility(View.VISIBLE);
        		}
        		else {
        			currentTimeView.setVisibility(View.INVISIBLE);
        		}
        		blinkVisible = !blinkVisible;
        	}
        }
    });
    private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private String statusText;
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time, then schedules itself again after 1000 ms only while
     * the service is playing. It stops on its own when playback ends, or when onStop clears
     * seekBar or the service goes away.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int current = audioService.getPosition();
			// getPosition returns -1 when there is no position. The label then shows 0:00 instead
			// of a formatted negative time.
			if (current != -1) {
				seekBar.setProgress(current);
	    		setCurrentTime(TimeFormatter.format(current));
			}
			else {
				seekBar.setProgress(current);
	    		setCurrentTime("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
    };
    
    /**
     * The display rotation captured in onCreate, or -1 if no display was available.
     */
    private int initialRotation = -1;

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
        // The class names of the parent screens come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio544809_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
    /**
     * onCreate sets up the views and restores saved state, then either builds the playlist now
     * from resources or asks the playlist manager for it. With the manager, the list arrives later
     * through PlaylistManagerReceiver.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio544809_activity_title);

		// The music controls are inflated into the stub here. NO_ID leaves the inflated root with
		// the id from its own layout instead of one assigned by the stub. If inflation gives no
		// view, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
       	// The buttons are cached in fields. setPlayPauseVisibility looks them up the same way, so
       	// either method can run first.
       	if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
       	if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = AppDefaults.getDefaultResourceId(this);
		}

		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		
		// A restored lookup item means a metadata task was running when the state was saved.
		// gettingTrackInfo records that, so the playlist request below asks for age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(OUT_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString(OUT_BAD7_HTML);
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(OUT_TRACK_INFO_ITEM);
			gettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(OUT_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(OUT_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(OUT_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(OUT_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(OUT_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(OUT_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(OUT_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(OUT_STATUS_TEXT);
			// The last title shown comes back before any service connects. Later checks against
			// the no_track string then see the same text the user saw.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(OUT_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(OUT_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(OUT_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra defaults to -1, which means no autoplay. pendingAutoPlay is
			// reset here, so only an explicit track index can start playback from the intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file with an age
		// limit of one day. The limit is 0 while a track-info dialog is being restored. A list
		// that is not expandable is built right away from the four resource arrays.
		if (!Audio544809_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio544809_track_types, R.array.Audio544809_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
			   	long maxPlaylistAge = DAY_IN_MILLISECONDS;
		    	if (showingTrackInfo || gettingTrackInfo) {
		    		maxPlaylistAge = 0;
		    	}
				loadPlaylist(maxPlaylistAge);
			}
			else {
				// The resource-built list gets the stored shuffle and repeat modes and the class
				// name as its id. expandPlaylist labels its list the same way.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio544809/playlist_1";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, 
						R.array.Audio544809_track_files, R.array.Audio544809_track_titles,
						R.array.Audio544809_track_descriptions, R.array.Audio544809_track_types);
				resourceBuilder.creationMode = PlaylistCreationMode.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshAdapter();
			}
		}
		else {
		   	// While the manager is still loading or expanding, saved flags are kept. They are
		   	// recomputed only on a fresh start. Refresh progress is shown only while an expansion
		   	// is running.
		   	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio544809_track_types, R.array.Audio544809_track_files);
		    	needRefreshAction = playlistExpandable;
   			}
		    
		    if (Audio544809_PlaylistManager.isExpanding(this)){
	    		showRefreshAction();
	    	}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// Color.WHITE works as a marker here. applyToolbarColors then takes the accent from the
		// toolbar theme's primary text colour instead of using white itself.
		applyToolbarColors(Color.WHITE);
    }
	
	/**
	 * The accent colour tints the play, pause, prev and next icons and the title and time labels.
	 * The indicator colour, which is the toolbar theme's secondary colour derived from the accent,
	 * tints the shuffle and repeat icons. The update methods for those icons switch to the accent
	 * when a mode is on.
	 */
	private void applyToolbarColors(int swatch) {
		if (swatch == Color.WHITE) {
			int theme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute was not found. The accent then keeps its
			// previous value, which is the field's initial value on the first call.
			if (theme != 0) {
				Context themeContext = ThemeUtils.obtainThemeContext(this, theme);
				accentColor = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		}
		else {
			accentColor = swatch;
		}

		indicatorColor = accentColor;
		
		int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themeContext = ThemeUtils.obtainThemeContext(this, toolbarTheme);
			indicatorColor = ThemeUtils.getSecondaryColor(themeContext, indicatorColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrant, int primaryText) {
		if (vibrant != Color.WHITE) {
			toolbarColor = vibrant;
		
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryText);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * onStart binds the audio service only when no bind is bound or pending, and binds the cache
	 * service when it is not bound. It registers each receiver only if it is null, which it is
	 * after onStop. The calls are paired with the cleanup in onStop.
	 */
	@Override 
    public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the start action. The same value is put on the play
			// intents in onClick and in the play-from-cache path.
			intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter(AUDIO_SERVICE_STATE_CHANGED);
			filter.addAction(AUDIO_SERVICE_NOW_PLAYING_TEXT);
			filter.addAction(AUDIO_SERVICE_PLAYBACK_POSITION);
			filter.addAction(AUDIO_SERVICE_TRACK_CHANGED);
			filter.addAction(AUDIO_SERVICE_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }

		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter(SET_RINGTONE_BROADCAST_ACTION);
	        filter.addAction(SET_RINGTONE_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }

		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
	        filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
	        filter.addAction(PLAYLIST_MANAGER_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }

        // This runs before any connection exists. With no service it resets the seek bar, the
        // times and the title to the no-track state.
        refreshPlaybackUi();
    }
	
    /**
     * When returning to a stopped screen, an expandable playlist is brought back in line with the
     * manager. An EXPANDED status triggers a fresh expansion, and a SAVED status reloads the file
     * with the one-day limit.
     */
    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio544809_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    }
		    else if (status == PlaylistStatus.SAVED) {
		    	loadPlaylist(DAY_IN_MILLISECONDS);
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

    /**
     * The scroll position is saved on every pause, so restoreListScroll can bring it back when the
     * adapter is next filled.
     */
    @Override
    public void onPause() {
		super.onPause();

		saveListState();
		
		retainingInstance = false;
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

    /**
     * onStop saves the playlist only if the manager is not already saving or expanding. It cancels
     * the sync task before unbinding, because the task reads audioCacheService and the playlist
     * from the background thread.
     */
    @Override 
    public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio544809_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still waiting for its connection is dropped too. Clearing bindRequested lets the
		// next onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Each receiver field is set back to null so onStart will register a new receiver next
		// time.
		if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
		}
		
		// Clearing seekBar makes progressRunnable stop at its next tick. Clearing trackTitleView
		// makes the next refreshPlaybackUi rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		// The refresh spinner is collapsed. A later onCreateOptionsMenu or showRefreshAction can
		// expand it again.
		hideRefreshAction();
    }
    
    @Override
    public void onDestroy() {
    	// A lookup still running is cancelled and its item forgotten. Its callback then has no
    	// item to show a dialog for.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
    	
    	audioService = null;
    	
    	super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * The dialog's scroll offset is read from the live view only while the info dialog is showing.
	 * Otherwise the restored state falls back to 0, the default that getInt is given in onCreate.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

    	if (trackInfoItem != null) {
    		outState.putParcelable(OUT_TRACK_INFO_ITEM, trackInfoItem);
    	}
		outState.putString(OUT_BAD7_HTML, lastBadUrl);
		outState.putBoolean(OUT_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollableArea = trackInfoView.findViewById(R.id.scrollview);
			if (scrollableArea != null) {
				trackInfoScrollY = scrollableArea.getScrollY();
				outState.putInt(OUT_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
    	outState.putString(OUT_TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(OUT_TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(OUT_TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(OUT_TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(OUT_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(OUT_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(OUT_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    	outState.putBoolean(OUT_NEED_REFRESH_ACTION, needRefreshAction);
    	outState.putBoolean(OUT_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    	outState.putString(OUT_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The manager is given an empty list with this screen's folder, modes and id before the EXPAND
	 * action starts. It fills the list from the four resource arrays and saves it to the JSON
	 * file, because SAVE_AFTER_EXPANDING is true. PLAYLIST_EXPANDED then brings the list back to
	 * this screen.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio544809_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio544809/playlist_1";
		builder.creationMode = PlaylistCreationMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio544809_PlaylistManager.setCurrentPlaylist(builder.build());
		
		loadIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544809_track_files);
		loadIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544809_track_titles);
		loadIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544809_track_descriptions);
		loadIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544809_track_types);
		loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME, "Audio544809_playlist.json");
		loadIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(loadIntent);
		
		showRefreshAction();
	}

    /**
     * refreshAdapter creates the adapter once and later only swaps its playlist, then brings back
     * the saved scroll position. If a service is present, it handles any pending autoplay under
     * the rule in the comment below.
     */
    private void refreshAdapter() {
    	if (recyclerView == null) {
    		return;
    	}
    	
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544809));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();
		
		// The autoplay request is checked here too because the playlist can arrive after the
		// service connects. onServiceConnected does the same when the order is reversed.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(servicePlaylist);

		        	// Autoplay starts only if the service is stopped, or is paused on a
		        	// different playlist. Audio already playing is not interrupted, yet the
		        	// request is consumed either way.
		        	boolean startService = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

					if (startService) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(servicePlaylist);

		        	boolean startService = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
					
					if (startService) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
    }

    @Override
	public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }

        // start playing selected song from the beginning
        playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio544809");
    }

    /**
     * playTrack moves the local current index first, then looks up the row through the adapter. If
     * the row is missing it returns without starting playback. Otherwise it hands the playlist to
     * the service, sends the play action with the index, and rebinds if the connection was lost.
     */
    private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

    	AudioItem item = null;
    	
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		
		if (item == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX, position);
			startService(intent);
			
			// Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
			// service's now-playing text, because its check treats a null view as stale.
			trackTitleView = null;
			
			// The same play intent is used for binding, so an unbound service is bound again and
			// onServiceConnected refreshes the UI. When already bound, the UI is refreshed right
			// away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
    }

    /**
     * Opens the named PREFS_FILENAME file. It is separate from the activity-level file used for
     * the list scroll position.
     */
    private SharedPreferences getPreferences() {
    	SharedPreferences prefs2 = null;

    	prefs2 = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    	
    	return prefs2;
    }
    
    /**
     * The mode goes to the service and the local list first, then to the indicator, and is stored
     * last with commit, which writes synchronously. A null or empty message skips the toast, which
     * is how the menu paths call it.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
    	updateRepeatIndicator(mode);
    	
		SharedPreferences prefs2 = getPreferences();
		if (prefs2 != null) {
			SharedPreferences.Editor editor = prefs2.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

    private void setShuffleMode(PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
			
			if (order == PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The rows show the new order.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		
    	Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.order = order;
			
			if (order == PlaylistOrder.SHUFFLE) {
				// A second shuffle is skipped when sharesOrderWith says the service's list matches
				// ours, since ours was just shuffled above.
				boolean currentIsSame = (playlist != null) ? serviceList.sharesOrderWith(playlist) : false;
				if (!currentIsSame) {
					serviceList.shuffle();
				}
			}
		}
		
    	updateShuffleIndicator(order);
    	
		SharedPreferences prefs2 = getPreferences();
		if (prefs2 != null) {
			SharedPreferences.Editor editor = prefs2.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

	/**
	 * The stored preference wins. The playlist, then the service, then OFF are used only when the
	 * stored lookup gives null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Resolved in the same order as getRepeatMode. SEQUENTIAL is the final default.
	 */
	private PlaylistOrder getShuffleMode() {
		PlaylistOrder order = getStoredShuffleMode();
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = PlaylistOrder.SEQUENTIAL;
			}
			
		}
		return order;
	}

	/**
	 * Defaults to the name of OFF when nothing is stored. valueOf needs a constant name, and
	 * setRepeatMode only ever stores mode.name().
	 */
	private RepeatMode getStoredRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs2 = getPreferences();
		if (prefs2 != null) {
			String modeName = prefs2.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()); 
			mode = RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Defaults to SEQUENTIAL. The stored string comes from order.name() in setShuffleMode, so
	 * valueOf gets back the same constant.
	 */
	private PlaylistOrder getStoredShuffleMode() {
		PlaylistOrder order = null;
		
		SharedPreferences prefs2 = getPreferences();
		if (prefs2 != null) {
			String modeName = prefs2.getString(PREFS_PLAYLIST_MODE, PlaylistOrder.SEQUENTIAL.name()); 
			order = PlaylistOrder.valueOf(modeName);
		}

		return order;
	}

	private void restoreListScroll() {
		// Activity.getPreferences(int) opens a file named after this activity class, not
		// PREFS_FILENAME. The "listIndex" key is written by saveListState, and it is 0 when
		// nothing has been saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. RecyclerView.NO_POSITION (-1), for example
			// with an empty list, becomes 0, so the restore scrolls to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// The playlist's player state and current index are stored next to the scroll
					// position whenever a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
    /**
     * The share item is shown as an action when sharing is enabled and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and its reference is stored so
     * showRefreshAction can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (item != null) {
		    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        item.setIcon(R.drawable.ic_share_black_24dp);
		    	}
	    	}
    	}
    	else {
			menu.removeItem(R.id.share);
    	}
    	
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is carried out now that
			// refreshMenuItem is known.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
    	}
    	else {
    		refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
    	}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The current modes are marked in the two submenus on each preparation. A SEQUENTIAL order
    	// checks the off item, and any other order checks the on item.
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
	    	if (subMenu != null) {
	    		int id = (getShuffleMode() == PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	    		menuItem = subMenu.findItem(id);
	    		if (menuItem != null) {
	    			menuItem.setChecked(true);
	    		}
			}
    	}
    	
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
	    	if (subMenu != null) {
	    		int id = R.id.repeat_mode_off;
	    		
	    		RepeatMode mode = getRepeatMode();
	        	// The id starts as repeat_mode_off, so a mode not listed in the switch still
	        	// checks the off item.
	        	switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
	    		
	    		menuItem = subMenu.findItem(id);
	    		if (menuItem != null) {
	    			menuItem.setChecked(true);
	    		}
			}
    	}

    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

    	// Shuffle choices leave handled false, so the base class still receives those items.
    	// Repeat choices count as handled only when a playlist exists.
    	switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is saved before expanding, so when PLAYLIST_EXPANDED refreshes the
		// adapter it returns to the same rows.
		case R.id.refresh: {
    		saveListState();
    		expandPlaylist();
    		getEventKey();
    		getActivityTitleForAnalytics();
    		Analytics.logEvent("Audio", "Refresh", "Audio544809");
    		handled = true;
			break;
		}
        case R.id.share: {
    		// The share text comes from the service's now-playing text and the current item's link
    		// when a track is loaded. Otherwise it comes from the playlist's current item. If
    		// still empty, it falls back to the listening_to string with the app's display name.
    		// With now-playing text X and an item that has a link, the text is listening_to(X), a
    		// space, then the item's URI.
    		String text = "";
    		if (audioService != null && audioService.hasTrack()) {
    			String nowPlaying = audioService.getNowPlayingText();
    			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
    			}
    			
    			AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.hasLink()) {
						if (text.length() > 0) {
		    				text += " ";
						}
						text += item2.uri;
					}
				}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			AudioItem item2 = playlist.getCurrentItem();
    			text = buildShareText(item2);
    		}
    		if (text.length() == 0) {
				text = getString(R.string.listening_to, AppDefaults.getDisplayName(this, themeId));
    		}
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, text);
	    	startActivity(intent);
	    	
        	handled = true;
        	break;
        }
		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * This is true whenever the service holds a list that matches ours, whether
	 * it is playing, paused or stopped. Most UI updates and transport buttons are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Every entry uses the row position as its item id. The ringtone entry needs both the flag and
	 * a phone radio, so it is left out on devices where hasTelephony is false.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// A position of -1 is passed to the base class unhandled. Every entry added by
		// onTrackContextMenu carries a real row index.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
	    }
	    
		switch (item.getGroupId()) {
		// Ringtone, notification and alarm share one chain. If the app can already write system
		// settings it goes straight to the storage permission. If not, the write-settings dialog
		// comes first, and onActivityResult continues the chain.
		case RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RINGTONE, position);
				}
				else {
					requestWriteSettings(RINGTONE, position);
				}
			}
			break;
		case NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(NOTIFICATION, position);
				}
				else {
					requestWriteSettings(NOTIFICATION, position);
				}
			}
			break;
		case ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(ALARM, position);
				}
				else {
					requestWriteSettings(ALARM, position);
				}
			}
			break;
		case SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						String text = buildShareText(shareItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppDefaults.getDisplayName(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
		case TRACK_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
		        	trackInfoItem = trackItem;
		        	showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
        	break;
		
		// A remote, non-live track is downloaded first and then played. The play intent travels as
		// a PendingIntent that the cache service fires when the download ends. The bound service
		// is used when available, otherwise a DOWNLOAD action intent carries the same
		// PendingIntent.
		case PLAY_FROM_CACHE_ID:
			if (playlist != null) {
				AudioItem item3 = playlist.getItem(position);
				if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from UniqueIds. PendingIntents
					// that differ only in extras would otherwise be treated as the same one.
					int code = UniqueIds.next();
					
					Playlist playlistCopy = playlist;
					
					String trackTitle = item3.title;

			        // open the audio service and start playing the track once the download completes
					Intent playIntent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra(TRACK_INDEX, position);
					playIntent.putExtra(PLAYER_TYPE, 0);
					if (playlistCopy != null) {
						playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID", playlistCopy.id);
					}
					playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX", Audio544809_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TITLE", trackTitle);
					}

					// The load intent for this screen's playlist file goes along as its own
					// PendingIntent. The component that receives the play intent can then start
					// that load.
					Intent loadIntent = Audio544809_PlaylistManager.createLoadIntent(this, "Audio544809_playlist.json");
					playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
					
		        	PendingIntent pendingPlay = PendingIntent.getService(this, code, playIntent, 0);
					if (pendingPlay != null) {
						// queue download, and tell download service to start playback when download is complete
						if (audioCacheService != null) {
        					audioCacheService.enqueueDownload(item3.uri, false, true, pendingPlay);
        				}
        				else {
							Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(FROM_URI, item3.uri);
							downloadIntent.putExtra(AUTOPLAY, true);
							downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
        				}
						getEventKey();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio544809");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
        case DOWNLOAD_ID:
        	if (playlist != null) {
				AudioItem item4 = playlist.getItem(position);
				if (item4 != null && item4.isRemote() && !item4.type.isLiveStream()) {
	        		if (audioCacheService != null) {
	        			audioCacheService.download(item4.uri);
	        		}
	        		else {
		        		Intent intent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(FROM_URI, item4.uri);
						intent.putExtra(AUTOPLAY, false);
						startService(intent);
	        		}
				}
        	}
        	break;
        case CANCEL_DOWNLOAD_ID:
        	if (playlist != null) {
        		// A download can be cancelled only through the bound cache service. Without a
        		// connection this choice has no effect.
        		if (audioCacheService != null) {
					AudioItem item5 = playlist.getItem(position);
					if (item5 != null) {
						audioCacheService.cancelDownload(item5.uri);
					}
				}
        	}
        	break;
        case SELECT_ID:
        	playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio544809");
        	break;
        case PLAY_ID:
        	playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio544809");
        	break;
        case PAUSE_ID:
			if (audioService != null && playlist != null) {
				// Pause and stop are sent only when the service holds a list that matches ours and
				// the row is playable. Otherwise they could act on another screen's playback.
				boolean canPlay = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
		        if (canPlay) {
		        	audioService.startPosition = 0;
		        	audioService.setAutoResume(false);
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
        	break;
        case STOP_ID:
			if (audioService != null && playlist != null) {
				boolean canPlay = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
		        if (canPlay) {
		        	audioService.startPosition = 0;
		        	audioService.setAutoResume(false);
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
        	break;
        case RESET_ID:
			if (audioService != null && playlist != null) {
				// If our list is in the service, playback is sought to 0 and the cached progress
				// is cleared. If not, only the cached progress is cleared. With neither available
				// the case breaks early, so the rows are not refreshed.
				boolean canPlay = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
		        if (canPlay) {
					audioService.startPosition = 0;
		        	audioService.setAutoResume(false);
		        	audioService.seekTo(0);
		        	
		        	if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
		        	}
		        }
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
				}
		        else {
		        	break;
		        }
		        
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        	break;
        // The cached copy is deleted through the bound service when available, and otherwise
        // through a DELETE action intent with the item's URI.
        case DELETE_ID:
        	if (playlist != null) {
        		AudioItem item6 = playlist.getItem(position);
        		if (item6 != null) {
        			if (audioCacheService != null) {
        				audioCacheService.deleteCached(item6.uri);
        			}
        			else {
        				Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        				intent.putExtra(FROM_URI, item6.uri);
        				startService(intent);
        			}
        		}
        	}
        	break;
        default:
            return super.onContextItemSelected(item);
		}
		
        return true;
    }

    /**
     * The type and row are saved before anything that can wait on the user. If permission is
     * already granted, the ringtone is set immediately and the pending values are cleared.
     * Otherwise a rationale dialog or a direct request follows, with the group constant as the
     * request code.
     */
    private void requestStoragePermission(int code, int position) {
    	pendingRingtoneType = code;
    	pendingItemIndex = position;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	    	String message = getString(R.string.file_save_permission_request);
    	        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The listener runs later, from the dialog, so it reads
                            // pendingRingtoneType. That field still holds the code that was passed
                            // in.
                            ActivityCompat.requestPermissions(Audio544809.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        	pendingRingtoneType = -1;
                        	pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	pendingRingtoneType = -1;
                    	pendingItemIndex = -1;
                    }
                });
    	    } 
    	    else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
    	    }
        }
        else {
        	switch (code) {
			case RINGTONE:
	    		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION:
	    		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
	    		setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
        	pendingRingtoneType = -1;
        	pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog any other way goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog permissionDialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		
		permissionDialog.show();
    }

    /**
     * A granted result sets the ringtone for pendingItemIndex with the type mapped from the
     * request code. The pending values are cleared after the switch on every path, so a denial
     * ends the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
    	
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
    }

    /**
     * Confirming opens the system page that lets this package write settings, using request code
     * 50. The pending type and row stay set for onActivityResult. Refusing or cancelling clears
     * them.
     */
    private void requestWriteSettings(int code, int position) {
    	pendingRingtoneType = code;
    	pendingItemIndex = position;

    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                	startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                	pendingRingtoneType = -1;
                	pendingItemIndex = -1;
                    break;
                }
			}
		};

    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
            	pendingRingtoneType = -1;
            	pendingItemIndex = -1;
			}
		};
		
    	String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Below API 23 (M) no separate grant exists, so the result is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
    	boolean canWriteSettings = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWriteSettings = Settings.System.canWrite(this);
    	}
    	return canWriteSettings;
    }

	/**
	 * The task and item are cleared at once, so a state saved later does not restart the lookup.
	 * The dialog work is posted to the handler, which was created on the activity's thread,
	 * because this callback can come from the task. The info dialog is then built from the item
	 * and the stream stats.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// stats is compared by reference with the shared empty instance. A stream
					// title is added below the item title after a blank line, so title "Radio"
					// with stream title "Live" gives "Radio", two line separators, "Live".
					if (stats != null && stats != ListenerStats.empty()) {
						String newLine = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// One line each, in this order: online or offline from status, current and
						// unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast = 
							getString(stats.status != 0 ? 
								R.string.metadata_status_online : 
								R.string.metadata_status_offline) + newLine + 
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}
	
	/** The lookup has ended: it is forgotten, so a saved state does not start it again. */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The dialog shows the new info from its top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The dialog an earlier track's info built, with its button, is dropped; showDialog builds it anew. */
	void refreshTrackInfoButtons() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * True only for a non-null URI that differs from lastBadUrl; a null URI gives false.
	 */
	private boolean isNotLastBadUrl(String uri) {
		if (uri != null) {
        	if (!uri.equals(lastBadUrl)) {
        		return true;
        	}
    	}
		return false;
	}
	
	/**
	 * Everything the info dialog shows lives in these fields, not only in views. That lets
	 * onSaveInstanceState write them out and a restored managed dialog refill itself in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    boolean showingTrackInfo;

	/**
	 * The info dialog inflates a new view each time it is created and keeps it in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo, so a
	 * restart does not fill it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            case TRACK_INFO_DIALOG:
		        LayoutInflater layoutInflater = LayoutInflater.from(this);
		        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

        		dialog = new AlertDialog.Builder(this)
        		    .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
            		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		    	break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the running task and forgets its
				// item. The dialog is removed rather than kept, so the next showDialog creates it
				// again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
				    		trackInfoTask = null;
				    		trackInfoItem = null;
				    		removeDialog(GETTING_TRACK_INFO_DIALOG);
				    	}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Each of the artist, album, year, stream and description sections shows its heading, divider
	 * and text only when its field is non-empty. Otherwise all three are GONE. The title always
	 * shows, falling back to the no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = null;
					View heading = null;
					View line = null;
					
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						}
						else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							
							// The saved offset is applied in a posted runnable because the new
							// description text has not been laid out yet. An immediate scrollTo
							// would be clamped to the old content height.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() { 
									@Override
									public void run() { 
										scroll.scrollTo(0, trackInfoScrollY); 
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				// A task is chosen by item type. Live streams get an HTTP metadata query, assets
				// get AssetMetadataTask on a descriptor opened from the APK, and all other items
				// get FileInfoTask on the URI. Each task reports back through its listener to
				// onTrackInfoLoaded or the related callbacks.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried over HTTP only when its URI differs from
						// lastBadUrl; otherwise the dialog gets empty stats.
						if (isNotLastBadUrl(item.uri)) {
							trackInfoItem = item;
							HttpMetadataTask.DownloadListener listener = new AudioTrackLookupListener(this, item);
                			HttpMetadataTask task = new HttpMetadataTask(listener);
                			trackInfoTask = task;
                			task.execute(item.uri);
						}
						else {
							onTrackInfoLoaded(item, ListenerStats.empty());
						}
					}
					else {
						trackInfoItem = item;
						InfoListener listener = new TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
                			trackInfoTask = task;
                			try {
                				String itemAddress = item.uri;
    							// Asset paths are relative to the playlist folder. For example,
    							// folder "Audio544809/playlist_1" and uri "a.mp3" open
    							// "Audio544809/playlist_1/a.mp3".
    							// A lookup restored with the screen may come before the playlist is loaded again.
    							String folder = playlist != null ? playlist.folder : "Audio544809/playlist_1";
    							
    							String assetFileName = itemAddress;
    							if (folder != null && !"".equals(folder)) {
    								assetFileName = folder + "/" + assetFileName;
    							}
    							
                				task.execute(getAssets().openFd(assetFileName));
    						}
    						catch (IOException e) {
    							// If the asset cannot be opened, the lookup state is cleared and a
    							// fallback runnable is posted with the item, so the progress
    							// dialog does not wait for a task that never started.
    							e.printStackTrace();
    							trackInfoTask = null;
    							trackInfoItem = null;
    				    		if (handler != null) {
    				    			handler.post(new TrackInfoFallbackRunnable(this, item));
    				    		}
    						}
						}
						else {
                			FileInfoTask task = new FileInfoTask(listener);
                			trackInfoTask = task;
                			task.execute(item.uri);
						}
					}
				}
				else {
		    		// With no item there is nothing to fetch, so the progress dialog is removed
		    		// after the current callback ends, with an error toast.
		    		if (handler != null) {
		    			handler.post(new ToastErrorRunnable(this));
		    		}
				}
				break;
		}
	}

	/**
	 * This is the return from the system write-settings screen. If the grant is now present and a
	 * type and row are still pending, the storage-permission step runs next. If not, the pending
	 * values are dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
	    	if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
	    	}
	    	else {
	        	pendingRingtoneType = -1;
	        	pendingItemIndex = -1;	    		
	    	}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * False when the cache service is not bound or the file name is null or empty. Otherwise the
	 * name is resolved to a full path by the cache service and checked on disk.
	 */
	private boolean isCachedFileExisting(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(audioCacheService.getPath(filePath)).exists();
	}

	// Carries the current track position over from the service's playlist to a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list is not our current one but matches the new list, the index is
		// carried over. When the service list's current index no longer names the playing item,
		// the new list is searched by item, then by URI. An index still invalid leaves the new
		// list's index alone. The player state is copied, and the service is then given the new
		// list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// indexOf() finds the first occurrence of the item
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Runs on a background thread, so it reads the activity's fields without touching views. The
	 * loops check isCancelled between items, so the cancel in onStop ends them early.
	 * onPostExecute refreshes the rows only when some record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		
		Audio544809 activity;
		
		@Override
		protected final Boolean doInBackground(Object[] params) {
    		boolean changed = false;
    		if (activity.playlist != null && activity.audioCacheService != null) {
		    	// When storage is not available, keepExisting is false. Every cached record is
		    	// then unflagged and every downloaded one is reset to NONE, whether or not its
		    	// file exists.
		    	boolean keepExisting = CacheSettings.isStorageAvailable();
		    	boolean downloadAutomatically = CacheSettings.isAutoDownloadEnabled();

        		if (activity.audioService != null) {
			    	boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() stands in, so no item here
					// counts as current.
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Per item, cached records whose file has gone are unflagged, and downloaded
					// records are flagged if the file exists or reset to NONE if not. Queued items
					// are downloaded when auto-download is on. Playing or streaming states left on
					// items that are not current become STOPPED.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							
							boolean currentTrackIsSame = item.isSameAs(currentTrack);
							
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								
								if (cacheItem.cached) {
									if (!(keepExisting && activity.isCachedFileExisting(cacheItem.fileName))) {
										activity.audioCacheService.setFlagged(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepExisting && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(itemUri, true);
									}
									else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAutomatically && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !currentTrackIsSame)) {
									activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// For the item the service is on, the record follows the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// state skips the item and leaves its record as it was.
							if (samePlaylist && currentTrackIsSame) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
        		else {
					// With no audio service, only the file checks run. Playback states are left as
					// they are because nothing is known about what is playing.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								
								if (cacheItem.cached) {
									if (keepExisting && activity.isCachedFileExisting(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(itemUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepExisting && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(itemUri, true);
									}
									else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
        		}
    		}
    		else if (activity.playlist != null) {
			}
    		
    		return changed;
		}
		
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Broadcasts are ignored unless the service holds a list that matches ours. A service playing
	 * another screen's list therefore never moves this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
        	if (!isCurrentPlaylistPlaying()) {
        		return;
        	}
        	
			if (AUDIO_SERVICE_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
		   		// The STATE extra must name a PlaybackState constant, because valueOf throws for a
		   		// missing or unknown name. Playing and Preparing show the pause button, and Paused
		   		// and Stopped show play.
		   		switch (PlaybackState.valueOf(stateName)) {
				case Playing:
		        	refreshPlaybackUi();
					setPlayPauseVisibility(true);
					startTimeBlink();
					break;
				case Paused:
					setPlayPauseVisibility(false);
					if (blinker != null) {
						blinker.stop();
					}
					if (currentTimeView != null) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					// seekBar may have been cleared by onStop, so it is looked up again before
					// being reset to 0.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
		    		setCurrentTime("0:00");
		        	setPlayPauseVisibility(false);
					startTimeBlink();
					
		        	// A real title is replaced with an empty string once playback stops. The
		        	// no-track text is kept so it stays visible.
		        	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisibility(true);
		        	startTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
		    		setCurrentTime("0:00");
		    		break;
				default:
					break;
				}
			
				// The rows are refreshed after every state change, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (AUDIO_SERVICE_PLAYBACK_POSITION.equals(action)) {
		    	if (seekBar != null) {
		    		int seekPosition = intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
		    		setCurrentTime(TimeFormatter.format(seekPosition));
		    	}
			}
			else if (AUDIO_SERVICE_NOW_PLAYING_TEXT.equals(action)) {
				String nowPlaying = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes the no-track string. While stopped, a real
				// incoming title is blanked when the label already shows a real title, matching
				// the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
		        	if (audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (AUDIO_SERVICE_ERROR.equals(action)) {
				String message = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");
				if (message != null) {
		    		setTrackTitle(message);
				}
		    }
		}
	}
	/**
	 * LOADED and EXPANDED both adopt the manager's list, keep the current modes, sync the
	 * service's position, refresh the adapter and update the indicators. LOADED also saves the
	 * list back. EXPANDED collapses the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (PLAYLIST_LOADED.equals(action)) {
				// This is worked out against the old playlist before the field is replaced. It can
				// only be true when a service exists, so the audioService calls below have a
				// service to call.
				boolean wasSamePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasSamePlaylist = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}
				
				RepeatMode currentRepeatMode = getRepeatMode();
				PlaylistOrder currentOrder = getShuffleMode();

				Playlist p = Audio544809_PlaylistManager.getCurrentPlaylist();
    			if (p != null) {
    				playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.order = currentOrder;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();
					
					if (wasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && 
						audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
						if (currentTimeView != null) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
    			}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action)) {
		    	// When no saved list could be loaded, the list is built from resources by
		    	// expanding.
		    	expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED.equals(action)) {

				boolean wasSamePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasSamePlaylist = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}
				
				RepeatMode currentRepeatMode = getRepeatMode();
				PlaylistOrder currentOrder = getShuffleMode();

				Playlist p = Audio544809_PlaylistManager.getCurrentPlaylist();
    			if (p != null) {
    				playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.order = currentOrder;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// No save is requested after an expansion, because the EXPAND intent already
					// asked the manager to save.
					if (wasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
    			}

		    	hideRefreshAction();
			}
			else if (PLAYLIST_SAVED.equals(action)) {
			}
			else if (PLAYLIST_MANAGER_ERROR.equals(action)) {
				String statusName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error changes the UI, by stopping the refresh spinner that
					// expandPlaylist started.
					switch (PlaylistStatus.valueOf(statusName)) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
				    	hideRefreshAction();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
			if (SET_RINGTONE_BROADCAST_ACTION.equals(action)) {
			}
			else if (SET_RINGTONE_ERROR.equals(action)) {
		    }
		}
	}
	
	/**
	 * Returns true when there is no TelephonyManager. Only a reported PHONE_TYPE_NONE counts as a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
    	TelephonyManager telephony =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
    	if (telephony != null) {
    		int phoneType = telephony.getPhoneType();
    		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
    			// telephony disabled (e.g., wi-fi only device)
    			return false;
    		}
    	}
    	return true;
	}

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and a phone radio for the ringtone type. Each failure shows its own toast and stops.
     * The work itself is done by SetRingtoneService with the item, the folder and the type.
     */
    private void setRingtone(int position, int type) {
    	if (!isExternalStorageMounted()) {
	    	String label = getRingtoneLabel(type);
	    	
			final CharSequence text = getString(R.string.unable_to_set_no_external_storage, label);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
    	}
    	
		AudioItem item = null;
    	if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
    	}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

    	if (item.type.isLiveStream()) {
    		String label = getRingtoneLabel(type);
    		
			final CharSequence text = getString(R.string.unable_to_set_live_stream, label);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    		return;
    	}

    	if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE", type);
    	startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
    	switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
	    	return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
	    	return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Artist, album and year that are present are added in parentheses after the title, joined by
	 * commas. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A linked item
	 * adds a space and its URI. With no title the URI alone is used. The result is always wrapped
	 * in listening_to.
	 */
	private String buildShareText(AudioItem item2) {
		String text = "";
		if (item2 != null) {
			if (item2.title != null && item2.title.length() > 0) {
				String track = item2.title;
				String artist = item2.artist;
				String album = item2.album;
				String year = item2.year;
				boolean artistExists = artist != null && artist.length() > 0;
				boolean albumExists = album != null && album.length() > 0;
				boolean yearExists = year != null && year.length() > 0;
				if (artistExists || albumExists || yearExists) {
					// If artist/album/year exists, put it in parentheses after the title
					track += " (";
					if (artistExists) {
						track += artist;
						if (albumExists) {
							track += ", " + album;
							if (yearExists) {
								track += ", " + year;
							}
						}
						else {
							if (yearExists) {
								track += ", " + year;
							}
						}
					}
					else {
						if (albumExists) {
							track += album;
							if (yearExists) {
								track += ", " + year;
							}
						}
						else {
							if (yearExists) {
								track += year;
							}
						}
					}
					track += ")";
				}
				if (item2.hasLink()) {
					// share the link, as well as the song name
					if (track.length() > 0) {
						track += " ";
					}
					track += item2.uri;
				}
				
				text = track;
			}
			else if (item2.uri != null && item2.uri.length() > 0) {
				text = item2.uri;
			}
			else {
				text = "";
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Play always hands our playlist to the service and plays its current index, or 0 when there
	 * is no playlist. Prev and next go through the service only when it holds our list. Otherwise
	 * they just move the local index and refresh the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(TRACK_INDEX, index);
				intent.putExtra(PLAYER_TYPE, 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio544809");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				String action = audioService.getPreviousAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
		// a toast naming the new mode.
		case R.id.indicator_repeat:
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}
	
	/**
	 * Before onCreateOptionsMenu has stored refreshMenuItem, the request is only remembered in
	 * startProgressWhenReady. The menu then expands the action view when it is created.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears it. When the service
	 * holds our list, it is enabled, its maximum is set to the duration, the position and times
	 * are filled in, and ticking starts if playing. Otherwise everything is reset to the no-track
	 * state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					
		        	// The title is taken from the service only when there is no cached view or the
		        	// label shows nothing or the no-track text. A message set by an error
		        	// broadcast is kept.
		        	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
			    	int current = audioService.getPosition();
			    	if (current != -1) {
						seekBar.setProgress(current);
			    		setCurrentTime(TimeFormatter.format(current));
			    	}
			    	else {
						seekBar.setProgress(0);
			    		setCurrentTime("0:00");
			    	}
	
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// Only drags by the user are handled. They seek the service only when it still
				// holds our list, while the time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				    	if (fromUser && audioService != null) {
				    		if (isCurrentPlaylistPlaying()) {
				    			audioService.seekTo(progress);
				    		}
				    		setCurrentTime(TimeFormatter.format(progress));
				    	}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				// The rows are refreshed only in the no-track branch.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager loads the JSON file only if it is within maxAge milliseconds. The answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.action.LOAD", null, this, Audio544809_PlaylistManager.class);
		
		loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME, "Audio544809_playlist.json");
		loadIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAge);
		
		startService(loadIntent);
	}
	
	/**
	 * The intent carries only the file name, so the list to save is handed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.example.lagubarat.terpopuleroffline.Audio544809.PlaylistManager.action.SAVE", null, this, Audio544809_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_MANAGER_FILENAME, "Audio544809_playlist.json");
		
		Audio544809_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is visible when both exist. Pause shows only while playing and
	 * the service holds our list.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		boolean showPause = false;
		if (playing && isCurrentPlaylistPlaying()) {
			showPause = true;
		}
			
		if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
    	if (playButton != null) {
    		if (showPause) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
        		playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

	/**
	 * SHUFFLE changes only the tint to the accent colour and keeps whatever drawable is already
	 * set. Every other order resets the shuffle icon with the indicator tint.
	 */
	private void updateShuffleIndicator(PlaylistOrder order) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (order) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain repeat icon but is tinted
	 * with the accent, so on and off differ by colour.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTime(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists. Saved state and the no-track checks
	 * elsewhere read it rather than the view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Blinking starts only once currentTimeView has been found by setCurrentTime. The label is
	 * made visible so the first tick starts from a shown state.
	 */
	private void startTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
