package com.belletix.musikrelaksasioffline;

/**
 * One entry of an AudioCacheMap: the URL, the absolute path of its cached file, whether that file
 * is present, its state and the stored play/download position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String url;
    public String fileName;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    // The item returned for a URL the map does not know.
    public static CacheItem empty() {
        // Each call returns a new object, so changing it never touches an entry of the map.
        return new CacheItem("");
    }
}
