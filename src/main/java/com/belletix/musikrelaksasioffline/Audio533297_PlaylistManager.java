/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status.
 * Every step writes a PlaylistStatus to a volatile field and to a private SharedPreferences file,
 * so static helpers such as getStatus and isBusy can read progress from other components. A
 * successful load or expand stores its result in the static currentPlaylist, which a later expand
 * or save reads, so those requests need an earlier load. Cancel requests are acted on in
 * onStartCommand on the main thread, so they can reach the loader or builder of a request that is
 * still running.
 */
package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533297_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read this field,
     * so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a single service instance, since an IntentService stops once
     * its queue is empty. It is set by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true in this class, so once a cancel arrives, every later load or expand on
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String PREFIX = "com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Unlike PREFIX, this lacks the Audio533297 segment, so extras must be built from these
     * constants and not from getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    public static final String STATUS = "STATUS";

    public Audio533297_PlaylistManager() {
        super("Audio533297_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylistFile off, because that check runs only
     * when maxAgeMillis > 0. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533297_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't care how old the playlist is; use what's saved
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, fails to load, or the load is cancelled.
     * Status is set on each outcome except a cancel, which onHandleIntent reports.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus noFileStatus = PlaylistStatus.NOT_FOUND;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        boolean madeLoader = true;
        // Kept in the field, not a local, so a cancel from onStartCommand can mark this loader
        // while load() is running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            madeLoader = false;
        }
        if (!madeLoader) {
            return null;
        }
        try {
            // Taken before load() so the file's read time does not count towards its age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
                // Example: a timestamp 1,000 ms before now with maxAgeMillis 86,400,000 gives age
                // 1,000, which is fresh. A timestamp later than now gives a negative age, which
                // counts as stale.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The loaded playlist is pushed to AudioService as well as being returned to the
                // caller.
                AudioService.savePlaylistToService(result);
            } else if (loader.hasFailed()) {
                setStatus(errorStatus);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(noFileStatus);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(errorStatus);
        }
        return result;
    }

    /**
     * Reads the same preferences file that setStatus writes. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrap) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrap.getSharedPreferences("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio533297_PlaylistManager.STATUS)) {
            String value = prefs.getString(Audio533297_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast. On success the SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onStartCommand see the save. onDestroy leaves it alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        boolean saveSucceeded = true;
        if (loader == null) {
            return;
        }
        if (saveSucceeded) {
            try {
                loader.save(this, filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveSucceeded = false;
            }
            if (saveSucceeded) {
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus called from any component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audio533297_PlaylistManager.STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers call setStatus first. Filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrap) {
        boolean isExpanding = false;
        if (getStatus(ctxWrap) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Only LOADING and EXPANDING count as busy. A save in progress does not.
     */
    static boolean isBusy(ContextWrapper ctxWrap) {
        boolean busy = false;
        switch (getStatus(ctxWrap)) {
            case LOADING:
            case EXPANDING:
                busy = true;
                break;
        }
        return busy;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(ctxWrap);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled while status is SAVING, so the save can finish
        // writing.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                // Any of three cancel signals (the service flag, a cancelled loader or a cancelled
                // builder) turns the outcome into CANCELLED_LOADING, even if a playlist was
                // returned.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so receivers can call
                            // getCurrentPlaylist and get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylistFile, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String origId = null;
                // Read once into a local so the whole expand works from one playlist even if
                // currentPlaylist changes.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    origId = origPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The four resource ids name string arrays that are passed together to addTracks.
                // The sender must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving is requested only when the flag is true and the filename is not empty. A
                // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a cancel from onStartCommand can reach the
                        // builder mid-build. The new playlist keeps the original id, title,
                        // folder, fileName, description and types.
                        builder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            builder.folder = origPlaylist.folder;
                            builder.fileName = origPlaylist.fileName;
                            builder.description = origPlaylist.description;
                            builder.types = origPlaylist.types;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancelled builder takes precedence over any playlist it returned.
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before listeners are told about
                    // it.
                    AudioService.expandPlaylistInService(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set again inside savePlaylist unless its arguments are invalid, in which case it
                // becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still inside a
     * request. super still queues the intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
