package com.valterio.lagubarat.terpopuleroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the playlist's folder in the
 * assets, file tracks by path, remote files and live streams streamed from their URL. The screens
 * bind to it and start it with PLAY (TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS; it tells them
 * of each change by local broadcasts and stays in the foreground with a notification while it
 * plays. Everything runs on the main thread, where MediaPlayer calls back.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** The prefix of the actions, extras and broadcasts that the app's components send each other. */
	static final String PREFIX = "com.example.lagubarat.terpopuleroffline.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	/** With PLAY: the playlist the track belongs to, its title, and the intent that loads it. */
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";
	/** The service that runs, for the managers' static calls; set and read on the main thread. */
	private static AudioService running;

	/** Where, in milliseconds, the next track that gets ready starts; it is used once. */
	public int startPosition;

	private Playlist playlist;
	/** The track in the player and the folder it was opened from; null when stopped. */
	private AudioItem track;
	private String trackFolder;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private int playerType;
	private boolean autoResume;
	/** A PLAY for a playlist that is being loaded: its id and the track to play once it comes. */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			pendingPlaylistId = null;
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, index, intent);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) startTrack();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** A manager loaded a playlist: the service takes it when it is the one it plays or waits for. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service == null || loaded == null) {
					return;
				}
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				} else if (loaded.matches(service.playlist)) {
					service.setPlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A manager replaced this playlist, as it was before, by its expansion, which the screens
	 * then hand over. A service that is stopped on it lets the old one go; one that has a track
	 * keeps it and plays on until the new one comes.
	 */
	public static void onPlaylistExpanded(final Playlist old) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.state == PlaybackState.Stopped && old != null && old.matches(service.playlist)) {
					service.playlist = null;
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Gives the service a playlist; what plays goes on. When it is the same screen's playlist
	 * (the same id) its current track becomes the one the service has.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist == playlist) {
			return;
		}
		boolean same = newPlaylist != null && newPlaylist.matches(playlist);
		playlist = newPlaylist;
		if (same && track != null && newPlaylist.indexOf(track) != -1) {
			newPlaylist.setCurrentIndex(newPlaylist.indexOf(track));
		}
		if (autoResume) resumePlaylist();
	}

	/** On: whenever the service is stopped with a playlist, it plays its current track by itself. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
		if (autoResume) resumePlaylist();
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaylistOrder getShuffleMode() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the player holds a track that is ready: its position and duration are known. */
	public boolean hasTrack() {
		return prepared;
	}

	/** Whether the current track comes over the network rather than from the device. */
	public boolean isStreaming() {
		return track != null && track.isRemote();
	}

	public AudioItem getCurrentItem() {
		return track;
	}

	/** The track's title, or while a playlist is loaded the title of the track that waits; "" when none. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in the track in milliseconds, -1 without a ready track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Seeks in the ready track; a track that is still preparing starts there. */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		} else if (track != null) {
			startPosition = position;
		}
	}

	private void awaitPlaylist(String playlistId, int index, Intent intent) {
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null && state == PlaybackState.Stopped) setNowPlayingText(title);
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (load != null) load.send();
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
			fail(getString(R.string.error_no_playlist));
		}
	}

	/** Plays a track of the playlist (-1: its current one); the track that is paused resumes. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
		if (state != PlaybackState.Stopped && isTrack(playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				if (prepared) player.start();
				setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void resumePlaylist() {
		if (state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
			play(-1);
		}
	}

	private boolean isTrack(AudioItem item) {
		return track != null && AudioItem.areSame(track, item) && TextUtils.equals(trackFolder, playlist.folder);
	}

	/** Opens the playlist's current track and prepares it; it plays once ready. */
	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null || !playlist.isPlayable(playlist.getCurrentIndex())) {
			fail(getString(R.string.error_track_not_found));
			return;
		}
		boolean changed = !isTrack(item);
		releasePlayer();
		track = item;
		trackFolder = playlist.folder;
		setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.uri.substring(item.uri.lastIndexOf('/') + 1));
		if (changed) send(new Intent(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(trackFolder) ? item.uri : trackFolder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				// a file's path, or the URL of a remote file or live stream, which is streamed
				player.setDataSource(item.uri);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w("AudioService", "Cannot open " + item.uri, e);
			fail(getString(R.string.error_playing_track, nowPlayingText));
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		track = null;
		trackFolder = null;
		setNowPlayingText("");
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void fail(String message) {
		stop();
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;
		// a PAUSE while it prepared leaves it paused
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing_track, nowPlayingText));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, notification());
		} else {
			// a paused track keeps its notification, which can then be swiped away
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The notification of the track that prepares or plays; a tap opens its screen. */
	private Notification notification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.control_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setOngoing(true);
		Intent screen = new Intent().setClassName(this, playlist != null && playlist.id != null ? playlist.id : "");
		if (screen.resolveActivity(getPackageManager()) != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}
}
