package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after AudioCacheService switched to another cache file: marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered under that
 * name, else the file's content) and writes that file. Replies SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), CANCELLED (the downloaded file is gone) or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Distinct from AudioCacheSaver's 2 and AudioService's 1.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, which must be followed by startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.KEY");
        String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.PATH");
        // All three extras are required; a missing one gives ERROR, whose KEY may then be null.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }
        // The file is checked before the map, so a deleted download is never recorded as
        // DOWNLOADED.
        if (!new File(path).exists()) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.CANCELLED", key);
            return;
        }
        try {
            // A registered map is updated in place, so holders of it see the change; otherwise the
            // file is read, or a new map started when there is no file.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                map = file.exists() ? AudioCacheLoader.readMap(file) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        } catch (IOException | IllegalArgumentException e) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }
        Intent broadcast = new Intent("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.KEY", key);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.PATH", path);
        // Adds AUTOPLAY and AUTOPLAY_INTENT taken from the request.
        FileDownloader.putAutoPlay(broadcast, intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void reply(String action, String key) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
