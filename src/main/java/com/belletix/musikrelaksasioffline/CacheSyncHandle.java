package com.belletix.musikrelaksasioffline;

/**
 * Handle of the audio cache as the screens hold it; AudioCacheService implements it.
 */
public interface CacheSyncHandle {

    /** Told every time the state of a cached URL is set. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
