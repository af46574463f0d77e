/*
 * Tests AudioService as the app's screens use it, under AndroidSystem. setUp takes the bound
 * service instance and records the local broadcasts that the screens read, and told() renders them
 * as a list of strings and clears them. Each test sets or loads a playlist, starts actions with
 * startService and settles, then checks the broadcast sequence, the playlist's position, the
 * playing state and the foreground notification.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as the screens drive it: bound, given a playlist, started with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String APP = "com.example.lagubarat.terpopuleroffline.";
	/**
	 * Playlist ids use this package prefix, while the actions and extras use the APP prefix.
	 */
	private static final String APP_PACKAGE = "com.valterio.lagubarat.terpopuleroffline.";

	private AndroidSystem system;
	private AudioService service;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		system = new AndroidSystem();
		service = system.service(AudioService.class);
		// the broadcasts that the screens' AudioServiceReceiver reads
		IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
		filter.addAction(APP + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(APP + "broadcast.ERROR");
		LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The first screen's playlist as it builds it: three tracks and two more from its M3U entry. */
	private Playlist screenPlaylist() {
		// The playlist is built from the app's resource arrays for the Audio544805 screen; its id
		// and folder must be set before build().
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(system.app);
		expander.id = APP_PACKAGE + "Audio544805";
		expander.folder = "Audio544805/playlist_0";
		return expander.addTracks(system.app, R.array.Audio544805_track_files, R.array.Audio544805_track_titles,
				R.array.Audio544805_track_descriptions, R.array.Audio544805_track_types).build();
	}

	private void start(String action, int trackIndex) throws Exception {
		Intent intent = new Intent(action, null, system.app, AudioService.class);
		// A negative index leaves TRACK_INDEX out, as the stop action needs none.
		if (trackIndex >= 0) intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
		intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
		// startService only records the intent; settle() hands it to the service, skipping intents
		// that came from bindService.
		system.app.startService(intent);
		system.settle();
	}

	/** What the broadcasts told since the last call: states by name, texts in quotes, errors with "!". */
	private List<String> told() {
		List<String> told = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Broadcasts keep their order, so a test can assert the order of states and texts.
			if (intent.getAction().endsWith("STATE_CHANGED")) told.add(intent.getStringExtra(APP + "extra.STATE"));
			else if (intent.getAction().endsWith("ERROR")) told.add("!" + intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
			else told.add("'" + intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT") + "'");
		}
		broadcasts.clear();
		return told;
	}

	@Test
	public void playPreparesThenPlaysTheTrackInTheForeground() throws Exception {
		service.setPlaylist(screenPlaylist());
		start(service.getPlayAction(), 1);
		// Index 1 is the second track, so the first broadcast is its text, then the two states.
		assertEquals(Arrays.asList("'Track 2'", "Preparing", "Playing"), told());
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(AndroidSystem.TRACK_MILLIS, service.getDuration());
		assertEquals("Track 2", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() throws Exception {
		// One service runs every mode in turn; a new playlist and a stop at the end of each loop
		// keep the modes apart.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			Playlist playlist = screenPlaylist();
			service.setPlaylist(playlist);
			service.setRepeatMode(mode);
			start(service.getPlayAction(), 4);
			// Clears the broadcasts from the start so that only what follows the track's end is
			// checked.
			told();
			// 1500 + 100 ms takes playback past the end of track index 4, the fifth and last
			// track.
			system.pass(AndroidSystem.TRACK_MILLIS + 100);
			switch (mode) {
				case OFF:
					// With OFF, the text is cleared, the player stops and the foreground
					// notification goes.
					assertEquals(Arrays.asList("''", "Stopped"), told());
					assertNull(service.getCurrentItem());
					assertTrue(shadowOf(service).isForegroundStopped());
					break;
				case ONE_TRACK:
					assertEquals(Arrays.asList("'Track 5'", "Preparing", "Playing"), told());
					assertEquals(4, playlist.getCurrentIndex());
					break;
				case ALL_TRACKS:
					assertEquals(Arrays.asList("'Track 1'", "Preparing", "Playing"), told());
					assertEquals(0, playlist.getCurrentIndex());
					break;
			}
			start(service.getStopAction(), -1);
		}
	}

	@Test
	public void aTrackThatCannotBeOpenedBroadcastsAnError() throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(system.app).addTracks(new String[] { "missing.mp3" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" });
		playlist.folder = "Audio544805/playlist_0";
		service.setPlaylist(playlist);
		start(service.getPlayAction(), 0);
		// An asset that cannot be opened is expected to clear the text and stop before the error
		// broadcast, whose message names the track.
		assertEquals(Arrays.asList("'Missing'", "''", "Stopped", "!Unable to play Missing"), told());
		assertTrue(service.isStopped());
	}

	@Test
	public void theServiceTakesALoadedPlaylistOnlyWhenItIsTheOneItPlays() throws Exception {
		service.setPlaylist(screenPlaylist());
		start(service.getPlayAction(), 2);
		Playlist other = screenPlaylist();
		other.id = APP_PACKAGE + "Audio544809";
		// A loaded playlist whose id differs from the playing one is expected to be ignored.
		AudioService.onPlaylistLoaded(other);
		Playlist loaded = screenPlaylist();
		// The loaded copy starts at index 0, and the test expects the service to move it to the
		// playing index 2.
		loaded.setCurrentIndex(0);
		system.settle();
		assertFalse(service.getPlaylist() == other);
		AudioService.onPlaylistLoaded(loaded);
		system.settle();
		assertSame(loaded, service.getPlaylist());
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayForAPlaylistBeingLoadedWaitsForItsManager() throws Exception {
		Intent play = new Intent(service.getPlayAction(), null, system.app, AudioService.class);
		play.putExtra(APP + "extra.TRACK_INDEX", 1);
		// Only the playlist id and a title are given, and no playlist is set, so the service has
		// nothing to play yet.
		play.putExtra(APP + "extra.PLAYLIST_ID", APP_PACKAGE + "Audio544805");
		play.putExtra(APP + "extra.TITLE", "Track 2");
		system.app.startService(play);
		system.settle();
		assertTrue(service.isStopped());
		// While it waits, the service is expected to show the title from the intent.
		assertEquals("Track 2", service.getNowPlayingText());
		// Loading the playlist that the intent named is expected to start the waiting play at
		// index 1.
		AudioService.onPlaylistLoaded(screenPlaylist());
		system.settle();
		assertTrue(service.isPlaying());
		assertNotNull(service.getPlaylist());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}
}
