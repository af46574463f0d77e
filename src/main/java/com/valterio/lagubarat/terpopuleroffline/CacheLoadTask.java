package com.valterio.lagubarat.terpopuleroffline;

import android.app.PendingIntent;

/** What the screens ask of the audio cache; AudioCacheService does it. */
public interface CacheLoadTask {

	/** Makes the named cache file the current one, loading it if needed. */
	void selectCache(String cacheName);

	/** Merges the items of an older cache file into the current cache, then deletes that file. */
	void mergeAndDelete(String fileName);

	/** Queues a download of the uri into the cache. */
	boolean download(String fromUri);

	/** Queues a download, replacing a file already cached when overwrite is set, and sends autoplayIntent when done. */
	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	/** Deletes the uri's downloaded file. */
	boolean deleteCached(String uri);

	boolean hasItem(String uri);

	/** A copy of the uri's item, empty when there is none. */
	CacheItem getItem(String uri);

	/** The path of a cached file, given its item's uri or its file name. */
	String getPath(String fileName);

	/** Sets or clears the flag that the item's file finished downloading and is kept. */
	void setFlagged(String uri, boolean flagged);

	void setState(String uri, CacheItem.CacheState state);

	/** Sets where the track was left. */
	void setProgress(String uri, int progress);
}
