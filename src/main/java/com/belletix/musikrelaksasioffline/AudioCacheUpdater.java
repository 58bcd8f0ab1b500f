package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished after AudioCacheService switched to another cache file: marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered under that
 * name, else the file's content) and writes that file. Replies SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), CANCELLED (the downloaded file is gone) or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, which must be followed by startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.KEY");
        String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }
        if (!new File(path).exists()) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.CANCELLED", key);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    try {
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }
        Intent broadcast = new Intent("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.KEY", key);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.PATH", path);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false));
        Parcelable playIntent = intent.getParcelableExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT");
        if (playIntent != null)
            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT", playIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void reply(String action, String key) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
