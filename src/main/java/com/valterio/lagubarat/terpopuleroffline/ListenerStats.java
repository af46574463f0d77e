package com.valterio.lagubarat.terpopuleroffline;

import android.text.Html;

import java.util.Locale;

/**
 * A live stream's state as its server's status page (/7.html) tells it: one comma-separated line
 * of current listeners, stream status, peak listeners, maximum listeners, unique listeners,
 * bitrate and song title, usually wrapped in HTML body tags.
 */
public class ListenerStats {

	private static final ListenerStats EMPTY = new ListenerStats(new int[6], "");

	public final int currentListeners;
	/** 1 while a source feeds the stream, 0 when it is offline. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	private ListenerStats(int[] numbers, String songTitle) {
		currentListeners = numbers[0];
		status = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The stats that stand for none; compared by identity. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/** The song now playing, "" when the page names none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The stats on a status page, or null when the page holds no status line. */
	static ListenerStats parse(String page) {
		String line = page;
		String lower = page.toLowerCase(Locale.US);
		int body = lower.indexOf("<body");
		int start = body < 0 ? -1 : lower.indexOf('>', body);
		if (start >= 0) {
			int end = lower.indexOf("</body", start);
			line = page.substring(start + 1, end < 0 ? page.length() : end);
		}
		// The song title is last and may itself hold commas.
		String[] parts = line.trim().split(",", 7);
		if (parts.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		@SuppressWarnings("deprecation")
		String title = parts.length > 6 ? Html.fromHtml(parts[6]).toString().trim() : "";
		return new ListenerStats(numbers, title);
	}
}
