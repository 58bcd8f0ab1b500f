package com.belletix.musikrelaksasioffline;

/**
 * Switches of the audio cache. The screens' cache tasks keep the cached flag of items whose file
 * exists (cache enabled) and re-queue QUEUED items (auto download); AudioCacheService downloads
 * and deletes only when downloading is allowed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * These are fixed: the cache is always on, auto download always off and downloading always
     * allowed.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean canDownload() {
        return true;
    }
}
