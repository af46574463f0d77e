package com.valterio.lagubarat.terpopuleroffline;

/** The audio cache as the screens hold it; AudioCacheService is one. */
public interface CacheLoadTask {
}
