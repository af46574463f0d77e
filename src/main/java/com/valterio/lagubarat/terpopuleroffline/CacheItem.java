package com.valterio.lagubarat.terpopuleroffline;

/** One track in the audio cache: its downloaded file, its state and where it was left. */
public class CacheItem {

	/** Download states, and the playback states the screens show beside them. */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** The file's name in the cache directory, empty until a download is given one. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Where the track was left, reset to 0 when the user rewinds it. */
	public int progress;
	/** Set when a download has finished into fileName, cleared when that file is deleted or found missing. */
	public boolean cached;

	/** A new item that stands for no entry. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		item.cached = cached;
		return item;
	}
}
