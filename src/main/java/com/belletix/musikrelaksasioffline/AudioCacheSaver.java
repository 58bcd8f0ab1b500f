package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered in AudioCacheService under FILENAME to that file in
 * getFilesDir(). Replies SAVED, CANCELLED (no map registered under the name) or ERROR, each with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Distinct from AudioCacheUpdater's 3 and AudioService's 1, so the foreground notifications do
     * not replace one another.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, which must be followed by startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before IntentService queues the intent, so the service is in the foreground before
        // any work starts.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // The foreground notification of this service and AudioCacheUpdater.
    static Notification notification(Context c) {
        // No title or text is set; only the sync icon marks the running work.
        return new NotificationCompat.Builder(c, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    // Writes map to the file filename in c's getFilesDir().
    static void writeMap(Context c, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // No map under the name means nothing to save, which is CANCELLED rather than ERROR.
        if (map == null) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            writeMap(this, filename, map);
            // SAVED is sent only after writeMap returned without an exception.
            reply("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException e) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void reply(String action, String filename) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
