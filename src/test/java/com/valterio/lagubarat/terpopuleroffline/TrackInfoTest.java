/*
 * The tests build MP3-like bytes by hand (ID3v2 frames and a 128-byte ID3v1 trailer). They write
 * them to temp files or serve them from an in-process HttpServer, run FileInfoTask or
 * HttpMetadataTask, settle, and compare what the listeners collected. Both listeners append to the
 * one heard list in delivery order, so the assertions index it by the order the tasks ran. A
 * server started by serve is stopped after each test.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info lookups: ID3 tags of assets, files and URLs, and a stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Collects TrackInfo objects or null from tags, and ListenerStats or "url code" strings from
	 * stats.
	 */
	private final List<Object> heard = new ArrayList<Object>();
	/**
	 * Appends whatever arrives, including null, which the missing-file case expects.
	 */
	private final InfoListener tags = heard::add;
	private final HttpMetadataTask.DownloadListener stats = new HttpMetadataTask.DownloadListener() {
		@Override
		public void onMetadataReady(ListenerStats stats) {
			heard.add(stats);
		}

		@Override
		public void onError(String url, int code) {
			heard.add(url + " " + code);
		}
	};
	private AndroidSystem system;
	private HttpServer server;
	/**
	 * Read by the handler on each request, so it must be set before the task asks for it.
	 */
	private byte[] served;

	@Before
	public void start() throws Exception {
		system = new AndroidSystem();
	}

	@After
	public void stop() {
		// Only tests that call serve create a server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void id3v2TagsWinAndId3v1FillsWhatTheyLack() throws Exception {
		// The v2.4 tag has a UTF-8 title (encoding 3) and an ISO-8859-1 artist and date. The
		// expected year 2019 shows only the year part of TDRC "2019-04-01" is kept.
		byte[] v24 = id3v2(4, frame(4, "TIT2", 3, "Título".getBytes(StandardCharsets.UTF_8)),
				frame(4, "TPE1", 0, "Artist".getBytes(StandardCharsets.ISO_8859_1)),
				frame(4, "TDRC", 0, "2019-04-01".getBytes(StandardCharsets.ISO_8859_1)));
		// v2.2 uses three-letter frame IDs. Encoding 1 carries UTF-16 bytes, which Java writes
		// with a byte-order mark.
		byte[] v22 = id3v2(2, frame(2, "TT2", 1, "Two".getBytes(StandardCharsets.UTF_16)),
				frame(2, "TAL", 0, "Album 2".getBytes(StandardCharsets.ISO_8859_1)));
		for (byte[] tag : Arrays.asList(v24, v22)) {
			// Each file is the v2 tag, then 300 zero bytes, then a v1 trailer. The v2.4 task
			// starts first, so its result is heard.get(0).
			new FileInfoTask(tags).execute(file(tag, new byte[300], id3v1("Old title", "Old artist", "V1 Album", "1999")));
		}
		system.settle();
		// v2.4 gives no album, so the v1 album fills it. v2.2 gives no artist or year, so those
		// come from v1.
		assertEquals("Título|Artist|V1 Album|2019", fields(heard.get(0)));
		assertEquals("Two|Old artist|Album 2|1999", fields(heard.get(1)));
	}

	@Test
	public void id3v1OnlyTrackIsReadOverHttp() throws Exception {
		// 5000 zero bytes end in a v1 tag. A client without "Mozilla" in its User-Agent is served
		// 20000 zero bytes with no tag, so these fields can only come from a browser-like request,
		// whole or ranged.
		served = concat(new byte[5000], id3v1("Title", "Artist", "Album", "2001"));
		serve("/track.mp3");
		new FileInfoTask(tags).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3");
		system.settle();
		assertEquals("Title|Artist|Album|2001", fields(heard.get(0)));
	}

	@Test
	public void trackWithoutTagsHasEmptyFieldsAndAMissingOneNone() throws Exception {
		// 1000 zero bytes carry no tag, so every field is an empty string.
		String path = file(new byte[1000]);
		new FileInfoTask(tags).execute(path);
		new FileInfoTask(tags).execute(path + ".missing");
		system.settle();
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals("|||", fields(info));
		// With an empty tag title, the item's own title is shown.
		assertEquals("Item title", info.getDisplayTitle(new AudioItem(path, "Item title", "", AudioItem.Type.FILE)));
		assertNull(heard.get(1));
	}

	@Test
	public void unreachableOrUnreadableStatusPageGivesItsCodeAndNoStats() throws Exception {
		// Binding port 0 and closing the socket gives a port that was just free and now has no
		// listener.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closedPort + "/";
		served = "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8);
		serve("/7.html");
		// Only "/7.html" is served, with a page that holds no statistics; the task is given the
		// "/stream" URL. Settling between the two tasks keeps their results in order.
		String unreadable = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		new HttpMetadataTask(stats).execute(unreachable);
		system.settle();
		new HttpMetadataTask(stats).execute(unreadable);
		system.settle();
		// Each failing lookup reports onError first and then the empty stats. Unreachable gives
		// -1, unreadable -3.
		assertEquals(Arrays.asList(unreachable + " -1", ListenerStats.empty(), unreadable + " -3", ListenerStats.empty()), heard);
		// Checks that the very instance from ListenerStats.empty() was delivered, not just an
		// equal one.
		assertSame(ListenerStats.empty(), heard.get(3));
	}

	/** Serves the bytes at path as a stream server does: its pages to browsers only, byte ranges on request. */
	private void serve(String path) throws IOException {
		// Port 0 lets the system choose a free port, read back later through getAddress. Backlog 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, (HttpExchange exchange) -> {
			byte[] body = served;
			int code = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (!exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla")) {
				body = new byte[20000];
			} else if ("bytes=-128".equals(range)) {
				body = Arrays.copyOfRange(served, served.length - 128, served.length);
				code = 206;
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private static String fields(Object info) {
		TrackInfo t = (TrackInfo) info;
		// Fields are joined with "|", so an untagged track gives "|||".
		return t.title + "|" + t.artist + "|" + t.album + "|" + t.year;
	}

	private static String file(byte[]... parts) throws IOException {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), concat(parts));
		return file.getPath();
	}

	private static byte[] frame(int version, String id, int encoding, byte[] text) {
		// Counts the encoding byte plus the text, e.g. "Artist" gives 7.
		int size = text.length + 1;
		// v2.2 sizes are three plain big-endian bytes: the first of the four is dropped below.
		// Otherwise four 7-bit groups are followed by two zero flag bytes, e.g. 7 gives
		// {0,0,0,7,0,0}.
		byte[] header = version == 2 ? new byte[] {0, (byte) (size >> 16), (byte) (size >> 8), (byte) size}
				: new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0};
		byte[] idBytes = id.getBytes(StandardCharsets.ISO_8859_1);
		return concat(idBytes, version == 2 ? Arrays.copyOfRange(header, 1, 4) : header, new byte[] {(byte) encoding}, text);
	}

	private static byte[] id3v2(int version, byte[]... frames) {
		// 20 zero bytes of padding follow the frames and count in the tag size.
		byte[] body = concat(concat(frames), new byte[20]);
		int size = body.length;
		// The 10-byte header is "ID3", the major version, revision 0, flags 0, then the body size
		// in 7-bit groups; the header itself is not counted. E.g. a 200-byte body gives 0,0,1,72.
		return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
				(byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, body);
	}

	private static byte[] id3v1(String title, String artist, String album, String year) {
		// The fields start at 3, 33, 63 and 93, so each text field has 30 bytes and the year
		// starts at 93. Unwritten bytes stay zero.
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
		String[] values = {title, artist, album, year};
		int[] offsets = {3, 33, 63, 93};
		for (int i = 0; i < values.length; i++) {
			byte[] value = values[i].getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(value, 0, tag, offsets[i], value.length);
		}
		return tag;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
