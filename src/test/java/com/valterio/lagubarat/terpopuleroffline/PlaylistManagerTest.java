/*
 * Drives each of eight playlist managers with the intents its screen would send and records the
 * local broadcasts it answers with. The parameter list hands each test one manager class. setUp
 * asks that class's static createLoadIntent for a sample intent and reads two prefixes from it:
 * one for action names and one for extra keys. It then registers a receiver for the five broadcast
 * names. Each test delivers intents through AndroidSystem, and broadcasts() reduces what arrived
 * to the last part of each action name. The tests reach the manager's static methods by
 * reflection, so the same tests run on every class.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the eight managers driven by intents as its screen drives it; local broadcasts out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> managers = new ArrayList<Object[]>();
		// Each class contributes one test parameter row: its simple name, used as the test's
		// display name, and the class itself.
		for (Class<?> type : Arrays.asList(Audio544805_PlaylistManager.class, Audio544809_PlaylistManager.class,
				Audio560402_PlaylistManager.class, Audio571316_PlaylistManager.class, Audio624193_PlaylistManager.class,
				Audio624205_PlaylistManager.class, Audio624207_PlaylistManager.class,
				Audioplayer_1583852027_cc92575c13_PlaylistManager.class)) {
			managers.add(new Object[] {type.getSimpleName(), type});
		}
		return managers;
	}

	private final Class<?> manager;
	/**
	 * A fresh AndroidSystem is made for every test, so files, broadcasts and the manager's current
	 * playlist start again each time.
	 */
	private AndroidSystem system;
	private Context context;
	private String prefix;
	private String extra;
	/**
	 * Filled by the receiver registered in setUp, in order of arrival. Tests clear it when they
	 * want to compare only later broadcasts.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	public PlaylistManagerTest(String name, Class<?> manager) {
		this.manager = manager;
	}

	@Before
	public void setUp() throws Exception {
		system = new AndroidSystem();
		context = system.app;
		// The sample intent is only read, never delivered. Its action and extra keys show the
		// naming this manager class uses.
		Intent load = (Intent) call("createLoadIntent", context, "x.json");
		// Cuts the fixed tail "action.LOAD" from the action. For example, "a.b.action.LOAD" leaves
		// "a.b.", and request() and the filter then build the other names on that prefix.
		prefix = load.getAction().substring(0, load.getAction().length() - "action.LOAD".length());
		for (String key : load.getExtras().keySet()) {
			// The extra key that ends in FILENAME gives the prefix for every other extra key. For
			// example, "a.b.extra.FILENAME" leaves "a.b.extra.".
			if (key.endsWith("FILENAME")) extra = key.substring(0, key.length() - "FILENAME".length());
		}
		IntentFilter filter = new IntentFilter();
		// An IntentFilter must list every category an intent carries, so adding DEFAULT lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * Takes the first declared method whose name and parameter count both match, and invokes it
	 * with a null target, so it works only for static methods. setAccessible also lets it reach
	 * private ones. If no method matches, it throws NoSuchMethodException.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Intent request(String action) {
		// Names the manager class as the component, so the intent goes to this parameter's manager
		// and to no other.
		return new Intent(prefix + "action." + action, null, context, manager);
	}

	private Intent expandIntent(boolean save) {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
		skeleton.folder = "Audio544805/playlist_0";
		skeleton.id = "Audio544805";
		try {
			// Makes a skeleton with folder and id but no tracks the manager's current playlist
			// before EXPAND is sent. The expansion test later finds that folder on the expanded
			// playlist.
			call("setCurrentPlaylist", skeleton.build());
		} catch (Exception e) {
			// Wrapped because this helper declares no checked exceptions.
			throw new AssertionError(e);
		}
		return request("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio544805_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio544805_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio544805_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio544805_track_types)
				.putExtra(extra + "FILENAME", "list.json").putExtra(extra + "SAVE_AFTER_EXPANDING", save);
	}

	private List<String> broadcasts() throws Exception {
		system.settle();
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			// Keeps the text after the last dot. For example, "a.b.broadcast.PLAYLIST_SAVED"
			// becomes "PLAYLIST_SAVED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private String lastStatus() {
		// Reads STATUS from the latest broadcast. This throws if nothing has been received.
		return received.get(received.size() - 1).getStringExtra(extra + "STATUS");
	}

	@Test
	public void expandBroadcastsTheExpandedPlaylistAndSavesIt() throws Exception {
		system.deliver(expandIntent(true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// Five is the length of the Audio544805 track arrays passed in expandIntent.
		assertEquals(5, expanded.size());
		assertEquals("Audio544805/playlist_0", expanded.folder);
		assertTrue(new File(context.getFilesDir(), "list.json").exists());
	}

	@Test
	public void loadBroadcastsTheSavedPlaylist() throws Exception {
		system.deliver(expandIntent(true));
		// Clears the current playlist, so a playlist present after LOAD can only have come from
		// list.json.
		call("setCurrentPlaylist", (Playlist) null);
		system.deliver(request("LOAD").putExtra(extra + "FILENAME", "list.json"));
		// Position 2, because the expansion already sent PLAYLIST_EXPANDED and PLAYLIST_SAVED.
		assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
		assertEquals("track5.mp3", ((Playlist) call("getCurrentPlaylist")).getUri(4));
	}

	@Test
	public void loadOfAMissingOrTooOldFileIsNotLoaded() throws Exception {
		system.deliver(request("LOAD").putExtra(extra + "FILENAME", "missing.json"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
		assertEquals("NOT_FOUND", lastStatus());

		system.deliver(expandIntent(true));
		broadcasts();
		File file = new File(context.getFilesDir(), "list.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Moves the saved timestamp back 2 × 86,400,000 ms, which is 48 hours, and the next LOAD
		// reports STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		// Clears the list, so the check below sees only the second LOAD's broadcasts.
		received.clear();
		system.deliver(request("LOAD").putExtra(extra + "FILENAME", "list.json"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
		assertEquals("STALE", lastStatus());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		// Expands without saving, so the PLAYLIST_SAVED seen below comes from the SAVE request.
		system.deliver(expandIntent(false));
		system.deliver(request("SAVE").putExtra(extra + "FILENAME", "saved.json"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		assertEquals(5, loader.getPlaylist(context).size());
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		// CANCEL is delivered together with EXPAND. The expansion ends in a single ERROR, no file
		// is written, and the skeleton set by expandIntent is still current.
		system.deliver(expandIntent(true), request("CANCEL"));
		assertEquals(Arrays.asList("ERROR"), broadcasts());
		assertEquals("CANCELLED_EXPANDING", lastStatus());
		assertFalse(new File(context.getFilesDir(), "list.json").exists());
		assertNotNull(call("getCurrentPlaylist"));
	}
}
