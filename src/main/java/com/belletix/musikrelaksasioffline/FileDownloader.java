/*
 * Runs download requests one at a time on the IntentService worker thread, in arrival order.
 * onStartCommand records a CANCEL on the calling thread before it is queued, so both the running
 * copy loop and requests still waiting in the queue see it; the CANCEL's own later turn in
 * onHandleIntent removes the record. For each download, onHandleIntent checks for a cancel,
 * reports DOWNLOADING, keeps an existing file unless OVERWRITE is set, checks the status and
 * content type, then copies the body to the file with throttled PROGRESS, ending in DOWNLOADED,
 * CANCELLED or ERROR. Every reply copies AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH from its
 * request.
 */
package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request at a time. Responses that are
 * not 2xx or whose content type is in UNACCEPTABLE_MIME_TYPES end in ERROR and leave no file.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED (AUTOPLAY,
 * AUTOPLAY_INTENT), CANCELLED and ERROR (ERROR_MESSAGE), each with AUDIO_CACHE_FILENAME, FROM_URI
 * and TO_PATH.
 * <p/>
 * action.CANCEL (FROM_URI, TIMESTAMP) cancels the running and queued downloads of FROM_URI that
 * were requested before TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * Any intent whose action is not this one is treated as a download request.
     */
    private static final String CANCEL = "com.belletix.musikrelaksasioffline.FileDownloader.action.CANCEL";

    // URL -> time of its latest cancel request. Set when the request arrives, so the running
    // download sees it; dropped when the request's turn in the queue comes, as every download it
    // concerns was queued before it.
    private final ConcurrentHashMap<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so the put is visible to a download already running on
        // the worker thread.
        if (CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
            if (fromUri != null)
                cancelled.put(fromUri, intent.getLongExtra("com.belletix.musikrelaksasioffline.extra.TIMESTAMP", 0));
        }
        // The CANCEL is queued as well, so onHandleIntent can remove its record in order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.belletix.musikrelaksasioffline.extra.TIMESTAMP", 0);
        if (CANCEL.equals(intent.getAction())) {
            // Removes the entry only if it still holds this cancel's time; a newer cancel for the
            // same URL that arrived meanwhile stays in force.
            if (fromUri != null) cancelled.remove(fromUri, timestamp);
            return;
        }
        String toPath = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH");
        // A missing or empty source or target ends in ERROR without any network access.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "Nothing to download");
            return;
        }
        // E.g. a request stamped 100 and a cancel stamped 150 gives CANCELLED here; a request
        // stamped 200 runs normally.
        if (isCancelled(fromUri, timestamp)) {
            send(reply("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        send(reply("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.DOWNLOADING", intent));

        File file = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (file.exists() && !intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.OVERWRITE", false)) {
            // Reports success with no network access at all.
            sendDownloaded(intent);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s for each read; a timeout surfaces as an IOException and
            // ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belletix.musikrelaksasioffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped before comparing, ignoring case; e.g.
                // "text/html; charset=UTF-8" is checked as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        sendError(intent, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            File dir = file.getParentFile();
            // The mkdirs result is not checked; if the folder cannot be made, opening the
            // FileOutputStream throws and the catch below reports ERROR.
            if (dir != null) dir.mkdirs();
            // -1 when the server sends no length, which PROGRESS reports as a TOTAL_BYTES of 0.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy after at most one more
                    // read of up to 8192 bytes, which is not written.
                    if (isCancelled(fromUri, timestamp)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most two progress updates a second.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = reply("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.belletix.musikrelaksasioffline.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.belletix.musikrelaksasioffline.extra.TOTAL_BYTES", total > 0 ? total : 0);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The same test tells a cancelled copy from a finished one; a cancel that lands after
            // the last read also counts, and the partial file is deleted.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                send(reply("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            sendDownloaded(intent);
        } catch (IOException e) {
            // Deletes whatever part of the file was written, whichever step failed.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelled.get(fromUri);
        // A cancel stamped at or after the request's timestamp applies to it; an earlier one does
        // not.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void sendDownloaded(Intent request) {
        Intent broadcast = reply("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.DOWNLOADED", request);
        putAutoPlay(broadcast, request);
        send(broadcast);
    }

    // Passes a request's AUTOPLAY and AUTOPLAY_INTENT on to its reply (here and in AudioCacheUpdater).
    static void putAutoPlay(Intent broadcast, Intent request) {
        // AUTOPLAY defaults to false; AUTOPLAY_INTENT is copied only when the request carries one.
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY",
                request.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false));
        Parcelable playIntent = request.getParcelableExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT");
        if (playIntent != null)
            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT", playIntent);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = reply("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.ERROR", request);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE", message);
        send(broadcast);
    }

    private Intent reply(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Same category rule as the other local broadcasts: receiving filters must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras missing from the request are copied as null.
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                request.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI"));
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH",
                request.getStringExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
