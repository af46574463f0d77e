package com.valterio.lagubarat.terpopuleroffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, into ListenerStats. Run it
 * with the stream's URL.
 */
public class HttpMetadataTask extends MetadataTask<String, ListenerStats> {

	/** Hears how a status page lookup ended. */
	public interface DownloadListener {
		/** The stream's stats, or ListenerStats.empty() when there are none; always called, last. */
		void onMetadataReady(ListenerStats stats);

		/** The page could not be had (ERROR_CONNECTION) or read (ERROR_UNREADABLE); url is the stream's. */
		void onError(String url, int code);
	}

	/** The server could not be reached, or did not give the page. */
	public static final int ERROR_CONNECTION = -1;
	/** The page holds no status line. */
	public static final int ERROR_UNREADABLE = -3;

	/** A status page is one line; past this much it is something else (the stream itself). */
	private static final int MAX_PAGE_BYTES = 8192;

	private final DownloadListener listener;
	private String url;
	private int error;

	public HttpMetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			HttpURLConnection connection = open(new URL(new URL(url), "/7.html"), null);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				byte[] buffer = new byte[MAX_PAGE_BYTES];
				InputStream in = connection.getInputStream();
				page = new String(buffer, 0, readUpTo(in, buffer), "UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_CONNECTION;
			return null;
		}
		ListenerStats stats = ListenerStats.parse(page);
		if (stats == null) {
			error = ERROR_UNREADABLE;
		}
		return stats;
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		if (stats == null) {
			listener.onError(url, error);
		}
		listener.onMetadataReady(stats != null ? stats : ListenerStats.empty());
	}
}
