/*
 * Runs playlist file work on a worker thread: it loads a playlist from a file with an optional age
 * check, expands the currently loaded playlist with tracks taken from string-array resources, and
 * saves a playlist back to a file. onHandleIntent dispatches each request by its ACTION_* value.
 * It records progress as a PlaylistStatus, both in a field and in private shared preferences, and
 * reports each outcome through local broadcasts. The loaded playlist is held in a static field: a
 * successful load or expand sets it, and expand and save read it. Cancel requests are acted on in
 * onStartCommand by setting a flag, marking the active loader or builder cancelled and stopping
 * the service; onDestroy also cancels, except while a save is running.
 */
package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A worker intent service for managing the offline playlist file (see {@link #ACTION_LOAD},
 * {@link #ACTION_SAVE} and {@link #ACTION_EXPAND}).
 * Use {@link #createLoadIntent(Context, String)} to create a load intent.
 */
public class Audio533303_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand, and
     * the worker ignores it.
     */
    public static final String ACTION_LOAD =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager; ACTION_PLAYLIST_NOT_LOADED and
     * ACTION_ERROR carry EXTRA_STATUS holding the PlaylistStatus name.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so getActionPrefix does not match
     * them.
     */
    public static final String EXTRA_FILENAME =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME";
    /**
     * The age check runs only when this value is greater than zero, so zero or a negative value
     * accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; a missing filename passes this test and the
     * save then ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each value is read as an int defaulting to 0 and resolved with Resources.getStringArray
     * during ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Sent with the loaded, expanded and some error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS";

    /**
     * Holds the last status under PREF_STATUS, so other components can read it through readStatus
     * without binding to the service.
     */
    private static final String PREFS_NAME =
        "com.belletix.musikrelaksasioffline.Audio533303" +".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Loaded playlist. Valid when ACTION_PLAYLIST_LOADED is received.
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while the worker thread replaces them; playlistFile holds the loader for a load or for a
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last setStatus call; onDestroy checks it so that a running save is not
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set, it stays set for this instance, so later load and expand requests that this
     * instance handles end as cancelled; save requests do not check it.
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.  Invoked by the OS when the service is first created.
     */
    public Audio533303_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio533303_PlaylistManager");
    }

    /**
     * Convenience method to create an intent which will load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD,
                null,// no Uri; just action
                context, Audio533303_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the parsed playlist, or null when the load was cancelled, failed, found a stale file
     * or found no file; each case except cancellation records its reason through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        // Stored in the field rather than a local so that a cancel request or onDestroy can mark
        // this loader cancelled while it is loading.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return p;
        }
        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancellation without a failure returns null and leaves the status at LOADING;
            // onHandleIntent then detects the cancellation and reports CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            }
            // Example: with maxAgeMs at one day (86,400,000) and a timestamp 90,000,000 ms before
            // now, the age exceeds the limit and the file is STALE; a timestamp in the future
            // gives a negative age and is also STALE.
            long playlistAge = now - playlistFile.timestamp;
            if ((maxAgeMs > 0) && (playlistAge < 0 || playlistAge > maxAgeMs)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Hand the playlist to AudioService.
            AudioService.savePlaylistToService(p);
        } catch (FileNotFoundException ex) {
            // This handler must stay ahead of the IOException handler, because
            // FileNotFoundException is a subclass of IOException and would otherwise be reported
            // as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Every ACTION_* constant in this class starts with this string.
     */
    public static String getActionPrefix() {
        return "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.";
    }

    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Call this method to get the loaded playlist, if any. Valid when ACTION_PLAYLIST_LOADED is
     * received.
     * @return the currently loaded playlist, if any
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status is stored. setStatus writes the enum's name(), which valueOf
     * maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusStr);
        }
        return retVal;
    }
    /**
     * These helpers read the persisted status rather than the live field, so they work from any
     * component that has a Context and keep returning the last stored value after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The volatile fields are copied into locals so that a value the worker thread replaces
        // cannot change between the check and the cancel.
        Playlist.PlaylistLoader pf = playlistFile;
        // A save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING &&
                pf != null && (pf.isLoading() || pf.isSaving())) {
            // The loader is marked cancelled so that load checks isCancelled and reports the
            // request as cancelled.
            pf.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        Playlist.PlaylistBuilder pb = playlistExpander;
        if (pb != null && (pb.isPending() || pb.isRunning())) {
            pb.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executed within a worker thread (i.e., not the UI thread), so its OK to do time-consuming
     * operations here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
            // returns true at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename is reported as ERROR_LOADING with no filename extra when
            // the value was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMs);
            // Checked after loading. playlistExpander may still hold the builder from an earlier
            // expand request of this instance, and a cancelled one also ends this load as
            // cancelled.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On success, sendLoadedEvent stores the playlist as loadedPlaylist. Otherwise the
            // NOT_LOADED broadcast carries the status loadPlaylist left, normally NOT_FOUND, STALE
            // or ERROR_LOADING.
            if (p != null) {
                sendLoadedEvent(filename, p);
            } else {
                Intent loadIntent = new Intent();
                loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadIntent.putExtra(EXTRA_STATUS, status.name());
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the static loadedPlaylist, so a successful load or a
            // setLoadedPlaylist call must come first.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = loadedPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured so that the error broadcasts below can name the playlist.
            String id = p.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;
            // A cancel flag that is already set stops the request before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field so that a cancel request can reach the builder while
                    // addTracks and build run.
                    playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carries the source playlist's metadata, options, info and extras over to
                        // the expanded playlist.
                        playlistExpander.metadata = p.metadata;
                        playlistExpander.options = p.options;
                        playlistExpander.info = p.info;
                        playlistExpander.extras = p.extras;
                        expandedPlaylist = playlistExpander.addTracks(files, titles,
                            descriptions, trackTypes).build();
                    }
                }
            }
            // A cancellation during building takes precedence, and the request is reported as
            // cancelled even when build returned a playlist.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.expandPlaylistInService(expandedPlaylist);
                final Playlist ep = expandedPlaylist;
                if (expandedPlaylist != null) {
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is replaced before the broadcast, so a receiver that calls
                    // getLoadedPlaylist gets the expanded playlist.
                    loadedPlaylist = expandedPlaylist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, ep.id);
                    broadcastManager.sendBroadcast(expandIntent);
                }
                // The save runs after the EXPANDED broadcast, and it sends its own SAVED or ERROR
                // broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(ep, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        // The playlist and a non-empty filename are required; either failure is reported with the
        // filename extra when one was given.
        if ((p == null || filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again because the expand path also calls this method, and the status makes
        // onDestroy leave the save running.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(p);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            // SAVED and its broadcast follow only a save that returned without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(ACTION_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saveIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called by the OS when the command to start the service is sent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so a cancel takes
            // effect while the worker is still busy with an earlier request; onHandleIntent could
            // not do this, since it handles intents one at a time.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or builder that is
                // still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows, and a receiver that calls readStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void sendLoadedEvent(String filename, Playlist p) {
        // Notifies clients that the playlist file has been loaded.
        Intent loadIntent = new Intent();
        loadIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers of ACTION_PLAYLIST_LOADED find the playlist
        // through getLoadedPlaylist.
        loadedPlaylist = p;
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(loadIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field at the time of the call, so each caller sets the status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
