package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/** A screen on the base as the app's screens are built: its list, its toolbar, its parent. */
	public static class Screen extends AndromoActivity
			implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {
		final List<String> events = new ArrayList<String>();
		Playlist playlist;

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			setToolbarTitle(R.string.Audio544805_activity_title);
			playlist = new Playlist.PlaylistExpander(this).addTracks(new String[] { "track1.mp3", "track2.mp3", "track3.mp3" },
					new String[] { "Track 1", "Track 2", "" }, new String[0], new String[0]).build();
			playlist.setCurrentIndex(1);
			RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
			list.setLayoutManager(new LinearLayoutManager(this));
			list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544805));
		}

		@Override
		protected void onToolbarSwatchReady(int primaryColor, int activeColor) {
			events.add(String.format("swatch %08x %08x", primaryColor, activeColor));
		}

		@Override
		public void onDelayedAdLoad() {
			events.add("ads");
		}

		@Override
		public void onPlaylistItemClick(int index) {
			events.add("click " + index);
		}

		@Override
		public void onTrackContextMenu(ContextMenu menu, int index) {
			events.add("menu " + index);
		}
	}

	@Test
	public void aScreenHasItsToolbarWithUpToTheLauncherAndItsColoursAndAdsOnceUp() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = screen.getSupportActionBar();
		assertEquals("Audio 1", bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals("[swatch ff3f51b5 ffffffff, ads]", screen.events.toString());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theTrackListShowsTitlesMarksTheCurrentTrackAndReportsTapsAndLongPresses() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.events.clear();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, list.getChildCount());
		TextView[] rows = new TextView[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
		}
		assertEquals("Track 1", rows[0].getText().toString());
		assertEquals(screen.getString(R.string.track_has_no_title), rows[2].getText().toString());
		assertEquals(Typeface.BOLD, rows[1].getTypeface().getStyle());
		assertTrue(rows[0].getTypeface() == null || rows[0].getTypeface().getStyle() == Typeface.NORMAL);

		rows[2].performClick();
		rows[1].performLongClick();
		assertEquals("[click 2, menu 1]", screen.events.toString());
	}

	@Test
	public void timesShowAsMinutesAndSecondsAndHoursFromAnHourOn() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}

	@Test
	public void theBlinkerRunsEachIntervalUntilStopped() {
		final int[] runs = new int[1];
		TitleBlinker blinker = new TitleBlinker(new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		});
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TitleBlinker.BLINK_MILLIS * 3));
		assertEquals(3, runs[0]);
		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TitleBlinker.BLINK_MILLIS * 3));
		assertEquals(3, runs[0]);
	}
}
