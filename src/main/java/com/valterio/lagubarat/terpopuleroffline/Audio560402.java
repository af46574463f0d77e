/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle and repeat requests to a bound AudioService, while a bound
 * AudioCacheService keeps a download record for each track. onCreate wires the controls and either
 * asks the playlist manager service for a saved list or builds the list straight from resource
 * arrays. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves, cancels, unbinds and unregisters them in turn. The loaded list arrives through
 * PlaylistManagerReceiver, which syncs it into the audio service and rebinds the adapter. Service
 * broadcasts then keep the seek bar, times, title and play/pause buttons current, but only while
 * this screen's playlist matches the service's.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.valterio.lagubarat.terpopuleroffline.CacheItem.CacheState;
import com.valterio.lagubarat.terpopuleroffline.Playlist.AdvanceReason;
import com.valterio.lagubarat.terpopuleroffline.Playlist.PlaylistOrder;
import com.valterio.lagubarat.terpopuleroffline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, row click listener and row context menu listener.
 * The adapter built in setupAdapter and every control button therefore call back into this one
 * instance.
 */
public class Audio560402 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {

	private static boolean sFirstRun = true;

	/**
	 * Static, so all instances share one ParentChecker, which answers isParentReachable below.
	 */
	private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return sAndromoHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected clears only the
	 * bound flag, not this reference. Click and menu handlers check it for null because the user
	 * can act before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects. Several context menu groups fall back to sending an
	 * explicit intent to AudioCacheService when it is still null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private Audio560402.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task starts each time the cache service connects. onStop cancels it, and the task's
	 * loop checks isCancelled between tracks.
	 */
	private Audio560402.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private Dialog trackInfoDialog;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState stores it, and
	 * onPrepareDialog(2) scrolls back to it; showTrackInfo and clearTrackInfo reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the text of the info dialog's sections. They are fields so that
	 * onSaveInstanceState can store them and onPrepareDialog(2) can refill a recreated dialog. An
	 * empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info lookup is running or about to start. It is non-null while progress
	 * dialog 3 is up and is saved under "GettingTrackInfo". On recreation it makes onCreate load
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared against a live stream's uri in isNotLastBadUrl. A stream whose uri equals it gets
	 * no HTTP metadata lookup. The volatile modifier makes writes from any thread visible to
	 * readers on other threads.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track arrays must go through the playlist manager service rather than being
	 * built inline. It decides whether onCreate loads, whether onRestart reloads or re-expands,
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * onServiceConnected and setupAdapter read this flag. When it is set and no autoPlayTrack is
	 * given, track 0 starts once the service and the playlist are both present, and the flag is
	 * then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a progress spinner was requested while the refresh menu item did not exist yet.
	 * onCreateOptionsMenu shows the spinner once the item is inflated.
	 */
	private boolean progressActive;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask blinkTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id resolved lazily in onCreate, with -1 meaning not yet resolved. The share paths
	 * pass it to AppDefaults.getDisplayName to build fallback text.
	 */
	int defaultName = -1;
	/**
	 * Together with pendingItemIndex, this remembers which sound type (1 ringtone, 2 notification,
	 * 3 alarm) and which track wait behind a permission step; -1 means nothing is waiting. Every
	 * path that ends the flow, whether granted, denied or cancelled, sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType;
	/**
	 * A single Toast reused by showToast, so quick repeated taps on shuffle or repeat replace the
	 * message instead of queueing several toasts.
	 */
	private Toast toast;
	/**
	 * The tint for play, pause, skip and time text. It holds this initial value until
	 * applyToolbarColors replaces it.
	 */
	private int controlColor;
	/**
	 * The tint for the shuffle and repeat indicators in their default state. The controlColor tint
	 * marks an active mode.
	 */
	private int indicatorColor;
	/**
	 * audioServiceBound is true between onServiceConnected and an unbind or disconnect.
	 * audioServiceBinding is true from bindService onward, so onStart does not issue a second bind
	 * while one is pending, and onStop unbinds in either case.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by the blink runnable each time it runs. It decides whether that run shows or hides
	 * the elapsed time.
	 */
	private boolean blinkVisible;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity.
	 * Runnables posted from showTrackInfo and onPrepareDialog therefore run on that thread.
	 */
	private final Handler handler;
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used
	 * once, by whichever of onServiceConnected or setupAdapter first finds both the service and
	 * the playlist ready, and then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private TitleBlinker blinkRunnableHolder;
	private Runnable progressRunnable;

	/**
	 * All connection and runnable objects are created once per instance. bindService and
	 * unbindService in onStart, onStop and playTrack must receive the same ServiceConnection
	 * object for the unbind to match the bind.
	 */
	public Audio560402() {
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.controlColor = -536870913;
		this.indicatorColor = -536870913;
		this.audioServiceBound = false;
		this.audioServiceBinding = false;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder exposes the service through a reference whose get() can return null.
				// The code below therefore checks audioService before using it, although the bound
				// flag is set either way.
				Audio560402.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				Audio560402.this.audioServiceBound = true;
				// Refreshes the controls before the playlist is reconciled, so the UI reflects
				// whatever the service was already doing.
				Audio560402.this.updatePlaybackUi();
				// If the service was left paused on this screen's playlist, the elapsed time
				// starts blinking right away, just as a Paused broadcast would start it.
				if (Audio560402.this.audioService != null && Audio560402.this.isCurrentPlaylistPlaying()) {
					if (Audio560402.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio560402.this.blinkRunnableHolder != null) {
							Audio560402.this.blinkRunnableHolder.start();
						}
					}
				}

				// Reconciles the two playlists. If the service already holds a non-empty playlist
				// that matches this one, the activity adopts the service's object, so both sides
				// share one current index and order. If the service has no tracks, it receives
				// this playlist. A non-empty service playlist that does not match is left alone.
				if (Audio560402.this.playlist != null && Audio560402.this.audioService != null) {
					Playlist servicePlaylist = Audio560402.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio560402.this.playlist.matches(servicePlaylist)) {
							Audio560402.this.playlist = servicePlaylist;
							// Each time a playlist is handed to or taken from the service,
							// startPosition is set to 0 and auto-resume is turned off. This is the
							// same pattern as in playTrack.
							Audio560402.this.audioService.startPosition = 0;
							Audio560402.this.audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio560402.this.recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio560402.this.audioService.setPlaylist(Audio560402.this.playlist);
						Audio560402.this.audioService.startPosition = 0;
						Audio560402.this.audioService.setAutoResume(false);
					}

					// An explicit autoPlayTrack wins over autoPlayPending. Both are cleared after
					// the single playTrack call, so a later reconnect does not restart playback.
					if (Audio560402.this.autoPlayTrack >= 0) {
						Audio560402.this.playTrack(Audio560402.this.autoPlayTrack);
						Audio560402.this.autoPlayTrack = -1;
						Audio560402.this.autoPlayPending = false;
					} else if (Audio560402.this.autoPlayPending) {
						Audio560402.this.playTrack(0);
						Audio560402.this.autoPlayPending = false;
					}
				}

				// The buttons take their modes from getShuffleMode and getRepeatMode, which prefer
				// the stored preferences over the playlist or service values.
				Audio560402.this.updateShuffleButton(Audio560402.this.getShuffleMode());
				Audio560402.this.updateRepeatButton(Audio560402.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio560402.this.audioServiceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Takes the cache service from the binder the same way the audio connection does.
				Audio560402.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				Audio560402.this.cacheServiceBound = true;
				// mergeAndDelete runs on "audio_cache.dat" before selectCache chooses this
				// screen's own file, and the sync task starts only after both calls. Its hasItem
				// and getItem lookups therefore happen after the selection.
				Audio560402.this.audioCacheService.mergeAndDelete("audio_cache.dat");
				Audio560402.this.audioCacheService.selectCache("Audio560402_cache.dat");
				Audio560402.this.cacheSyncTask = Audio560402.this.new CacheSyncTask();
				// The task reaches everything through this field, and doInBackground dereferences
				// it at once, so it must be set before execute.
				Audio560402.this.cacheSyncTask.activity = Audio560402.this;
				Audio560402.this.cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio560402.this.cacheServiceBound = false;
				// A cache service disconnect also clears blinkTask.
				Audio560402.this.blinkTask = null;
			}
		};
		// Flips the elapsed-time view between visible and invisible on each tick, so the
		// time blinks while playback is paused.
		this.blinkRunnableHolder = new TitleBlinker(new Runnable() {
			@Override
			public final void run() {
				// currentTimeView is looked up lazily in setCurrentTime, so the blinker can run
				// before the view exists; in that case this run does nothing.
				if (Audio560402.this.currentTimeView != null) {
					if (Audio560402.this.blinkVisible) {
						Audio560402.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio560402.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					// The flag flips after each toggle. Starting from false, the first run hides
					// the time, the second shows it, and so on until showTimeDisplay stops the
					// blinker and forces the time visible.
					Audio560402.this.blinkVisible = !Audio560402.this.blinkVisible;
				}
			}
		});
		// Polls the service once a second while it plays and moves the seek bar and elapsed time.
		// It reschedules itself only while isPlaying is true, so a pause or stop ends the loop.
		// onStop nulls seekBar, which also ends the loop at the next tick.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio560402.this.audioService != null) {
					if (Audio560402.this.seekBar != null) {
						int pos = Audio560402.this.audioService.getPosition();
						// The service reports -1 when it has no position. Example: pos 65000 sets
						// progress 65000 and shows TimeFormatter.format(65000). pos -1 passes -1
						// to setProgress, which SeekBar clamps to its minimum, and shows "0:00".
						if (pos != -1) {
							Audio560402.this.seekBar.setProgress(pos);
							Audio560402.this.setCurrentTime(TimeFormatter.format(pos));
						} else {
							Audio560402.this.seekBar.setProgress(pos);
							Audio560402.this.setCurrentTime("0:00");
						}

						if (Audio560402.this.audioService.isPlaying()) {
							Audio560402.this.seekBar.postDelayed(Audio560402.this.progressRunnable, 1000L);
						}

					}
				}
			}
		};
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio560402_activity_title);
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
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio560402_activity_title);
		// Inflates the playback controls into the stub. View.NO_ID leaves the inflated
		// view with the id it has in its own layout.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		// The stub is inflated only if the layout contains it. Afterwards the controls are looked
		// up by their own ids.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, with the same lazy lookup as in
		// setPlayPauseVisibility. Whichever method runs first fills them.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imagebutton = (ImageButton) this.findViewById(R.id.prev);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}

		imagebutton = (ImageButton) this.findViewById(R.id.next);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}

		imagebutton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}

		imagebutton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The default resource id is resolved once per instance. A recreated activity is a new
		// instance, so it resolves it again.
		if (this.defaultName == -1) {
			this.defaultName = AppDefaults.getDefaultResourceId(this);
		}

		// Records that a track info lookup was in progress before recreation. Together with
		// showingTrackInfo, it decides the max age passed to loadPlaylist below.
		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the key written in onSaveInstanceState, including the
			// odd "LastBad7Html".
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				hasTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title text is restored and shown right away. The service may not be bound
			// yet to supply it.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// Restores the pending spinner request and the menu flags, so the rebuilt options menu
			// matches the screen before recreation.
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent receivedIntent = this.getIntent();
		if (receivedIntent != null) {
			// The "AutoPlayTrack" extra is read on every create. When absent it resets
			// autoPlayTrack to -1.
			this.autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
			receivedIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// There are three paths. If the manager is idle and the list is expandable, a saved list
		// is requested from the manager. If the manager is idle and the list is not expandable,
		// the list is built inline from the resource arrays and bound at once. If the manager is
		// busy, its broadcast is awaited, and progress is shown when it is expanding.
		if (!Audio560402_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio560402_track_types,
					R.array.Audio560402_track_files);
			// When expandable, the refresh action is offered. The result of loadPlaylist comes
			// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
			// expandPlaylist.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				if (!this.showingTrackInfo && !hasTrackInfo) {
					// One day. The load passes 0
					// instead when a track info dialog was showing or pending before recreation.
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				// The inline path adds the track arrays through addTracks, which returns the
				// expander, and then sets the fields that expandPlaylist also sets. The id is the
				// class name in both paths.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio560402/playlist_2";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio560402_track_files,
						R.array.Audio560402_track_titles, R.array.Audio560402_track_descriptions,
						R.array.Audio560402_track_types);
				tracks.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				// this.playlist is still null here, so the modes come from the stored preferences,
				// else from the service, else fall back to SEQUENTIAL and OFF.
				tracks.order = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.id = this.getClass().getName();
				this.playlist = tracks.build();
				this.setupAdapter();
			}
		} else {
			// On a fresh start with a busy manager, the expandable flags are computed here. After
			// recreation they come from the saved bundle instead.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio560402_track_types,
						R.array.Audio560402_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio560402_PlaylistManager.isExpanding(this)) {
				this.showProgressIndicator();
			}
		}

		// The hardware volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation time in lastRotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Passing -1 asks for the toolbar theme's colors. onToolbarSwatchReady later calls the
		// same method again with a real text color.
		this.applyToolbarColors(-1);
	}

	/**
	 * With -1, the control color becomes the primary text color of the toolbar theme, and it keeps
	 * its previous value if the theme attribute is 0. Any other argument is used as the color
	 * directly. The indicator color is then derived from the theme's secondary color against the
	 * control color.
	 */
	private void applyToolbarColors(int colorFilter) {
		if (colorFilter == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeContext(this, toolbarTheme));
			}
		} else {
			this.controlColor = colorFilter;
		}

		this.indicatorColor = this.controlColor;
		int themeId = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeContext(this, themeId),
					this.controlColor);
		}

		ImageView image = (ImageView) this.findViewById(R.id.play);
		if (image != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its pixels with the tint. Only
			// the shuffle and repeat indicators get indicatorColor; the other controls and texts
			// get controlColor.
			image.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) this.findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.controlColor);
		}

		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.controlColor);
		}

		image = (ImageView) this.findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) this.findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.controlColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch, so the control bar keeps its current background. The
		// text color is applied in either case.
		if (backgroundColor != -1) {
			this.toolbarSwatchColor = backgroundColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	/**
	 * Builds "audio_event" from the type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read on each start, so a change made elsewhere takes
		// effect when the screen returns.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// audioServiceBinding stops a second bind from being issued while a bind is still waiting
		// for onServiceConnected.
		if (!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			// The bind intent carries the START action and player type 0. With BIND_AUTO_CREATE,
			// the service is created if it is not running. The connection's callback then adopts
			// or supplies the playlist.
			Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound again on each start because onStop unbinds it. The connection
		// callback then starts a new sync task.
		if (!this.cacheServiceBound) {
			this.bindService(new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START", null,
					this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null after onStop, so every start registers fresh receivers and
		// never registers the same one twice.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Called even if the services have not connected yet. With no service, the controls reset
		// to disabled with the "no track" title until onServiceConnected refreshes them.
		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable list is checked against the manager's stored status. EXPANDED triggers a
		// new expansion, SAVED triggers a reload with a one-day max age, and any other status
		// changes nothing.
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio560402_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// The scroll position and the playlist's player state and index are saved on every pause.
		// restoreListPosition reads the position back when the adapter is set up.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStop saves the expandable list unless the manager is already saving or expanding. It
		// then cancels the sync task, unbinds both services, unregisters the three receivers and
		// clears the cached views.
		if (this.playlistExpandable && !Audio560402_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Also unbinds when a bind is still pending, because a bind request must be matched by an
		// unbind even before onServiceConnected runs.
		if (this.audioServiceBound || this.audioServiceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these view references makes updatePlaybackUi look them up again and rewrite the
		// title from the service on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideProgressIndicator();
	}

	@Override
	public void onDestroy() {
		// A running metadata lookup is cancelled so it does not report into a destroyed activity.
		// The pending item and the service reference are cleared before super.onDestroy.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change. onPause sets the
		// flag back to false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored only when a lookup is in progress. onCreate treats its
		// presence as a sign to load the playlist with a max age of 0.
		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// stored offset stays as last set.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the manager's EXPAND action. Before that it registers a fresh playlist carrying this
	 * screen's folder, modes and id as the manager's current playlist. Unlike the inline path in
	 * onCreate, no addTracks call is made; the track resource ids travel in the intent. Because
	 * SAVE_AFTER_EXPANDING is true, the manager is asked to write the JSON file after expanding.
	 * The outcome arrives as PLAYLIST_EXPANDED or ERROR, and a spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio560402_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio560402/playlist_2";
		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		expander.order = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Audio560402_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio560402_track_files);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio560402_track_titles);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio560402_track_descriptions);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio560402_track_types);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio560402_playlist.json");
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.showProgressIndicator();
	}

	/**
	 * Creates the adapter once and later only swaps in a new playlist, then restores the saved
	 * scroll position. When the service is bound, it also handles a pending autoplay here;
	 * otherwise onServiceConnected handles it later.
	 */
	private void setupAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio560402));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListPosition();
			if (this.playlist != null && this.audioService != null) {
				boolean isCurrent;
				if (this.autoPlayTrack >= 0) {
					isCurrent = this.playlist.matches(this.audioService.getPlaylist());
					// && binds tighter than ||, so autoplay runs when the service is stopped, or
					// when it is paused on a different playlist. For example, a service that is
					// playing, or paused on this same playlist, is not interrupted.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				} else if (this.autoPlayPending) {
					isCurrent = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
						this.playTrack(0);
					}

					this.autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public final void onPlaylistItemClick(int index) {
		if (index >= 0) {
			this.playTrack(index);
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio560402");
		}
	}

	/**
	 * Moves the playlist's current index, then reads the item through the adapter. Playback starts
	 * only when both the item and the service exist: the service receives the playlist, a reset
	 * start position and auto-resume off, then the play action with the index. When the service is
	 * not bound, the same intent rebinds it and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi rewrite the title
			// from the service's new now-playing text.
			this.trackTitleView = null;
			if (!this.audioServiceBound) {
				this.audioServiceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}

		}
	}

	private SharedPreferences getPlaybackModePreferences() {
		return this.getSharedPreferences("com.example.lagubarat.terpopuleroffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then writes it to the
	 * shared preferences. commit writes synchronously, so the next getRepeatMode reads the new
	 * value. The menu passes no message; the indicator button passes one for the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatButton(mode);
		SharedPreferences prefs = this.getPlaybackModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Sets the order on this playlist and reshuffles it for SHUFFLE, then redraws the rows. The
	 * same order is set on the service's playlist, but that playlist is reshuffled only when
	 * sharesOrderWith(this.playlist) is false. After onServiceConnected adopts the service's
	 * object, both fields can hold the same playlist.
	 */
	private void setShuffleMode(PlaylistOrder order, String message) {
		if (this.playlist != null) {
			this.playlist.order = order;
			if (order == PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The rows show the new order.
		if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
			this.recyclerView.getAdapter().notifyDataSetChanged();
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			if (order == PlaylistOrder.SHUFFLE) {
				boolean isCurrent = false;
				if (this.playlist != null) {
					isCurrent = servicePlaylist.sharesOrderWith(this.playlist);
				}

				if (!isCurrent) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleButton(order);
		// Shuffle and repeat are stored in a preferences file with a fixed name. List position
		// uses getPreferences, which is private to this activity's class.
		SharedPreferences prefs = this.getPlaybackModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * getStoredRepeatMode falls back to OFF when the key is missing, so the playlist, service and
	 * default branches below run only when the preferences object is null. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode rm = this.getStoredRepeatMode();
		if (rm == null) {
			if (this.playlist != null) {
				rm = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				rm = this.audioService.getRepeatMode();
			} else {
				rm = RepeatMode.OFF;
			}
		}

		return rm;
	}

	/**
	 * Same resolution as getRepeatMode: the stored value wins, with SEQUENTIAL as the preference
	 * default, and the later branches run only without a preferences object.
	 */
	private PlaylistOrder getShuffleMode() {
		PlaylistOrder ro = this.getStoredShuffleMode();
		if (ro == null) {
			if (this.playlist != null) {
				ro = this.playlist.order;
			} else if (this.audioService != null) {
				ro = this.audioService.getShuffleMode();
			} else {
				ro = PlaylistOrder.SEQUENTIAL;
			}
		}

		return ro;
	}

	private RepeatMode getStoredRepeatMode() {
		RepeatMode rm = null;
		SharedPreferences prefs = this.getPlaybackModePreferences();
		if (prefs != null) {
			rm = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return rm;
	}

	private PlaylistOrder getStoredShuffleMode() {
		PlaylistOrder ps = null;
		SharedPreferences prefs = this.getPlaybackModePreferences();
		if (prefs != null) {
			ps = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
		}

		return ps;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity class. "listIndex" defaults to 0, so a first
		// visit opens at the top.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list or a row taller than the screen. 0 is stored instead.
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						// Along with the scroll index, the playlist's player state name and
						// current index are stored under "playerState" and "currentTrack".
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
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

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive) {
				this.showProgressIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		SubMenu sm;
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				int itemResId;
				// Any order other than SEQUENTIAL checks the "on" item.
				if (this.getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
					itemResId = R.id.shuffle_mode_off;
				} else {
					itemResId = R.id.shuffle_mode_on;
				}

				MenuItem mi2 = sm.findItem(itemResId);
				if (mi2 != null) {
					mi2.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				// OFF is the default choice. Only ALL_TRACKS and ONE_TRACK pick other radio items.
				int itemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemResId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemResId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				MenuItem mi2 = sm.findItem(itemResId);
				if (mi2 != null) {
					mi2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		String text;
		String shareText;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The repeat items work only when a playlist exists; without one, result stays false
			// and the item falls through to super. The shuffle items call setShuffleMode but leave
			// result false, so super also receives them.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.share:
				shareText = "";
				// Share text is built from the service's now-playing text, formatted with
				// listening_to, with a space and the item's uri appended when the item has a link.
				// Without a service track, the playlist's current item is used. If nothing yields
				// text, the app's display name fills listening_to.
				if (this.audioService != null && this.audioService.hasTrack()) {
					text = this.audioService.getNowPlayingText();
					if (text != null && text.length() > 0
							&& !text.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, text);
					}

					AudioItem ai = this.audioService.getCurrentItem();
					if (ai != null && ai.hasLink()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + ai.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				text = shareText;
				if (shareText.length() == 0) {
					text = this.getString(R.string.listening_to, AppDefaults.getDisplayName(this, this.defaultName));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before re-expanding, so setupAdapter can restore it
				// when PLAYLIST_EXPANDED rebinds the list.
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio560402");
				result = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				result = true;
				break;
			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever both objects exist and this playlist matches the service's, whatever the
	 * playback state. Every service broadcast and every control update passes through this test.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem track = this.playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isSet = false;
		Intent target = null;
		int i = item.getItemId();
		if (i == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 ask for the write-settings permission first. Once it is held,
					// they ask for storage access and then set the sound.
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							requestStorageAndSetRingtone(1, i);
						} else {
							this.requestWriteSettings(1, i);
						}
					}
					break;
				case 2:
					if (this.notificationSoundEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSetRingtone(2, i);
						} else {
							this.requestWriteSettings(2, i);
						}
					}
					break;
				case 3:
					if (this.alarmSoundEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSetRingtone(3, i);
						} else {
							this.requestWriteSettings(3, i);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						// Sharing a row uses buildNowPlayingText on that row's item, with the same
						// display-name fallback as the toolbar share.
						if (this.playlist != null) {
							AudioItem item2 = this.playlist.getItem(i);
							if (item2 != null) {
								String text = this.buildNowPlayingText(item2);
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to,
											AppDefaults.getDisplayName(this, this.defaultName));
								}

								target = new Intent(Intent.ACTION_SEND);
								target.setType("text/plain");
								target.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (target != null) {
							this.startActivity(target);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(i);
						if (item2 != null) {
							this.pendingTrackItem = item2;
							// Showing dialog 3 runs onPrepareDialog(3), which reads
							// pendingTrackItem and starts the lookup.
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(i);
						// Download-then-play is offered only for remote tracks that are not live
						// streams. Other items do nothing.
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							int actionId = UniqueIds.next();
							Playlist playlistRef = this.playlist;
							String displayName = item2.title;
							// The PLAY intent for AudioService carries the index, the player type,
							// the playlist id, the manager prefix and the title. It is wrapped in
							// a PendingIntent to be fired when the download finishes.
							Intent delayedPlayIntent = new Intent(
									"com.example.lagubarat.terpopuleroffline.audio.action.PLAY",
									null, this, AudioService.class);
							delayedPlayIntent.putExtra(
									"com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", i);
							delayedPlayIntent.putExtra(
									"com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
							if (playlistRef != null) {
								delayedPlayIntent.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID",
										playlistRef.id);
							}

							delayedPlayIntent.putExtra(
									"com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio560402_PlaylistManager.getPrefix());
							if (displayName != null && !displayName.isEmpty()) {
								delayedPlayIntent.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.TITLE",
										displayName);
							}

							String filename = "Audio560402_playlist.json";
							// A second PendingIntent, also with its own request code, lets the
							// playlist be reloaded from its JSON file before playing.
							// UniqueIds.next() gives each PendingIntent a separate request code,
							// so they do not replace one another.
							Intent loadPlaylistIntent = Audio560402_PlaylistManager.createLoadIntent(this,
									filename);
							PendingIntent loadPending = PendingIntent.getService(this,
									UniqueIds.next(), loadPlaylistIntent, 0);
							delayedPlayIntent.putExtra(
									"com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
									loadPending);
							PendingIntent pi = PendingIntent.getService(this, actionId,
									delayedPlayIntent, 0);
							if (pi != null) {
								// When the cache service is bound, the download is queued
								// directly. Otherwise an explicit DOWNLOAD intent with AUTOPLAY
								// and the PendingIntent starts the service.
								if (this.audioCacheService != null) {
									this.audioCacheService.enqueueDownload(item2.uri, false, true, pi);
								} else {
									target = new Intent(
											"com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									target.putExtra(
											"com.example.lagubarat.terpopuleroffline.extra.FROM_URI",
											item2.uri);
									target.putExtra(
											"com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY",
											true);
									target.putExtra(
											"com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT",
											pi);
									this.startService(target);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio560402");
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download, with the same remote and non-live checks and the same intent
				// fallback, but AUTOPLAY false.
				case 12:
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(i);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item2.uri);
							} else {
								target = new Intent(
										"com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								target.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.FROM_URI",
										item2.uri);
								target.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY",
										false);
								this.startService(target);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback for this
					// group.
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem item2 = this.playlist.getItem(i);
						if (item2 != null) {
							this.audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14:
					this.playTrack(i);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio560402");
					break;
				case 15:
					this.playTrack(i);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio560402");
					break;
				case 16:
					// Pause (16) and stop (17) act only when this playlist is the service's and i
					// is its current index. isSet can be true only when playlist is non-null, so
					// the second test never dereferences null.
					if (this.audioService != null && this.playlist != null) {
						isSet = this.playlist.matches(this.audioService.getPlaylist());
					}

					if (isSet && this.playlist.isCurrentIndex(i)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(
								new Intent(this.audioService.getPauseAction(), null, this,
										this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						isSet = this.playlist.matches(this.audioService.getPlaylist());
					}

					if (isSet && this.playlist.isCurrentIndex(i)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(
								new Intent(this.audioService.getStopAction(), null, this,
										this.audioService.getClass()));
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						// Rewind to start. On the track now playing, the service seeks to 0 and
						// the cached progress resets. On any other track, only the cached progress
						// resets. The rows are redrawn when either happened.
						if (this.playlist.matches(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(i)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(i), 0);
							}

							isSet = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(i), 0);
							isSet = true;
						}

						if (isSet) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(i);
						if (item2 != null) {
							if (this.audioCacheService != null) {
								// Deleting a cached copy uses the bound service if present, else
								// an explicit DELETE intent.
								this.audioCacheService.deleteCached(item2.uri);
							} else {
								target = new Intent(
										"com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								target.putExtra(
										"com.example.lagubarat.terpopuleroffline.extra.FROM_URI",
										item2.uri);
								this.startService(target);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	/**
	 * type (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult maps
	 * it back to a ringtone type. The pending fields let that callback, or the rationale dialog,
	 * find the track again. When permission is already granted, the sound is set at once and the
	 * pending fields are cleared.
	 */
	private void requestStorageAndSetRingtone(final int type, final int index) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = index;
		// A result other than PERMISSION_GRANTED means storage access is missing. A rationale
		// dialog is shown first when the system asks for one.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any outcome except OK clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio560402.this.pendingRequestCode = -1;
								Audio560402.this.pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the pending field, which still
								// equals type because it was set at the top of this method.
								ActivityCompat.requestPermissions(Audio560402.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio560402.this.pendingRequestCode);
								break;
							default:
								Audio560402.this.pendingRequestCode = -1;
								Audio560402.this.pendingItemIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio560402.this.pendingRequestCode = -1;
						Audio560402.this.pendingItemIndex = -1;
					}
				};
				this.showConfirmDialog(message, dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The alarm choice (3) maps to RingtoneManager.TYPE_ALARM.
			switch (type) {
				case 1:
					this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * The same click listener serves both buttons, so its onClick tells them apart by which.
	 * Cancelling with back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
			DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Saves the pending type and index, then asks the user. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the storage step
	 * from the saved pending fields.
	 */
	private void requestWriteSettings(final int type, final int index) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = index;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio560402.this.pendingRequestCode = -1;
						Audio560402.this.pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri
								.parse("package:" + BuildConfig.APPLICATION_ID));
						Audio560402.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio560402.this.pendingRequestCode = -1;
						Audio560402.this.pendingItemIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio560402.this.pendingRequestCode = -1;
				Audio560402.this.pendingItemIndex = -1;
			}
		};
		this.showConfirmDialog(message, dialogListener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M, writing system settings needs no runtime grant, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Ends the lookup state at once, then posts the dialog work to handler, so it runs on the
	 * handler's thread whatever thread calls this. Example: title "Radio" with song title "Song"
	 * becomes "Radio", two line separators, then "Song". The stats text holds five lines: status,
	 * current and unique listeners, peak, max and bitrate, without a separator after the last.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio560402.this.removeDialog(3);
					// stats is compared by reference to ListenerStats.empty(). A null or empty
					// result shows only the item title and leaves the stats section empty, which
					// hides it.
					if (stats != null && stats != ListenerStats.empty()) {
						String nl = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							Audio560402.this.trackInfoTitle =
									item.title + nl + nl + stats.getSongTitle();
						} else {
							Audio560402.this.trackInfoTitle = item.title;
						}

						StringBuilder stringbuilder = new StringBuilder();
						stringbuilder
								.append(Audio560402.this.getString(stats.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)).append(nl);
						stringbuilder.append(Audio560402.this
								.getString(R.string.metadata_current_listeners, stats.currentListeners,
										stats.uniqueListeners)).append(nl);
						stringbuilder.append(Audio560402.this
								.getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(nl);
						stringbuilder.append(Audio560402.this
								.getString(R.string.metadata_max_listeners, stats.maxListeners)).append(nl);

						stringbuilder.append(Audio560402.this
								.getString(R.string.metadata_bitrate, stats.bitrate));
						Audio560402.this.trackInfoShoutcast = stringbuilder.toString();
					} else {
						Audio560402.this.trackInfoTitle = item.title;
						Audio560402.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so their sections are hidden. The
					// description comes from the item and the scroll starts at the top.
					Audio560402.this.trackInfoArtist = "";
					Audio560402.this.trackInfoAlbum = "";
					Audio560402.this.trackInfoYear = "";
					Audio560402.this.trackInfoDescription = item.description;
					Audio560402.this.trackInfoScrollY = 0;
					Audio560402.this.showingTrackInfo = true;
					Audio560402.this.showDialog(2);
					Audio560402.this.isNotLastBadUrl(item.uri);
				}
			});
		}

	}

	/**
	 * Ends the track info lookup: no task runs and no item waits for its info, and the info dialog
	 * opens at its top.
	 */
	void clearTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		this.trackInfoScrollY = 0;
	}

	/**
	 * Writes the track info fields into the info dialog's views once the dialog exists, as
	 * preparing it to show does.
	 */
	void updateTrackInfoViews() {
		if (this.trackInfoDialog != null) {
			this.onPrepareDialog(2, this.trackInfoDialog);
		}
	}

	/**
	 * A null url returns false. While lastBadUrl is null, any non-null url returns true.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so a later save and recreate
						// does not reopen the dialog.
						Audio560402.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio560402.this.showingTrackInfo = false;
					}
				});
				dialog = this.trackInfoDialog = builder.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops a running task and calls
						// removeDialog. The next showDialog(3) then builds a fresh dialog and runs
						// onPrepareDialog again.
						if (Audio560402.this.trackInfoTask != null) {
							Audio560402.this.trackInfoTask.cancel(true);
							Audio560402.this.trackInfoTask = null;
							Audio560402.this.pendingTrackItem = null;
							Audio560402.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted rather than applied at once, so it runs from
							// the message queue after the new text has been set. It is restored
							// only when the description section is shown.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, Audio560402.this.trackInfoScrollY);
								}
							});
						}

						return;
					}
				} else {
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

				return;
			}
		} else if (id == 3) {
			// Live streams are queried over HTTP unless their uri equals lastBadUrl. In that case
			// the info is shown without listener stats. Other tracks read their tags from an asset
			// or a file.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNotLastBadUrl(item.uri)) {
						this.pendingTrackItem = item;
						final HttpMetadataTask.DownloadListener listener = new Audio560402_TrackLookupListener(this, item);
						HttpMetadataTask http = new HttpMetadataTask(listener);
						this.trackInfoTask = http;
						http.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					this.pendingTrackItem = item;
					final InfoListener listener = new Audio560402_TrackInfoCallback(this, item);

					// Asset tracks open a descriptor at folder plus "/" plus the uri. For example,
					// folder "Audio560402/playlist_2" and uri "a.mp3" give
					// "Audio560402/playlist_2/a.mp3". A null or empty folder uses the uri alone.
					if (item.isAsset()) {
						AssetMetadataTask amt = new AssetMetadataTask(listener);
						this.trackInfoTask = amt;

						try {
							String filename = item.uri;
							// A lookup restored with the screen may come before the playlist is loaded again.
							String folder = this.playlist != null ? this.playlist.folder : "Audio560402/playlist_2";
							String fullPath;
							if (folder == null || "".equals(folder)) {
								fullPath = filename;
							} else {
								fullPath = folder + "/" + filename;
							}

							AssetManager assets = this.getAssets();
							AssetFileDescriptor fd = assets.openFd(fullPath);
							amt.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio560402_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Any other non-stream track is read as a file path from its uri.
						FileInfoTask fit = new FileInfoTask(listener);
						this.trackInfoTask = fit;
						fit.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio560402_ToastErrorRunnable(this));
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If
		// permission was granted there, the saved type and track resume the storage step;
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.requestStorageAndSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refuses when external storage is not mounted, when the index is invalid, or when the track
	 * is a live stream. A ringtone is also refused on devices without telephony.
	 */
	private void setRingtone(int index, int type) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast. Only a track that
		// passes all of them is sent to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = this.getString(
								R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						String message = this
								.getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts go to
						// ringtoneReceiver, registered in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE",
								type);
						this.startService(intent);
					}
				} else {
					String message = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					return this.getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return this.getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}

		return this.getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only or absent storage refuses every sound type.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For example, album empty,
	 * artist "B" and year "Y" give "Song (B, Y)". A linked item gets a space and its uri appended.
	 * Without a title, the uri alone is used. The result is always wrapped in listening_to, so a
	 * null item yields listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}

					name = name + ")";
				}

				nowPlayingText = name;
				if (item.hasLink()) {
					if (name.length() > 0) {
						nowPlayingText = name + " ";
					}

					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.next:
					if (this.isCurrentPlaylistPlaying()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this,
								this.audioService.getClass()));
					} else if (this.playlist != null) {
						// AdvanceReason.MANUAL marks the local move as a user action.
						this.playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.pause:
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass()));
					}
					break;
				case R.id.play:
					if (this.audioService != null) {
						// The play button hands the playlist to the service and starts at the
						// playlist's current index, or 0 with no playlist. Unlike playTrack, it
						// leaves auto-resume as it was.
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;
						Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
								this.audioService.getClass());
						intent.putExtra(
								"com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX",
								this.playlist != null ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra(
								"com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
						this.startService(intent);
						getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio560402");
					}
					break;
				case R.id.prev:
					if (this.isCurrentPlaylistPlaying()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
								this.audioService.getClass()));
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.stop:
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass()));
					}
					break;
				case R.id.indicator_shuffle:
					if (this.getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
						this.setShuffleMode(PlaylistOrder.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(PlaylistOrder.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
						case ALL_TRACKS:
							this.setRepeatMode(RepeatMode.OFF,
									this.getString(R.string.repeat_is_off));
							break;
						case OFF:
							this.setRepeatMode(RepeatMode.ONE_TRACK,
									this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(RepeatMode.ALL_TRACKS,
									this.getString(R.string.repeating_all_songs));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}

	}

	/**
	 * If the refresh item exists, its action view is expanded as the spinner. Otherwise the
	 * request is remembered in progressActive for onCreateOptionsMenu.
	 */
	private void showProgressIndicator() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressActive = false;
		} else {
			this.progressActive = true;
		}

	}

	void hideProgressIndicator() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressActive = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop nulls it. Without the view,
		// nothing else is updated.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// This branch runs only when this playlist is the service's. The seek bar max becomes
			// the track duration.
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// status is known, or the no_track text is showing. A title set by a broadcast
					// is therefore kept.
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int offset = this.audioService.getPosition();
					if (offset != -1) {
						this.seekBar.setProgress(offset);
						this.setCurrentTime(TimeFormatter.format(offset));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						// Starts the one-second progress loop. The runnable then reposts itself
						// for as long as the service keeps playing.
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only when this playlist is the service's. The
						// elapsed time follows the thumb either way.
						if (fromUser && Audio560402.this.audioService != null) {
							if (Audio560402.this.isCurrentPlaylistPlaying()) {
								Audio560402.this.audioService.seekTo(progress);
							}

							Audio560402.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				this.setPlayPauseVisibility(this.audioService.isPlaying());
			} else {
				// With no matching playback, the controls reset: disabled bar, play button, zero
				// times, the no_track title, blinking stopped, and rows redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayPauseVisibility(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.showTimeDisplay();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * maxAge is in milliseconds: onCreate passes a day, or 0 when a track info dialog was
	 * involved, and onRestart passes a day. The manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.action.LOAD", null,
				this, Audio560402_PlaylistManager.class);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio560402_playlist.json");
		intent.putExtra(
				"com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.action.SAVE", null,
				this, Audio560402_PlaylistManager.class);
		intent.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio560402_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed over as the
		// manager's current playlist before the service starts.
		Audio560402_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * this playlist is the service's.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		boolean hide = false;
		if (playing && this.isCurrentPlaylistPlaying()) {
			hide = true;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (hide) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (hide) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void updateShuffleButton(PlaylistOrder playlistOrder) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL, and any unknown value, show the plain icon tinted with indicatorColor.
			// SHUFFLE keeps the icon and tints it with controlColor, so the active mode stands
			// out.
			switch (playlistOrder) {
				case SEQUENTIAL:
					shuffleButton
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			// ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both tinted with
			// controlColor. OFF and unknown values show the repeat icon in indicatorColor. In
			// ALL_TRACKS, the later setColorFilter call sets the final tint.
			switch (repeatMode) {
				case ALL_TRACKS:
					indicatorRepeat
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicatorRepeat
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing. Otherwise the single Toast is created once and then
		// only has its text replaced.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState keeps it
		// and updatePlaybackUi can compare against it.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	private void showTimeDisplay() {
		// The blinker may have left the time invisible, so stopping it is followed by forcing the
		// view visible.
		if (this.blinkRunnableHolder != null && this.currentTimeView != null) {
			this.blinkRunnableHolder.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or a file name. Otherwise it checks that the
		// service's path for the name exists on disk.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service on the track it is currently at.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals this.playlist, no index work is needed. A
				// service playlist that matches neither list makes the method return before
				// anything is handed over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept when its item is the item the service is on.
					// Otherwise that item is looked up in the new list, first as an item and then
					// by uri. Example: if index 4 now holds another track but the current one sits
					// at 7, the new list's index becomes 7.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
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

				// The new list takes over the service's playback state. When the service had no
				// playlist, the new one is handed over with neither an index nor a state copied.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with what the audio
	 * service is playing, off the main thread. doInBackground returns whether any record changed,
	 * and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio560402 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so the unboxing here never meets
			// null.
			boolean notify = (Boolean) result;
			if (!isCancelled() && notify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean notify = false;

			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean checkFiles = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				boolean isCurrentPlaylist;
				AudioItem currentItem;
				if (this.activity.audioService != null) {
					// The current item is looked for only when this playlist is the service's.
					// Otherwise AudioItem.empty() stands in for it in the isSameAs test.
					isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					if (isCurrentPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = this.activity.playlist.size();
					notify = false;

					// The loop also tests isCancelled, so onStop's cancel stops it between tracks.
					for (int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem ai = this.activity.playlist.getItem(index);
						if (ai != null) {
							String cacheUri = ai.uri;
							boolean isCurrentItem = ai.isSameAs(currentItem);
							CacheItem cacheItem;
							CacheState state;
							if (this.activity.audioCacheService.hasItem(cacheUri)) {
								cacheItem = this.activity.audioCacheService.getItem(cacheUri);
								if (cacheItem.cached) {
									// checkFiles is false when storage is unavailable, which makes
									// exists false. Every cached record is then unflagged, and
									// every DOWNLOADED record falls back to NONE.
									boolean exists = checkFiles && this.activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										this.activity.audioCacheService.setFlagged(cacheUri, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = checkFiles && this.activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										this.activity.audioCacheService.setFlagged(cacheUri, true);
									} else {
										this.activity.audioCacheService.setState(cacheUri, CacheState.NONE);
									}

									notify = true;
								}

								state = cacheItem.state;
								// With auto-download on, a QUEUED record for a remote, non-live
								// track starts downloading. A PLAYING or STREAMING record that is
								// no longer the service's current track becomes STOPPED.
								if (autoDownload && state == CacheState.QUEUED) {
									if (ai.isRemote() && !ai.type.isLiveStream()) {
										this.activity.audioCacheService.download(ai.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.audioCacheService.setState(cacheUri, CacheState.STOPPED);
									notify = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused, even when the cache has no record for it
							// yet.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setState(cacheUri, CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setState(cacheUri, CacheState.PLAYING);
									}

									notify = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setState(cacheUri, CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the file checks run and no playback states
					// change.
					int count = this.activity.playlist.size();
					notify = false;

					for (int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem ai2 = this.activity.playlist.getItem(index);
						if (ai2 != null) {
							String cacheUri = ai2.uri;
							if (this.activity.audioCacheService.hasItem(cacheUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheUri);
								if (cacheItem.cached) {
									boolean exists = checkFiles && this.activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										this.activity.audioCacheService.setFlagged(cacheUri, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = checkFiles && this.activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										this.activity.audioCacheService.setFlagged(cacheUri, true);
									} else {
										this.activity.audioCacheService.setState(cacheUri, CacheState.NONE);
									}

									notify = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService acs = this.activity.audioCacheService;
			}

			return notify;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED take the manager's current
	 * playlist with the stored modes, sync it into the service and rebind the list. NOT_LOADED
	 * falls back to expanding. ERROR hides the spinner after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			if ("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// attachToService is computed before this.playlist is replaced. It is true when
				// the service had no playlist or one matching the old list.
				boolean attachToService = Audio560402.this.audioService != null
						&& (Audio560402.this.audioService.getPlaylist() == null
						|| Audio560402.this.audioService.getPlaylist().matches(Audio560402.this.playlist));
				RepeatMode repeatMode = Audio560402.this.getRepeatMode();
				PlaylistOrder order = Audio560402.this.getShuffleMode();
				Playlist p = Audio560402_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio560402.this.playlist = p;
					Audio560402.this.playlist.repeatMode = repeatMode;
					Audio560402.this.playlist.order = order;
					Audio560402.this.syncServicePlaylist(Audio560402.this.playlist);
					Audio560402.this.setupAdapter();
					Audio560402.this.updateShuffleButton(Audio560402.this.getShuffleMode());
					Audio560402.this.updateRepeatButton(Audio560402.this.getRepeatMode());
					// A freshly loaded list is saved back right away. The expanded branch skips
					// this, because expandPlaylist already asked the manager to save after
					// expanding.
					Audio560402.this.savePlaylist();
					if (attachToService) {
						Audio560402.this.audioService.setPlaylist(Audio560402.this.playlist);
						Audio560402.this.audioService.startPosition = 0;
					}

					Audio560402.this.updatePlaybackUi();
					// Mirrors onServiceConnected: if the service is paused on this list, the
					// elapsed time starts blinking.
					if (Audio560402.this.audioService != null && Audio560402.this
							.isCurrentPlaylistPlaying()) {
						if (Audio560402.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Audio560402.this.blinkRunnableHolder != null) {
								Audio560402.this.blinkRunnableHolder.start();
							}
						}
					}
				}
			} else if ("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio560402.this.expandPlaylist();
			} else if ("com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean attachToService = Audio560402.this.audioService != null
						&& (Audio560402.this.audioService.getPlaylist() == null
						|| Audio560402.this.audioService.getPlaylist().matches(Audio560402.this.playlist));
				RepeatMode repeatMode = Audio560402.this.getRepeatMode();
				PlaylistOrder order = Audio560402.this.getShuffleMode();
				Playlist expanded = Audio560402_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio560402.this.playlist = expanded;
					Audio560402.this.playlist.repeatMode = repeatMode;
					Audio560402.this.playlist.order = order;
					Audio560402.this.syncServicePlaylist(Audio560402.this.playlist);
					Audio560402.this.setupAdapter();
					Audio560402.this.updateShuffleButton(Audio560402.this.getShuffleMode());
					Audio560402.this.updateRepeatButton(Audio560402.this.getRepeatMode());
					if (attachToService) {
						Audio560402.this.audioService.setPlaylist(Audio560402.this.playlist);
						Audio560402.this.audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager had no playlist to hand over.
				Audio560402.this.hideProgressIndicator();
			} else if (!"com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) && "com.example.lagubarat.terpopuleroffline.Audio560402.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				status = intent
						.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio560402.this.hideProgressIndicator();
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
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless this screen's playlist is the service's.
			if (!Audio560402.this.isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
				intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				// Paused shows play and starts blinking. Playing refreshes everything, shows pause
				// and stops blinking. Preparing shows the new title, shows pause and resets the
				// position. Stopped resets the position and clears the title unless it shows
				// no_track. All four cases then redraw the rows.
				switch (ps) {
					case Paused:
						Audio560402.this.setPlayPauseVisibility(false);
						if (Audio560402.this.blinkRunnableHolder != null) {
							Audio560402.this.blinkRunnableHolder.start();
						}
						break;
					case Playing:
						Audio560402.this.updatePlaybackUi();
						Audio560402.this.setPlayPauseVisibility(true);
						Audio560402.this.showTimeDisplay();
						break;
					case Preparing:
						if (Audio560402.this.audioService != null) {
							Audio560402.this.setTrackTitle(Audio560402.this.audioService.getNowPlayingText());
						}

						Audio560402.this.setPlayPauseVisibility(true);
						Audio560402.this.showTimeDisplay();
						if (Audio560402.this.seekBar != null) {
							Audio560402.this.seekBar.setProgress(0);
						}

						Audio560402.this.setCurrentTime("0:00");
						break;
					case Stopped:
						if (Audio560402.this.seekBar == null) {
							Audio560402.this.seekBar = (SeekBar) Audio560402.this.findViewById(R.id.seekbar);
						}

						if (Audio560402.this.seekBar != null) {
							Audio560402.this.seekBar.setProgress(0);
						}

						Audio560402.this.setCurrentTime("0:00");
						Audio560402.this.setPlayPauseVisibility(false);
						Audio560402.this.showTimeDisplay();
						if (Audio560402.this.statusText != null && !Audio560402.this.statusText
								.equals(Audio560402.this.getString(R.string.no_track))) {
							Audio560402.this.setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio560402.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio560402.this.seekBar != null) {
					// SEEK_POSITION defaults to 0 when the extra is missing.
					int seekPosition = intent
							.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
					Audio560402.this.seekBar.setProgress(seekPosition);
					Audio560402.this.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and a real title is
				// showing, the new text is replaced with "", so the stopped screen keeps a cleared
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio560402.this.getString(R.string.no_track);
				} else if (Audio560402.this.audioService != null
						&& Audio560402.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio560402.this.statusText != null
						&& !Audio560402.this.statusText.equals(Audio560402.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				Audio560402.this.setTrackTitle(nowPlayingText);
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");
				// A service error replaces the title with its message. A missing message leaves
				// the title unchanged.
				if (errorMessage != null) {
					Audio560402.this.setTrackTitle(errorMessage);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
