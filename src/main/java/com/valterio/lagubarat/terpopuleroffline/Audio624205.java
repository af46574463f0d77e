/*
 * Shows one playlist of audio tracks in a list and drives playback, caching, ringtone setting and
 * track-info lookups for it through separate services. onCreate either builds the playlist from
 * resource arrays or asks Audio624205_PlaylistManager to load or expand it, and the results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers; onStop saves, unbinds and unregisters them. The
 * playlist field and the audioService reference are shared by nearly every handler, and the
 * playback connection may swap in the service's own instance of the playlist. A track-info request
 * runs as progress dialog 3, then a background lookup, then dialog 2.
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
 * Implements the row-click and context callbacks of PlaylistAdapter, and View.OnClickListener for
 * the playback buttons wired in setUpViews.
 */
public class Audio624205 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {
	// ********** STATIC MEMBERS **********

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	// ********** MEMBER VARIABLES **********

	int toolbarThemeRes = -1;

	/**
	 * Indicates the color behind the playback controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * Stores the request code for a permissions request. The value is -1 when
	 * we are not waiting for user permissions validation.
	 */
	private int pendingPermissionRequestCode = -1;

	/**
	 * Stores the position of the track for a permissions request. The value is
	 * -1 when we are not waiting for user permissions validation.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Represents what type of player is currently used.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the first showToast call and then reused, so a new message replaces the text of
	 * the toast on screen instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * Color used for the playback controls.
	 */
	private int primaryColor = -536870913;

	/**
	 * Color used for the shuffle and repeat indicators when they are off.
	 */
	private int secondaryColor = -536870913;

	// ********** REMOTE CONNECTION **********

	private boolean serviceBound = false;

	/**
	 * Set whenever bindService is called for the playback service and cleared only in onStop; with
	 * serviceBound it keeps onStart from binding twice and tells onStop that an unbind is needed.
	 */
	private boolean serviceBinding = false;

	/**
	 * Used to receive messages from the AudioService.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Used to receive messages from the SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Used to receive messages from the playlist manager.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A reference to the service. Used to access properties of the service.
	 */
	private AudioService audioService;

	/**
	 * Becomes true only when the cache connection reports connected, and onStop unbinds the cache
	 * service only while it is true.
	 */
	private boolean cacheServiceBound;

	/**
	 * A reference to the cache service. Used to access properties of the
	 * service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Obtained in onCreate; the three receivers are registered and unregistered through it, so
	 * they hear only broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private AudioCacheService dialogHelper;

	/**
	 * Indicates whether we should show the context menu item to set a track as
	 * ringtone.
	 */
	private boolean ringtoneMenuEnabled = true;

	/**
	 * Indicates whether we should show the context menu item to set a track as
	 * notification sound.
	 */
	private boolean notificationMenuEnabled = true;

	/**
	 * Indicates whether we should show the context menu item to set a track as
	 * alarm sound.
	 */
	private boolean alarmMenuEnabled = true;

	/**
	 * Indicates whether we should show the context menu item to share a track.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Indicates whether we should show the options menu item to share.
	 */
	private boolean shareOptionEnabled = true;

	/**
	 * Toggled by the blink helper to show or hide the current time text.
	 */
	private boolean progressVisible = false;

	/**
	 * Provides a convenient method of running a command on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Indicates the display rotation when the activity was created.
	 */
	private int displayRotation = -1;

	/**
	 * Track to play automatically, or -1.
	 */
	private int autoPlayTrackIndex = -1;

	// ********** TRACK INFO DIALOG **********

	/**
	 * Reference to the track info dialog content.
	 */
	private View trackInfoView;

	/**
	 * Stores the position of the scrollview, so that we can start the
	 * scrollview at the position we left off at.
	 */
	int trackInfoScrollY;

	/**
	 * Filled by onTrackInfoLoaded, written to and read back from the saved-state bundle, and shown
	 * by onPrepareDialog for dialog 2, where a null or empty value hides its section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	// ********** TRACK INFO THREAD **********

	/**
	 * Holds the item for which we're currently getting track data.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Asynchronously fetches information about a track.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Restored from the bundle and compared by isNotLastBadUrl; a live stream whose URI equals it
	 * gets no network lookup. Volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadUrl;

	// ********** PLAYLIST MANAGEMENT **********

	private boolean playlistExpandable;

	/**
	 * When true, refreshAdapter or the playback connection may play track 0 once a playlist and a
	 * bound service are both present, and then clear it; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// ********** ACTIVITY **********

	protected RecyclerView recyclerView;

	/**
	 * Used by saveListScroll and restoreListScroll to remember and return to the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Started when the cache service connects and cancelled in onStop, so its background pass does
	 * not outlive the binding.
	 */
	private CacheSyncTask cacheSyncTask;

	// ********** OPTIONS MENU **********

	private MenuItem refreshMenuItem;

	/**
	 * Records a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found. Saved across configuration
	 * changes.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it is
	 * set.
	 */
	private boolean needRefreshAction;

	/**
	 * Last text passed to setTrackTitle. Comparing it with the no_track string decides whether
	 * later updates may overwrite the title, and it is saved and restored with the screen.
	 */
	private String statusText;

	/**
	 * True while the track info dialog is open; its OK button and cancel clear it. When restored
	 * as true and the manager is idle, onCreate reloads an expandable playlist with a maximum age
	 * of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown by the adapter. The playback connection may replace it with the service's own
	 * instance when the two match, and PlaylistManagerReceiver replaces it after loading or
	 * expanding.
	 */
	private Playlist playlist;

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio624205_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio624205_activity_title);

		// Views are set up before state is restored because setTrackTitle below looks up the title
		// view that the inflated music controls provide.
		setUpViews();

		// Restore our previous state, if available.
		final boolean hasSavedState = savedInstanceState != null;
		// Becomes true when the info dialog was open or a lookup was pending, and then forces the
		// playlist reload below to ignore the saved copy's age.
		boolean needTrackInfo = false;
		if (hasSavedState) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			needTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A restored item means a track-info lookup was pending when the screen was saved.
			if (pendingTrackInfoItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Only a saved title is written back; otherwise the title view keeps whatever the
			// layout or updatePlaybackUi puts there.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. A value of 0 or more is consumed by refreshAdapter
			// or the playback connection, whichever first finds both a playlist and a bound
			// service, and is then reset to -1.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON file and
		// arrives later through PlaylistManagerReceiver, while a fixed playlist is built here at
		// once from the resource arrays.
		if (Audio624205_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio624205_track_types,
							R.array.Audio624205_track_files);
			if (playlistExpandable) {
				// Show the refresh action for expandable playlists.
				needRefreshAction = true;

				// Reload the playlist if it is older than one day, or always
				// when the track info is being restored.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// A maximum age of zero makes any saved copy too old, so a restored info dialog or
				// lookup sees a freshly loaded list; otherwise a copy up to DAY_IN_MILLIS (24
				// hours) old is accepted.
				if (showingTrackInfo || needTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				// The same folder string is used by expandPlaylist and as the asset fallback in
				// onPrepareDialog, so relative track paths resolve the same way in each.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio624205/playlist_5";
				final Playlist.PlaylistExpander expander = builder.addTracks(
						this,
						R.array.Audio624205_track_files,
						R.array.Audio624205_track_titles,
						R.array.Audio624205_track_descriptions,
						R.array.Audio624205_track_types);
				expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, with SEQUENTIAL and OFF as
				// defaults when nothing was stored.
				expander.order = resolvePlaybackMode();
				expander.repeatMode = resolveRepeatMode();
				// The class name serves as the playlist id, which the download-and-play intent in
				// onContextItemSelected also carries.
				expander.id = this.getClass()
						.getName();
				playlist = expander.build();
				// The service is usually not bound yet at this point, so refreshAdapter only fills
				// the list and any autoplay waits for the playback connection.
				refreshAdapter();
			}
		} else {
			/*
			 * Loading or expanding is already in progress, so
			 * PlaylistManagerReceiver will receive the results.
			 */
			if (hasSavedState == false) {
				// Without saved state the expandable flag is computed here; with saved state the
				// bundle already supplied it and the refresh-action flag.
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio624205_track_types,
								R.array.Audio624205_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load in progress does not.
			if (Audio624205_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Make sure that hardware volume keys control music playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adAnchor = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adAnchor);

		final WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	private void setUpViews() {
		final ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
		if (musicControl != null) {
			musicControl.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id given in its own layout instead of taking
			// one from the stub.
			musicControl.setInflatedId(View.NO_ID);
			final View inflatedView = musicControl.inflate();
			if (inflatedView == null) {
				musicControl.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are kept in fields because updatePlayPauseVisibility toggles them
		// often; the other buttons are only wired to onClick.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		/* setup list */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Item changes do not alter the list's own size, which lets the RecyclerView skip
		// re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; it later picks the display name used in share text when no track text is
		// available.
		if (toolbarThemeRes == -1) {
			toolbarThemeRes = AppDefaults.getDefaultResourceId(this);
		}
	}

	/**
	 * A toolbarColor of -1 takes the primary text colour from the toolbar_theme attribute; any
	 * other value is used directly. The secondary colour derives from the primary through that
	 * theme and tints only the shuffle and repeat indicators, which updateShuffleIcon and
	 * updateRepeatIcon later re-tint per mode.
	 */
	private void applyToolbarColors(final int toolbarColor) {
		// Get the correct color swatches for the playback controls.
		if (toolbarColor == -1) {
			final int theTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
			if (theTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeContext(this, theTheme));
			}
		} else {
			primaryColor = toolbarColor;
		}
		// Starts equal to the primary colour so the indicators match the controls when no toolbar
		// theme is set.
		secondaryColor = primaryColor;
		final int theTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
		if (theTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeContext(this, theTheme), primaryColor);
		}
		final ImageView imagePlay = (ImageView) findViewById(R.id.play);
		if (imagePlay != null) {
			imagePlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView imagePause = (ImageView) findViewById(R.id.pause);
		if (imagePause != null) {
			imagePause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textTitle = (TextView) findViewById(R.id.track_title);
		if (textTitle != null) {
			textTitle.setTextColor(primaryColor);
		}
		final TextView textCurrTime = (TextView) findViewById(R.id.time_current);
		if (textCurrTime != null) {
			textCurrTime.setTextColor(primaryColor);
		}
		final ImageView imagePrev = (ImageView) findViewById(R.id.prev);
		if (imagePrev != null) {
			imagePrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView imageNext = (ImageView) findViewById(R.id.next);
		if (imageNext != null) {
			imageNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageShuffle != null) {
			imageShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageRepeat != null) {
			imageRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textTotalTime = (TextView) findViewById(R.id.time_total);
		if (textTotalTime != null) {
			textTotalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Adjusts the music playback controls to match the toolbar colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor,
			final int toolbarTextColor) {
		// A -1 colour leaves the controls' background alone, but the text colour is still applied;
		// a -1 text colour falls back to the theme inside applyToolbarColors.
		if (toolbarColor != -1) {
			toolbarSwatchColor = toolbarColor;

			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs on each start: reads the player type from preferences, binds both services, registers
	 * three receivers and updates the controls. audioService is not cleared in onStop, so after a
	 * restart the controls first reflect the previous reference until the new connection calls
	 * updatePlaybackUi again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (serviceBound == false && serviceBinding == false) {
			// Marked before binding so a second onStart before the callback does not bind again,
			// and so onStop unbinds even if the connection never arrived.
			serviceBinding = true;
			final Intent intent = new Intent(
					"com.example.lagubarat.terpopuleroffline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside it; its connection picks this screen's cache files.
		if (cacheServiceBound == false) {
			bindService(new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Prepare Receiver for incoming messages from AudioService.
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered at most once per start; onStop unregisters
			// it and sets the field back to null so the next onStart registers a fresh one.
			IntentFilter filter = new IntentFilter(
					"com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		// Prepare Receiver for incoming messages from SetRingtoneService.
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		// Prepare Receiver for incoming messages from the playlist manager.
		if (playlistManagerReceiver == null) {
			// Listens for the five outcomes of the playlist manager: loaded, not loaded, saved,
			// expanded and error.
			final IntentFilter filter = new IntentFilter(
					"com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		/* trigger view update */
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-checked: an EXPANDED status triggers a new expansion, a
		// SAVED one reloads when older than a day, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio624205_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist if it's been more than one day since the
				// last refresh.
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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

		// Saved on every pause so restoreListScroll can return to this row when the adapter is
		// next refreshed.
		saveListScroll();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save any changes we've made to the playlist.
		if (playlistExpandable) {
			// No save is requested while the manager is already saving or expanding.
			if (Audio624205_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from Service
		if (serviceBound || serviceBinding) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister Receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes the next setTrackTitle and updatePlaybackUi look the views up
		// again; a null trackTitleView also lets updatePlaybackUi refresh the title from the
		// service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancel the track info task if it's running.
		if (trackInfoTask != null) {
			// Cancelled here rather than in onStop, so a lookup keeps running while the activity
			// is only stopped.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate that we are retaining the instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a non-null item is stored; onCreate reads back null when the key is absent.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// When the dialog is not showing or has no scroll view, the offset key is not written and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a refresh of the expandable playlist. A playlist built without tracks but carrying
	 * the folder, order, repeat mode and id is handed to the manager first; the service then gets
	 * the four resource ids and the file name and saves after expanding. The result comes back
	 * through the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver, which also stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio624205_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio624205/playlist_5";
		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		expander.order = resolvePlaybackMode();
		expander.repeatMode = resolveRepeatMode();
		expander.id = this.getClass()
				.getName();
		Audio624205_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio624205_track_files);
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio624205_track_titles);
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio624205_track_descriptions);
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio624205_track_types);
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio624205_playlist.json");
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then returns the
	 * list to the saved row. With both a playlist and a bound service it also handles autoplay,
	 * where an index from the intent wins over pendingAutoPlay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			/* create a new adapter if none exists yet */
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio624205));
		} else {
			/* replace old data with the new playlist */
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				// Reads as stopped, or paused on some other playlist. Example: paused on this
				// playlist gives false || (true && false) = false, so nothing plays and the paused
				// track is kept; a service that is playing also blocks autoplay.
				if (audioService.isStopped() || audioService.isPaused() && playingThis == false) {
					playTrackAt(autoPlayTrackIndex);
				}
				// The intent's index is consumed even when playback was not started, so a later
				// refresh does not replay it.
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && playingThis == false) {
					playTrackAt(0);
				}
			} else {
				// With no autoplay request there is nothing to clear.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	// **********
	// ********** IMPLEMENTATION: OnTrackClickListener
	// **********

	@Override
	public final void onPlaylistItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio624205");
	}

	/**
	 * Moves the local current index, then, when the adapter has an item there and the service is
	 * bound, gives the service this playlist and sends it the play action with the index. Without
	 * a bound service only the local index changes.
	 */
	private void playTrackAt(final int anTrackIndex) {
		if (playlist != null) {
			// Set the track position in the local playlist object.
			playlist.setCurrentIndex(anTrackIndex);
		}
		boolean ok = true;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem currItem = adapter != null ? adapter.getItem(anTrackIndex) : null;
		if (currItem == null) {
			ok = false;
		}
		if (ok && audioService != null) {
			// Set the playlist
			audioService.setPlaylist(playlist);

			// Always start playback from the beginning of the track.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX",
					anTrackIndex);
			startService(intent);

			// A null title view makes updatePlaybackUi take the title from the service instead of
			// keeping the old text.
			trackTitleView = null;

			// When not bound, binding with the play intent lets onServiceConnected refresh the
			// controls; when bound, they are refreshed right away.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playbackServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// **********
	// ********** SETTINGS
	// **********

	private SharedPreferences getPrefs() {
		// One private preferences file holds the REPEAT_MODE and PLAYLIST_MODE choices; the list
		// position is kept separately through getPreferences.
		return getSharedPreferences("com.example.lagubarat.terpopuleroffline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
	 * and the preferences. commit writes synchronously, so a following resolveRepeatMode already
	 * sees the new value. A null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode anRepeatMode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(anRepeatMode);
		}
		// Set the local playlist, so the adapter can refer to the current
		// repeat mode.
		if (playlist != null) {
			playlist.repeatMode = anRepeatMode;
		}
		updateRepeatIcon(anRepeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", anRepeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle preference and updates the indicator button.
	 */
	private void setPlaybackMode(final Playlist.PlaylistOrder anPlaybackMode,
			final String message) {
		if (playlist != null) {
			playlist.order = anPlaybackMode;

			if (anPlaybackMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
				// The rows show the new order.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.order = anPlaybackMode;

			// Only reorder the service's playlist if it differs from ours.
			if (anPlaybackMode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist == null || svcList.sharesOrderWith(playlist) == false) {
					svcList.shuffle();
				}
			}
		}
		updateShuffleIcon(anPlaybackMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", anPlaybackMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode resolveRepeatMode() {
		// loadSavedRepeatMode falls back to OFF when the key is absent, so the playlist and
		// service fallbacks below are reached only when getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF; // default to off
			}
		}
		return repeatMode;
	}

	private Playlist.PlaylistOrder resolvePlaybackMode() {
		// As with repeat, an absent key already gives SEQUENTIAL, so the fallbacks apply only
		// without a preferences object.
		Playlist.PlaylistOrder playbackMode = loadSavedPlaybackMode();
		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.order;
			} else if (audioService != null) {
				playbackMode = audioService.getShuffleMode();
			} else {
				playbackMode = Playlist.PlaylistOrder.SEQUENTIAL; // default to
											// sequential
			}
		}
		return playbackMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// RepeatMode constant; setRepeatMode stores name(), which always is.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.PlaylistOrder loadSavedPlaybackMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder playbackMode = null;
		if (prefs != null) {
			playbackMode = Playlist.PlaylistOrder.valueOf(prefs
					.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL
							.name()));
		}
		return playbackMode;
	}

	private void restoreListScroll() {
		// getPreferences opens this activity's own file, separate from the one getPrefs opens; an
		// absent listIndex scrolls to row 0.
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int prefsIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(prefsIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			int listIndex =  layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// **********
	// ********** OPTIONS MENUS
	// **********

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Share is removed when disabled, and refresh is kept only when needRefreshAction is set;
		// its item is stored so the spinner can be started and stopped later.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);

		if (shareOptionEnabled == true) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now that refreshMenuItem is
			// known.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs before each display of the menu, so the checked shuffle and repeat entries follow
		// the resolved modes.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleList = shuffleItem.getSubMenu();
			if (shuffleList != null) {
				final Playlist.PlaylistOrder playbackMode = resolvePlaybackMode();
				// Any order other than SEQUENTIAL checks the shuffle-on entry.
				final int itemId = playbackMode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem shuffleModeItem = shuffleList.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatList = repeatItem.getSubMenu();
			if (repeatList != null) {
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// ONE_TRACK maps to repeat_mode_single; an unknown value keeps repeat_mode_off
				// checked.
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
				}
				final MenuItem repeatItem2 = repeatList.findItem(itemId);
				if (repeatItem2 != null) {
					repeatItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh the playlist.
				saveListScroll();
				// The scroll row is saved first, since the refresh replaces the playlist and
				// refreshAdapter later scrolls back to the saved row.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio624205");
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat entries are ignored without a playlist and then go on to super.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.share:
				// Share text is chosen in order: the service's now-playing text (unless it is the
				// no_track string) plus the current item's link, then the local playlist's current
				// item, and finally the app's display name.
				String stationName = "";
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					// Example: now-playing text "Song A" with a linked current item gives the
					// listening_to text for "Song A", a space, then the item's uri.
					if (nowPlaying != null && nowPlaying.length() > 0
							&& nowPlaying.equals(getString(R.string.no_track)) == false) {
						stationName = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currItem = audioService.getCurrentItem();

					if (currItem != null && currItem.hasLink() == true) {
						if (stationName.length() > 0) {
							stationName += " ";
						}
						stationName += currItem.uri;
					}
				} else if (playlist != null) {
					// -1 means the local playlist has no current track, so the display-name text
					// is used.
					if (playlist.getCurrentIndex() != -1) {
						stationName = formatNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (stationName.length() == 0) {
					stationName = getString(R.string.listening_to, AppDefaults
							.getDisplayName(this, toolbarThemeRes));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, stationName);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
		}
		// Unhandled items, including both shuffle entries and repeat entries chosen without a
		// playlist, go to super.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	// **********
	// ********** PLAYLIST ADAPTER CALLBACKS
	// **********

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a local playlist exists and the service's playlist
		// matches it; most control updates and broadcasts are gated on this.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		// The menu item id carries the track position and the group id the action: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. An invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 shows the track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones need phone capability; notification and alarm sounds do not.
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// -1 is not a track position, so such items go to super untouched.
		if (itemId != -1) {
			// The group id identifies the action; the item id is the track
			// position.
			final int groupId = item.getGroupId();
			Intent shareIntent = null;
			switch (groupId) {
				case 1: // Set as ringtone
					if (ringtoneMenuEnabled) {
						// Changing a system sound needs permission to write system settings first.
						// When granted the storage permission step follows at once; otherwise a
						// dialog leads to the settings screen and onActivityResult resumes with
						// the stored group and track.
						final boolean granted = canWriteSettings();
						if (granted) {
							handlePermissionRequest(groupId, itemId);
						} else {
							requestWriteSettings(groupId, itemId);
						}
					}
					break;
				case 2: // Set as notification sound
					if (notificationMenuEnabled) {
						final boolean granted = canWriteSettings();
						if (granted) {
							handlePermissionRequest(groupId, itemId);
						} else {
							requestWriteSettings(groupId, itemId);
						}
					}
					break;
				case 3: // Set as alarm sound
					if (alarmMenuEnabled) {
						final boolean granted = canWriteSettings();
						if (granted) {
							handlePermissionRequest(groupId, itemId);
						} else {
							requestWriteSettings(groupId, itemId);
						}
					}
					break;
				case 4: // Share
					if (shareMenuEnabled) {
						if (playlist != null) {
							final AudioItem currItem = playlist.getItem(itemId);
							if (currItem != null) {
								// Unlike the options-menu share, this text always comes from the
								// selected row, not from what the service is playing.
								String stationName = formatNowPlayingText(currItem);
								if (stationName.length() == 0) {
									stationName = getString(R.string.listening_to, AppDefaults
											.getDisplayName(this, toolbarThemeRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, stationName);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 18: {
					if (audioService != null && playlist != null) {
						boolean cleared = false;
						// The saved progress for the track is reset to 0. When it is the service's
						// current track of this playlist, playback is also rewound with seekTo(0);
						// otherwise only the cache service's stored progress changes, and nothing
						// happens without a cache service.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {
							// The current track is affected, so rewind it.
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(itemId), 0);
							}
							cleared = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(itemId), 0);
							cleared = true;
						}
						// Rows are redrawn only when something was reset.
						if (cleared) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
					break;
				case 11:
					// Download the track and play it when ready.
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							// Only remote, non-live tracks can be downloaded; local files and live
							// streams are ignored without a message.
							if (item2.isRemote() && !item2.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent distinct from
								// others for the same service, because PendingIntent matching
								// ignores extras and would otherwise hand back an earlier one with
								// its old track index.
								final int playRequestCode = UniqueIds.next();
								final Playlist onDemand = playlist;
								final String title = item2.title;
								// The play intent carries what the service needs to start this
								// track without the activity: index, player type, playlist id,
								// manager action prefix and title.
								Intent intent = new Intent(
										"com.example.lagubarat.terpopuleroffline.audio.action.PLAY",
										null, this,
										AudioService.class);
								intent.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX",
										itemId);
								intent.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE",
										0);
								if (onDemand != null) {
									intent.putExtra(
											"com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID",
											onDemand.id);
								}
								intent.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio624205_PlaylistManager.getActionPrefix());
								if (title != null && title.isEmpty() == false) {
									intent.putExtra(
											"com.example.lagubarat.terpopuleroffline.extra.TITLE",
											title);
								}

								// Lets the service reload the playlist before
								// playing.
								final Intent loadIntent = Audio624205_PlaylistManager
										.createLoadIntent(this,
												"Audio624205_playlist.json");
								// The load intent gets its own request code as well, so it stays
								// separate from the play PendingIntent built with playRequestCode.
								final int loadRequestCode = UniqueIds.next();
								final PendingIntent loadPi = PendingIntent
										.getService(this, loadRequestCode, loadIntent, 0);

								intent.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
										loadPi);

								// Pass the play intent to the cache service.
								final PendingIntent pi = PendingIntent.getService(
										this, playRequestCode,
										intent, 0);
								if (pi != null) {
									// A bound cache service takes the download directly; otherwise
									// the DOWNLOAD action starts it with the same URI and the play
									// intent as AUTOPLAY_INTENT.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(
												item2.uri, false, true, pi);
									} else {
										final Intent startCacheSvc = new Intent(
												"com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										startCacheSvc
												.putExtra(
														"com.example.lagubarat.terpopuleroffline.extra.FROM_URI",
														item2.uri);
										startCacheSvc
												.putExtra(
														"com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY",
														true);
										startCacheSvc
												.putExtra(
														"com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT",
														pi);
										startService(startCacheSvc);
									}

									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio624205");
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					// Download without playing.
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						// Same eligibility as download-and-play, but the cache service gets no
						// play intent and AUTOPLAY is false.
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri);
							} else {
								final Intent startCacheSvc = new Intent(
										"com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								startCacheSvc
										.putExtra(
												"com.example.lagubarat.terpopuleroffline.extra.FROM_URI",
												item2.uri);
								startCacheSvc
										.putExtra(
												"com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY",
												false);
								startService(startCacheSvc);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one nothing is sent.
					if (playlist != null && audioCacheService != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Groups 14 and 15 do the same thing: play the track and log a play event.
				case 14: {
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio624205");
				}
					break;
				case 15: {
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio624205");
				}
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						final boolean playingThis = playlist
								.matches(audioService.getPlaylist());
						// The pause is sent only when the row is the current track of the playlist
						// the service is playing; startPosition 0 and no auto-resume are set
						// first.
						if (playingThis && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						final boolean playingThis = playlist
								.matches(audioService.getPlaylist());
						// Same guard as the pause case above.
						if (playingThis && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case 19:
					// Delete the cached file.
					if (playlist != null) {
						// Deleting works without a bound cache service by starting it with the
						// DELETE action and the URI.
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item2.uri);
							} else {
								final Intent startCacheSvc = new Intent(
										"com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								startCacheSvc
										.putExtra(
												"com.example.lagubarat.terpopuleroffline.extra.FROM_URI",
												item2.uri);
								startService(startCacheSvc);
							}
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							// Show the progress dialog while the track info is
							// fetched.
							pendingTrackInfoItem = item2;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup
							// for pendingTrackInfoItem, so the field must be set before this call.
							showDialog(3);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every known group returns true even when its guard skipped the action, so only
			// unknown groups reach super.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// **********
	// ********** PERMISSIONS HANDLER
	// **********

	/**
	 * Checks the storage permission and sets the ringtone, or requests the
	 * permission first.
	 */
	private void handlePermissionRequest(final int requestCode,
			final int position) {
		// The group and track are stored before any dialog or system request, because the answers
		// arrive later in the dialog listeners, onRequestPermissionsResult or onActivityResult,
		// which read these fields.
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrack = position;
		final boolean granted = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (granted == false) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission.
				final DialogInterface.OnClickListener onClickYes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The group id (1 to 3) doubles as the request code, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat
										.requestPermissions(
												Audio624205.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				final String rationale = getString(R.string.file_save_permission_request);
				final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(rationale, onClickYes, onCancel);
			} else {
				// Request permissions without showing an explanation.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permissions have already been granted.
			switch (requestCode) {
				// Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
				// another code sets nothing but still clears the pending fields.
				case 1:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener onClickYes,
			final DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// an outside touch goes to onCancel.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickYes)
				.setNegativeButton(android.R.string.cancel, onClickYes)
				.setOnCancelListener(onCancel).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPermissionTrack still holds the row stored by
					// handlePermissionRequest, since it is reset only after this switch.
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Show a dialog asking the user for permission to change system settings.
	 */
	private void requestWriteSettings(final int requestCode,
			final int itemId) {
		// Shows the write-settings rationale; OK opens the system screen for this package with
		// request code 50. That screen returns no grant result, so onActivityResult checks
		// canWriteSettings again.
		final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		};

		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrack = itemId;
		final DialogInterface.OnClickListener onClickYes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		final String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale, onClickYes, onCancel);
	}

	/**
	 * Returns Settings.System.canWrite on Marshmallow or higher, and true on
	 * all lower versions.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// **********
	// ********** TRACK INFO DIALOG
	// **********

	/**
	 * Called when the track info task has finished retrieving track data.
	 */
	void onTrackInfoLoaded(final AudioItem pendingItem,
			final ListenerStats pendingData) {
		// Cleared first so the progress dialog's cancel listener finds no task to cancel once
		// results are in.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			// Posting defers the dialog changes to a later pass of the UI thread; when called from
			// onPrepareDialog, dialog 3 is removed only after its own showing finishes.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// ListenerStats.empty() is a sentinel compared by identity. It and null both
					// produce the plain title with no stream section.
					if (pendingData != null
							&& pendingData != ListenerStats.empty()) {
						final String newLine = System.getProperty("line.separator");
						// Example: item title "Radio One" and song title "Live Set" give "Radio
						// One", two line separators, then "Live Set"; an empty song title leaves
						// just "Radio One".
						if (pendingData.getSongTitle().length() > 0) {
							trackInfoTitle = pendingItem.title
									+ newLine + newLine
									+ pendingData.getSongTitle();
						} else {
							trackInfoTitle = pendingItem.title;
						}
						// Any non-zero status counts as online; the following lines give current
						// and unique listeners, peak, maximum and bitrate, one per line, through
						// the metadata strings.
						trackInfoShoutcast = getString(pendingData.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										pendingData.currentListeners, pendingData.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, pendingData.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, pendingData.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, pendingData.bitrate);
					} else {
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked for every result, so those dialog
					// sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					// A new result starts at the top of the description rather than at an old
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the
					// content.
					showDialog(2);
					isNotLastBadUrl(pendingItem.uri);
				}
			});
		}
	}

	/**
	 * @return True if the given value differs from the last value that did not
	 *         return track data.
	 */
	private boolean isNotLastBadUrl(final String uri) {
		return uri != null && uri.equals(lastBadUrl) == false;
	}

	/**
	 * The lookup has reported: the screen no longer holds it or the item it was for.
	 */
	void releaseTrackInfoTask() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A newly shown track's info opens scrolled to its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Pauses the service's track while the info dialog shows, when it is a streamed one that plays.
	 */
	void pauseStreamIfPlaying() {
		if (audioService != null && audioService.isStreaming() && audioService.isPlaying()) {
			startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Managed dialogs are created once per id and reused by showDialog until removeDialog
		// drops them, so content that changes per showing is filled in onPrepareDialog.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialoginterface,
									final int i) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									final DialogInterface dialoginterface) {
								showingTrackInfo = false;
							}
						}).create();
			}
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialoginterface) {
						// Cancelling acts only while a task is running; removing the dialog makes
						// the next showDialog(3) build a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
				break;
			default: {
				dialog = super.onCreateDialog(id);
			}
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Content is filled only while showingTrackInfo is set, so a dialog shown without it
			// keeps its previous text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View v1 = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section follows one pattern: heading, divider line and text are
				// visible together when the value is non-empty, and all three are GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restore the scroll position once the text is laid
						// out.
						final ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posting waits until the new text is laid out; ScrollView clamps
							// scrollTo to the content it has at that moment.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Runs at every showing of the progress dialog, so each showing starts a lookup for
			// the pending item; with no pending item an error toast is posted instead.
			final AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				// Live streams get HTTP metadata; other tracks are read from an asset or a file.
				final boolean shouldGetContent = pendingItem.type.isLiveStream();
				if (shouldGetContent == true) {
					// A URI equal to lastBadUrl skips the network, and the empty sentinel is
					// reported straight away.
					if (isNotLastBadUrl(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						final HttpMetadataTask.DownloadListener cb = new Audio624205_TrackLookupListener(this, pendingItem);
						final HttpMetadataTask remoteTask = new HttpMetadataTask(cb);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{pendingItem.uri});
					} else {
						// Reported through the same path as a finished lookup, so the progress
						// dialog still closes and the info dialog appears with the plain title.
						onTrackInfoLoaded(pendingItem,
								ListenerStats.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;
					final InfoListener cb = new Audio624205_TrackInfoCallback(this, pendingItem);
					// Assets are opened through the AssetManager as file descriptors; other URIs
					// go to FileInfoTask as strings.
					if (pendingItem.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(cb);
						trackInfoTask = assetTask;
						try {
							String ref = pendingItem.uri;
							// A lookup restored with the screen may come before the playlist is loaded again.
							final String folder = playlist != null ? playlist.folder : "Audio624205/playlist_5";
							// Asset paths are relative to the playlist folder when one is set.
							// Folder "music" and URI "a.mp3" give "music/a.mp3".
							if (folder != null && "".equals(folder) == false)
							{
								ref =  folder + "/" + ref;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(ref)});
						} catch (final IOException e) {
							e.printStackTrace();
							// A failed asset open clears the pending lookup and posts a fallback
							// runnable, so no task stays registered for it.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio624205_TrackInfoFallbackRunnable(this, pendingItem));
							}
						}
					} else {
						final FileInfoTask fetchTask = new FileInfoTask(cb);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Audio624205_ToastErrorRunnable(this));
				}
			}
		}
	}

	// **********
	// ********** ACTIVITY RESULTS
	// **********

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// 50 is the request code used by requestWriteSettings.
			case 50: {
				if (canWriteSettings()) {
					// Continues with the stored group and track only when both are set; the
					// storage permission step follows in handlePermissionRequest.
					if (pendingPermissionRequestCode != -1
							&& pendingPermissionTrack != -1) {
						handlePermissionRequest(pendingPermissionRequestCode,
								pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequestCode = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// **********
	// ********** PRIVATE UTILITIES
	// **********

	/**
	 * @return True if the device has phone capability, or it cannot be
	 *         determined.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// An absent TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules it out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the track at the given index as ringtone (1), notification sound (2)
	 * or alarm sound (4).
	 */
	private void setRingtoneFor(final int itemIndex, final int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and a phone for ringtones; each failure shows a toast and stops. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type, and its replies
		// arrive at SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist == null) {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream() == true) {
				// getRingtoneTypeName throws for types other than the three RingtoneManager ones;
				// every caller here passes one of those.
				final String message = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			// A ringtone cannot be set if there's no phone available.
			if (isPhoneAvailable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			final Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			final String ringtonetypename = getRingtoneTypeName(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage,
					ringtonetypename);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * @return "ringtone," "notification sound," or "alarm sound" according to
	 *         the specified type.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * @return True if External Storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * @return The "listening to" text for the given item.
	 */
	private String formatNowPlayingText(final AudioItem item) {
		// Builds "title (album, artist, year)" from the non-empty parts, then appends the uri when
		// the item has a link. Example: title "Song", album "A", no artist, year "Y" gives "Song
		// (A, Y)"; only an artist gives "Song (artist)"; no extras gives "Song". With no title the
		// uri alone is used, and a null item gives an empty argument.
		String artistSong = "";
		if (item != null) {
			final String text = item.title;
			if (text != null && text.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				artistSong = text;
				if (hasAlbum || hasArtist || hasYear) {
					artistSong += " (";
					if (hasAlbum) {
						artistSong += album;
						if (hasArtist) {
							artistSong += ", " + artist;
						}
						if (hasYear) {
							artistSong += ", " + year;
						}
					} else if (hasArtist) {
						artistSong += artist;
						if (hasYear) {
							artistSong += ", " + year;
						}
					} else if (hasYear) {
						artistSong += year;
					}
					artistSong += ")";
				}
				if (item.hasLink() == true) {
					if (artistSong.length() > 0) {
						artistSong += " ";
					}
					artistSong += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				artistSong = item.uri;
			}
		}
		return getString(R.string.listening_to, artistSong);
	}

	/**
	 * @return True if the cache service has a file for the given name.
	 */
	private boolean cachedFileExists(final String fileName) {
		// False without a cache service or a name; otherwise the cache service resolves the name
		// to a path, which is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// **********
	// ********** CLICK HANDLER
	// **********

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Sends the local current index, or 0 without a playlist, starting at position 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(
						"com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio624205");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist it moves to the previous track; otherwise only
			// the local index moves and the rows are redrawn, with nothing played.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if (resolvePlaybackMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (resolveRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// **********
	// ********** LOCAL CLASSES
	// **********

	// ********** BROADCAST HANDLERS **********

	/**
	 * Updates the playback controls from AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent anIntent) {
			final String actionId = anIntent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// playback from another list does not change these controls.
			final boolean isThis = isPlayingThisPlaylist();

			if (!isThis) {
				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED".equals(actionId)) {
				final String state = anIntent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
				anIntent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name; valueOf throws
				// IllegalArgumentException for any other text and NullPointerException for null.
				final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					// Preparing shows the new title and resets progress; Stopped zeroes progress
					// and blanks a real title; Playing refreshes everything; Paused starts
					// blinking the time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						resetTitleBlink();
						// A title other than no_track is blanked; no_track or no title at all is
						// kept.
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi also restarts progressUpdater while the service is
						// playing.
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they can reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED".equals(actionId)) {
				if (seekBar != null) {
					final int seekPosition = anIntent.getIntExtra(
							"com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter
							.format(seekPosition));
				}
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionId)) {
				String newText = anIntent
						.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");
				// Empty or absent text becomes no_track. Non-empty text is blanked while the
				// service is stopped and the current title is something other than no_track.
				if (newText != null && newText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						newText = "";
					}
				} else {
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED".equals(actionId)) {
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.ERROR".equals(actionId)) {
				// Display error message.
				final String errorMessage = anIntent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent anIntent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent anIntent) {
			final String actionId = anIntent.getAction();
			if ("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(actionId)) {
			} else if ("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR".equals(actionId)) {
			}
		}
	}

	/**
	 * Receives the results of loading, expanding and saving the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent anIntent) {
			final String actionId = anIntent.getAction();

			if ("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionId)) {
				// Computed before the swap: true when the service has no playlist or its playlist
				// matches the one being replaced; then the service also gets the new list with
				// start position 0.
				final boolean playingThis = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				// The modes are read before the swap so the saved choices override whatever the
				// loaded file carried.
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.PlaylistOrder playbackMode = resolvePlaybackMode();
				final Playlist swapPlaylist = Audio624205_PlaylistManager
						.getCurrentPlaylist();
				if (swapPlaylist != null) {
					playlist = swapPlaylist;

					// Apply the user's settings to the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.order = playbackMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(resolvePlaybackMode());
					updateRepeatIcon(resolveRepeatMode());
					// Written back so the stored copy carries the applied modes and the synced
					// current index.
					savePlaylist();

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// A paused track of this playlist resumes the blinking time, which
					// updatePlaybackUi does not start.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(actionId)) {
				// A failed load falls back to expanding the playlist from its sources.
				expandPlaylist();
			} else if ("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(actionId)) {
				// Handled like a load, but without saving, because expandPlaylist asked the
				// manager to save after expanding.
				final boolean playingThis = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.PlaylistOrder playbackMode = resolvePlaybackMode();
				final Playlist swapPlaylist = Audio624205_PlaylistManager
						.getCurrentPlaylist();
				if (swapPlaylist != null) {
					playlist = swapPlaylist;

					// Apply the user's settings to the expanded playlist.
					playlist.repeatMode = repeatMode;
					playlist.order = playbackMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(resolvePlaybackMode());
					updateRepeatIcon(resolveRepeatMode());

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no expanded playlist was available.
				stopRefreshSpinner();
			} else if ("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(actionId)) {
			} else if ("com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.broadcast.ERROR".equals(actionId)) {
				// Handle errors.
				final String statusId = anIntent.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					// Only ERROR_EXPANDING needs action here, since only an expansion starts the
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusId);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Puts the AudioService and the given playlist in sync, keeping the
		 * track that the service is currently on.
		 */
		private void syncPlaylist(final Playlist newList) {
			// Aligns the service with newList while keeping the track it is on. Example: the
			// service is on the track with URI "b", at index 1 of its old list and index 3 of
			// newList; indexOf or indexOfUri finds 3 and newList's current index becomes 3. If the
			// service's list does not match newList at all, the method returns without handing it
			// over.
			if (audioService != null && newList != null) {
				final Playlist svcList = audioService.getPlaylist();
				if (svcList != null) {
					Playlist.prepare();
					// Both callers set playlist to newList first, so this compares the service's
					// list with the new one.
					if (!svcList.isEqualTo(playlist)) {
						if (svcList.matches(newList) == false) {
							return;
						}

						int trackIndex = svcList.getCurrentIndex();
						// The service's own index is trusted only if its item there is the
						// service's current item; otherwise the item is searched in newList, first
						// as an item and then by URI.
						if (trackIndex == -1 || !AudioItem.areSame(
								svcList.getItem(trackIndex),
								audioService.getCurrentItem())) {
							// Find the service's current track in the new list.
							final AudioItem aItem = audioService.getCurrentItem();
							if (aItem != null) {
								trackIndex = newList.indexOf(aItem);
								if (trackIndex == -1) {
									trackIndex = newList.indexOfUri(aItem.uri);
								}
							} else {
								trackIndex = -1;
							}
						}

						if (newList.isValidIndex(trackIndex)) {
							newList.setCurrentIndex(trackIndex);
						}
					}
					// The list also takes over the service's playback state.
					newList.playerState = audioService.getState();
				}
				audioService.setPlaylist(newList);
				audioService.startPosition = 0;
			}
		}
	}

	// ********** SERVICE CONNECTIONS **********

	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
									   final IBinder iBinder) {
			// Called on the main thread once the bind connects; the binder's serviceReference
			// yields the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference
					.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				// See if the service is playing this playlist.
				final Playlist svcList = audioService.getPlaylist();

				// A service holding another non-empty playlist keeps it; only a missing or empty
				// one is replaced by this screen's list.
				if (svcList != null && svcList.size() != 0) {
					// When both describe the same playlist, the activity adopts the service's
					// instance so index, order and state are shared by both sides.
					if (playlist.matches(svcList)) {
						// Use the service's instance of the same playlist.
						playlist = svcList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A requested start index wins over pendingAutoPlay; both are cleared once used,
				// and unlike refreshAdapter the track plays even if the service was already
				// playing.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			// The indicators are refreshed even without a playlist, from preferences or the
			// service.
			updateShuffleIcon(resolvePlaybackMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
									   final IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference
					.get();
			cacheServiceBound = true;
			// mergeAndDelete is called on the shared "audio_cache.dat" before selectCache picks
			// this screen's file, and the sync task starts only after both.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Audio624205_cache.dat");
			// With the cache chosen, the list's cache states are brought in line with the files.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio624205.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheServiceBound = false;
			dialogHelper = null;
		}
	};

	// ********** CALLBACK FOR UI THREAD **********

	/**
	 * Blinks the current time text while playback is paused.
	 */
	private TitleBlinker blinkHelper = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			// Each call flips the current-time view between visible and invisible; the blinker
			// decides how often it is called.
			if (currentTimeView != null) {
				if (progressVisible != false) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms through the seek bar while the service is playing; it
		// stops when playback stops, the seek bar is cleared or the service is gone. A position of
		// -1 shows "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ********** MAIN MENU **********

	private void startRefreshSpinner() {
		// Without a refresh menu item yet, the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the request as well means a spinner stopped before the menu exists never
		// starts.
		startProgressWhenReady = false;
	}

	// ********** UI METHODS **********

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Update the play, pause, and seek controls to reflect the current state of
	 * the audioService object.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When this screen's playlist is not the service's, every control is reset to an idle
			// state with the no_track title.
			if (audioService == null || isPlayingThisPlaylist() == false) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				final RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
				if(adapter1 != null){
					adapter1.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view has not been looked up yet or the
				// status is absent or no_track, so error text or an existing title stays;
				// playTrackAt and onStop clear trackTitleView to force the refresh.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				// -1 for duration or position means unknown and shows "0:00".
				if (totalTime != -1) {
					setTotalTimeText(TimeFormatter.format(totalTime));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the once-a-second progress loop, which ends by itself when playing stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each call; it seeks the service only for user drags while
			// this playlist is the service's, and otherwise only updates the time text.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int newPosition,
											  boolean fromUser) {
					// Only react to user changes, not to our own updates.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(newPosition);
						}
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
	 * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
	 * expansion.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.action.LOAD", null,
				this, Audio624205_PlaylistManager.class);
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio624205_playlist.json");
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.example.lagubarat.terpopuleroffline.Audio624205.PlaylistManager.action.SAVE", null, this,
				Audio624205_PlaylistManager.class);
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio624205_playlist.json");
		// The SAVE intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist first.
		Audio624205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the
	 * play button.
	 */
	private void updatePlayPauseVisibility(final boolean isPlaying) {
		boolean isPlayingThis = false;
		// Pause shows only when playing and the service is on this playlist; when both buttons
		// exist, exactly one of them is visible.
		if (isPlaying && isPlayingThisPlaylist()) {
			isPlayingThis = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(final Playlist.PlaylistOrder playbackMode) {
		final ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (playbackMode) {
				// SHUFFLE keeps the current drawable and tints it primary; any other order resets
				// the drawable and uses the secondary colour.
				case SHUFFLE:
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				// ALL_TRACKS and ONE_TRACK are tinted with the primary colour, ONE_TRACK with its
				// own repeat-one icon; OFF and unknown values use the plain icon in the secondary
				// colour.
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created with empty text once; later calls only change its text.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		// Remember the text so it can be restored after a configuration change.
		statusText = text;
		// Looked up lazily because onStop and playTrackAt clear the field.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops blinking and makes the current time visible again.
	 */
	private void resetTitleBlink() {
		// Nothing happens before setCurrentTimeText has looked up the time view.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// **********
	// ********** UNUSED OVERRIDES
	// **********

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ********** CACHE SYNC TASK **********

	/**
	 * Brings the cache states of the playlist's items in line with the cached
	 * files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the playlist and both services through it on a
		 * background thread.
		 */
		Audio624205 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled pass that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist and repairs each track's cache entry. A cached flag without a
		 * readable file is cleared; a DOWNLOADED entry is flagged when its file exists and reset
		 * to NONE otherwise. With the service bound it also starts queued downloads and sets
		 * PLAYING, STREAMING, PAUSED or STOPPED from the service's current track.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist current = activity.playlist;
			boolean changed = false;
			if (current != null && activity.audioCacheService != null) {
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist is not the service's, currentItem is AudioItem.empty()
					// and playingThis is false, so the current-track block below never runs.
					final AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// isCancelled is checked on each step so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							final boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState status = cacheItem.state;
								// Queued remote, non-live tracks start downloading only when
								// auto-download is enabled.
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent)) {
									// A playing or streaming state on any track other than the
									// service's current one is reset to STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// playback state, and the continue skips marking a change for
									// it.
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
					// Without the service only cached flags and DOWNLOADED states are reconciled;
					// playback states are left alone.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
