/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloads and cached copies.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio624207_PlaylistManager to load or expand it. The manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is synced to the service and shown in
 * the list. onStart binds both services and registers the three receivers, and onStop saves an
 * expandable playlist, cancels the cache sync, unbinds and unregisters, so the two calls must stay
 * paired. The playlist, audioService and cacheService fields are shared by the menus, the control
 * buttons, the track-info dialogs and the ringtone flow, and a set of fields goes through the
 * saved-instance bundle so that a track-info lookup or an open dialog survives recreation.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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
 * Activity to play audio.
 */
public class Audio624207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {
	private static boolean firstStart = true;

	// This activity supports parent checking:
	private static ParentChecker parentChecker = new ParentChecker();

	// parent check impl

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker that every instance of this activity shares, passing
		// this activity and the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Full swatch colour from the last onToolbarSwatchReady call that did not pass -1. It is used
	 * only as the background of the music controls bar.
	 */
	private int swatchColor;

	// activity impl

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code, so
		// changing the parent list means editing R.array.activity_000_classes.
		Resources res = this.getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The analytics title is the same string resource used for the toolbar title in onCreate.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio624207_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which must contain the ids that onCreate and the progress helpers
		// look up: the music_controls stub, the recycler, the seek bar, the time views and the
		// content ad layout.
		this.setContentView(R.layout.audio_main);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		// The broadcast manager must exist before onStart, because onStart registers all three
		// receivers on it and onStop unregisters them.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio624207_activity_title);

		// The control bar is a ViewStub that is swapped for the music_controls layout here. The
		// buttons looked up below exist only after this inflation, so the inflate must come first.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields no view, the stub is hidden so that it takes no space in the
			// layout.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached in fields because setPlayButtonsVisible swaps them
		// often. The null checks let an earlier lazy lookup be reused.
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
		// prev, next, shuffle and repeat are not cached. Their clicks all go to onClick, which
		// tells them apart by view id.
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// create the playlist view's list adapter:

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// The list size does not depend on row contents, so the RecyclerView can skip relayout of
		// itself when the adapter changes.
		this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager:
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks the theme as not yet resolved. The resolved id is later passed to
		// AppDefaults.getDisplayName when share text falls back to the app name.
		if (this.themeResId == -1) {
			this.themeResId = AppDefaults.getDefaultResourceId(this);
		}

		// restore saved state

		boolean returnedFromTrackInfo = false;
		// The keys read here match those written in onSaveInstanceState, so a key renamed in one
		// place must be renamed in the other.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A non-null pendingItem means a track-info lookup was running when the activity was
			// destroyed. This is recorded so that the saved playlist is reloaded with a max age of
			// 0 below.
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				returnedFromTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Calling setTrackTitle both shows the restored text and caches trackTitleView, and
			// statusText is set again to the same value.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// parse intent

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no track was requested. A value of 0 or more is used once, either in
			// refreshPlaylistView or in onServiceConnected, whichever first has both a playlist
			// and a service, and is then reset to -1.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;

		// load or create playlist

		if (!Audio624207_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, this decides whether the playlist comes from the manager
			// (expandable) or is built here in one synchronous step.
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio624207_track_types,
					R.array.Audio624207_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// A saved playlist up to a day old is accepted. When
				// the activity is restoring after track info was shown or being fetched, 0 is
				// passed instead.
				long allowedAge = (!returnedFromTrackInfo && !this.showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast, and PLAYLIST_NOT_LOADED starts an expand. Until then this.playlist
				// stays null.
				this.requestPlaylistLoad(allowedAge);
			} else {
				// The playlist is built directly from the files, titles, descriptions and types
				// arrays. The folder "Audio624207/playlist_6" must match the one used in
				// expandPlaylist and in the asset path lookup in onPrepareDialog.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio624207/playlist_6";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio624207_track_files,
						R.array.Audio624207_track_titles,
						R.array.Audio624207_track_descriptions,
						R.array.Audio624207_track_types);
				trackBuilder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				// The order and repeat mode come from the stored preferences first, so choices the
				// user made earlier carry over into the new playlist.
				trackBuilder.order = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.id = this.getClass().getName();
				this.playlist = trackBuilder.build();

				// The service is usually not bound yet at this point, so any auto-play request
				// waits in autoPlayTrack until onServiceConnected.
				this.refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding, for example after a rotation. A fresh
			// start recomputes the expandable flag, while a restart keeps the values restored from
			// the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio624207_track_types,
						R.array.Audio624207_track_files);
				// The refresh menu item is kept only for expandable playlists, because refreshing
				// means expanding again from resources.
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio624207_PlaylistManager.isExpanding(this)) {
				// If the options menu has not been created yet, startRefreshAnimation only sets
				// startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
				this.startRefreshAnimation();
			}
		}

		// Ensures that the hardware volume controls manage the music stream even when your app isn't actively playing audio:
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The same ad layout is loaded again in onDelayedAdLoad.
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			// The current rotation of the default display is recorded when a display is available.
			// Otherwise the field keeps its initial -1.
			this.displayRotation = d.getRotation();
		}
		// -1 asks applyToolbarColors for the theme's default colours until a real toolbar swatch
		// arrives through onToolbarSwatchReady.
		this.applyToolbarColors(-1);
	}

	/**
	 * Sets accentColor and tintColor, then applies them with SRC_IN filters to the control icons
	 * and as text colour to the title and time labels. With -1 and no toolbar theme attribute,
	 * accentColor keeps its previous value. updateShuffleButton and updateRepeatButton read both
	 * fields later, so this must run before those buttons are recoloured.
	 */
	private void applyToolbarColors(int swatchColor) {

		if (swatchColor == -1) {
			// use the theme's default swatch color instead:

			int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = swatchColor;
		}

		// derive the secondary tint from the toolbar theme, if there is one:

		this.tintColor = this.accentColor;

		int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeContext(this, toolbarTheme), this.accentColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's alpha shape and replaces its colour, so the icon drawable
			// itself can stay black.
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int fullSwatchColor, int toolbarSwatchColor) {
		// -1 means no full swatch was found. The controls background then keeps its previous
		// colour, but the toolbar colours are still applied.
		if (fullSwatchColor != -1) {
			this.swatchColor = fullSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarColors(toolbarSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// intentionally does not call through to super
	}

	private static String getEventName() {
		// Always yields "audio_event", because "Audio".toLowerCase() is "audio".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {

		super.onStart();

		// update player type:

		this.playerType = PodcastPreferences.getPlayerType(this);

		// start and bind to the service:

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.START", null, this, AudioService.class);
			// The start intent uses the START action with player type 0, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound turns true only inside cacheConnection.onServiceConnected, and onStop unbinds
		// only when it is true.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers:

		if (this.audioServiceReceiver == null) {
			IntentFilter intf = new IntentFilter("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.broadcast.ERROR");

			// CATEGORY_DEFAULT is added to each filter, so the senders' broadcast intents must
			// match this filter's category for the receiver to get them.
			intf.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intf);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intf = new IntentFilter("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_SET");
			intf.addAction("com.example.lagubarat.terpopuleroffline.SetRingtoneService.ERROR");

			intf.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intf);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intf = new IntentFilter("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intf.addAction("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.ERROR");

			intf.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intf);
			}
		}

		// Before the service is bound, audioService is null, so this resets the seek bar, times
		// and title to the no-track state. onServiceConnected calls it again once the service is
		// available.
		this.updateProgressUi();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists consult the manager on restart. EXPANDED rebuilds the playlist
		// from resources, SAVED reloads the saved file with a one-day age limit, and other
		// statuses leave the current playlist in place.
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio624207_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

		// store the current list position:

		this.saveListPosition();

		// Cleared on every pause and set to true again in onRetainCustomNonConfigurationInstance,
		// which runs only when the activity is being recreated for a configuration change.
		this.configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {

		super.onStop();

		// Save playlist (if we started from an expandable playlist)
		if (this.playlistExpandable && !Audio624207_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Stop the cache sync task if any:

		if (this.cacheTask != null) {
			// cancel(true) may interrupt the background loop, which also checks isCancelled on
			// each item. The field is cleared so that the next cache connection creates a new
			// task.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// unbind from the service:

		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);

			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);

			this.cacheBound = false;
			// cacheService is cleared so that context menu actions fall back to sending intents to
			// AudioCacheService while it is unbound.
			this.cacheService = null;
		}

		// unregister receivers:

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// reset related member fields:

		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running metadata lookup is cancelled so that its callback does not open dialogs on a
		// destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);
		// pendingItem is written only when present. On restore, its presence sets
		// returnedFromTrackInfo in onCreate.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the
		// last stored trackInfoScrollY is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The playlist is rebuilt in the background from the resource arrays. An empty playlist with
	 * the current folder, modes and id is handed to the manager first, then the EXPAND request
	 * carries the array ids and the file name. The manager replies with PLAYLIST_EXPANDED, which
	 * installs the result and stops the refresh animation, or with ERROR and status
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent plm = new Intent("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio624207_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio624207/playlist_6";
		builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		builder.order = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio624207_PlaylistManager.setCurrentPlaylist(playlist);

		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624207_track_files);
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624207_track_titles);
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624207_track_descriptions);
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624207_track_types);
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio624207_playlist.json");
		// Asking the manager to save after expanding is why onStop skips its own save while an
		// expand is running.
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(plm);
		this.startRefreshAnimation();
	}

	/**
	 * The adapter is created once and later only given the new playlist, so the row layout and
	 * listeners stay bound. After the list scroll is restored, a pending auto-play request is
	 * applied if a playlist and the service are both present. Otherwise the request is kept for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio624207);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();

		// Without a playlist or a bound service, neither autoPlayTrack nor pendingAutoPlay is
		// cleared, so the request survives until both exist.
		if (this.playlist != null && this.audioService != null) {
			// apply the requested auto-play track:
			if (this.autoPlayTrack >= 0) {
				// True when the service already holds this same
				// playlist. Playback starts if the service is stopped, or if it is paused on a
				// different playlist.
				boolean holdsThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// For example, if the service is paused on another playlist, the requested track
				// starts. If it is paused on this playlist, it stays paused, but autoPlayTrack is
				// still reset to -1.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !holdsThisPlaylist)) {
					// need to start playing the selected playlist entry:
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.pendingAutoPlay) {
				boolean holdsThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !holdsThisPlaylist)) {
					// need to start playing the first playlist entry:
					this.playTrack(0);
				}
			} else {
				// Nothing was requested, so the method returns early and skips the pendingAutoPlay
				// reset below.
				return;
			}


			this.pendingAutoPlay = false;
		}
	}

	// implementation of the PlaylistItemClickListener interface:

	@Override
	public final void onPlaylistItemClick(int trackIndex) {
		// Negative indices, such as those reported for rows without a position, are ignored before
		// anything starts playing.
		if (trackIndex < 0) {
			return;
		}

		// start playing this track:

		this.playTrack(trackIndex);

		// log the track selection:
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio624207");
	}

	/**
	 * The index is stored in the activity's playlist even without a service, so the row highlight
	 * can follow the selection. Playback starts only when the adapter returns an item for that
	 * index and the service is present. The play request is sent with startService so that
	 * playback outlives the binding.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		// The adapter was created in refreshPlaylistView. recyclerView itself must be non-null,
		// which onCreate ensures.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && this.audioService != null) {

			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			// Auto-resume is turned off and the start position set to 0, so an explicit selection
			// always starts from the beginning instead of a saved position.
			this.audioService.setAutoResume(false);

			// start playing this track:

			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look the view up again.
			this.trackTitleView = null;

			// If the service is not bound (for example after onServiceDisconnected), the same play
			// intent is used to bind again. Otherwise the progress UI is refreshed at once.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateProgressUi();
			}
		}
	}

	// helpers

	private SharedPreferences getPrefs() {
		// A private file named for the audio activity holds the REPEAT_MODE and PLAYLIST_MODE
		// names. The list position uses getPreferences, which is a separate file.
		return this.getSharedPreferences("com.example.lagubarat.terpopuleroffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The new mode goes to the service and to the activity's playlist, which can be separate
	 * objects. It then updates the indicator, is stored with a synchronous commit, and shows a
	 * toast only for non-empty messages. Menu calls pass null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatButton(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (statusMsg != null && statusMsg.length() > 0) {
			this.showToast(statusMsg);
		}
	}

	/**
	 * The activity's playlist is shuffled when SHUFFLE is chosen, and the rows are refreshed to
	 * show the new order. The service's playlist is shuffled separately only when sharesOrderWith
	 * returns false for the activity's playlist, or when the activity has no playlist. Choosing
	 * SEQUENTIAL only changes the order field.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String statusMsg) {
		if (this.playlist != null) {
			this.playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The rows show the new order.
		if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
			this.recyclerView.getAdapter().notifyDataSetChanged();
		}

		Playlist pl = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (pl != null) {
			pl.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE && (this.playlist != null ? !pl.sharesOrderWith(this.playlist) : true)) {
				pl.shuffle();
			}
		}

		this.updateShuffleButton(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (statusMsg != null && statusMsg.length() > 0) {
			this.showToast(statusMsg);
		}
	}

	/**
	 * The stored preference comes first. getStoredRepeatMode falls back to OFF when the key is
	 * missing, so the playlist, service and OFF fallbacks below are reached only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = this.getStoredRepeatMode();
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Works like getRepeatMode: a missing key already yields SEQUENTIAL from getStoredShuffleMode,
	 * so the later fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder result = this.getStoredShuffleMode();
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.order;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
		// RepeatMode constant, so names written by setRepeatMode must stay valid enum names.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.PlaylistOrder getStoredShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		// Same rule as the repeat lookup: a stored string that no longer names a PlaylistOrder
		// constant makes valueOf throw.
		return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
	}

	/**
	 * getPreferences uses a file private to this activity class. The stored index is only scrolled
	 * to, not selected, and defaults to row 0.
	 */
	@SuppressWarnings("deprecation")
	private void restoreListPosition() {
		// restore list selection:

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, so 0 is stored instead.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// store the playlist view scroll position and the selected entry in preferences:

			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						// The player state name and the current index are written next to the
						// scroll position, and the whole set is committed in one step.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share action is promoted to the toolbar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set. Its MenuItem is cached for
	 * startRefreshAnimation and stopRefreshAnimation, and an animation requested before the menu
	 * existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item = menu.findItem(R.id.share);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload receives the inflater and true, so the shared menu handling runs
		// after this activity's items are set up.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Any order other than SEQUENTIAL checks the "shuffle on" entry.
				int menuId = this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// OFF and any unlisted mode fall through to the "repeat off" entry, while
				// ONE_TRACK and ALL_TRACKS pick their own entries.
				int menuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("unused")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only cases that set result to true skip the base class. The two shuffle cases leave it
		// false, so their items also reach super.onOptionsItemSelected.
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// save the playlist's current scroll state:
				this.saveListPosition();

				// The scroll position is saved first, because the expanded playlist replaces the
				// adapter's data and refreshPlaylistView restores the saved row afterwards.
				this.expandPlaylist();

				// log the event:
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio624207");

				result = true;
			}
			break;

			case R.id.goto_current_track: {
				// This always shows the no-current-track toast and does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
			}
			break;

			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				result = true;
			}
			break;

			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			}
			break;

			case R.id.repeat_mode_off: {
				// Repeat entries act only when a playlist exists. Without one, result stays false
				// and the item goes to the base class.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
			break;

			// Share text is chosen in order. First comes the service's now-playing text, skipped
			// when it equals the no_track string, with the current item's uri appended after a
			// space when it has a link. Next comes the text built from the playlist's current
			// item, and last the app display name wrapped in listening_to.
			case R.id.share:
				String statusText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						statusText = this.getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.hasLink()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += item2.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText already wraps its result in listening_to, so this
					// fallback mostly covers the service branch when it found neither text nor
					// link.
					statusText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if (statusText.length() == 0) {
					statusText = this.getString(R.string.listening_to, AppDefaults.getDisplayName(this, this.themeResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
				this.startActivity(shareIntent);

				result = true;
				break;
		}

		if (result) {
			// already handled
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Only playlist identity is checked, not the play state, so a paused or stopped service
	 * holding this playlist still counts. Receivers, the seek bar and the prev and next buttons
	 * depend on this.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	// implementation of the PlaylistContextListener interface:

	@Override
	public final void onTrackContextMenu(ContextMenu ctxMenu, final int index) {

		// Each added item uses the playlist index as its item id and the action as its group id.
		// onContextItemSelected reads them back that way. Invalid indices add nothing, so no menu
		// entries appear.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				ctxMenu.setHeaderTitle(audioItem.title);
				// group 6: track info
				ctxMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				ctxMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio. setAsRingtone repeats
			// that check for TYPE_RINGTONE.
			if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
				ctxMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				ctxMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				ctxMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				ctxMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int selectedIndex = item.getItemId();
		// For context items, the item id carries the playlist index and the group id selects the
		// action. Groups 1 to 4 and 6 are added in onTrackContextMenu.
		if (selectedIndex != -1) {

			switch (item.getGroupId()) {
				case 6: {
					// track info
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(selectedIndex);
						if (audioItem != null) {
							// pendingItem must be set before showDialog, because onPrepareDialog
							// for DIALOG_GETTING_TRACK_INFO reads it to pick and start the lookup.
							this.pendingItem = audioItem;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

				case 1: {
					if (this.ringtoneMenuEnabled) {
						// The write-settings check comes first. setRingtoneWithPermission then
						// checks the storage permission, so a single ringtone request can pass
						// through two separate prompts.
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, selectedIndex);
						} else {
							this.requestWriteSettings(1, selectedIndex);
						}
					}
				}
				break;

				case 2: {
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, selectedIndex);
						} else {
							this.requestWriteSettings(2, selectedIndex);
						}
					}
				}
				break;

				case 3: {
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, selectedIndex);
						} else {
							this.requestWriteSettings(3, selectedIndex);
						}
					}
				}
				break;

				case 4: {
					// Per-track share text comes from buildNowPlayingText for the chosen item.
					// Toasts report a missing item or playlist, and no chooser starts in those
					// cases.
					if (this.shareMenuEnabled) {
						Intent intent = null;

						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(selectedIndex);
							if (audioItem != null) {
								String statusText = this.buildNowPlayingText(audioItem);
								if (statusText.length() == 0) {
									statusText = this.getString(R.string.listening_to, AppDefaults.getDisplayName(this, this.themeResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, statusText);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
				}
				break;

				case 11: {
					// download to the cache, then play
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(selectedIndex);
						// Only remote items that are not live streams can be downloaded. Other
						// items fall through without any feedback.
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// UniqueIds.next(). This keeps two downloads from being merged
								// into one PendingIntent and overwriting each other's extras.
								int reqCode = UniqueIds.next();

								Playlist pl = this.playlist;
								String title = audioItem.title;

								// The play request is packed into a PendingIntent that runs when
								// the download finishes. It carries the track index, player type
								// 0, the playlist id, the manager's action prefix and a non-empty
								// title.
								Intent playTrackIntent = new Intent("com.example.lagubarat.terpopuleroffline.audio.action.PLAY", null, this, AudioService.class);
								playTrackIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", selectedIndex);
								playTrackIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
								if (pl != null) {
									playTrackIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_ID", pl.id);
								}
								playTrackIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX", Audio624207_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playTrackIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TITLE", title);
								}
								// A second PendingIntent that loads Audio624207_playlist.json is
								// attached, with its own request code from UniqueIds.next().
								Intent load = Audio624207_PlaylistManager.createLoadIntent(this, "Audio624207_playlist.json");
								PendingIntent loadIntent = PendingIntent.getService(this, UniqueIds.next(), load, 0);
								playTrackIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYLIST_LOAD_INTENT", loadIntent);


								PendingIntent pendingPlayIntent = PendingIntent.getService(this, reqCode, playTrackIntent, 0);
								if (pendingPlayIntent != null) {

									// With the cache service bound, the download is queued
									// directly. Otherwise a DOWNLOAD intent with the same uri,
									// autoplay flag and play intent starts AudioCacheService.
									if (this.cacheService != null) {
										this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
									} else {
										Intent downloadIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										this.startService(downloadIntent);
									}

									getEventName();
									this.getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio624207");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}

							}
						}
					}
				}
				break;

				case 12: {
					// download to the cache without playing
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(selectedIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {

								// Same bound-or-intent choice as the download-and-play case, but
								// without an autoplay intent.
								if (this.cacheService != null) {
									this.cacheService.download(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
								}

							}
						}
					}
				}
				break;

				case 13: {
					// A download can be cancelled only while the cache service is bound. There is
					// no intent fallback here.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(selectedIndex);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

				case 14: {
					// Groups 14 and 15 both start the selected track through playTrack and log the
					// same Play event.
					this.playTrack(selectedIndex);

					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio624207");
				}
				break;

				case 15: {
					this.playTrack(selectedIndex);

					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio624207");
				}
				break;

				case 16: {
					boolean currentPlaylistPlaying = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());

					// Pausing acts only when the service holds this playlist and the chosen row is
					// its current track. Otherwise nothing is sent.
					if (currentPlaylistPlaying && this.playlist.isCurrentIndex(selectedIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);

						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;

				case 17: {
					boolean currentPlaylistPlaying = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());

					// Stopping uses the same check as pausing, then sends the service's stop
					// action.
					if (currentPlaylistPlaying && this.playlist.isCurrentIndex(selectedIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);

						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;

				// For the current track of the playing playlist, this seeks to 0 and also clears
				// the cached progress. For any other track it clears only the cached progress,
				// which needs the cache service. The rows are refreshed only when something was
				// reset.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean progressReset = false;

						boolean currentPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
						if (currentPlaylistPlaying && this.playlist.isCurrentIndex(selectedIndex)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);

							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
							}
							progressReset = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
							progressReset = true;
						}

						if (progressReset) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 19: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(selectedIndex);
						if (audioItem != null) {
							// Deletion goes through the bound cache service when present.
							// Otherwise a DELETE intent with the track uri is sent to
							// AudioCacheService.
							if (this.cacheService != null) {
								this.cacheService.deleteCached(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
				}
				break;

				default:
					// Unknown groups go to the base class and return its result. Every handled
					// group returns true.
					return super.onContextItemSelected(item);
			}

			return true;
		}

		// An item id of -1 carries no playlist index, so the base class handles it.
		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("ConstantConditions")
	private void setRingtoneWithPermission(int type, int selectedIndex) {
		this.pendingRequestCode = type;
		this.pendingSelection = selectedIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, the permission is requested again.
				final DialogInterface.OnClickListener dialogClicked = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Dismiss dialog, proceed with permission request
								ActivityCompat.requestPermissions(Audio624207.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio624207.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// cancel the permission request
								Audio624207.this.pendingRequestCode = -1;
								Audio624207.this.pendingSelection = -1;
								break;

							default:
								// just dismiss the dialog without doing anything
								Audio624207.this.pendingRequestCode = -1;
								Audio624207.this.pendingSelection = -1;
								break;
						}
					}
				};
				String rationale = this.getString(R.string.file_save_permission_request);
				this.showPermissionRationale(rationale, dialogClicked, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio624207.this.pendingRequestCode = -1;
						Audio624207.this.pendingSelection = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				// callback method is onRequestPermissionsResult()
			}
		} else {
			// With the permission already held, the tone is set at once and the pending request is
			// cleared.
			switch (type) {
				case 1:
					this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Permission is already granted
			this.pendingRequestCode = -1;
			this.pendingSelection = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by button id. Back or touching
	 * outside calls the cancel listener instead, so callers must clear their pending state in
	 * both.
	 */
	private void showPermissionRationale(String rationale, final DialogInterface.OnClickListener dialogClicked, final DialogInterface.OnCancelListener dialogCanceled) {
		// We should show an explanation.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, dialogClicked)
				.setNegativeButton(android.R.string.cancel, dialogClicked)
				.setOnCancelListener(dialogCanceled)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					this.setAsRingtone(this.pendingSelection, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					this.setAsRingtone(this.pendingSelection, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					this.setAsRingtone(this.pendingSelection, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingRequestCode = -1;
		this.pendingSelection = -1;
	}

	/**
	 * Stores the pending request, then explains why write-settings access is needed. OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes the
	 * request from there.
	 */
	private void requestWriteSettings(int type, int selectedIndex) {
		this.pendingRequestCode = type;
		this.pendingSelection = selectedIndex;
		final DialogInterface.OnClickListener dialogClicked = new DialogInterface.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Dismiss dialog, proceed with permission request
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" uri makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
						Audio624207.this.startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// cancel the permission request
						Audio624207.this.pendingRequestCode = -1;
						Audio624207.this.pendingSelection = -1;
						break;

					default:
						// just dismiss the dialog without doing anything
						Audio624207.this.pendingRequestCode = -1;
						Audio624207.this.pendingSelection = -1;
						break;
				}
			}
		};
		String rationale = this.getString(R.string.write_settings_permission_request);
		this.showPermissionRationale(rationale, dialogClicked, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio624207.this.pendingRequestCode = -1;
				Audio624207.this.pendingSelection = -1;
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Before Android M, write-settings access did not need a runtime grant, so the method
		// returns true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The lookup is marked finished at once, so a cancel or a state save no longer sees it. The
	 * dialog work is posted to handler, which was created with the activity and so runs on its
	 * thread. Artist, album and year are always cleared here, so those sections stay hidden in the
	 * info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {

					// (re)move the progress dialog:

					Audio624207.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// initialize member fields from track info:

					if (stats != null && stats != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							// For example, item title "Radio" and song title "Tune" become
							// "Radio", two line separators, then "Tune".
							Audio624207.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
						} else {
							Audio624207.this.trackInfoTitle = item.title;
						}

						// Five lines are built: online or offline, current and unique listeners,
						// peak, maximum and bitrate. A nonzero status counts as online.
						Audio624207.this.trackInfoShoutcast =
								Audio624207.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
										+ Audio624207.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator
										+ Audio624207.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator
										+ Audio624207.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator
										+ Audio624207.this.getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						Audio624207.this.trackInfoTitle = item.title;
						Audio624207.this.trackInfoShoutcast = "";
					}
					Audio624207.this.trackInfoArtist = "";
					Audio624207.this.trackInfoAlbum = "";
					Audio624207.this.trackInfoYear = "";
					Audio624207.this.trackInfoDescription = item.description;
					Audio624207.this.trackInfoScrollY = 0;

					// show the track info:

					Audio624207.this.showingTrackInfo = true;
					// showDialog creates the dialog once through onCreateDialog, and
					// onPrepareDialog fills it from the fields above each time it is shown.
					Audio624207.this.showDialog(DIALOG_TRACK_INFO);

					Audio624207.this.isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	// for the track-info callbacks (TrackInfoCallback and TrackInfoFallbackRunnable):

	/**
	 * The lookup that the progress dialog stood for is over, so cancelling has no task to stop.
	 */
	void clearInfoTask() {
		infoTask = null;
	}

	/**
	 * The fields just set are shown from the top of the info dialog.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * No item waits for its track info any more.
	 */
	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * True only for a non-null uri that differs from lastBadUrl. A null uri always counts as not
	 * new.
	 */
	private boolean isNotLastBadUrl(String uri) {
		if (uri != null) {
			if (!uri.equals(this.lastBadUrl)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs created here are managed by the activity and reused between showDialog calls.
		// removeDialog discards a dialog so that the next request builds it again.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio624207.this.infoTask != null) {
							Audio624207.this.infoTask.cancel(true);
							Audio624207.this.infoTask = null;
							Audio624207.this.pendingItem = null;

							Audio624207.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept in a field so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				this.trackInfoView = li.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so the saved state no
								// longer marks the dialog as open.
								Audio624207.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio624207.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {

				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title string, so the title
					// line itself never disappears.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeaderView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView vscrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (vscrollView != null) {
							final ScrollView scrollView = vscrollView;
							// The scroll is posted so that it runs after the dialog content has
							// been laid out, when the restored offset can be reached. It runs only
							// when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio624207.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams use an HTTP metadata lookup unless the uri equals lastBadUrl, and then
			// the dialog opens with empty stats. Other tracks read metadata from an asset or a
			// file, and every branch stores its task in infoTask so that the progress dialog can
			// cancel it.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNotLastBadUrl(item.uri)) {
						this.pendingItem = item;
						HttpMetadataTask.DownloadListener callback = new Audio624207_TrackLookupListener(this, item);
						HttpMetadataTask task = new HttpMetadataTask(callback);
						this.infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					this.pendingItem = item;
					InfoListener callback = new Audio624207_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.infoTask = task;
						try {
							// A relative asset uri is placed below the playlist folder, or below
							// "Audio624207/playlist_6" when no playlist is loaded yet. An empty or
							// null folder leaves the uri as is.
							String uri = item.uri;
							// Asset paths are resolved below the playlist folder when one is set.
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
							// A lookup restored with the screen may come before the playlist is loaded again.
							String baseDirectory = this.playlist != null ? this.playlist.folder : "Audio624207/playlist_6";
							if (baseDirectory != null && !"".equals(baseDirectory)) {
								uri = baseDirectory + "/" + uri;
							}
							// AssetManager.openFd throws when the asset is missing or stored
							// compressed. The catch then clears the lookup and posts the fallback
							// runnable instead of leaving the progress dialog open.
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
						} catch (IOException ex) {
							ex.printStackTrace();

							this.infoTask = null;
							this.pendingItem = null;

							if (this.handler != null) {
								this.handler.post(new Audio624207_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						this.infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed on the next message loop pass and the user is told.
				if (this.handler != null) {
					this.handler.post(new Audio624207_ToastErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If access is now
		// granted and a request is still pending, the flow goes on to the storage permission
		// check. Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingSelection != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingSelection);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingSelection = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneRadio() {
		// A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
		// disables ringtones.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each rejected case shows a toast: no mounted external storage, no playlist, an invalid
	 * index, a live stream, or a ringtone request on a device without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(int selectedIndex, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(selectedIndex) ? this.playlist.getItem(selectedIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = this.getRingtoneTypeName(type);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.example.lagubarat.terpopuleroffline.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = this.getRingtoneTypeName(type);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types used in this class are named. Any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
		// is the external (or "shared") storage available, i.e. is the SD card mounted?

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Example: title "Song", artist "Band", no album, year "Y1" gives "Song (Band, Y1)", and a
	 * link adds a space and the uri. An item without a title yields just its uri. The result is
	 * always wrapped in listening_to, even when empty or when the item is null.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String statusText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveDetails = false;
				if (artist != null && artist.length() > 0) {
					haveDetails = true;
				}
				if (album != null && album.length() > 0) {
					haveDetails = true;
				}
				if (year != null && year.length() > 0) {
					haveDetails = true;
				}

				statusText = title;
				if (haveDetails) {
					statusText += " (";
					if (artist != null && artist.length() > 0) {
						statusText += artist;
						if (album != null && album.length() > 0) {
							statusText += ", " + album;
						}
						if (year != null && year.length() > 0) {
							statusText += ", " + year;
						}
					} else if (album != null && album.length() > 0) {
						statusText += album;
						if (year != null && year.length() > 0) {
							statusText += ", " + year;
						}
					} else if (year != null && year.length() > 0) {
						statusText += year;
					}
					statusText += ")";
				}
				if (audioItem.hasLink()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					statusText = audioItem.uri;
				}
			}
		}
		statusText = this.getString(R.string.listening_to, statusText);
		return statusText;
	}

	// implementation of the OnClickListener interface:

	@Override
	public void onClick(View view) {
		// Play hands the activity's playlist to the service and starts the current index, or 0
		// without a playlist. Prev and next go through the service only while it holds this
		// playlist. Otherwise they move the local index and refresh the rows, so the selection can
		// be changed without playing.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// getCurrentIndex may return -1 when nothing is selected, and that value is
					// passed to the service as is.
					intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio624207");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles only between SEQUENTIAL and SHUFFLE, and shows a
				// toast with the new state.
				Playlist.PlaylistOrder playlistMode = this.getShuffleMode();
				if (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise
	 * startProgressWhenReady is set so that onCreateOptionsMenu starts it once the item is
	 * created.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred start, so a menu created after an expand has finished does not start
	 * the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
	 * path checks it for null, because it stays null until the first connection.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceBinding marks a bindService call whose connection may still be pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate the context menu entries and the toolbar share action. Each handler checks
	 * its flag again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * The handler belongs to the thread that created the activity, so the runnables that
	 * showTrackInfo and onPrepareDialog post run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Handles communication with the {@link AudioService}.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection this adopts the service's playlist when it matches its own, or hands over
		// its own when the service has none. It then applies a pending auto-play request and
		// recolours the shuffle and repeat indicators.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder is cast to ServiceBinder and its serviceReference is dereferenced. A null
			// result leaves audioService null, and the checks below skip their work.
			Audio624207.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio624207.this.serviceBound = true;
			Audio624207.this.updateProgressUi();

			// A paused service holding this playlist starts the blinker at once, so the time label
			// blinks without waiting for a state broadcast.
			if (Audio624207.this.audioService != null && Audio624207.this.isCurrentPlaylistPlaying() && Audio624207.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio624207.this.blinker != null) {
					Audio624207.this.blinker.start();
				}
			}

			if (Audio624207.this.playlist != null && Audio624207.this.audioService != null) {
				// Check if the service is currently playing this playlist:

				Playlist pl = Audio624207.this.audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					// Taking the service's own instance keeps the current index and play state
					// shared, so the rows and the service agree. A non-empty service playlist that
					// does not match is left untouched.
					if (Audio624207.this.playlist.matches(pl)) {
						Audio624207.this.playlist = pl;
						Audio624207.this.audioService.startPosition = 0;
						Audio624207.this.audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Audio624207.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					// the service is not playing anything, let's hand it our current playlist:

					Audio624207.this.audioService.setPlaylist(Audio624207.this.playlist);
					Audio624207.this.audioService.startPosition = 0;
					Audio624207.this.audioService.setAutoResume(false);
				}

				// An explicit track wins over pendingAutoPlay, and both requests are cleared once
				// used.
				if (Audio624207.this.autoPlayTrack >= 0) {
					Audio624207.this.playTrack(Audio624207.this.autoPlayTrack);
					Audio624207.this.autoPlayTrack = -1;
					Audio624207.this.pendingAutoPlay = false;
				} else if (Audio624207.this.pendingAutoPlay) {
					Audio624207.this.playTrack(0);
					Audio624207.this.pendingAutoPlay = false;
				}
			}

			Audio624207.this.updateShuffleButton(Audio624207.this.getShuffleMode());
			Audio624207.this.updateRepeatButton(Audio624207.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes. audioService keeps the old reference until onDestroy.
			Audio624207.this.serviceBound = false;
		}
	};

	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheStatusTask;
	/**
	 * On connection, mergeAndDelete is called for "audio_cache.dat" before this activity's own
	 * cache file is selected. A CacheSyncTask then reconciles cache entries with the player. The
	 * task keeps a reference to this activity, and onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio624207.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio624207.this.cacheBound = true;

			Audio624207.this.cacheService.mergeAndDelete("audio_cache.dat");
			Audio624207.this.cacheService.selectCache("Audio624207_cache.dat");

			// The playlist's cache states are brought in line with the player:
			Audio624207.this.cacheTask = new CacheSyncTask();
			Audio624207.this.cacheTask.activity = Audio624207.this;
			Audio624207.this.cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService is not cleared here, only on onStop.
			Audio624207.this.cacheBound = false;
			Audio624207.this.cacheStatusTask = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheTask;

	/**
	 * Each run flips the current-time label between visible and invisible. The blinker starts on
	 * Paused, and stopBlinking stops it and leaves the label visible.
	 */
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (Audio624207.this.currentTimeView != null) {
				if (blinkVisible) {
					Audio624207.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio624207.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Can be replaced by the service's instance in onServiceConnected and by the manager's
	 * playlist in PlaylistManagerReceiver, so other code must not hold on to an old reference.
	 */
	private Playlist playlist;

	int themeResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * All three flags are saved and restored through the bundle, so a restarted activity keeps the
	 * refresh item and any deferred animation.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	/**
	 * Together with autoPlayTrack these hold a play request that waits until both a playlist and a
	 * bound service exist.
	 */
	private boolean pendingAutoPlay;
	private boolean configRetained;
	private int autoPlayTrack = -1;

	// storage permission callback processing:

	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode (1 to 3) and pendingSelection describe the ringtone request that waits on
	 * a permission prompt. -1 in either field means none.
	 */
	private int pendingSelection = -1;

	/**
	 * Receives audio service state changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this playlist, so a second audio
		 * screen's playback never changes these controls. The rows are refreshed after each state
		 * change so that their play markers follow the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// ignore broadcasts when the current playlist isn't playing:

			if (!Audio624207.this.isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.example.lagubarat.terpopuleroffline.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.STATE");
				intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant. Enum.valueOf throws for a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (Audio624207.this.audioService != null) {
							Audio624207.this.setTrackTitle(Audio624207.this.audioService.getNowPlayingText());
						}

						Audio624207.this.setPlayButtonsVisible(true);
						Audio624207.this.stopBlinking();

						if (Audio624207.this.seekBar != null) {
							Audio624207.this.seekBar.setProgress(0);
						}
						// Preparing resets the position to 0:00 and shows the now-playing text, so
						// a new track never shows the old track's time.
						Audio624207.this.setCurrentTime("0:00");
					}
					break;

					case Playing:
						Audio624207.this.updateProgressUi();
						Audio624207.this.setPlayButtonsVisible(true);
						Audio624207.this.stopBlinking();
						break;

					case Paused: {
						Audio624207.this.setPlayButtonsVisible(false);
						if (Audio624207.this.blinker != null) {
							Audio624207.this.blinker.start();
						}
					}
					break;

					case Stopped: {
						// The seek bar is looked up lazily because onStop clears it and a Stopped
						// broadcast can arrive before updateProgressUi runs again.
						if (Audio624207.this.seekBar == null) {
							Audio624207.this.seekBar = (SeekBar) Audio624207.this.findViewById(R.id.seekbar);
						}
						if (Audio624207.this.seekBar != null) {
							Audio624207.this.seekBar.setProgress(0);
						}
						Audio624207.this.setCurrentTime("0:00");
						Audio624207.this.setPlayButtonsVisible(false);
						Audio624207.this.stopBlinking();

						// After a stop, the title is blanked unless it already shows the no-track
						// text.
						if (Audio624207.this.statusText != null && !Audio624207.this.statusText.equals(Audio624207.this.getString(R.string.no_track))) {
							Audio624207.this.setTrackTitle("");
						}
					}
					break;
				}

				RecyclerView.Adapter adapter = Audio624207.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates apply only while a seek bar is cached. The label uses
				// TimeFormatter on the same value.
				if (Audio624207.this.seekBar != null) {
					int seekPos = intent.getIntExtra("com.example.lagubarat.terpopuleroffline.extra.SEEK_POSITION", 0);
					Audio624207.this.seekBar.setProgress(seekPos);
					Audio624207.this.setCurrentTime(TimeFormatter.format(seekPos));
				}

			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String titleText = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. While the service is stopped, a real
				// title is replaced by an empty string unless the current status is already the
				// no-track text.
				if (titleText == null || titleText.length() == 0) {
					titleText = Audio624207.this.getString(R.string.no_track);
				} else {
					if (Audio624207.this.audioService != null && Audio624207.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (Audio624207.this.statusText != null && !Audio624207.this.statusText.equals(Audio624207.this.getString(R.string.no_track))) {
							titleText = "";
						}
					}
				}

				Audio624207.this.setTrackTitle(titleText);

			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.TRACK_CHANGED".equals(action)) {

				// nothing to do for track changes

			} else if ("com.example.lagubarat.terpopuleroffline.broadcast.ERROR".equals(action)) {

				final String errorMessage = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");

				// A non-null error message replaces the track title, and playback controls are
				// left unchanged.
				if (errorMessage != null) {
					Audio624207.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives audio cache service state changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives ringtone actions from the {@link SetRingtoneService}.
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

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the current
	 * track index and playback state when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the new playlist to this.playlist before calling, so this
				// compares the service's playlist with the new one. A service playing an unrelated
				// playlist is left alone.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is searched in the new playlist by
					// identity and then by uri. For example, a current track at index 3 in the old
					// order and index 5 in the new one makes 5 current.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						// could not figure out the current index, look the current track up:
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied before the hand-off, so the new playlist reports the
				// same playing or paused state as the service.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Receives playlist actions from the {@link Audio624207_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before this.playlist is replaced. True when the service has no playlist
				// or is playing the old one, so the new playlist is handed over again after the
				// sync.
				boolean wasPlayingPL = Audio624207.this.audioService != null && (Audio624207.this.audioService.getPlaylist() == null || Audio624207.this.audioService.getPlaylist().matches(Audio624207.this.playlist));

				// The modes are read before the swap. With no stored preference they would
				// otherwise come from the incoming playlist.
				Playlist.RepeatMode repeatMode = Audio624207.this.getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = Audio624207.this.getShuffleMode();

				Playlist pl = Audio624207_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					Audio624207.this.playlist = pl;
					Audio624207.this.playlist.repeatMode = repeatMode;
					Audio624207.this.playlist.order = shuffleMode;
					Audio624207.this.syncServicePlaylist(Audio624207.this.playlist);
					Audio624207.this.refreshPlaylistView();

					Audio624207.this.updateShuffleButton(Audio624207.this.getShuffleMode());
					Audio624207.this.updateRepeatButton(Audio624207.this.getRepeatMode());

					Audio624207.this.savePlaylist();

					if (wasPlayingPL) {
						Audio624207.this.audioService.setPlaylist(Audio624207.this.playlist);
						Audio624207.this.audioService.startPosition = 0;
					}

					Audio624207.this.updateProgressUi();

					if (Audio624207.this.audioService != null && Audio624207.this.isCurrentPlaylistPlaying() && Audio624207.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio624207.this.blinker != null) {
							Audio624207.this.blinker.start();
						}
					}
				}
			} else if ("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be used, so it is rebuilt from resources, and the answer
				// comes back as PLAYLIST_EXPANDED.
				Audio624207.this.expandPlaylist();

			} else if ("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				Playlist pl;

				boolean wasPlayingPL = Audio624207.this.audioService != null && (Audio624207.this.audioService.getPlaylist() == null || Audio624207.this.audioService.getPlaylist().matches(Audio624207.this.playlist));

				Playlist.RepeatMode repeatMode = Audio624207.this.getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = Audio624207.this.getShuffleMode();

				pl = Audio624207_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					Audio624207.this.playlist = pl;
					Audio624207.this.playlist.repeatMode = repeatMode;
					Audio624207.this.playlist.order = shuffleMode;
					Audio624207.this.syncServicePlaylist(Audio624207.this.playlist);
					Audio624207.this.refreshPlaylistView();

					Audio624207.this.updateShuffleButton(Audio624207.this.getShuffleMode());
					Audio624207.this.updateRepeatButton(Audio624207.this.getRepeatMode());

					if (wasPlayingPL) {
						Audio624207.this.audioService.setPlaylist(Audio624207.this.playlist);
						Audio624207.this.audioService.startPosition = 0;
					}
				}
				Audio624207.this.stopRefreshAnimation();

			} else if ("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// nothing to do after saving

			} else if ("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
				// by stopping the refresh animation started for the expand.
				String status = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio624207.this.stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Synchronizes the cache state of the playlist's tracks with the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute, as cacheConnection does. doInBackground reads the activity's
		 * playlist and services through it from a worker thread.
		 */
		Audio624207 activity;

		@Override
		protected Boolean doInBackground(Object[] args) {

			boolean didChange = false;

			// check parameters:

			Playlist pl = this.activity.playlist;
			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if (pl == null || this.activity.cacheService == null) {
				if (this.activity.playlist != null) {
					AudioCacheService acs = this.activity.cacheService;
				}
				return didChange;
			}

			// check state:

			boolean saveFiles = CacheSettings.isStorageAvailable();
			boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();

			if (this.activity.audioService != null) {
				Playlist apl = this.activity.audioService.getPlaylist();

				boolean currentPlaylist = this.activity.playlist.matches(apl);
				// For a different playlist, AudioItem.empty() is compared, and the currentPlaylist
				// checks below keep its items from being given play states.
				AudioItem currentTrack = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = this.activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (this.isCancelled()) {
						break;
					}

					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String trackKey = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);

						if (this.activity.cacheService.hasItem(trackKey)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(trackKey);
							if (cacheItem.cached) {
								// If we're not saving files, discard any file that may have been copied to the export folder:

								boolean haveFile = false;
								// A file counts only when storage is available, the entry has a
								// non-empty file name, and that path exists. With storage
								// unavailable, every cached entry is unflagged.
								if (saveFiles && this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists()) {
									haveFile = true;
								}
								if (!haveFile) {
									this.activity.cacheService.setFlagged(trackKey, false);
									didChange = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If we're not saving files, discard any file that may have been copied to the export folder:

									boolean haveFile = false;
									if (saveFiles && this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists()) {
										haveFile = true;
									}
									if (haveFile) {
										this.activity.cacheService.setFlagged(trackKey, true);
									} else {
										this.activity.cacheService.setState(trackKey, CacheItem.CacheState.NONE);
									}

									didChange = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							if (cancelQueued && cacheState == CacheItem.CacheState.QUEUED) {
								// re-enqueue QUEUED items that are not live streams:

								if (item.isRemote()) {
									// Live streams are never downloaded again, and local items are
									// skipped as well.
									if (item.type.isLiveStream()) {
										//
									} else {
										this.activity.cacheService.download(item.uri);
									}
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING entry that is not the service's current
								// track of this playlist is set to STOPPED, which clears marks
								// left from an earlier session.
								if (!currentPlaylist || !isCurrentTrack) {
									this.activity.cacheService.setState(trackKey, CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}
						}
						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service changes nothing
						// here.
						if (currentPlaylist && isCurrentTrack) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setState(trackKey, CacheItem.CacheState.STREAMING);
								} else {
									this.activity.cacheService.setState(trackKey, CacheItem.CacheState.PLAYING);
								}
								didChange = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setState(trackKey, CacheItem.CacheState.PAUSED);
								didChange = true;
							}
						}
					}
				}
			} else {
				// Without a bound player only the file checks run. Queue and play states are left
				// as they are.
				int count = this.activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (this.isCancelled()) {
						break;
					}

					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String trackKey = item.uri;
						if (this.activity.cacheService.hasItem(trackKey)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(trackKey);
							if (cacheItem.cached) {
								// If we're not saving files, discard any file that may have been copied to the export folder:

								boolean haveFile = false;
								if (saveFiles && this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists()) {
									haveFile = true;
								}
								if (!haveFile) {
									this.activity.cacheService.setFlagged(trackKey, false);
									didChange = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If we're not saving files, discard any file that may have been copied to the export folder:

									boolean haveFile = false;
									if (saveFiles && this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists()) {
										haveFile = true;
									}
									if (haveFile) {
										this.activity.cacheService.setFlagged(trackKey, true);
									} else {
										this.activity.cacheService.setState(trackKey, CacheItem.CacheState.NONE);
									}

									didChange = true;
								}
							}
						}
					}
				}
			}

			return didChange;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the UI thread. The rows are redrawn only when something changed and the task
			// was not cancelled.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// progress UI:

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Polls the service once per second while it plays, posting itself on the seek bar. The loop
	 * ends when playback stops, the seek bar is cleared or the service is gone. A position of -1
	 * is passed to setProgress and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio624207.this.audioService != null) {
				if (Audio624207.this.seekBar != null) {
					int pos = Audio624207.this.audioService.getPosition();
					if (pos != -1) {
						Audio624207.this.seekBar.setProgress(pos);
						Audio624207.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Audio624207.this.seekBar.setProgress(pos);
						Audio624207.this.setCurrentTime("0:00");
					}

					if (Audio624207.this.audioService.isPlaying()) {
						Audio624207.this.seekBar.postDelayed(Audio624207.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int displayRotation = -1;

	// dialog methods

	private Toast toast = null;
	/**
	 * Start values for both colours until applyToolbarColors assigns them.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * The seek bar is looked up again on every call because onStop clears it. With the service
	 * holding this playlist, this sets the range, title, position and total time, starts the
	 * polling loop while playing, and attaches the seek listener. Otherwise everything is reset to
	 * the no-track state and the rows are refreshed.
	 */
	private void updateProgressUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// display the current track's title as a convenience:

					if (this.trackTitleView == null || (this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int pos = this.audioService.getPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int dur = this.audioService.getDuration();
					// A duration of -1, reported when none is known, is shown as 0:00.
					if (dur != -1) {
						this.setTotalTime(TimeFormatter.format(dur));
					} else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist.
						// The time label follows the thumb in either case.
						if (fromUser && Audio624207.this.audioService != null) {
							if (Audio624207.this.isCurrentPlaylistPlaying()) {
								Audio624207.this.audioService.seekTo(progress);
							}
							Audio624207.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				this.setPlayButtonsVisible(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayButtonsVisible(false);

				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");

				this.setTrackTitle(this.getString(R.string.no_track));

				this.stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * maxAge is in milliseconds: DateUtils.DAY_IN_MILLIS (86,400,000) for a normal start, or 0
	 * when restoring around track info. The manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent plm = new Intent("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.action.LOAD", null, this, Audio624207_PlaylistManager.class);
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio624207_playlist.json");
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(plm);
	}

	private void savePlaylist() {
		Intent plm = new Intent("com.example.lagubarat.terpopuleroffline.Audio624207.PlaylistManager.action.SAVE", null, this, Audio624207_PlaylistManager.class);
		plm.putExtra("com.example.lagubarat.terpopuleroffline.PlaylistManager.extra.FILENAME", "Audio624207_playlist.json");
		// The manager's current playlist is set before the SAVE request starts, so the save writes
		// this activity's playlist.
		Audio624207_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(plm);
	}

	/**
	 * The argument is overridden to false unless the service holds this playlist. The play button
	 * shows while not playing, and the pause button shows only while playing.
	 */
	private void setPlayButtonsVisible(boolean isPlaying) {
		if (isPlaying && this.isCurrentPlaylistPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent colour. SEQUENTIAL and anything else
	 * reset the shuffle icon with the secondary tint.
	 */
	private void updateShuffleButton(Playlist.PlaylistOrder playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent colour,
	 * while OFF and anything else use the plain icon with the secondary tint.
	 */
	private void updateRepeatButton(Playlist.RepeatMode playlistMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (playlistMode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
	 * queueing several toasts.
	 */
	private void showToast(String message) {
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

	/**
	 * Like setCurrentTime, the view is looked up lazily and cached, and calls do nothing while the
	 * layout lacks the view.
	 */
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

	/**
	 * Last text passed to setTrackTitle, whether or not a view showed it. Several paths compare it
	 * with the no-track string, and it is saved in the bundle.
	 */
	private String statusText;

	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The blinker stops only when the time view is cached. The view is made visible again, because
	 * the blinker may have left it hidden.
	 */
	private void stopBlinking() {
		if (this.blinker != null) {
			if (this.currentTimeView != null) {
				this.blinker.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// dialog helper data

	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. The two values must stay distinct
	 * from each other and from ids the base class handles.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Filled by showTrackInfo, saved and restored through the bundle, and read by onPrepareDialog
	 * to fill the info dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private View trackInfoView;

	/**
	 * The metadata lookup in progress, or null. The progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	private MetadataTask infoTask;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it, and it is saved in the
	 * bundle so that a lookup restarts after recreation.
	 */
	private AudioItem pendingItem;

	/**
	 * True while the info dialog is open. OK, cancel and the bundle keep it in step with what is
	 * on screen.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared with stream uris before an HTTP lookup. volatile makes a write from another thread
	 * visible to the UI thread.
	 */
	volatile String lastBadUrl;
}
