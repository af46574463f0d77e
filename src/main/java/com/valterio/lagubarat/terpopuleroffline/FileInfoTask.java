package com.valterio.lagubarat.terpopuleroffline;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a track file; run it with the file's path (or file: URI) or its http(s)
 * URL. Over HTTP it reads the ID3v2 tag from the start of the file and, when that leaves a field
 * empty, asks for the last 128 bytes for an ID3v1 tag.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {

	private final InfoListener listener;

	public FileInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		String scheme = Uri.parse(paths[0]).getScheme();
		try {
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return readRemote(new URL(paths[0]));
			}
			File file = new File("file".equalsIgnoreCase(scheme) ? Uri.parse(paths[0]).getPath() : paths[0]);
			InputStream in = new FileInputStream(file);
			try {
				return TrackInfo.read(in, file.length());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w("FileInfoTask", "Cannot read the track's tags", e);
			return null;
		}
	}

	private static TrackInfo readRemote(URL url) throws IOException {
		TrackInfo info = new TrackInfo();
		HttpURLConnection connection = open(url, null);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			info.readId3v2(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
		if (!info.isComplete()) {
			connection = open(url, "bytes=-128");
			try {
				byte[] tail = new byte[128];
				if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
						&& readUpTo(connection.getInputStream(), tail) == 128) {
					info.readId3v1(tail);
				}
			} finally {
				connection.disconnect();
			}
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
