/*
 * Checks Playlist's step back and shuffle with a Robolectric application context. screenPlaylist
 * builds the five Audio544805 tracks from resource arrays. threeTracks builds three asset tracks
 * in memory with a chosen repeat mode, starting at index 2. Both tests move the current index by
 * hand, then step or shuffle and check where it lands.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valterio.lagubarat.terpopuleroffline.Playlist.AdvanceReason;
import com.valterio.lagubarat.terpopuleroffline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist.PlaylistExpander screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folder = "Audio544805/playlist_0";
		expander.id = "Audio544805";
		return expander.addTracks(context, R.array.Audio544805_track_files, R.array.Audio544805_track_titles,
				R.array.Audio544805_track_descriptions, R.array.Audio544805_track_types);
	}

	/**
	 * Builds three asset tracks with empty descriptions and sets the current index to 2, the last
	 * track. Callers move the index themselves.
	 */
	private Playlist threeTracks(RepeatMode mode) {
		Playlist p = new Playlist.PlaylistExpander(context).addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
		p.repeatMode = mode;
		p.setCurrentIndex(2);
		return p;
	}

	/**
	 * Three tracks are traced here. ALL_TRACKS at index 0 steps back to 2, the last track. OFF at
	 * index 0 stays at 0. OFF at index 2 steps back normally to 1.
	 */
	@Test
	public void previousFromTheFirstTrackGoesRoundOnlyWhenRepeatingAll() {
		Playlist all = threeTracks(RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(0);
		all.previous();
		assertEquals(2, all.getCurrentIndex());
		Playlist off = threeTracks(RepeatMode.OFF);
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.previous();
		assertEquals(1, off.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEachTrackOnce() {
		Playlist p = screenPlaylist().build();
		p.setCurrentIndex(3);
		AudioItem current = p.getCurrentItem();
		for (int i = 0; i < 10; i++) {
			p.shuffle();
			assertSame(current, p.getCurrentItem());
			// Starts with the current track, then adds every track that next() reaches until it
			// returns false. Five unique uris mean the four other tracks all follow the current
			// one after shuffling.
			Set<String> played = new HashSet<String>(Collections.singleton(current.uri));
			while (p.next(AdvanceReason.TRACK_ENDED)) {
				assertTrue(played.add(p.getCurrentItem().uri));
			}
			assertEquals(5, played.size());
			// Puts the current track back as current, at its new position, so the next shuffle
			// starts from it again.
			p.setCurrentIndex(p.indexOf(current));
		}
		assertEquals(5, p.size());
	}
}
