/*
 * Keeps an in-memory map from audio URLs to local files and their download state for one selected
 * cache file, and drives separate loader, saver, updater and downloader services through intents
 * and local broadcasts. Requests arrive through onStartCommand actions or the bound
 * CacheSyncHandle methods; each starts another service and returns, and the matching receiver
 * later applies the result to cacheMap and rebroadcasts it under AudioCache action names. Before
 * the saver or loader is started with only a file name in its intent, maps are registered in a
 * static registry under that name. activeDownloads and pendingUrls track downloads in flight, so
 * that the foreground notification is dropped and unsaved changes are written once the last one
 * ends. lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p/>
 * This service keeps a cache map (url, path) per cache file and loads, saves and merges them.
 * <p/>
 * It registers receivers for the saver, loader, updater and downloader services on startup and
 * unregisters them when it is destroyed.
 * <p/>
 * It announces changes and errors with broadcast messages.
 */
@SuppressWarnings({"unused", "WeakerAccess", "FieldCanBeLocal"})
public class AudioCacheService extends Service implements CacheSyncHandle {
    // Set in onCreate; every broadcast this service sends or receives goes through it, so the send
    // helpers and receivers only work after onCreate has run.
    LocalBroadcastManager localBroadcastManager;

    // Each receiver stays null until onCreate registers it; the null checks in onCreate and
    // onDestroy keep each one registered at most once and unregister only those actually
    // registered.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Static, so it outlives any single service instance and is shared with the other services by
    // file name; registerMap creates it lazily as a ConcurrentHashMap, and it is null until the
    // first registration.
    private static Map<String, AudioCacheMap> mapRegistry;

    // Name of the cache file the in-memory map belongs to; empty means no file chosen yet, which
    // makes setCurrentFile merge the existing map into the first file selected instead of saving
    // it.
    private String currentFilename = "";
    // Name of the save in flight, or empty; startSaver drops a second request for the same name
    // while it is set, and the saver receiver only acts on results whose name matches it.
    private String savingFilename;
    // Name of the normal load in flight, or empty; startLoader skips a request for the name
    // already loading, and the loader receiver clears it on cancel, error, missing file or a
    // completed load of the current file.
    private String loadingFilename;
    // A load waiting for the current save to finish; any saver result (saved, cancelled or error)
    // starts the loader for it and clears it, and startLoader or a completed load of that file
    // also clears it.
    private String pendingFilename = "";

    // Wall-clock time of the last status change, load or merge; hasChanged compares it with
    // lastSaveTime.
    private long lastChangeTime = 0;
    // Start time of the last save the saver confirmed, not the time the confirmation arrived, so
    // changes stamped while that save was running still count as unsaved.
    private long lastSaveTime = 0;
    // When the save in flight was started; it becomes lastSaveTime once the save is acknowledged.
    private long savingStartTime = 0;

    // URLs whose download was started here or reported as downloading; download returns early for
    // them, and the set is dropped back to null when it empties, so null means nothing is pending.
    private Set<String> pendingUrls;

    // Number of downloads holding the service in the foreground; it is clamped at 0 after each
    // decrement, and reaching 0 triggers saveIfChanged and stopForeground.
    private int activeDownloads;

    // Used to replace the foreground notification with progress updates under the same
    // notification id that startForeground uses.
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // When set, it receives every status change after the local STATUS_CHANGE broadcast has been
    // sent.
    private CacheSyncHandle.StatusListener externalListener;

    // Attached to every map this service creates or adopts; it turns the map's delete results into
    // a DELETED broadcast, or an ERROR broadcast carrying a formatted message naming the path.
    private AudioCacheMap.CacheMapListener
            mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDelete(@NonNull String url, @NonNull String path,
                                   boolean success) {
            if (success) {
                sendDeleted(url, path);
            } else {
                sendErrorMessage(url, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };

    // Created at construction with mapListener only; statusListener cannot be attached here
    // because that field is initialised after this one, so onCreate attaches it. switchCache and
    // the merge handler replace this map, and onDestroy sets it to null, which is why the public
    // methods check it.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Stamps lastChangeTime so that hasChanged sees unsaved state, then broadcasts STATUS_CHANGE
    // with the state's enum name in STATUS and the URL in FILE.
    private CacheSyncHandle.StatusListener statusListener = new CacheSyncHandle.StatusListener() {
        @Override
        public void onStatusChanged(@NonNull String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.STATUS", status.name());
            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILE", url);
            localBroadcastManager.sendBroadcast(broadcast);

            if (externalListener != null) externalListener.onStatusChanged(url, status);
        }
    };

    // A null or empty filename is ignored; a null map removes the entry for that name, otherwise
    // the map replaces whatever was registered under it.
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry == null)
                mapRegistry = new ConcurrentHashMap<>();
            if (mapRegistry != null) {
                if (map != null) mapRegistry.put(filename, map);
                else mapRegistry.remove(filename);
            }
        }
    }

    // Returns null for a null or empty name, before any map has been registered, or when no map is
    // registered under the name.
    public static AudioCacheMap getMap(String filename) {
        return filename != null && filename.length() > 0 && mapRegistry != null ? mapRegistry.get(filename) : null;
    }

    // Runs when the last active download ends and in onDestroy; it always saves under
    // currentFilename, and startSaver ignores the request when that name is empty.
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    // Persists a per-file flag under the key "notfound_" plus the file name in the private
    // "AudioCacheService" preferences; startMergeLoader reads the same key to skip files already
    // merged or found missing. apply writes asynchronously.
    private static void markNotFound(@NonNull Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // savingStartTime is taken just before the saver starts, so any change stamped after this
    // moment stays newer than lastSaveTime once the save is confirmed. A different name is started
    // at once and overwrites savingFilename, so a result for the earlier name no longer matches
    // and the saver receiver ignores it. ContextCompat.startForegroundService uses the foreground
    // start on Android O and later and a plain start before that.
    private void startSaver(String filename, AudioCacheMap sourceMap) {
        if (filename != null && filename.length() > 0 && sourceMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, sourceMap);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME",
                        filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // With no map registered under filename, this starts a fresh map and asks the loader to fill
    // it from disk. With a registered map, it adopts that map and points its listeners back at
    // this service. When loadFromDisk is true, entries from the current in-memory map are merged
    // into the fresh or adopted map first, so items changed before the load finished are kept.
    // currentFilename is always updated, even while the load is still running.
    private void switchCache(@NonNull String filename, boolean loadFromDisk) {
        AudioCacheMap existingMap = getMap(filename);
        if (existingMap == null) {
            // The old map is kept so its entries can be merged into the fresh map when
            // loadFromDisk is true.
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (loadFromDisk && previousMap != null) cacheMap.mergeFrom(previousMap);
            // The status listener is attached before the map is registered and the loader started,
            // so status changes on the new map are broadcast from the start.
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            existingMap.listener = mapListener;
            existingMap.statusListener = statusListener;
            if (loadFromDisk) {
                if (cacheMap != null) {
                    // An identity check prevents merging a map into itself when the registered map
                    // is already the current one.
                    if (existingMap != cacheMap) {
                        existingMap.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = existingMap;
        }
        currentFilename = filename;
    }

    // True only when a change is stamped after the confirmed save start. Example: a save starts at
    // 1000, a status change lands at 1500, and SAVED arrives at 2000; lastSaveTime becomes 1000,
    // and 1500 > 1000 keeps this true, so the next check saves again.
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // Builds one builder lazily and reuses it for the foreground start and every progress update;
    // the channel id "audio_cache" matches the channel onCreate creates on Android O and later.
    // Ongoing and alerting only once keep progress refreshes from making noise.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // The in-memory map is saved even when filename names a different cache file, so the caller
    // decides which name it is written under.
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    // The set is created on first use; adding a URL already present has no effect.
    private void addPending(@NonNull String fileUri) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(fileUri);
    }

    // A generic error with an empty FILE extra and no message, used when the saver, the loader or
    // the downloader reports a failure without text.
    final void sendError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Skips a null or empty name and a name already loading. The loader is started with
    // startService, not as a foreground service. Clearing a matching pendingFilename stops the
    // saver receiver from starting the same load a second time.
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME",
                    filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    // Delegates to the current map and does nothing once onDestroy has cleared it; the same holds
    // for setStatus and setDownloadedFlag below.
    public final void setProgress(@NonNull String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    // Announces a finished download with source URI and target path; path is the value the
    // downloader or updater reported and may be null if that extra was absent.
    final void sendDownloaded(@NonNull String uri, @NonNull String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", uri);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public final void setDownloadedFlag(@NonNull String key, boolean flag) {
        if (cacheMap != null) cacheMap.setDownloaded(key, flag);
    }

    // Returns true when the URL is already pending, is served from an existing cached file, or a
    // download was started; returns false for an empty URL, no map, or when
    // CacheSettings.canDownload() refuses. Example: a cached URL whose file is missing is not
    // served from the cache and goes on to a fresh download.
    public final boolean download(String fileUri, boolean overwrite, boolean play, PendingIntent playIntent) {
        // Returns before the counter is touched, so repeated requests for a URL in flight neither
        // raise activeDownloads nor start a second downloader.
        if (isPending(fileUri)) {
            return true;
        }
        // The text starts empty and is replaced by the file name once PROGRESS broadcasts arrive.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each increment here is matched by a decrement in one of the receivers or at the early
        // returns below, which clamp the count at 0 and leave the foreground state when it reaches 0.
        ++activeDownloads;
        // Each call reuses the same notification id, so several concurrent downloads share one
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);

        boolean validUri = fileUri != null && fileUri.length() > 0;
        if (cacheMap != null && validUri) {
            // Without overwrite, a URL the map marks as cached and whose file still exists on disk
            // is served from the cache instead of downloaded again.
            if (!overwrite) {
                if (cacheMap.isCached(fileUri)) {
                    String path = cacheMap.getPath(fileUri);
                    File testFile = new File(path);
                    if (testFile.exists()) {
                        // Status goes straight to READY and ALREADY_IN_CACHE carries the existing
                        // path, so listeners get the file without a DOWNLOADED broadcast.
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                        {
                            Intent intent = new Intent();
                            intent.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                                    fileUri);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH",
                                    path);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        // Playback starts only when play is requested and an intent was supplied;
                        // a cancelled PendingIntent is silently skipped.
                        if (play && playIntent != null) try { playIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        // The early increment is undone here, since no receiver will ever report
                        // on this URL.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }

            // When this refuses, the request falls through to the decrement below and returns
            // false.
            if (CacheSettings.canDownload()) {
                // QUEUED is set before the downloader starts; cancelDownload only sends a cancel
                // for URLs in QUEUED or DOWNLOADING state.
                cacheMap.setStatus(fileUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // Creates the cache directory and any missing parents before the target path
                // inside it is handed to the downloader.
                cacheDir.mkdirs();
                String filePath = cacheMap.createPath(fileUri);
                // The path is stored in the map before the download starts, and TO_PATH is read
                // back from the map, so the map and the downloader agree on the target file.
                cacheMap.setPath(fileUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                        fileUri);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH",
                        cacheMap.getPath(fileUri));
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", play);
                // The receiver compares this name, echoed in downloader broadcasts, with
                // currentFilename to decide whether a result belongs to the map now in memory or
                // goes to the updater.
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT", playIntent);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.belletix.musikrelaksasioffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(intent);
                // The URL becomes pending only after the downloader is started; the counter raised
                // above stays up until a downloader or updater result for this URL brings it down.
                addPending(fileUri);
                return true;
            }
        }
        // Reached for an empty URL, no map, or a refused download; undoing the increment here
        // keeps the count matched and drops the foreground state when nothing else is running.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    final void sendDeleted(@NonNull String uri, @NonNull String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", uri);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Queues another cache file to be loaded with MERGE_AND_DELETE, so the loader receiver merges
    // it into the current map and deletes its file. Files flagged by markNotFound and the current
    // file are skipped. loadingFilename is not set here, so a merge load can run beside a normal
    // load.
    public final void startMergeLoader(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME", filename);
                    intent.putExtra("com.belletix.musikrelaksasioffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // Error broadcast carrying a readable message and the URL it concerns.
    final void sendErrorMessage(@NonNull String url, @NonNull String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE",
                errorMessage);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILE", url);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Three cases: the same name does nothing; with no current file the existing map is merged
    // into the new file's map, so entries gathered before any file was chosen are kept; otherwise
    // the current map is registered and saved under the old name, then the new file is switched in
    // without a merge. If cacheMap is null the save is skipped and the switch happens directly.
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Registering keeps the old map reachable under its name after cacheMap is
                // replaced, so switching back later adopts it through getMap instead of reloading
                // it from disk.
                registerMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }

    // False for a null URL or when nothing is pending.
    final boolean isPending(String fileUri) {
        return pendingUrls != null && fileUri != null && pendingUrls.contains(fileUri);
    }

    // Plain download request: no overwrite and no playback.
    public final boolean enqueueDownload(String fileUri) {
        return download(fileUri, false, false, null);
    }

    // Only URLs in QUEUED or DOWNLOADING state get a cancel intent; the counter and pending set
    // are updated later when the downloader's CANCELLED broadcast arrives, not here.
    public final void cancelDownload(String fileUri) {
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fileUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.belletix.musikrelaksasioffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", fileUri);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // Returns true whenever the URL is cached and downloads are allowed, whether or not a file was
    // actually removed; false otherwise. An existing file is deleted by FileDeleteTask, and the
    // map is updated and DELETED sent only in its callback. A missing file just resets the map
    // entry at once with no broadcast.
    public final boolean deleteCache(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.canDownload()
                && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                File testFile = new File(path);
                if (testFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(url, false);
                                // After deletion the entry stays in the map, marked not downloaded
                                // with status READY.
                                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                sendDeleted(url, path);
                            } else
                                sendErrorMessage(url, getString(R.string.unable_to_delete_file,
                                        path));
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    // Returns CacheItem.empty() instead of null when there is no map.
    public final CacheItem getCacheItem(String url) {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    // Delegates to the map's contains check; false when there is no map.
    public final boolean isAvailable(String url) {
        return cacheMap != null && cacheMap.contains(url);
    }

    // Delegates to the map's isCached check; false when there is no map.
    public final boolean isInCache(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    // Returns an empty string instead of null when there is no map.
    public final String getCachePath(String url) {
        return cacheMap != null ? cacheMap.getPath(url) : "";
    }

    // A relative name is resolved against the map's directory: with directory d, "song.mp3"
    // becomes d/song.mp3. Absolute or empty names, and any name when there is no map, come back
    // unchanged, with null turned into "".
    public final String getFilePath(String fileName) {
        if ((fileName == null) || (fileName.length() == 0) || new File(fileName).isAbsolute() || (cacheMap == null))
            return (fileName != null) ? fileName : "";
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    // Announces that a cache file's map was loaded, or that it was merged into the current map.
    final void sendLoaded(@NonNull String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Announces a cancelled save or load for the named cache file.
    final void sendCancelled(@NonNull String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Handles results from the updater, which records downloads made for a cache file other than
    // the current one. Only its SAVED result is broadcast as DOWNLOADED; each of the three
    // outcomes releases a pending URL and lowers the counter, but none of them changes the
    // in-memory map.
    @SuppressWarnings("EmptyMethod")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY and PATH carry the URL and path that FileDownloaderReceiver put into the
                // updater intent.
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.PATH");
                    boolean  autoplay = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
                    // Playback requested with the original download is started here, once the
                    // updater reports the entry as saved.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a URL still pending lowers the counter; otherwise the download was
                    // already accounted for, and the broadcast is sent without touching
                    // activeDownloads.
                    if (isPending(fileUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        sendDownloaded(fileUri, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else sendDownloaded(fileUri, path);
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    // A cancelled update only releases the pending URL and the counter; no
                    // broadcast is sent.
                    if (isPending(fileUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    // An updater error is handled like a cancel: bookkeeping only, with no error
                    // broadcast.
                    if (isPending(fileUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Applies downloader results to cacheMap when the download was started for the current cache
    // file or the map already holds the URL. A finished download for another cache file is also
    // forwarded to the updater. The counter is lowered only for downloads counted here, that is
    // for the current file or a pending URL.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("LineTooLong")
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such results are only applied if the map already
            // contains the URL.
            final boolean sameAsCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // Marking the URL pending here also makes later download calls for it return
                    // early while the transfer runs.
                    if (sameAsCurrent || cacheMap.contains(fileUri)) {
                        String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH");
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fileUri);

                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.DOWNLOADING");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                                    fileUri);
                            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH",
                                    path);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }

            // The DOWNLOADING check above is a separate if; since the actions differ, at most one
            // branch runs for any broadcast.
            if ("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(fileUri)) {

                        String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH");
                        // The downloaded flag and DOWNLOADED status are set before playback and
                        // the broadcast, so listeners reading the map see the final state.
                        cacheMap.setDownloaded(fileUri, true);
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        boolean  autoplay = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URL is removed from the pending set, because
                        // isPending would be false afterwards.
                        boolean dec = sameAsCurrent || isPending(fileUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        sendDownloaded(fileUri, path);

                        // Reaching zero saves any changes, including the downloaded flag just set,
                        // and leaves the foreground state.
                        if (dec) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater.
                    if (!sameAsCurrent) {
                        // Forwarding needs a non-empty cache file name, URL and path. Both
                        // branches run when the file differs but the map already holds the URL:
                        // the in-memory entry is updated above and the updater records the other
                        // file as well.
                        String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0)
                            if (fileUri != null && fileUri.length() > 0)
                                if (path != null && path.length() > 0) {
                                    Intent updaterIntent = new Intent("com.belletix.musikrelaksasioffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras, such as AUTOPLAY and
                                        // AUTOPLAY_INTENT, are copied first, then the
                                        // updater-specific keys are set so they take precedence.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.belletix.musikrelaksasioffline.extra.AUDIO_CACHE_FILENAME",
                                            cacheFilename);
                                    updaterIntent.putExtra("com.belletix.musikrelaksasioffline.extra.KEY",
                                            fileUri);
                                    updaterIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PATH",
                                            path);
                                    ContextCompat.startForegroundService(AudioCacheService.this,
                                            updaterIntent);
                                }
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // Progress only updates the notification; the map is left unchanged.
                    if (sameAsCurrent || cacheMap.contains(fileUri)) {
                        long progress = intent.getLongExtra("com.belletix.musikrelaksasioffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.belletix.musikrelaksasioffline.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String path = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.TO_PATH");
                        if (path != null) {
                            // The shown file name is the text after the last '/' or, failing that,
                            // the last '\'; "/x/y/song.mp3" gives "song.mp3", and a path without
                            // either is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) pos = path.lastIndexOf('\\');
                            fileName = pos < 0 ? path : path.substring(pos + 1);
                        }

                        // Byte counts are narrowed to int for the progress bar, which is
                        // determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces it in place
                        // instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(fileUri)) {
                        // The status becomes CANCELLED before the bookkeeping, so a zero count
                        // saves that status too.
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.CANCELLED);

                        boolean dec = sameAsCurrent || isPending(fileUri);
                        if (dec) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(fileUri)) {
                        // The status becomes ERROR first, then the downloader's message is relayed
                        // when it has one, or the generic error is sent instead.
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE",
                                    errorMessage);
                            broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILE", fileUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            sendError();
                        }

                        boolean dec = sameAsCurrent || isPending(fileUri);
                        if (dec) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Reacts only to the save currently tracked in savingFilename; each of the three outcomes
    // clears it and starts any load queued in pendingFilename.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time, not now, is recorded so that changes made during the
                    // save keep hasChanged true.
                    lastSaveTime = savingStartTime;
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belletix.musikrelaksasioffline.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.belletix.musikrelaksasioffline.extra.FILENAME",
                                filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Handles normal loads, which adopt the loaded map for the current file, and merge loads
    // started by startMergeLoader, which fold another file's map into the current one and remove
    // that file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then delete its file.
                        if (!filename.equals(currentFilename)) {
                            // The merge proceeds only when the loader registered a map under the
                            // loaded name; the current map's entries are merged into it, and it
                            // then becomes the current map under currentFilename.
                            AudioCacheMap existingMap = getMap(filename);
                            if (existingMap != null) {
                                existingMap.listener = mapListener;
                                existingMap.statusListener = statusListener;
                                if (existingMap != cacheMap) {
                                    if (cacheMap != null) {
                                        existingMap.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = existingMap;
                                registerMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted asynchronously and the
                                // result is not checked.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // Nothing to do once the merged file is deleted.
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagging the file stops startMergeLoader from loading it again,
                                // and removing its registry entry drops the merged map's old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (mapRegistry != null) mapRegistry.remove(filename);

                                // The merge is stamped as a change, so the next save writes the
                                // combined map.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else {
                        // A finished load for a file that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map the loader registered and merges in the entries held
                            // in memory, so changes made during the load survive.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";

                            // Stamped as a change, so the merged result counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge load is only flagged, so it is not requested again; a
                // missing file for a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge load are not reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * Service controller
     */

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, the map's status listener and
        // the four receivers; the send helpers and receivers rely on this having run.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later; this one uses the "audio_cache" id the
        // builder refers to, with low importance, hidden on the lock screen, no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared AudioCacheMap.EMPTY instance is replaced with a fresh map, so
        // status listeners are never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        //Receive messages from the downloader.
        {
            // The downloader's five result actions go to FileDownloaderReceiver, all under the
            // default category the downloader broadcasts use.
            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter(
                        "com.belletix.musikrelaksasioffline.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.belletix.musikrelaksasioffline.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    localBroadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }
        }

        //Receive messages from the saver.
        {
            if (saverReceiver == null) {
                IntentFilter filter = new IntentFilter(
                        "com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    localBroadcastManager.registerReceiver(saverReceiver, filter);
                    // Resets the tracked save so a name left over from an earlier instance cannot
                    // block startSaver.
                    savingFilename = "";
                }
            }
        }

        //Receive messages from the loader.
        {
            if (loaderReceiver == null) {
                IntentFilter filter = new IntentFilter(
                        "com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    localBroadcastManager.registerReceiver(loaderReceiver, filter);
                    // Resets the tracked load for the same reason before any loader result can
                    // arrive.
                    loadingFilename = "";
                }
            }
        }

        //Receive messages from the updater.
        {
            if (updaterReceiver == null) {
                IntentFilter filter = new IntentFilter(
                        "com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.belletix.musikrelaksasioffline.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    localBroadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the map is being saved and
        // released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFilename was reset above, so an older unfinished save cannot block this
        // one, and before cacheMap is cleared, since the save needs it.
        saveIfChanged();

        // Detaching both listeners stops a map that is still registered in the static registry
        // from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only forwards to the base implementation.
        super.onLowMemory();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFilename when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only
        // when hasChanged is true. START_NOT_STICKY means the system does not restart the service
        // after killing it unless new intents are waiting.
        final String action = intent.getAction();
        if (action.equals("com.belletix.musikrelaksasioffline.AudioCache.action.START")) {
            // Nothing to do, starting the service is enough.
        } else if (action.equals("com.belletix.musikrelaksasioffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasChanged()) saveCache(filename);
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.belletix.musikrelaksasioffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.belletix.musikrelaksasioffline.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing play intent is
            // passed as null.
            download(intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.belletix.musikrelaksasioffline.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI");
            // Deletion runs through deleteCache, which itself checks the URL.
            deleteCache(fileUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only forwards to the base implementation.
        super.onTaskRemoved(rootIntent);
    }

    /***********************************************************************************************
     * Binder
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, through which clients reach the
        // CacheSyncHandle methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
