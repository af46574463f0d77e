package com.valterio.lagubarat.terpopuleroffline;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A track-info lookup that a screen runs while its "getting track info" dialog shows: a live
 * stream's status page (HttpMetadataTask) or the ID3 tags of an asset (AssetMetadataTask) or of a
 * file or URL (FileInfoTask). The screen keeps the running one to cancel it; a cancelled lookup
 * reports nothing. Results reach the listener on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** How long a lookup waits to connect, and then for each read, in milliseconds. */
	static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Opens a GET of url, for the given Range header value (null: the whole resource). Stream
	 * servers answer a browser with their pages, so the request says it is one.
	 */
	static HttpURLConnection open(URL url, String range) throws IOException {
		URLConnection connection = url.openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + url);
		}
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return (HttpURLConnection) connection;
	}

	/** Reads into buffer until it is full or the stream ends; returns the count read. */
	static int readUpTo(InputStream in, byte[] buffer) throws IOException {
		int count = 0;
		for (int n; count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0; ) {
			count += n;
		}
		return count;
	}
}
