package com.valterio.lagubarat.terpopuleroffline;

/** Hears of every change of an item in an AudioCacheMap, with the item's state after it. */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
