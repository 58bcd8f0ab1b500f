/*
 * Each start intent is handled in turn on the IntentService worker thread. The handler checks the
 * name, parses the file with readMap and hands the map to AudioCacheService before sending the
 * LOADED broadcast. Every outcome ends in exactly one reply broadcast. AudioCacheUpdater also
 * calls readMap directly to read a file whose map is not registered.
 */
package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from FILENAME in getFilesDir() and registers it in AudioCacheService under
 * that name; AudioCacheService then adopts it (MERGE_AND_DELETE false) or merges it into the
 * current map (true). Replies LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.MERGE_AND_DELETE", false);
        // A missing or empty name is reported as ERROR, not FILE_NOT_FOUND. The reply still echoes
        // the name, which may be null.
        if (filename == null || filename.length() == 0) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = readMap(file);
        } catch (IOException | IllegalArgumentException e) {
            reply("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        AudioCacheService.registerMap(filename, map);
        reply("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
    }

    // Reads a cache map from file.
    static AudioCacheMap readMap(File file) throws IOException {
        // The map has a null listener. readFrom adds entries only after the whole file has parsed,
        // so a failed read leaves it empty.
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = new FileInputStream(file);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    private void reply(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent(action);
        // Every category of an intent must be listed in a receiver's filter, so receivers must
        // declare CATEGORY_DEFAULT to get this reply.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME", filename);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Only receivers registered in this process through LocalBroadcastManager see the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
