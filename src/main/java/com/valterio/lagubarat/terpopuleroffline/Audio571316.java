/*
 * Runs the audio player screen for one playlist: it builds or loads a Playlist, lists it through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it action intents.
 * When Playlist.isExpandable is true, Audio571316_PlaylistManager loads, expands and saves the
 * list in the background and answers through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Shuffle and repeat choices live in SharedPreferences
 * and are pushed to the local playlist and to the service's copy. Context-menu actions show track
 * info, share, manage cached downloads or set a track as a device sound.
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

/**
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu callback, which is why refreshAdapter passes this to PlaylistAdapter three
 * times.
 */
public class Audio571316 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {
	private static boolean initialFlag = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs. onCreateDialog builds each one and onPrepareDialog fills it on
	 * every showDialog. DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog, and
	 * preparing it is what starts the metadata lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to resume the
	 * pending sound request once the user comes back.
	 */
	private static final int REQUEST_CODE = 50;
	/**
	 * Keys in getPlayerPrefs. The stored values are enum constant names written with name() and
	 * parsed back with valueOf, so they round-trip only while the enum constants keep their names.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and updatePlayerUi and the
	 * receivers compare it with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Until the bind completes it is null, and
	 * every playback action below checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between the cache connection callback and onStop or a disconnect. onStart binds
	 * the cache service again while it is false.
	 */
	private boolean cacheBoundFlag;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept so onStop can cancel the sync pass. A new task is created on each cache connection.
	 */
	private CacheSyncTask loadTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Track info fields. fillTrackInfo sets them, onSaveInstanceState and onCreate carry them
	 * across recreation, and onPrepareDialog shows only the non-empty ones.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a metadata lookup is running. It is saved in the instance state so that,
	 * after recreation, the re-shown progress dialog can start the lookup again in
	 * onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and set to null when results arrive.
	 */
	MetadataTask trackInfoTask;
	volatile String lastBadUrl;

	/**
	 * True when the track list comes from Audio571316_PlaylistManager rather than straight from
	 * resources. It decides whether onStop saves and whether onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the bound service exist.
	 * onServiceConnected and refreshAdapter clear it after the attempt.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The options menu's refresh item, or null when the menu has not been created or
	 * needRefreshAction is false. Expanding its action view is how the progress indicator is
	 * shown.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed. onCreateOptionsMenu honours it, and
	 * it is saved across recreation so a running expansion still shows progress.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. onCreate sets it true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track info dialog is shown until it is dismissed with OK or
	 * cancelled. onCreate uses it to skip the day-old reuse of the saved playlist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private StatusListener cacheListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate replaces it with the app's default resource id, which is
	 * later passed to AppDefaults.getDisplayName for the share text.
	 */
	int themeColor = -1;
	/**
	 * The sound request in flight (1 ringtone, 2 notification, 3 alarm) and its track index. They
	 * are kept across the permission dialogs and the settings screen, and -1 in either means none
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tints used until applyToolbarColors reads the toolbar theme. The secondary color is
	 * applied to the inactive shuffle and repeat icons.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * bindingInProgress is set whenever bindService is called and cleared only in onStop. onStop
	 * unbinds if either flag is true, so a bind that has not yet connected is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * used once, by whichever of onServiceConnected or refreshAdapter first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder is cast to ServiceBinder and its serviceReference yields the service. The
			// checks below allow for that reference being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			isSeekBarTimerEnabled();

			// A service that is already paused on this playlist gets the blinking time label at
			// once, without waiting for a STATE_CHANGED broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

				startTimeBlink();
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list that matches ours, the service's
				// object replaces ours, so the screen and the service share one current index,
				// order and state. If the service holds no list or an empty one, it is given ours.
				// A non-empty service list that does not match is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					if (playlist.matches(servicePlaylist)) {

						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(isCacheStatusEnabled());
						isCacheStatusEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {

							// The adapter is pointed at the adopted object so the rows reflect the
							// service's current track.
							adapter.setPlaylist(servicePlaylist);
						}
					}

				} else {

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isCacheStatusEnabled());
				}

				isCacheStatusEnabled();

				// This branch covers a playlist that was ready before the bind finished.
				// autoPlayTrackIndex takes precedence over startPlaybackPending, and both are
				// cleared so playback starts only once.
				if (autoPlayTrackIndex >= 0) {

					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;

				} else if (startPlaybackPending) {

					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The icons are refreshed after any adoption above, so they show the modes that
			// getShuffleMode and getRepeatMode now resolve.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Only the flag is cleared; audioService keeps its reference. With serviceBound false,
			// the next onStart binds again, and playTrack binds with its play intent.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// Like the player binder, this binder is a ServiceBinder whose serviceReference yields
			// the cache service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBoundFlag = true;
			// mergeAndDelete is handed the shared cache file name before this screen's own file is
			// selected, so later cache calls made through cacheService act on
			// Audio571316_cache.dat.
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.selectCache("Audio571316_cache.dat");
			isCacheStatusEnabled();

			// The sync pass starts only here, because doInBackground does nothing useful without
			// cacheService. The task is stored so onStop can cancel it.
			loadTask = new CacheSyncTask();
			loadTask.activity = Audio571316.this;
			loadTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBoundFlag = false;
			cacheListener = null;
			isCacheStatusEnabled();
		}
	};

	/**
	 * Each tick flips the current-time label, despite the blinker's name. timeBlinkOn starts
	 * false, so the first tick hides the label. stopTimeBlink makes it visible again.
	 */
	private TitleBlinker timeBlinker = new TitleBlinker(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {

				if (timeBlinkOn) {

					currentTimeView.setVisibility(View.VISIBLE);

				} else {

					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once, then posts itself again after 1000 ms while
	 * the service reports playing. The chain stops when playback stops or seekBar is nulled in
	 * onStop, and updatePlayerUi restarts it. A position of -1 is written to the bar, and the
	 * label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getPosition();

					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));

					} else {

						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000L);
					}

					// The return skips the flag call below. That call is reached only after onStop
					// has nulled seekBar, which also ends the repeat chain.
					return;
				}

				isSeekBarTimerEnabled();
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571316_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen and then picks the playlist source. If the playlist manager is not busy,
	 * an expandable list is loaded from its saved file and any other list is built from resources
	 * on the spot. If the manager is busy, its broadcast will deliver the list later. Instance
	 * state restores the track info, the status text and the refresh-progress flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio571316_activity_title);

		// The controls are inflated into the stub. NO_ID leaves the inflated root with the id from
		// the music_controls layout rather than overriding it. If inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {

			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View layout = stub.inflate();

			if (layout == null) {

				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
		// often. The other buttons only need their click listener.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {

			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {

			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {

			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {

			button.setOnClickListener(this);
		}

		// There is no null check here, so the layout must contain R.id.recycler. Later code such
		// as playTrack and updatePlayerUi also uses recyclerView unguarded.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {

			themeColor = AppDefaults.getDefaultResourceId(this);
		}

		boolean trackInfoPending;

		// A restored trackInfoItem means a lookup was interrupted, and it counts as pending track
		// info just like an open info dialog. In that case the playlist below is loaded with age 0
		// instead of reusing a day-old copy.
		if (savedInstanceState != null) {

			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {

				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The title is shown from saved state straight away, before any service connection can
			// supply the now-playing text.
			if (statusText != null) {

				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null) {

			// -1 when the extra is absent. Any value of 0 or more is played once the playlist and
			// service are both ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		if (!Audio571316_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio571316_track_types,
					R.array.Audio571316_track_files
					);

			if (playlistExpandable) {

				// Expandable lists get the refresh menu item. The list itself arrives later
				// through PLAYLIST_LOADED or, when no usable saved file exists, through
				// PLAYLIST_NOT_LOADED followed by an expansion.
				needRefreshAction = true;
				// A saved list up to one day old is reused unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {

				// A non-expandable list is built at once from the four resource arrays, with
				// tracks resolved under the asset folder. It takes the stored shuffle and repeat
				// modes, and its id is the class name, the same id that expandPlaylist gives its
				// list.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio571316/playlist_3";

				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio571316_track_files, R.array.Audio571316_track_titles, R.array.Audio571316_track_descriptions, R.array.Audio571316_track_types);
				tracks.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				tracks.order = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();

				playlist = tracks.build();
				// No manager broadcast will follow on this path, so the list is shown straight
				// away.
				refreshAdapter();
			}

		} else {

			// With saved state, playlistExpandable and needRefreshAction were restored above. Only
			// a fresh start recomputes them while the manager is already working.
			if (savedInstanceState == null) {

				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio571316_track_types,
						R.array.Audio571316_track_files
						);
			}

			// An expansion that outlived the previous instance shows its progress again, or flags
			// it for when the menu exists.
			if (Audio571316_PlaylistManager.isExpanding(this)) {

				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {

			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colors from the toolbar theme.
		// onToolbarSwatchReady reapplies them later with the real toolbar color.
		applyToolbarColors(-1);
	}

	/**
	 * Sets primaryColor and secondaryColor and tints the controls with them. color -1 means read
	 * the toolbar theme's primary text color; if the theme attribute is 0, primaryColor keeps its
	 * earlier value. secondaryColor starts equal to primary and is derived from the theme when one
	 * is set. The play, pause, prev and next buttons and the title and time labels use primary,
	 * and the shuffle and repeat indicators use secondary.
	 */
	private void applyToolbarColors(int color) {

		if (color == -1) {

			int tc = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);

			if (tc != 0) {

				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeContext(this, tc));
			}

		} else {

			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int tc = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);

		if (tc != 0) {

			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeContext(this, tc), primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);

		if (view != null) {

			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);

		if (view != null) {

			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);

		if (tv != null) {

			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {

			tv.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);

		if (view != null) {

			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);

		if (view != null) {

			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);

		if (view != null) {

			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {

			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);

		if (tv != null) {

			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * A swatch of -1 means none was found, so the controls background keeps its color. The tints
	 * are reapplied either way, with the toolbar color passed through as the primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarColor) {

		if (swatch != -1) {

			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {

				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player service only if no bind is connected or pending, and binds the cache
	 * service unless it is already connected. It then registers the three receivers, each at most
	 * once between onStart and onStop because onStop nulls them. The final updatePlayerUi usually
	 * runs before any connection, so it shows the idle no-track state until onServiceConnected
	 * refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {

			bindingInProgress = true;

			Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBoundFlag) {

			bindService(new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered through LocalBroadcastManager, so only broadcasts sent
		// inside this app process reach them.
		if (audioServiceReceiver == null) {

			IntentFilter f = new IntentFilter("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED");
			f.addAction("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED");
			f.addAction("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED");
			f.addAction("com.example.lagubarat.terpopuleroffline.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {

				broadcastManager.registerReceiver(audioServiceReceiver, f);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter f = new IntentFilter("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter f = new IntentFilter("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, f);
			}
		}

		updatePlayerUi();
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed according to the manager's
	 * status. EXPANDED triggers a fresh expansion, SAVED reloads a copy up to one day old, and any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdHelper.resume();

			PlaylistStatus status = Audio571316_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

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

	/**
	 * The scroll position and the playlist's player state are written on every pause, so
	 * restoreListPosition in a later instance returns to the same rows.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes everything onStart set up. It saves an expandable playlist unless the manager is
	 * already saving or expanding, cancels the cache sync, unbinds both services, unregisters the
	 * receivers and drops the cached seek bar and title views. Nulling seekBar ends the
	 * progressUpdater chain, and hideRefreshAction clears any pending progress request.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& ! Audio571316_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding while bindingInProgress is still set also cancels a bind that has not
		// connected yet.
		if (serviceBound || bindingInProgress) {

			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (cacheBoundFlag) {

			unbindService(cacheConnection);
			cacheBoundFlag = false;
		}

		if (audioServiceReceiver != null) {

			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are looked up again after restart, and setTrackTitle and updatePlayerUi fetch
		// them on demand.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The lookup is cancelled and trackInfoItem cleared so that no late result posts a dialog for
	 * a destroyed activity.
	 */
	@Override
	public void onDestroy() {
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
	 * Saves what onCreate restores. This covers the lookup item, the last bad url, the track info
	 * fields and scroll position, the status text and the refresh and expandable flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a running lookup's item is saved. On restore its presence makes onCreate treat the
		// track info as pending.
		if (trackInfoItem != null) {

			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise
		// trackInfoScrollY keeps its previous value, which is saved anyway.
		if (showingTrackInfo && trackInfoView != null) {

			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {

				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
	 * to Audio571316_playlist.json afterwards. It first hands the manager, through
	 * setCurrentPlaylist, a playlist carrying the folder, modes and id but no tracks added here.
	 * The refresh progress then shows until PLAYLIST_EXPANDED, or an ERROR with status
	 * ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander builder;

		intent = new Intent("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571316_PlaylistManager.class);

		builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio571316/playlist_3";
		builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The manager reads the list from this static slot, so it must be set before startService
		// below.
		Audio571316_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571316_track_files);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571316_track_titles);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571316_track_descriptions);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571316_track_types);

		String nameOfPlaylistFile = "Audio571316_playlist.json";
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", nameOfPlaylistFile);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. Auto-play waits
	 * until the service is bound. It then plays only if the service is stopped, or is paused on a
	 * different playlist. autoPlayTrackIndex is consumed even when nothing plays, so it is tried
	 * at most once.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {

			return;
		}

		if (recyclerView.getAdapter() == null) {

			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio571316
					);

			recyclerView.setAdapter(adapter);

		} else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied each time the adapter gets a list, including after
		// a reload.
		restoreListPosition();

		if (playlist != null) {

			if (audioService != null) {

				if (autoPlayTrackIndex >= 0) {

					boolean currentPlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && ! currentPlaylist)) {

						playTrack(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;

				} else if (startPlaybackPending) {

					boolean currentPlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && ! currentPlaylist)) {

						playTrack(0);
					}

				} else {

					return;
				}

				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Negative positions, for example RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onPlaylistItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		// The event is logged even when playTrack sent nothing because the service is not bound.
		Analytics.logEvent("Audio", "Play", "Audio571316");
	}

	/**
	 * The index is set on our playlist before it is handed over, so the service receives the list
	 * already at that track. setAutoResume(false) because the play intent starts playback itself.
	 * If not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		// The adapter item is fetched only to confirm that the index maps to a row. Without it or
		// without a service, nothing is sent, although the playlist's index has already been
		// moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(i);
		}

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", i);
			startService(playIntent);

			// Forces the title view to be looked up again
			trackTitleView = null;

			if (! serviceBound) {

				bindingInProgress = true;

				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {

				updatePlayerUi();
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds the list position for this activity.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.example.lagubarat.terpopuleroffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode in a fixed order: the service, the local list, the icon, then the
	 * preference. commit writes synchronously, so the next getRepeatMode returns the new mode. A
	 * null or empty toastText, as the menu passes, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		if (audioService != null) {

			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {

			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences p = getPlayerPrefs();

		if (p != null) {

			SharedPreferences.Editor ed = p.edit();

			if (ed != null) {

				ed.putString(REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {

			showToast(toastText);
		}
	}

	/**
	 * Applies the order to the local list, redraws the rows, then applies it to the service's
	 * list. Turning shuffle on shuffles each list; switching to SEQUENTIAL only sets the order
	 * field, with no reordering call made here. The choice is then saved, and the toast is shown
	 * when text is given.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String toastText) {

		if (playlist != null) {

			playlist.order = order;

			if (order == Playlist.PlaylistOrder.SHUFFLE) {

				playlist.shuffle();
			}
		}
		// The rows show the new order.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		Playlist sp = null;

		if (audioService != null) {

			sp = audioService.getPlaylist();
		}

		if (sp != null) {

			sp.order = order;

			if (order == Playlist.PlaylistOrder.SHUFFLE) {

				if (playlist != null) {

					// playlist may be the very object the service holds, adopted in
					// onServiceConnected. In that case it was shuffled just above, and
					// sharesOrderWith keeps it from being shuffled twice. A separate service list is
					// reshuffled only when its order differs.
					if (! sp.sharesOrderWith(playlist)) {

						sp.shuffle();
					}

				} else {

					sp.shuffle();
				}
			}
		}

		updateShuffleIcon(order);

		SharedPreferences p = getPlayerPrefs();

		if (p != null) {

			SharedPreferences.Editor ed = p.edit();

			if (ed != null) {

				ed.putString(PLAYLIST_MODE, order.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {

			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins. loadStoredRepeatMode returns OFF when nothing is stored, so the
	 * playlist, service and OFF fallbacks apply only when getPlayerPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = loadStoredRepeatMode();

		if (mode == null) {

			if (playlist != null) {

				mode = playlist.repeatMode;

			} else if (audioService != null) {

				mode = audioService.getRepeatMode();

			} else {

				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same precedence as getRepeatMode. A missing PLAYLIST_MODE reads as SEQUENTIAL, so the later
	 * fallbacks apply only without a preferences object.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {

		Playlist.PlaylistOrder order = loadStoredShuffleMode();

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
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 * setRepeatMode writes mode.name(), so values it wrote parse back.
	 */
	private Playlist.RepeatMode loadStoredRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences p = getPlayerPrefs();

		if (p != null) {

			mode = Playlist.RepeatMode.valueOf(
					p.getString(
							REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()
							)
					);
		}

		return mode;
	}

	private Playlist.PlaylistOrder loadStoredShuffleMode() {

		Playlist.PlaylistOrder order = null;

		SharedPreferences p = getPlayerPrefs();

		if (p != null) {

			order = Playlist.PlaylistOrder.valueOf(
					p.getString(
							PLAYLIST_MODE,
							Playlist.PlaylistOrder.SEQUENTIAL.name()
							)
					);
		}

		return order;
	}

	/**
	 * Scrolls to the index saved by saveListPosition; with nothing saved it scrolls to position 0.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. NO_POSITION, which occurs with an empty list or a row
	 * taller than the screen, is stored as 0. The playlist's player state and current index are
	 * written in the same commit.
	 */
	private void saveListPosition() {
		int position = 0;

		if (layoutManager != null) {
			if ((position = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					Playlist playlist = this.playlist;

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
	 * The share item is forced into the action bar, or removed when sharing is off. The refresh
	 * item is kept only when needRefreshAction is true, and a progress request that arrived before
	 * the menu existed is honoured now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {

					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {

			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {

				showRefreshAction();
			}

		} else {

			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries matching the current modes. Any
	 * order other than SEQUENTIAL checks shuffle_mode_on. ALL_TRACKS maps to repeat_mode_all,
	 * ONE_TRACK to repeat_mode_single and anything else to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem item;
		Playlist.PlaylistOrder order;
		Playlist.RepeatMode repeatMode;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {

			subMenu = item.getSubMenu();

			if (subMenu != null) {

				order = getShuffleMode();
				int id = order == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				item = subMenu.findItem(id);

				if (item != null) {

					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {

			subMenu = item.getSubMenu();

			if (subMenu != null) {

				repeatMode = getRepeatMode();
				int id;

				switch (repeatMode) {

				case ALL_TRACKS:

					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:

					id = R.id.repeat_mode_single;
					break;

				default:

					id = R.id.repeat_mode_off;
					break;
				}

				item = subMenu.findItem(id);

				if (item != null) {

					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dispatches the options menu. Any item not marked handled is also passed to
	 * super.onOptionsItemSelected, and that includes both shuffle entries, whose case sets handled
	 * to false after applying the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:

			// The scroll position is saved first so the reloaded list comes back at the same rows.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio571316");
			handled = true;
			break;

		case R.id.repeat_mode_all:

			// The repeat entries act only when a playlist exists; otherwise they fall through to
			// super.
			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}

			handled = false;
			break;

		case R.id.repeat_mode_off:

			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}

			handled = false;
			break;

		case R.id.repeat_mode_single:

			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}

			handled = false;
			break;

		case R.id.share: {

			String text = "";

			// Share text comes from the service's current track when it has one. The now-playing
			// text is used unless it is the no_track placeholder, followed by a space and the item
			// uri when the item has a link. Without a service track, the local playlist's current
			// item is formatted by buildShareText.
			if (audioService != null && audioService.hasTrack()) {

				String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0
						&& ! nowPlaying.equals(getString(R.string.no_track))) {

					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem current = audioService.getCurrentItem();

				if (current != null && current.hasLink()) {

					if (text.length() > 0) {

						text = text + " ";
					}

					text = text + current.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {

				text = buildShareText(playlist.getCurrentItem());
			}

			// With nothing found, the text names the app through listening_to and the display name
			// for themeColor.
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppDefaults.getDisplayName(this, themeColor))
					: text;

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:

			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:

			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:

			if (audioService != null) {

				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
			break;

		default:

			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a bound service whose playlist matches ours. This gates the controls,
	 * seeking and the service receiver.
	 */
	private boolean isPlayingPlaylist() {

		boolean b = false;

		if (audioService != null && playlist != null) {

			Playlist sp = audioService.getPlaylist();

			if (playlist.matches(sp)) {

				b = true;
			}
		}

		return b;
	}

	/**
	 * Builds the long-press menu for the row at itemId, and only for a valid index. The item id of
	 * every entry is the track index, and the group id is the action: 6 track info, which is added
	 * only when the item exists, 1 ringtone, which also needs a phone radio, 2 notification, 3
	 * alarm, 4 share. onContextItemSelected reads both ids back.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int itemId) {
		AudioItem item;

		if (playlist != null) {

			if (playlist.isValidIndex(itemId)) {

				item = playlist.getItem(itemId);

				if (item != null) {

					menu.setHeaderTitle(item.title);
					menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);

				} else {

					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {

					if (canSetRingtone()) {

						menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationMenuEnabled) {

					menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {

					menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {

					menu.add(4, itemId, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Routes a context entry by group id, with the item id as the track index. Group 6 starts a
	 * track info lookup, which the progress dialog's onPrepareDialog performs. Groups 1 to 3 start
	 * the permission chain that ends in setAsSound. Group 4 shares, and groups 11 to 19 act on
	 * downloads and playback of that track. Unknown groups and item id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId != -1) {

			int groupId = item.getGroupId();

			if (groupId != 6) {

				switch (groupId) {

				case 1:

					if (ringtoneMenuEnabled) {

						// Write-settings access is checked first. If granted, the storage
						// permission step follows; if not, the settings screen is requested, and
						// onActivityResult continues the chain.
						if (canWriteSettings()) {

							requestStoragePermission(1, itemId);
							break;
						}

						requestWriteSettings(1, itemId);
					}

					break;

				case 2:

					if (notificationMenuEnabled) {

						if (canWriteSettings()) {

							requestStoragePermission(2, itemId);
							break;
						}

						requestWriteSettings(2, itemId);
					}

					break;

				case 3:

					if (alarmMenuEnabled) {

						if (canWriteSettings()) {

							requestStoragePermission(3, itemId);
							break;
						}

						requestWriteSettings(3, itemId);
					}

					break;

				case 4: {

					if (shareMenuEnabled) {

						Intent shareIntent = null;

						if (playlist != null) {

							AudioItem trackItem = playlist.getItem(itemId);

							if (trackItem != null) {

								String text = buildShareText(trackItem);
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppDefaults.getDisplayName(this, themeColor))
										: text;

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

							} else {

								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						} else {

							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {

							startActivity(shareIntent);
						}
					}

					break;
				}

				// Downloads a remote, non-live track and plays it when the download finishes. The
				// play intent carries the track index, playlist id, manager prefix and title, and
				// a pending load intent for the saved playlist file. Each PendingIntent gets a
				// fresh UniqueIds request code, because intents that differ only in extras would
				// otherwise match an existing PendingIntent and reuse its extras.
				case 11: {

					if (playlist != null) {

						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null && trackItem.isRemote() && ! trackItem.type.isLiveStream()) {

							int requestCode = UniqueIds.next();
							Playlist p = playlist;
							String title = trackItem.title;

							Intent playIntent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);

							if (p != null) {

								playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID", p.id);
							}

							playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX", Audio571316_PlaylistManager.getActionPrefix());

							if (title != null && ! title.isEmpty()) {

								playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TITLE", title);
							}

							Intent loadIntent = Audio571316_PlaylistManager.createLoadIntent(this, "Audio571316_playlist.json");
							playIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

							PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pi != null) {

								// A bound cache service takes the request directly. Otherwise an
								// explicit DOWNLOAD intent carries the same uri and autoplay
								// PendingIntent.
								if (cacheService != null) {

									cacheService.enqueueDownload(trackItem.uri, false, true, pi);

								} else {

									Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", true);
									intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio571316");

							} else {

								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				// Same conditions as group 11, but without autoplay.
				case 12: {

					if (playlist != null) {

						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null && trackItem.isRemote() && ! trackItem.type.isLiveStream()) {

							if (cacheService != null) {

								cacheService.download(trackItem.uri);

							} else {

								Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case 13: {

					// Cancelling needs the bound cache service; there is no intent path here.
					if (playlist != null && cacheService != null) {

						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null) {

							cacheService.cancelDownload(trackItem.uri);
						}
					}

					break;
				}

				case 14:

					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio571316");
					break;

				case 15:

					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio571316");
					break;

				case 16:

					// Pause and stop act only when the service is playing our playlist and this
					// row is its current track, so a long-press on another row does nothing.
					if (audioService != null
							&& playlist != null
							&& (playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId))) {

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;

				case 17:

					if (audioService != null
							&& playlist != null
							&& (playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId))) {

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;

				case 18: {

					if (audioService != null && playlist != null) {

						boolean refreshList = false;

						// The current track seeks to 0 and its stored progress resets. Any other
						// track only has its stored progress reset, and only when the cache
						// service is bound. The rows are redrawn in both cases.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {

							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {

								cacheService.setProgress(playlist.getUri(itemId), 0);
							}

							refreshList = true;

						} else if (cacheService != null) {

							cacheService.setProgress(playlist.getUri(itemId), 0);
							refreshList = true;
						}

						if (refreshList) {

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {

								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19: {

					if (playlist != null) {

						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null) {

							if (cacheService != null) {

								cacheService.deleteCached(trackItem.uri);

							} else {

								Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:

					return super.onContextItemSelected(item);
				}

			} else if (playlist != null) {

				AudioItem trackItem = playlist.getItem(itemId);

				if (trackItem != null) {

					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending request, then takes one of three paths. With the permission already
	 * granted, the sound is set now and the pending fields cleared. With a rationale due, a dialog
	 * asks first and its OK requests the permission. Otherwise the permission is requested
	 * directly. Request codes 1 to 3 double as permission request codes, so
	 * onRequestPermissionsResult can map the answer back to the sound type.
	 */
	private void requestStoragePermission(int requestCode, int index) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

						case DialogInterface.BUTTON_NEGATIVE:

							// Declining or dismissing clears the pending request, so a later
							// settings or permission result does not act on it.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:

							ActivityCompat.requestPermissions(
									Audio571316.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
									);

							break;

						default:

							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cl);
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		switch (requestCode) {

		case 1:

			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:

			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:

			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;

		default:

			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK and Cancel share one listener that switches on the button, and the cancel listener covers
	 * back or an outside tap.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cl) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cl);

		builder.create().show();
	}

	/**
	 * On a grant for codes 1 to 3, the sound type that matches the code is set for
	 * pendingTrackIndex. Other codes go to super. The pending fields are cleared for every code,
	 * whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

		case 1:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Always explains first, then opens the system write-settings screen for this app on OK.
	 * Declining or dismissing clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, final int index) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case DialogInterface.BUTTON_NEGATIVE:

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:

					// The settings screen is opened for the app's own package, and its result
					// comes back under REQUEST_CODE (50). That keeps it apart from permission
					// request codes 1 to 3.
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
					startActivityForResult(settingsIntent, REQUEST_CODE);
					break;

				default:

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cl);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {

		boolean ok = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			ok = Settings.System.canWrite(this);
		}

		return ok;
	}

	/**
	 * Delivers lookup results. The task and item are cleared at once, so a state save no longer
	 * records a running lookup. The dialog work is posted to handler, which was created with the
	 * activity, and runs in order: remove the progress dialog, fill the fields, reset the scroll,
	 * mark the dialog showing, show it.
	 */
	void loadTrackInfo(final AudioItem trackItem, final ListenerStats stats) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(trackItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadUrl(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from the item and the stream stats. ListenerStats.empty() is
	 * compared by identity, so only that exact object or null counts as no stats. Example: title
	 * "A" with song title "B" gives "A", two line separators, then "B". Artist, album and year are
	 * always blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem trackItem, ListenerStats stats) {

		if (stats != null && stats != ListenerStats.empty()) {

			String newLine = System.getProperty("line.separator");

			if (stats.getSongTitle().length() > 0) {

				trackInfoTitle = trackItem.title + newLine + newLine + stats.getSongTitle();

			} else {

				trackInfoTitle = trackItem.title;
			}

			// Five lines: online or offline (status 0 is offline), current and unique listeners,
			// peak, maximum, then bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();

		} else {

			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Returns false for a null url and for the url recorded in lastBadUrl. lastBadUrl is
	 * volatile because metadata tasks may read or write it off the main thread.
	 */
	private boolean isNotLastBadUrl(String url) {

		boolean ret = url != null && ! url.equals(lastBadUrl);

		return ret;
	}

	/**
	 * The lookup has ended (Audio571316_TrackInfoCallback, Audio571316_TrackInfoFallbackRunnable): no task to cancel, and no fetch for a state save
	 * to record.
	 */
	void resetTrackInfo() {

		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The track info dialog is built afresh, so its views show the fields just set and nothing of
	 * an earlier track's.
	 */
	void refreshTrackInfoViews() {

		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The track info dialog opens at the top of the new info.
	 */
	void prepareTrackInfoDialog() {

		trackInfoScrollY = 0;
	}

	/**
	 * Creates the managed dialogs. The info dialog's view is inflated with each creation, and
	 * refreshTrackInfoViews removes the dialog to force a new one. OK and cancel both clear
	 * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
	 * dialog, and it does nothing when no task is set.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		ProgressDialog progressDialog;
		String message;

		switch (dialogId) {

		case DIALOG_TRACK_INFO:

			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);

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
			})
			.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:

			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			message = getString(R.string.getting_track_info);

			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					if (trackInfoTask != null) {

						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:

			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For track info it sets the title, falling back to
	 * track_has_no_title, and for artist, album, year, stream stats and description it shows
	 * heading, divider and text only when the text is non-empty, hiding all three otherwise. For
	 * the progress dialog it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {

			// Skipped when the dialog is being restored without its info marked as showing.
			if (showingTrackInfo) {

				if (trackInfoView != null) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

							textView.setText(trackInfoTitle);

						} else {

							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null) {

							view.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text has been laid
								// out. Scrolling sooner would leave the view too short to reach
								// trackInfoScrollY.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}

		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {

			// Streams fetch listener stats over HTTP unless the uri is null or equals lastBadUrl.
			// Those cases show the item with empty stats. Assets are read through a file
			// descriptor, and any other item goes to FileInfoTask by uri.
			final AudioItem item = trackInfoItem;

			if (item != null) {

				if (item.type.isLiveStream()) {

					if (isNotLastBadUrl(item.uri)) {

						// The item is stored again because the lookup is now running, so a state
						// save made before results arrive records it.
						trackInfoItem = item;

						HttpMetadataTask httpTask = new HttpMetadataTask(new Audio571316_TrackLookupListener(this, item));
						trackInfoTask = httpTask;
						httpTask.execute(item.uri);
						return;
					}

					loadTrackInfo(item, ListenerStats.empty());
					return;
				}

				trackInfoItem = item;

				InfoListener onComplete = new Audio571316_TrackInfoCallback(this, item);

				if (item.isAsset()) {

					AssetMetadataTask assetTask = new AssetMetadataTask(onComplete);
					trackInfoTask = assetTask;

					try {
						String trackFile = item.uri;
						// A lookup restored with the screen may come before the playlist is loaded again.
						String folder = playlist != null ? playlist.folder : "Audio571316/playlist_3";
						// An empty folder leaves the uri as is. Example: folder
						// "Audio571316/playlist_3" and uri "t.mp3" give
						// "Audio571316/playlist_3/t.mp3".
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;

						// openFd throws IOException when the asset cannot be opened, which leads
						// to the fallback below.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						return;

					} catch (IOException e) {

						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {

							// The fallback is posted to the handler, after the task and item have
							// been cleared.
							handler.post(new Audio571316_TrackInfoFallbackRunnable(this, item));
						}

						return;
					}
				}

				FileInfoTask fileTask = new FileInfoTask(onComplete);
				trackInfoTask = fileTask;
				fileTask.execute(item.uri);
				return;
			}

			// No item to look up, which happens when the dialog is re-shown without a pending
			// item, so an error toast is posted.
			if (handler != null) {

				handler.post(new Audio571316_ToastErrorRunnable(this));
			}
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission continues the chain with the
	 * storage permission for the pending request, and a refusal drops the request. Every result is
	 * also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case REQUEST_CODE:

			if (canWriteSettings()) {

				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {

					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}

			} else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only when the device reports PHONE_TYPE_NONE, meaning no phone radio. Without
	 * a TelephonyManager it answers true.
	 */
	private boolean canSetRingtone() {

		boolean ok = true;

		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

		if (tm != null) {

			int phoneType = tm.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {

				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream. Only the ringtone type also requires a phone radio. Notification and alarm
	 * are set either way.
	 */
	private void setAsSound(int index, int type) {

		if (isStorageMounted()) {

			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(index)) {

					item = playlist.getItem(index);
				}

				if (item == null) {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				} else if (item.type.isLiveStream()) {

					String name = getRingtoneTypeName(type);

					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();

				} else {

					boolean allow = canSetRingtone();

					if (allow || type != RingtoneManager.TYPE_RINGTONE) {

						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);

					} else {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			String name = getRingtoneTypeName(type);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the types below are valid. Any other type throws, including on the error-toast paths of
	 * setAsSound.
	 */
	private String getRingtoneTypeName(int type) {

		String name;

		switch (type) {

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

			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * True only in the MEDIA_MOUNTED state; read-only media and absent storage both count as
	 * unmounted.
	 */
	private static boolean isStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats "title (album, artist, year)" with the empty parts left out, then adds a space and
	 * the uri if the item has a link. Example: title "T", artist "R", year "Y" gives "T (R, Y)".
	 * An item without a title uses its uri alone, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item) {

		String title = "";
		String text;

		if (item  != null && item.title != null && item.title.length() > 0) {

			title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean useAlbum = album != null && album.length() > 0;
			boolean useArtist = artist != null && artist.length() > 0;
			boolean useYear = year != null && year.length() > 0;

			if (useAlbum || useArtist || useYear) {

				title += " (";
			}

			if (useAlbum) {

				title += album;

				if (useArtist) {

					title += ", " + artist;
				}

				if (useYear) {

					title += ", " + year;
				}

			} else if (useArtist) {

				title += artist;

				if (useYear) {

					title += ", " + year;
				}

			} else if (useYear) {

				title += year;
			}

			if (useAlbum || useArtist || useYear) {

				title += ")";
			}

			if (item.hasLink()) {

				if (title.length() > 0) {

					title += " ";
				}

				title += item.uri;
			}

		} else if (item != null && item.uri != null && item.uri.length() > 0) {

			title = item.uri;
		}

		text = getString(R.string.listening_to, title);

		return text;
	}

	/**
	 * Handles the player buttons. Play always hands the local playlist to the service and plays
	 * its current index, or 0 with no playlist. Prev and next go through the service only when it
	 * plays our playlist; otherwise they move the local index and redraw the rows without starting
	 * playback. Shuffle toggles the order, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS,
	 * then OFF again.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int id = view.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio571316.this, audioService.getClass());
					intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio571316");
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(), null, Audio571316.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, Audio571316.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				if (isPlayingPlaylist()) {

					Intent playIntent = new Intent(audioService.getPreviousAction(), null, Audio571316.this, audioService.getClass());
					startService(playIntent);

				} else {

					if (playlist != null) {

						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {

				if (isPlayingPlaylist()) {

					Intent playIntent = new Intent(audioService.getNextAction(), null, Audio571316.this, audioService.getClass());
					startService(playIntent);

				} else {

					if (playlist != null) {

						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {

				Playlist.PlaylistOrder order = getShuffleMode();

				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {

					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				} else {

					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {

				case ALL_TRACKS:

					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:

					break;
				}
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without the item,
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {

		if (refreshItem != null) {

			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;

		} else {

			// Shown once the options menu has been created
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when no item exists, so a later menu creation does not show
	 * progress that is no longer wanted.
	 */
	private void hideRefreshAction() {

		if (refreshItem != null) {

			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. Unless the service plays our playlist, everything
	 * resets to the idle no-track state. Otherwise the bar gets the duration as its maximum and
	 * the current position, the title is refreshed, and the progress repeat chain starts if the
	 * service is playing. The seek listener is set again on every call.
	 */
	private void updatePlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService == null || ! isPlayingPlaylist()) {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}

			} else {

				seekBar.setEnabled(true);

				int position;

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was just dropped or the status is
					// empty or no_track, so a message from an ERROR broadcast or a newer
					// now-playing text stays in place.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {

						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					position = audioService.getPosition();

					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));

					} else {

						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();

					if (total != -1) {

						setTotalTime(TimeFormatter.format(total));

					} else {

						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {

					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

								// Only user drags act. A drag always moves the time label, but it
								// seeks the service only while the service plays our playlist.
								if (fromUser && audioService != null) {

									if (isPlayingPlaylist()) {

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
						}
						);

				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist. maxAgeMillis bounds how old the saved file may be; onCreate and onRestart
	 * pass one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;

		intent = new Intent("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.action.LOAD", null, this, Audio571316_PlaylistManager.class);

		String nameOfPlaylistFile = "Audio571316_playlist.json";
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", nameOfPlaylistFile);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list to save is passed through the manager's static slot, which must be set before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.action.SAVE", null, this, Audio571316_PlaylistManager.class);

		String nameOfPlaylistFile = "Audio571316_playlist.json";
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", nameOfPlaylistFile);
		Audio571316_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible. The pause button shows only when playing is
	 * requested and the service is on our playlist, so a service playing another list leaves the
	 * play button visible.
	 */
	private void setPlayPauseVisible(boolean playing) {

		playing = playing && isPlayingPlaylist();

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (playing) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (playing) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The active state uses primaryColor and the inactive one secondaryColor. SHUFFLE keeps the
	 * current drawable and only changes its tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {

			switch (order) {
			case SEQUENTIAL:

				shuffle.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
						);
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:

				shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffle.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
						);
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain repeat
	 * drawable. Active modes are tinted primaryColor, and OFF secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {

			switch (mode) {
			case ALL_TRACKS:

				repeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
						);
				repeat.setColorFilter(
						ThemeUtils.getThemeColor(this, R.attr.colorPrimary)
						);
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:

				repeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
						);
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:

				repeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
						);
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
						);
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the text instead of queueing several toasts.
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

	private void setTotalTime(String s) {

		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(s);
		}
	}

	private void setCurrentTime(String s) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so state saving and the title checks in
	 * updatePlayerUi and the receivers see the latest text.
	 */
	private void setTrackTitle(String s) {

		statusText = s;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {

			trackTitleView.setText(s);
		}
	}

	/**
	 * The label is forced visible because the blinker may have stopped on its hidden phase.
	 */
	private void stopTimeBlink() {

		if (timeBlinker != null && currentTimeView != null) {

			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {

		if (timeBlinker != null) {

			timeBlinker.start();
		}
	}

	/**
	 * Called from CacheSyncTask's background thread. A name is available only when the cache
	 * service is bound and the file exists at the path it gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {

		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	private void resetSeekBar() {

		if (seekBar == null) {

			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {

			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	// Hands the new playlist to the service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// The index is carried over only when the service list differs from the current
				// local list but matches the new one. A service list that matches neither makes
				// the method return without handing anything over.
				Playlist.prepare();

				if (! servicePlaylist.isEqualTo(playlist)) {

					if (! servicePlaylist.matches(newPlaylist)) {

						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// If the service's index no longer points at the item it is playing, the item
					// is searched in the new list, first as an item and then by uri. Example: a
					// track that moved from position 2 to 5 in the reloaded list is found at 5. A
					// miss leaves -1, and the new list's index is not changed.
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

						AudioItem current = audioService.getCurrentItem();

						if (current != null) {

							index = newPlaylist.indexOf(current);

							if (index == -1) {

								index = newPlaylist.indexOfUri(current.uri);
							}

						} else {

							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {

						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both icons are derived from getShuffleMode and getRepeatMode, which read the stored
	 * preferences first.
	 */
	private void updateModeIcons() {

		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Constant flags; callers ignore the result except where passed on
	private static boolean isPlayerUiEnabled() {
		return true;
	}

	private static boolean isSeekBarTimerEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheStatusEnabled() {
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

	/**
	 * Reacts to the manager's results. LOADED and EXPANDED adopt the manager's list, reapply the
	 * stored modes, sync it into the service and redraw. LOADED also saves the list back and
	 * refreshes the player controls, and EXPANDED hides the progress. NOT_LOADED starts an
	 * expansion instead. An ERROR whose status is ERROR_EXPANDING hides the progress too.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean loaded = "com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean resetService = true;

			// resetService is true only when audioService is non-null and either has no playlist
			// or holds one that matches the old list. The unguarded audioService call below depends on
			// that.
			if (loaded) {

				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {

					resetService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist loadedPlaylist = Audio571316_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// Writes the freshly loaded list back through the manager, so the saved file
					// carries the current modes.
					savePlaylist();

					if (resetService) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					isPlayerUiEnabled();
					updatePlayerUi();
					isSeekBarTimerEnabled();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {

						startTimeBlink();
					}

					isCacheStatusEnabled();
				}

				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				expandPlaylist();
				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {

					resetService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist expandedPlaylist = Audio571316_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();

					if (resetService) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					isCacheStatusEnabled();
				}

				hideRefreshAction();
				return;
			}

			// The first test is always true when the second holds, so this block runs only for
			// ERROR broadcasts.
			if (!"com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.example.lagubarat.terpopuleroffline.Audio571316.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String statusExtra = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");

				if (statusExtra != null) {

					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

					switch (status) {

					case ERROR_SAVING:

						return;

					case ERROR_LOADING:

						return;

					case ERROR_EXPANDING:

						hideRefreshAction();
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

			isCacheStatusEnabled();
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, and ignores them all unless the service is
	 * playing our playlist. STATE_CHANGED switches the buttons, the time blink and the title, then
	 * redraws the rows. POSITION_CHANGED moves the bar and time label. NOW_PLAYING_TEXT_CHANGED
	 * updates the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (! isPlayingPlaylist()) {

				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
				intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name; valueOf throws for a missing or
				// unknown value.
				switch (AudioService.PlaybackState.valueOf(state)) {

				case Preparing:

					if (audioService != null) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					// Preparing already shows the pause button and resets the time to 0:00, before
					// Playing arrives.
					setPlayPauseVisible(true);
					stopTimeBlink();

					if (seekBar != null) {

						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				case Stopped:

					resetSeekBar();
					setPlayPauseVisible(false);
					stopTimeBlink();

					if (statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {

						setTrackTitle("");
					}

					break;

				case Playing:

					isPlayerUiEnabled();
					updatePlayerUi();
					setPlayPauseVisible(true);
					stopTimeBlink();
					break;

				case Paused:

					setPlayPauseVisible(false);
					startTimeBlink();
					break;

				default:

					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					int position = intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}

				isSeekBarTimerEnabled();
				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				isNowPlayingTextEnabled();

				String text = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");

				// Example: new text while the service is stopped and the title shows something
				// other than no_track blanks the title. An empty or missing text shows no_track.
				if (text != null && text.length() != 0) {

					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {

						text = "";
					}

				} else {

					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			if (!"com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.lagubarat.terpopuleroffline.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");

				if (message != null) {

					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. doInBackground reads the activity's playlist and services from the
		 * background thread, and onPostExecute runs on the main thread.
		 */
		Audio571316 activity;

		/**
		 * The result is the Boolean from doInBackground. The rows are redrawn only if something
		 * changed and the task was not cancelled, for example by onStop.
		 */
		@Override
		protected final void onPostExecute(Object o) {

			Boolean changed = (Boolean) o;

			if (!isCancelled() && changed && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks every playlist item known to the cache service and reconciles it with the files on
		 * disk. An item flagged as cached whose file is gone is unflagged. A DOWNLOADED item is
		 * flagged if its file exists, and reset to NONE otherwise. With the player bound, it also
		 * resumes queued downloads and moves stale PLAYING or STREAMING states to STOPPED. The
		 * current track gets PLAYING, STREAMING or PAUSED. The loop stops early once the task is
		 * cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {

				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// and every isCurrent check below is also gated by currentPlaylist.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null) {

							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached) {

									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {

										activity.cacheService.setFlagged(uri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

										activity.cacheService.setFlagged(uri, true);

									} else {

										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads resume only when auto-download is enabled and
								// the track is remote and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

									if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {

										activity.cacheService.download(trackItem.uri);
									}

								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrent)) {

									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (currentPlaylist && isCurrent) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);

									} else {

										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}

								} else {

									// A current track that is neither playing nor paused keeps its
									// cache state, and the iteration ends here without marking a
									// change.
									if (!activity.audioService.isPaused()) {

										continue;
									}

									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}

				} else {

					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null) {

							String uri = trackItem.uri;

							if (activity.cacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Without the player, only the cached flags and the DOWNLOADED
								// state are reconciled, and items needing no change are skipped
								// before the changed flag is set.
								if (cacheItem.cached) {

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

										continue;
									}

									activity.cacheService.setFlagged(uri, false);

								} else {

									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

										continue;
									}

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

										activity.cacheService.setFlagged(uri, true);

									} else {

										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {

				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
