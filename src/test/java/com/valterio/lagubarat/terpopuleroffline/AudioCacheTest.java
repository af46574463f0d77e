/*
 * Exercises the audio cache end to end under AndroidSystem, with a local HTTP server that gives
 * fixed answers. Each test builds a fresh AndroidSystem and server, sends cache actions as
 * intents, then settles. It then checks the cache's items, the files in its directory, the Accept
 * headers that the server saw and the broadcasts that the receiver heard. The server is stopped
 * after each test.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valterio.lagubarat.terpopuleroffline.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService with FileDownloader and the cache's loader, saver and updater, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String P = "com.example.lagubarat.terpopuleroffline.";
	/**
	 * A track's whole body, sent by /track.mp3; the test compares the downloaded file with it byte
	 * for byte.
	 */
	private static final byte[] TRACK = "ID3 a short track".getBytes();

	private AndroidSystem system;
	private HttpServer server;
	/**
	 * The Accept header of each request that reached the server, in order; its size counts the
	 * downloads that went out.
	 */
	private final List<String> accepts = new ArrayList<String>();
	/** The cache's broadcasts, as "ACTION extra" with the extra that matters for each. */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		// A new AndroidSystem clears the local broadcast singleton, so the receiver registered
		// below is the only one for this test.
		system = new AndroidSystem();
		// Port 0 lets the system pick a free port; url() reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/track.mp3", 200, "audio/mpeg", TRACK);
		serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		serve("/broken.mp3", 500, "audio/mpeg", new byte[0]);
		server.start();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the last dotted segment, so "…AudioCache.broadcast.DOWNLOADED"
				// becomes "DOWNLOADED".
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String extra = "";
				// When more than one of these extras is present, the last in this order wins.
				for (String name : new String[] {"FILE", "FILENAME", "TO_PATH"}) {
					if (intent.hasExtra(P + "extra." + name)) extra = intent.getStringExtra(P + "extra." + name);
				}
				heard.add(action + " " + extra);
			}
		}, filter);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void serve(String path, final int code, final String type, final byte[] body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A request without Accept records null.
				accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
				exchange.getResponseHeaders().add("Content-Type", type);
				// For an empty body, -1 tells HttpServer to send no body; a length of 0 would mean
				// a chunked body instead.
				exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService cache() {
		return system.service(AudioCacheService.class);
	}

	/**
	 * deliver() runs the intent's service, and settle() then runs whatever that started (other
	 * services, AsyncTasks, main looper messages), so the asserts see the finished result.
	 */
	private void send(String action, String extra, String value) throws Exception {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, system.app, AudioCacheService.class);
		intent.putExtra(P + "extra." + extra, value);
		system.deliver(intent);
		system.settle();
	}

	@Test
	public void downloadKeepsTheTrackInTheCacheUntilDeleted() throws Exception {
		send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
		CacheItem item = cache().getItem(url("/track.mp3"));
		String path = cache().getPath(item.fileName);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals("[DOWNLOADED " + path + "]", heard.toString());
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertEquals("[audio/*]", accepts.toString());

		// A second download of a cached track is expected to answer ALREADY_IN_CACHE without a
		// request: accepts stays at one entry.
		send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
		assertEquals("ALREADY_IN_CACHE " + path, heard.get(1));
		assertEquals(1, accepts.size());
		// nothing is downloading, so no download notification stays
		assertTrue(shadowOf(cache()).isForegroundStopped());

		send("DELETE", "FROM_URI", url("/track.mp3"));
		assertFalse(new File(path).exists());
		assertEquals("DELETED " + path, heard.get(2));
		assertFalse(cache().getItem(url("/track.mp3")).cached);
	}

	@Test
	public void refusedTypeAndServerErrorEndInError() throws Exception {
		// /page.mp3 is refused for its text/html type, and /broken.mp3 for its 500 status.
		for (String path : new String[] {"/page.mp3", "/broken.mp3"}) {
			send("DOWNLOAD", "FROM_URI", url(path));
			assertEquals(CacheState.ERROR, cache().getItem(url(path)).state);
		}
		assertEquals(2, heard.size());
		assertTrue(heard.get(0), heard.get(0).startsWith("ERROR") && heard.get(0).contains("text/html"));
		assertTrue(heard.get(1), heard.get(1).startsWith("ERROR") && heard.get(1).contains("500"));
		// A failed download may leave no file in the cache directory, not even a partial one.
		assertEquals(0, new File(cache().getDirectory()).list().length);
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		final String uri = url("/long.mp3");
		server.createContext("/long.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The user cancels as the track starts to arrive; the system hands the cancel to the downloader at once.
				cache().cancelDownload(uri);
				// getNextStartedService takes the intent that cancelDownload started, and hands it
				// straight to FileDownloader's onStartCommand on this server thread instead of
				// waiting for settle().
				system.service(FileDownloader.class).onStartCommand(shadowOf(system.app).getNextStartedService(), 0, 0);
				// More than the 2 MB after which the downloader first reports progress and sees the cancel.
				exchange.sendResponseHeaders(200, 3 << 20);
				try {
					OutputStream body = exchange.getResponseBody();
					body.write(new byte[3 << 20]);
					body.close();
				} catch (IOException downloaderLeft) {
					// expected
				}
			}
		});
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(CacheState.CANCELLED, cache().getItem(uri).state);
		assertEquals(0, new File(cache().getDirectory()).list().length);
		// A cancelled download is expected to broadcast neither DOWNLOADED nor ERROR.
		assertTrue(heard.toString(), heard.isEmpty());
	}

	@Test
	public void savedCacheComesBackWhenSelectedAgain() throws Exception {
		cache().selectCache("saved_cache.dat");
		// Settling here lets the selected cache finish its loading before the download is sent.
		system.settle();
		send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
		String fileName = cache().getItem(url("/track.mp3")).fileName;
		send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
		assertTrue(heard.toString(), heard.contains("SAVED saved_cache.dat"));

		// The app starts again, with no cache in memory, and plays the track before its cache has loaded.
		cache().onDestroy();
		// Dropping the registered map leaves the cache only in the saved file, as after a new
		// process.
		AudioCacheService.registerMap("saved_cache.dat", null);
		system = new AndroidSystem();
		cache().selectCache("saved_cache.dat");
		// The state is set before settle(), so before the saved cache has loaded; the test expects
		// the loaded file to add cached and fileName without undoing PLAYING.
		cache().setState(url("/track.mp3"), CacheState.PLAYING);
		system.settle();
		CacheItem item = cache().getItem(url("/track.mp3"));
		assertEquals(CacheState.PLAYING, item.state);
		assertTrue(item.cached);
		assertEquals(fileName, item.fileName);
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
		cache().selectCache("saved_cache.dat");
		send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
		// The saver writes the cache, and the track starts to play before the saver's SAVED reaches the cache.
		system.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, system.app, AudioCacheService.class));
		// This runs the service that the SAVE_CACHE delivery started, which writes the file.
		system.deliver(shadowOf(system.app).getNextStartedService());
		// Puts at least 2 ms between the save and the change that follows.
		Thread.sleep(2);
		cache().setState(url("/track.mp3"), CacheState.PLAYING);
		system.settle();
		heard.clear();
		// With ONLY_IF_CHANGED, a SAVED broadcast shows that the PLAYING change made after the
		// first save still counts as unsaved.
		system.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, system.app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		system.settle();
		assertEquals("[SAVED saved_cache.dat]", heard.toString());
	}

	@Test
	public void fullCacheDropsTheLeastUsedTrackWithItsFile() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		// The callback records each dropped uri with whether its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
			@Override
			public void onDeleted(String uri, String toPath, boolean success) {
				deleted.add(uri + " " + success);
			}
		});
		File directory = new File(map.getDirectory());
		directory.mkdirs();
		for (String uri : new String[] {"a", "b"}) {
			map.setFileName(uri, uri + ".mp3");
			// Real files let the test check that the dropped track's file is removed and that
			// deletion reports success.
			assertTrue(new File(directory, uri + ".mp3").createNewFile());
		}
		map.setState("a", CacheState.PLAYING);
		// Adding c as a third uri, when only a has been played, is expected to drop b.
		map.setState("c", CacheState.QUEUED);
		system.settle();
		assertEquals("[b true]", deleted.toString());
		assertEquals("[a.mp3]", Arrays.toString(directory.list()));
		assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		cache().selectCache("first_cache.dat");
		system.settle();
		Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, system.app, AudioCacheService.class);
		download.putExtra(P + "extra.FROM_URI", url("/track.mp3"));
		// Delivered without settle(), so the download is still pending when the other cache is
		// selected.
		system.deliver(download);
		// The user opens another screen before the download ends.
		cache().selectCache("second_cache.dat");
		system.settle();
		assertFalse(cache().hasItem(url("/track.mp3")));
		// The file name comes from the first cache's map, which is still registered, so the path
		// names the file that the first cache's download wrote.
		String path = new File(cache().getDirectory(), AudioCacheService.findMap("first_cache.dat").getFileName(url("/track.mp3"))).getPath();
		assertTrue(heard.toString(), heard.contains("DOWNLOADED " + path));

		// Unregistering the first map forces LOAD_CACHE to read it back from its saved file, which
		// must already hold the downloaded track.
		AudioCacheService.registerMap("first_cache.dat", null);
		send("LOAD_CACHE", "FILENAME", "first_cache.dat");
		CacheItem item = AudioCacheService.findMap("first_cache.dat").getItem(url("/track.mp3"));
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
	}
}
