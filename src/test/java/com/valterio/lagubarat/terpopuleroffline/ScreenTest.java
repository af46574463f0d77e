/*
 * Runs each user-facing job on every one of seven screens. open() taps the screen's tile in the
 * launcher and builds the activity that tile starts. The helpers read rows, click views, menu
 * items and context-menu items, and most call system.settle() after acting, so checks see the
 * settled state. The tests cover playlist expansion and reloading, playback controls, shuffle and
 * repeat kept across a restart, sharing, and setting ringtones through the permission flow. They
 * also cover track info, including a stream whose listener counts come from a local HttpServer, as
 * well as screen rotation, refresh and navigation. tearDown stops that server when a test started
 * one.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the seven screens, run as a user runs it: from the launcher, with AndroidSystem
 * playing the system's part. The seven screens are copies of one design, so every job runs on each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * A screen's index here is used three ways: as its tile's adapter position in the launcher, as
	 * index+1 in the expected artist and album names, and as the suffix of its playlist folder.
	 */
	private static final List<String> SCREENS = Arrays.asList("Audio544805", "Audio544809", "Audio560402",
			"Audio571316", "Audio624193", "Audio624205", "Audio624207");

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		for (String screen : SCREENS) {
			screens.add(new Object[] {screen});
		}
		return screens;
	}

	private final String screen;
	private AndroidSystem system;
	/**
	 * Replaced on every open(), so close() and recreate() act on the screen opened last.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private HttpServer server;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		system = new AndroidSystem();
	}

	@After
	public void tearDown() {
		// Only the track-info test starts a server. Port 0 there means stop() must release
		// whichever port the system chose.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the launcher and taps this screen's tile; the screen comes up and its playlist settles. */
	private void open() throws Exception {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView tiles = (RecyclerView) launcher.findViewById(R.id.recycler);
		tiles.findViewHolderForAdapterPosition(SCREENS.indexOf(screen)).itemView.performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The activity class is read from the launched intent's component, so one open() serves
		// every screen. The intent is passed on so the screen receives its extras.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		activity = controller.setup().get();
		system.settle();
	}

	/** Leaves the screen as the user does, so a later open() starts it afresh. */
	private void close() throws Exception {
		// Runs the full pause, stop and destroy sequence, as leaving the screen does.
		controller.pause().stop().destroy();
		system.settle();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Each position must already have a laid-out view holder, because its text1 view is read
		// directly.
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			rows.add(((TextView) list().findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	private View row(int index) {
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		system.settle();
	}

	private void menu(int id) throws Exception {
		// Robolectric dispatches the id to the activity as if that options item had been selected.
		shadowOf(activity).clickMenuItem(id);
		system.settle();
	}

	private AudioService audio() {
		// The AudioService instance that AndroidSystem holds.
		return system.service(AudioService.class);
	}

	/** Long-presses a row and picks the context menu item with the given title. */
	private void contextMenu(int index, int title) throws Exception {
		pick(index, title);
		system.settle();
	}

	/** As contextMenu, but what the item starts has not run yet. */
	private void pick(int index, int title) throws Exception {
		row(index).performLongClick();
		system.settle();
		// The long press is expected to show the context menu as the most recent dialog. Items are
		// matched by comparing the wanted string with each item's text.
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		String wanted = activity.getString(title);
		for (int i = 0; i < items.getCount(); i++) {
			if (wanted.equals(String.valueOf(items.getItemAtPosition(i)))) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				return;
			}
		}
		// Fails the test when the menu has no item with that title.
		throw new AssertionError("no context menu item " + wanted);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void thePlaylistShowsOnceExpandedAndComesFromTheSavedFileLater() throws Exception {
		open();
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4", "Track 5"), rows());
		File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
		// The first open expands the playlist and saves it under the screen's id followed by
		// "_playlist.json".
		assertTrue(saved.exists());
		close();

		// what the next start shows comes from the file, not from a new expansion
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(system.app, saved.getName());
		Playlist playlist = loader.getPlaylist(system.app);
		// Index 1 is the second row, so if the file is read on reopening, "Track 2" shows as
		// "Saved track".
		playlist.getItem(1).title = "Saved track";
		new Playlist.PlaylistLoader(playlist).save(system.app, saved.getName());
		open();
		assertEquals("Saved track", rows().get(1));
	}

	@Test
	public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		row(1).performClick();
		system.settle();
		assertTrue(audio().isPlaying());
		assertEquals("Track 2", audio().getCurrentItem().title);
		assertTrue(text(R.id.track_title).contains("Track 2"));
		assertEquals("0:01", text(R.id.time_total));
		// Advancing 1000 ms puts playback at one second or more. The current time then reads the
		// same "0:01" as the total.
		system.pass(1000);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(AndroidSystem.TRACK_MILLIS, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void theControlsPlayPauseStopSkipAndSeek() throws Exception {
		open();
		click(R.id.play);
		assertTrue(audio().isPlaying());
		assertEquals("Track 1", audio().getCurrentItem().title);
		system.pass(TitleBlinker.BLINK_MILLIS);
		click(R.id.pause);
		assertTrue(audio().isPaused());
		// a paused track shows its time, steady or blinking from shown
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(audio().isPlaying());
		click(R.id.next);
		assertEquals("Track 2", audio().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Track 1", audio().getCurrentItem().title);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Replays a drag in the framework's order: start tracking, a change marked as coming from
		// the user, then stop. The service's position is checked only after that.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(seekBar);
		seekBar.setProgress(1200);
		seek.onProgressChanged(seekBar, 1200, true);
		seek.onStopTrackingTouch(seekBar);
		system.settle();
		assertTrue(audio().getPosition() >= 1200);

		menu(R.id.stop);
		assertTrue(audio().isStopped());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
		open();
		// The first tap on the repeat button selects repeating the current song, which the toast
		// and the repeat-one icon confirm. The menu then switches to repeating all, and the icon
		// follows.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), toast());
		ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
		// Shuffle is first turned on by the button, then turned off and back on through the menu.
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);
		// the rows show the order the tracks now play in
		List<String> shown = rows();
		// Tapping a row hands the playlist to the service, so its order can be compared with the
		// rows shown before the tap.
		row(0).performClick();
		system.settle();
		List<String> order = new ArrayList<String>();
		for (int i = 0; i < audio().getPlaylist().size(); i++) {
			order.add(audio().getPlaylist().getItem(i).title);
		}
		assertEquals(order, shown);
		close();

		open();
		row(0).performClick();
		system.settle();
		// After close() and a fresh open(), the modes read from the service are the last ones
		// chosen: repeat all and shuffle on.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio().getShuffleMode());
	}

	@Test
	public void shareFromTheMenuAndFromARow() throws Exception {
		open();
		row(2).performClick();
		system.settle();
		// The menu shares the track now playing, Track 3 from row 2. The context menu shares its
		// own row, Track 4 from row 3.
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Track 3"));

		contextMenu(3, R.string.audio_context_menu_share);
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Track 4"));
	}

	@Test
	public void aTrackBecomesRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
		open();
		int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Rows 0, 1 and 2 become the ringtone, notification sound and alarm sound, in that order.
		for (int i = 0; i < 3; i++) {
			// the user has not yet let the app change settings or save files
			writeSettings(AppOpsManager.MODE_ERRORED);
			shadowOf(system.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, types[i]));
			contextMenu(i, items[i]);
			answerPermissionDialogs();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, types[i]));
		}
	}

	private void writeSettings(int mode) {
		shadowOf(system.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), system.app.getPackageName(), mode);
	}

	/** Agrees to each dialog, settings screen and permission request, as the user would. */
	private void answerPermissionDialogs() throws Exception {
		// Answers at most six steps, one per pass. A showing support AlertDialog is accepted. A
		// write-settings screen is answered by allowing the op and returning OK. A permission
		// request is granted, and the results array of zeros reads as PERMISSION_GRANTED. Settling
		// after each answer lets the next step appear.
		for (int step = 0; step < 6; step++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
			if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
				((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (asked != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.intent.getAction())) {
				writeSettings(AppOpsManager.MODE_ALLOWED);
				shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
			} else if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
				String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				shadowOf(system.app).grantPermissions(permissions);
				shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
			} else if (asked == null) {
				// Stops early when no dialog needs answering and no activity was started for a
				// result.
				return;
			}
			system.settle();
		}
	}

	@Test
	public void trackInfoShowsTheTagsAndAStreamsListeners() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		system.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		// The expected artist and album take the screen's index plus one, so the third screen
		// expects "Artist 3".
		assertEquals("Artist " + (SCREENS.indexOf(screen) + 1), ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Album " + (SCREENS.indexOf(screen) + 1), ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		close();

		// a saved playlist naming a live stream, whose server's status page gives its listeners
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The test expects the first field (12) and the fifth (30) in the listeners text, the
			// sixth (128) as the bitrate, and the last field in the title.
			byte[] page = "<html><body>12,1,40,100,30,128,Live Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(system.app);
		// A two-track playlist is saved under the screen's file name, so the next open() loads
		// these rows instead of the five expanded tracks.
		saved.id = activity.getClass().getName();
		saved.folder = screen + "/playlist_" + SCREENS.indexOf(screen);
		saved.addTracks(new String[] {"track1.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
				new String[] {"Track 1", "Live"}, new String[] {"", "On air"}, new String[] {"asset", "stream"});
		new Playlist.PlaylistLoader(saved.build()).save(system.app, screen + "_playlist.json");
		open();
		assertEquals(Arrays.asList("Track 1", "Live"), rows());
		contextMenu(1, R.string.audio_context_menu_track_info);
		system.settle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Live Song"));
		String listeners = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(listeners, listeners.contains(activity.getString(R.string.metadata_current_listeners, 12, 30)));
		assertTrue(listeners, listeners.contains(activity.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoStillShowsWhenTheScreenTurnsWhileItLoads() throws Exception {
		open();
		pick(0, R.string.audio_context_menu_track_info);
		// pick() left the track-info request unrun. recreate() then turns the screen before that
		// request completes.
		activity = controller.recreate().get();
		// Android restores the turned screen's "getting info" dialog before its playlist has loaded
		// again; Robolectric keeps no managed dialog, so the test shows it as Android does
		activity.showDialog(3);
		system.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Album " + (SCREENS.indexOf(screen) + 1), ((TextView) info.findViewById(R.id.album_text)).getText().toString());
	}

	@Test
	public void refreshShowsItsSpinnerUntilTheExpansionEnds() throws Exception {
		open();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		// The toolbar's refresh item is selected directly. Its action view stays expanded until
		// settling lets the expansion finish, and the five rows then return.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		system.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, rows().size());
	}

	@Test
	public void goToCurrentTrackAndUpToTheLauncher() throws Exception {
		open();
		// No track has played since open(), so going to the current track only shows the "no
		// current track" toast.
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), toast());
		// Home goes up to the launcher and finishes this screen.
		menu(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
