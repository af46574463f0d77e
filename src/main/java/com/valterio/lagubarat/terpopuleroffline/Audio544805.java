/*
 * Shows a list of audio tracks, drives their playback through a bound audio service, and tracks
 * their download and cache state through a second bound cache service. onCreate either builds the
 * playlist directly from resource arrays or, for expandable arrays, asks a playlist manager
 * service to load a saved file or to expand and save one, and the manager's local broadcasts then
 * install that playlist. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist and undoes all of it in the opposite direction. Playback state flows
 * back from service broadcasts into the seek bar, time labels, title and play/pause buttons, while
 * shuffle and repeat choices are stored in preferences and pushed to both the local and the
 * service playlist. Row context-menu actions lead to sound setting behind two permission steps,
 * sharing, a track-info dialog fed by background lookups, and cache downloads.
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

/**
 * Implements the button-click, row-click and row context-menu listener interfaces itself, so one
 * instance serves every button and is handed to the PlaylistAdapter in its listener roles.
 */
@SuppressWarnings("deprecation")
public class Audio544805 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {
	
	/* UI */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	/**
	 * Tint for controls and text in their active look; it starts as a fixed ARGB value and is
	 * replaced by applyThemeColors, which also derives inactiveColor for the shuffle and repeat
	 * indicators when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * -1 marks the value as unset; onCreate fills it from AppDefaults, and it is later passed to
	 * AppDefaults.getDisplayName to build the fallback share text.
	 */
	int accentColor = -1;
	private TextView titleView;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is set by the connection callback; bindingInProgress is set just before
	 * bindService, so onStart does not bind a second time while the connection is pending. onStop
	 * unbinds when either one is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Set and cleared by cacheServiceConnection and by onStop; onStart binds the cache service
	 * only while it is false.
	 */
	private boolean cacheBound;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * These switches decide which entries onTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; the ringtone entry also needs a phone-capable device.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * True pins the share action to the toolbar; false removes it from the menu.
	 */
	private boolean showShareAction = true;
	
	/* Titlebar blinker */
	private boolean titleBlinkOn = false;
	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs by
	 * TitleBlinker make it blink; nothing happens until the label has been looked up. titleBlinkOn
	 * holds the visibility to apply on the next run.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/* Instance state data */
	private String statusText;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first finds both the service and the playlist
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * pendingRequestCode (1 ringtone, 2 notification sound, 3 alarm sound) and pendingTrackIndex
	 * carry a context-menu request across the permission dialogs and the system settings screen;
	 * -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * When true, track 0 is played once a playlist and the service are both available; onCreate
	 * clears it, and each place that acts on it clears it again.
	 */
	private boolean pendingRefresh;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it sees this flag. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; it is set only when the playlist
	 * comes through the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager (load from file or expand) instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	
	/* Intent receivers */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is non-null only while it is registered with broadcastManager. onStart creates
	 * and registers it, and onStop unregisters it and sets it to null, so the null checks keep
	 * each one registered at most once.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/* Track info dialog */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view; it is saved with the instance state and
	 * reapplied after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog fields. onPrepareDialog shows a field's heading, divider line and
	 * text only when its string is non-empty, and hides all three otherwise.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up while progress dialog 3 is up; it is saved in the bundle
	 * and cleared when a lookup finishes or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL whose live-stream lookup last failed with an unreadable or connection error. It is
	 * written from a task callback, read when dialog 3 is prepared, and kept across recreation in
	 * the bundle.
	 */
	volatile String lastBadUrl;
	
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it from task
	 * callbacks make their dialog changes on that thread.
	 */
	private final Handler handler = new Handler();
	private static boolean ready = true;
	/**
	 * Polls the service once a second. Each run copies the position into the seek bar and the
	 * current-time label, and schedules itself again only while the service reports playing, so
	 * the chain ends on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				shouldLogMissingSeekBar();
			}
		}
	};
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask loadTask;
	/**
	 * Set when the cache service connects and cancelled in onStop, so the background scan does not
	 * outlive the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * One Toast is reused by showToast, so a new message replaces the shown text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Taken from the binder on connection and cleared only in onDestroy, not on unbind in onStop,
	 * so a non-null value does not prove the service is still bound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Background color last applied to the controls bar by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Connection steps run in order: take the service, redraw the controls, settle which playlist
	 * the service and this screen share, consume a pending auto-play or refresh request, and
	 * finally redraw the shuffle and repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's reference, which may yield null, so the steps
			// below test audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			shouldLogMissingSeekBar();
			// When the service is paused on this playlist, the time label is kept steadily visible
			// instead of blinking.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.stop();
				if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that matches this one is adopted, so screen and
					// service share one instance with its current index and order, and the adapter
					// is switched to it. A non-matching one is left alone. When the service has no
					// playlist or an empty one, this screen's playlist is handed to the service
					// instead.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(isAutoStartEnabled());
						isAutoStartEnabled();
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				// A track requested by the launching intent takes priority over a pending refresh;
				// whichever runs is consumed, so a later reconnect does not replay it.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Both indicators read the stored preferences first, so they show the saved modes even
			// when the service holds other values.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};
	
	/**
	 * On connection, mergeAndDelete is called on the shared cache file before this screen's own
	 * cache file is selected, and only then is a CacheSyncTask started, so the scan works against
	 * the selected cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Audio544805_cache.dat");
			// A new task is created for each connection. Its activity reference is set before
			// execute because doInBackground reads the playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio544805.this;
			cacheSyncTask.execute();
			isAutoStartEnabled();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// loadTask is dropped together with the binding.
			cacheBound = false;
			loadTask = null;
			isAutoStartEnabled();
		}
	};
	
	@Override
	protected boolean isParentReachable() {
		// The static ParentChecker is shared by every instance; the check is made against the name
		// "material".
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio544805_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Overridden with an empty body, so any handling of this hint in the base activity does not
	 * run here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The broadcast manager is fetched here, before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio544805_activity_title);
		// The controls bar is a stub inflated with the music_controls layout. When inflation
		// yields no view the stub is hidden, and every button lookup below tolerates a missing
		// view.
		final ViewStub controlsLayoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsLayoutStub != null) {
			controlsLayoutStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			controlsLayoutStub.setInflatedId(View.NO_ID);
			if (controlsLayoutStub.inflate() == null) {
				controlsLayoutStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already cached, and all share this activity as click
		// listener; onClick tells them apart by view id.
		if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		final ImageButton shuffleLabelButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleLabelButton != null) shuffleLabelButton.setOnClickListener(this);
		final ImageButton repeatLabelButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatLabelButton != null) repeatLabelButton.setOnClickListener(this);
		
		// The recycler view must exist, because later code calls its methods without null checks.
		// Fixed size tells it that adapter changes do not alter its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor starts at -1, so each new instance takes the default from AppDefaults here.
		if (accentColor == -1) {
			accentColor = AppDefaults.getDefaultResourceId(this);
		}
		
		boolean startRefresh = false;
		// Restores what onSaveInstanceState wrote under the same keys. A saved trackInfoItem means
		// a track-info lookup was running, which sets startRefresh for the playlist load below.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadUrl = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				startRefresh = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// The restored status text is shown again at once, before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, meaning no track is auto-played.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingRefresh = false;
		// When the playlist manager is idle, expandable arrays are requested from it through
		// loadPlaylist and arrive later by broadcast; otherwise the playlist is built here
		// synchronously.
		if (!Audio544805_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio544805_track_types, R.array.Audio544805_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day. 0 is passed instead while the track info dialog was
				// open or its lookup was pending.
				loadPlaylist(showingTrackInfo || startRefresh ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Direct build: tracks come from the four resource arrays under the playlist_0
				// asset folder, order and repeat mode come from getShuffleMode and getRepeatMode,
				// and the id is this class's name. The result is shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio544805/playlist_0";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, 
					R.array.Audio544805_track_files, 
					R.array.Audio544805_track_titles,
					R.array.Audio544805_track_descriptions,
					R.array.Audio544805_track_types
				);
				trackExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				trackExpander.order = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist. Only a
			// fresh start recomputes the flags; after recreation the restored values stand. The
			// spinner is started only for an expansion.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio544805_track_types, R.array.Audio544805_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio544805_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded once per creation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * -1 selects the toolbar theme's primary text color and keeps the previous value when the
	 * theme attribute does not resolve; any other value is used as given. Opaque white 0xFFFFFFFF
	 * is -1 as an int, so passing it also takes the theme path. inactiveColor starts equal to
	 * activeColor and is replaced by the theme's secondary color derived from it.
	 */
	private void applyThemeColors(int activeColor) {
		if (activeColor == -1) {
			int resId = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeContext(this, resId));
			}
		} else {
			this.activeColor = activeColor;
		}
		this.inactiveColor = this.activeColor;
		int resId = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeContext(this, resId), this.activeColor);
		}
		// Playback buttons, the title and both time labels get the active tint. The shuffle and
		// repeat indicators get the inactive tint until updateShuffleButton or updateRepeatButton
		// recolors them for their mode.
		final ImageView playIconView = (ImageView) findViewById(R.id.play);
		if (playIconView != null) {
			playIconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
		if (pauseIconView != null) {
			pauseIconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.activeColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}
		final ImageView prevIconView = (ImageView) findViewById(R.id.prev);
		if (prevIconView != null) {
			prevIconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIconView = (ImageView) findViewById(R.id.next);
		if (nextIconView != null) {
			nextIconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIconView != null) {
			shuffleIconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconView != null) {
			repeatIconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * A primaryColor of -1 means no toolbar color is known, so the controls bar keeps its
	 * background. The active color is applied either way, and -1 again means the theme-derived
	 * value.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int activeColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(activeColor);
	}
	
	/**
	 * Returns "audio_event": "Audio" lower-cased, followed by the suffix.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Rereads playerType, binds the audio service unless it is bound or binding, and binds the
	 * cache service unless it is bound; the bind intent carries player type 0.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent serviceIntent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Receivers go through the local broadcast manager, so only broadcasts sent through it
		// within this process reach them. Adding CATEGORY_DEFAULT to each filter lets intents that
		// carry that category match.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Drawn now with whatever service reference is held; the connection callback redraws once
		// the binding completes.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only for manager-backed playlists. An EXPANDED status triggers a fresh expansion
		// and a SAVED status reloads the file with a one-day age limit; any other status leaves
		// the playlist as it is.
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus playlistStatus = Audio544805_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		// The scroll position is saved on every pause so restoreListPosition can return to it.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Teardown order: save the playlist unless the manager is already saving or expanding,
		// cancel the cache scan before its services are unbound, unbind both services, unregister
		// the receivers, then drop the cached views.
		if (playlistExpandable) {
			if (!Audio544805_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes refreshPlaybackUi and setTrackTitle find them afresh.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// The info lookup is cancelled so its callback does not post dialog work for a destroyed
		// activity.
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
		// Marks the instance as being retained; onPause clears the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise nothing
		// is stored under TrackInfoScrollY and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	/**
	 * Starts the playlist manager service to expand the playlist entries in the resource arrays. The manager
	 * broadcasts an intent when the expansion is complete.
	 */
	private void expandPlaylist() {
		// The expander here gets no tracks. Through setCurrentPlaylist it supplies only the
		// folder, order, repeat mode and id, while the tracks reach the manager as resource ids in
		// the intent.
		Intent managerIntent = new Intent("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio544805_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio544805/playlist_0";
		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio544805_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544805_track_files);
		managerIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544805_track_titles);
		managerIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544805_track_descriptions);
		managerIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544805_track_types);
		// The manager is given the playlist file name and told to save after expanding.
		managerIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio544805_playlist.json");
		managerIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpinner();
	}
	
	/**
	 * Updates the playlist view and, if a track was requested at startup or a refresh is pending, calls
	 * {@link #playTrack(int)} when the audio service is not already playing this playlist.
	 */
	private void refreshPlaylistView() {
		// Guards against calls made before onCreate has found the list.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity passed for its first three arguments;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
				R.layout.audio_list_row_audio544805));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row index saved in the activity preferences.
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// A requested track is played only while the service is stopped, or while it is
				// paused on a different playlist. In every case the request is consumed below.
				boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Nothing to do when neither an auto-play index nor a refresh is pending.
				if (!pendingRefresh) {
					return;
				}
				// Track 0 starts under the same rule as a requested track.
				boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}
	
	@Override
	public final void onPlaylistItemClick(final int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored. The play event is
		// logged even when playTrack cannot start playback.
		if (index < 0) return;
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio544805");
	}
	
	/**
	 * The playlist's current index is set first, even when playback cannot start. The item is
	 * fetched from the adapter, so index is an adapter position. Only when both an item and a
	 * service reference exist is the playlist handed over with start position 0 and auto-resume
	 * off, and the play action sent with the track index.
	 */
	private void playTrack(final int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
				this, audioService.getClass());
			serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", index);
			// startService keeps the service running after this screen unbinds; binding, when not
			// already bound, lets the screen follow its state.
			startService(serviceIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Repeat and shuffle choices live in this private preference file as enum names under
	 * REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.example.lagubarat.terpopuleroffline.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores the
	 * enum name, then shows the message if one was given; menu callers pass null for no toast.
	 * commit writes synchronously before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatButton(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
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
	 * The local playlist is reshuffled each time SHUFFLE is chosen, even if it was already
	 * shuffled.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) playlist.shuffle();
		}
		// The rows show the new order.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.order = mode;
				// The service copy is reshuffled only when sharesOrderWith reports that it does
				// not share an order with the local playlist, or when there is no local playlist;
				// otherwise only its order field is set.
				if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
					servicePlaylist.shuffle();
				}
			}

		}
		updateShuffleButton(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The stored name wins, and with nothing stored getSavedRepeatMode yields OFF. The playlist,
	 * the service and the OFF literal are consulted only when that lookup returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * fallback.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder order = getSavedShuffleMode();
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
	 * Example: with no entry the default "OFF" is read, which maps to RepeatMode.OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	/**
	 * Works like getSavedRepeatMode but defaults to the SEQUENTIAL name.
	 */
	private Playlist.PlaylistOrder getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * getPreferences gives this activity's own private preference file; with no saved entry the
	 * list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, storing NO_POSITION (no fully visible row, for example an
	 * empty list) as 0. The playlist's player state name and current index go into the same file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share action is pinned to the toolbar or removed. The refresh item is kept only when
		// needRefreshAction is set, and a spinner requested earlier is started now that the item
		// exists; without refresh, refreshMenuItem is null, so spinner calls only record the
		// request.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the current modes. Any order other than SEQUENTIAL
		// checks the shuffle-on entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS
		// checks repeat-off.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				final MenuItem shuffleMode = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatModeItem = subMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item1) {
		// handled decides whether the superclass also sees the item.
		boolean handled = false;
		final int itemId = item1.getItemId();
		switch(itemId) {
			case R.id.goto_current_track:
				// Only a toast is shown for this item.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before re-expansion so the reloaded list can return
				// to it through refreshPlaylistView.
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio544805");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat entries need a playlist; without one, the item falls through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// When the service holds a track, the share text is the now-playing title wrapped
				// in listening_to, unless it is empty or the no-track text, followed by the item's
				// uri when it has a link. Example: title "Song" with a linked uri U gives
				// listening_to("Song") plus a space and U. Otherwise the text comes from the
				// playlist's current item, and the app's display name is the last fallback.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppDefaults.getDisplayName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			// Shuffle entries leave handled false, so the superclass is called for them as well.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop is sent as a service action; the service's state broadcast then updates the
				// controls.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item1);
	}
	
	/**
	 * True only when both exist and the local playlist matches the service's. Most control updates
	 * and receiver handling depend on it, so playback of a non-matching playlist does not drive
	 * this screen.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
	}
	
	@Override
	public final void onTrackContextMenu(final ContextMenu menu, final int index) {
		// The group id selects the action (6 info, 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share), and the item id carries the track index; onContextItemSelected reads
		// both back. An invalid index adds nothing, and an index with no item gets a generic
		// header and no info entry.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item1) {
		// The item id is the track index; -1 goes straight to the superclass.
		final int itemIndex = item1.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item1);
		}
		Intent intent = null;
		switch (item1.getGroupId()) {
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission. requestWriteSettings leads back through onActivityResult to
			// requestStoragePermission, which sets the sound once granted.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemIndex);
					} else {
						requestWriteSettings(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemIndex);
					} else {
						requestWriteSettings(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemIndex);
					} else {
						requestWriteSettings(3, itemIndex);
					}
				}
				break;
			case 4:
				// The share text is built from the chosen row's item; buildShareText already wraps
				// it in listening_to.
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppDefaults.getDisplayName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Showing progress dialog 3 calls onPrepareDialog, which starts the lookup for
			// trackInfoItem.
			case 6:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads a remote, non-live track and plays it when done. The play intent
			// is wrapped in a PendingIntent with its own request code from UniqueIds, so it is not
			// merged with other pending intents for the same service; a second PendingIntent that
			// reloads the playlist file rides along as an extra.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						final int playRequestCode = UniqueIds.next();
						final Playlist activePlaylist = playlist;
						final String trackTitle = audioItem.title;
						final Intent playIntent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
						if (activePlaylist != null) {
							playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID", activePlaylist.id);
						}
						playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX", Audio544805_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TITLE", trackTitle);
						}
						final Intent loadIntent = Audio544805_PlaylistManager.createLoadIntent(this, "Audio544805_playlist.json");
						final PendingIntent pendingLoadIntent = PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);
						playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						final PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service bound, the download is queued directly;
							// otherwise the cache service is started with a DOWNLOAD intent
							// carrying the same pending play intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
							} else {
								final Intent downloadIntent2 = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent2.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", audioItem.uri);
								downloadIntent2.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", true);
								downloadIntent2.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent2);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio544805");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without autoplay, by direct call, or through a DOWNLOAD intent
			// when the cache service is not bound.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem2 = playlist.getItem(itemIndex);
					if (audioItem2 != null && audioItem2.isRemote() && !audioItem2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem2.uri);
						} else {
							final Intent downloadIntent3 = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent3.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", audioItem2.uri);
							downloadIntent3.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false);
							startService(downloadIntent3);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem3 = playlist.getItem(itemIndex);
					if (audioItem3 != null) {
						audioCacheService.cancelDownload(audioItem3.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the track at the item id.
			case 14:
				playTrack(itemIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio544805");
				break;
			case 15:
				playTrack(itemIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio544805");
				break;
			// Pause and stop act only when this playlist is the service's and the track is
			// playable; startPosition 0 and auto-resume off are set before the action is sent.
			case 16:
				if (audioService != null && playlist != null) {
					final boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
					if (playlistIsPlaying && playlist.isPlayable(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					final boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
					if (playlistIsPlaying && playlist.isPlayable(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Group 18 restarts from zero. For the playing playlist the service seeks to 0 and the
			// stored progress is reset; otherwise only the stored progress is reset, and only with
			// a bound cache service. Rows are redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean viewsChanged = false;
					boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
					if (playlistIsPlaying && playlist.isPlayable(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						viewsChanged = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						viewsChanged = true;
					}
					if (viewsChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached copy directly, or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem4 = playlist.getItem(itemIndex);
					if (audioItem4 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem4.uri);
						} else {
							final Intent cacheIntent3 = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent3.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", audioItem4.uri);
							startService(cacheIntent3);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item1);
		}
		// Every handled group reports the item as consumed, even when its conditions stopped it
		// from acting.
		return true;
	}
	
	/**
	 * The request code doubles as the permission request code, so onRequestPermissionsResult can
	 * map a grant back to a sound type. When storage permission is already held, the sound is set
	 * at once and the pending pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a dialog explains first. Its OK button
			// requests the permission using the pending code, while cancel or dismissal clears the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio544805.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as on an interrupted request, counts as denied. The pending pair
		// is cleared in every case, so a track index is used only once.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * OK opens the system screen for this app's write-settings permission with request code 50;
	 * onActivityResult resumes from there.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so settings are treated as writable.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Called with the listener stats of a live stream, or with empty stats when its url last
	 * failed. The task and item are cleared first because the lookup is over, and the dialog swap
	 * is posted to handler so it runs on that thread.
	 */
	private void loadTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// ListenerStats.empty() is compared by reference, so only that exact instance
					// counts as no stats.
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// Worked example: title "T" with song title "G" becomes "T", two line
						// separators, then "G".
						if (listenerStats.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// The stats text lists online or offline (by a nonzero status), then
						// current and unique listeners, peak, maximum and bitrate, one per line.
						// Artist, album and year are set empty, which hides them, and the
						// description comes from the item.
						final StringBuilder shoutcast = new StringBuilder().append(getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, listenerStats.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, listenerStats.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist= "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// showingTrackInfo is set before showDialog(2) so onPrepareDialog fills the
					// fields.
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * A null url counts as bad. Example: with lastBadUrl "a", url "a" gives false and "b" gives
	 * true; with lastBadUrl null, any non-null url gives true.
	 */
	private boolean isNotLastBadUrl(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog1;
		// Managed dialogs: 2 is the info dialog, created once and refilled by onPrepareDialog on
		// each show, and 3 is the indeterminate progress dialog shown during a lookup. OK and
		// cancel on dialog 2 clear showingTrackInfo so it is not restored later.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog1 = new AlertDialog.Builder(this)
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
						})
					.create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog1 = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and discards the dialog,
				// so the next show creates and prepares it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog1 = super.onCreateDialog(id);
				break;
		}
		return dialog1;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, each field's heading, divider line and text are shown together when the
		// text is non-empty and hidden together when it is empty; an empty title shows a
		// placeholder string instead. For dialog 3 the lookup for trackInfoItem starts here, so
		// each time the progress dialog is prepared a fresh lookup begins.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll offset is restored in a posted runnable so it applies after
						// the new text is laid out; it is restored only when a description is
						// shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				AudioItem track = trackInfoItem;
				// Live streams get listener stats over HTTP; other tracks get file tags from an
				// asset or a file.
				if (track.type.isLiveStream()) {
					// A url equal to lastBadUrl skips the network lookup and goes straight to an
					// empty-stats dialog.
					if (isNotLastBadUrl(track.uri)) {
						trackInfoItem = track;
						HttpMetadataTask task = new HttpMetadataTask(new HttpMetadataTask.DownloadListener() {
							@Override
							public void onMetadataReady(ListenerStats listenerStats) {
								loadTrackInfo(track, listenerStats);
							}

							@Override
							public void onError(String url, int code) {
								// Only these two errors keep the url, so the next lookup of it is skipped.
								if (code == HttpMetadataTask.ERROR_UNREADABLE || code == HttpMetadataTask.ERROR_CONNECTION) lastBadUrl = url;
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					} else {
						loadTrackInfo(track, ListenerStats.empty());
					}
				} else {
					trackInfoItem = track;
					// The callback stores the tag values with fallbacks: an empty title falls back
					// to the item's title, and a missing artist, album, year or description
					// becomes an empty string and is hidden. It then posts the swap from the
					// progress dialog to the info dialog.
					InfoListener callback = new InfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo tags) {
							final AudioItem audioItem = track;
							trackInfoTask = null;
							trackInfoItem = null;
							String displayTitle = tags != null ? tags.getDisplayTitle(audioItem) : null;
							String displayArtist = tags != null ? tags.getDisplayArtist(audioItem) : null;
							String displayAlbum = tags != null ? tags.getDisplayAlbum(audioItem) : null;
							String displayYear = tags != null ? tags.year : null;
							String displayDescription = audioItem.description;
							if (displayTitle == null || displayTitle.length() == 0) displayTitle = audioItem.title;
							if (displayArtist == null) displayArtist = "";
							if (displayAlbum == null) displayAlbum = "";
							if (displayYear == null) displayYear = "";
							if (displayDescription == null) displayDescription = "";
							trackInfoTitle = displayTitle;
							trackInfoArtist = displayArtist;
							trackInfoAlbum = displayAlbum;
							trackInfoYear = displayYear;
							trackInfoDescription = displayDescription;
							showingTrackInfo = true;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showDialog(2);
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							// Asset paths are folder, slash, uri when a folder is set. Example:
							// folder "Audio544805/playlist_0" and uri "a.mp3" open
							// "Audio544805/playlist_0/a.mp3".
							String file = track.uri;
							// A lookup restored with the screen may come before the playlist is loaded again.
							String folder = playlist != null ? playlist.folder : "Audio544805/playlist_0";
							if (!(folder == null || "".equals(folder))) {
								StringBuilder sb = new StringBuilder(folder);
								sb.append("/");
								sb.append(file);
								file = sb.toString();
							}
							AssetFileDescriptor assetDescriptor = getAssets().openFd(file);
							task.execute(new AssetFileDescriptor[]{assetDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. If writing is now allowed and a request is
		// pending, the flow continues to the storage permission step; otherwise the pending pair
		// is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhoneCapable() {
		// A missing telephony service counts as capable; only PHONE_TYPE_NONE rules a device out.
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in order: storage mounted, a playlist, an item at a valid index, not a live stream,
	 * and for the ringtone type a phone-capable device; each failure shows its own toast.
	 * Otherwise SetRingtoneService receives the item, the playlist's folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (((!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE))) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
					    final Intent intent = new Intent(this, SetRingtoneService.class);
					    intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM", item);
					    intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and is
		// treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only, then appends the uri
	 * when the item has a link. Example: title "T", artist "A", no album, year "Y" and no link
	 * give "T (A, Y)". Without a title the uri alone is used. The result is always wrapped in
	 * listening_to, so a null item yields listening_to with an empty string.
	 */
	private String buildShareText(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.hasLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(final View view) {
		// Buttons are told apart by view id.
		if (view != null) {
			final int id = view.getId();
			// Play hands this playlist to the service and starts its current index, or 0 without a
			// playlist; without a service reference nothing happens.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
					serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio544805");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this playlist; otherwise they
				// only move the local current index and redraw the rows.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, 
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) { 
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
				// a toast at each step.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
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
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the action view if present and clears any recorded request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The seek bar is looked up on each call. While the service plays this playlist, the bar is
	 * enabled and sized to the track duration, a position or duration of -1 shows 0:00, and
	 * polling starts if playing. Otherwise the controls show the idle state with a blinking time
	 * label and redrawn rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached yet or the status
					// is empty or the no-track text, so an error message set earlier is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each refresh; it reads audioService through the
				// field, so it sees the current reference.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek. Changes made by setProgress arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than the given
	 * age. PlaylistManagerReceiver handles the loaded and not-loaded replies, and a not-loaded
	 * reply starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent serviceIntent = new Intent("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.LOAD", null, this, Audio544805_PlaylistManager.class);
		serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio544805_playlist.json");
		serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}
	
	/**
	 * The playlist is handed to the manager through the static setter before the intent is sent,
	 * so it is in place when the manager handles the save.
	 */
	private void savePlaylistToFile() {
		Intent serviceIntent = new Intent("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.action.SAVE", null, this, Audio544805_PlaylistManager.class);
		serviceIntent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio544805_playlist.json");
		Audio544805_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * When both buttons are found, exactly one is visible: pause only while the service is playing
	 * this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon and uses the active tint; other orders reset the icon and use
	 * the inactive tint.
	 */
	private void updateShuffleButton(Playlist.PlaylistOrder mode) {
		final ImageButton shuffleLabelButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleLabelButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleLabelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleLabelButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleLabelButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleLabelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleLabelButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
	 * by tint, inactive versus active.
	 */
	private void updateRepeatButton(final Playlist.RepeatMode mode) {
		ImageView repeatLabelView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatLabelView != null) {
			switch (mode) {
				case OFF:
					repeatLabelView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatLabelView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatLabelView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatLabelView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatLabelView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatLabelView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatLabelView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatLabelView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatLabelView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Empty or null messages are skipped.
	 */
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
	
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}
	
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so the value saved in the
	 * bundle stays current.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}
	
	/**
	 * Blinking needs the time label to be looked up already, which setCurrentTimeText does; the
	 * label is made visible at start.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the
	 * service's path for it.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getPath(filePath)).exists();
	}
	
	/**
	 * Hands the given playlist to the audio service, carrying over the current track and playback state
	 * when the service is already playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers have already stored newPlaylist in the playlist field, so the isEqualTo check
		// compares the service playlist with the new one; when they are equal, only the player
		// state is copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist that does not match is left in place, and nothing is
					// handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it is set and points at the
					// item the service is playing. Otherwise that item is looked up in the new
					// playlist, first as an item and then by uri. Example: the playing item sits
					// at 3 in the old list and at 5 in the new one, so index 5 is set.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// With no service playlist, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private static boolean shouldRefreshPlaybackUi() {
		return true;
	}
	
	private static boolean shouldLogMissingSeekBar() {
		return false;
	}
	
	private static boolean shouldUpdateNowPlayingText() {
		return true;
	}
	
	/**
	 * Always false, so setAutoResume receives false wherever this is passed.
	 */
	private static boolean isAutoStartEnabled() {
		return false;
	}

	/**
	 * Registered in onStart for the set-ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless this playlist is the service's. State changes update the
	 * controls and redraw the rows, position changes move the bar, title changes set the title,
	 * and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			} else {
				if ("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED".equals(action)) {
					final String playbackStateName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
					intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException if the STATE extra is missing, and
					// IllegalArgumentException if it names no PlaybackState constant.
					switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							startTitleBlink();
							// On stop the title is blanked unless it already shows the no-track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							startTitleBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							shouldRefreshPlaybackUi();
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							startTitleBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (titleBlinker != null) {
								titleBlinker.stop();
							}
							if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else if ("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates need the cached seek bar, which refreshPlaybackUi sets.
					if (seekBar != null) {
						final int currentTime = intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
						return;
					} else {
						shouldLogMissingSeekBar();
						return;
					}
				} else if ("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					shouldUpdateNowPlayingText();
					String title = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");
					// Example: an empty text shows the no-track string; a non-empty text while the
					// service is stopped becomes empty, unless the status already is the no-track
					// string.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.example.lagubarat.terpopuleroffline.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and both service references
	 * through activity, which the connection sets before execute. For each playlist item with a
	 * cache entry, it reconciles flags and states with the files on disk, then marks the current
	 * track's play state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio544805 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean autocache = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist is not playing, AudioItem.empty() is compared against
					// each row instead of the service's current item.
					AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean current = audioItem.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag without storage or without its file is cleared. A
								// DOWNLOADED entry that is not flagged is flagged when its file
								// exists, or reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(autocache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autocache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued remote non-live items start
								// downloading. A PLAYING or STREAMING entry that is not the
								// current track of this playing playlist becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !current)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other state it is
							// left as it is.
							if (isPlaylistPlaying && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service reference, only the cached-flag and DOWNLOADED
					// reconciliation runs.
					int playlistSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (autocache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (autocache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only for a finished, uncancelled scan that changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it to
	 * the service and redraw; NOT_LOADED falls back to expanding; ERROR with ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service held no playlist, or one matching the old playlist, is
				// decided before the field is replaced; in that case the new playlist is handed to
				// the service after syncServicePlaylist.
				boolean playlistIsServicesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio544805_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// The loaded playlist is saved back with the modes just applied.
					savePlaylistToFile();
					if (playlistIsServicesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldRefreshPlaybackUi();
					refreshPlaybackUi();
					shouldLogMissingSeekBar();
					// A paused service keeps the time label steady.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.stop();
						if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
					}
					isAutoStartEnabled();
				}
			} else if ("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsServicesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio544805_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (playlistIsServicesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isAutoStartEnabled();
				}
				// The spinner stops even when the manager had no playlist to give.
				stopRefreshSpinner();
			} else if ("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.lagubarat.terpopuleroffline.Audio544805.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
