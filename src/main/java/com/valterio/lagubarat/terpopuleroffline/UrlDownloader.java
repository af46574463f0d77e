package com.valterio.lagubarat.terpopuleroffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL to a file over HTTP. */
public final class UrlDownloader {

	/** Hears how a download goes, and can stop it. */
	public interface DownloadListener {
		/** Progress is reported each time this many more bytes have arrived. */
		int getChunkSize();

		/** The size the server announced, 0 when it gave none; told before any progress. */
		void setTotalBytes(long total);

		/** The bytes received so far; returns true when the download was cancelled, which stops it. */
		boolean onProgress(long bytesDownloaded);
	}

	private UrlDownloader() {
	}

	/**
	 * Sends acceptHeader as Accept and refuses a response that is no success or whose MIME type is one of
	 * unacceptableMimeTypes. The file is written beside its place and put there only when complete; a cancelled or
	 * failed download leaves no file.
	 */
	public static void download(String fromUrl, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadListener listener) throws IOException {
		URLConnection opened = new URL(fromUrl).openConnection();
		if (!(opened instanceof HttpURLConnection)) throw new IOException("Not an HTTP address: " + fromUrl);
		HttpURLConnection connection = (HttpURLConnection) opened;
		File part = new File(toFile.getPath() + ".part");
		boolean complete = false;
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code / 100 != 2) throw new IOException("The server answered " + code + " " + connection.getResponseMessage() + " for " + fromUrl);
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType + " for " + fromUrl);
			}
			long total = Math.max(connection.getContentLength(), 0);
			listener.setTotalBytes(total);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			long received = 0;
			try {
				byte[] buffer = new byte[8192];
				long next = Math.max(listener.getChunkSize(), 1);
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					received += n;
					if (received >= next) {
						if (listener.onProgress(received)) return;
						next = received + Math.max(listener.getChunkSize(), 1);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if ((toFile.exists() && !toFile.delete()) || !part.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete) part.delete();
		}
	}
}
