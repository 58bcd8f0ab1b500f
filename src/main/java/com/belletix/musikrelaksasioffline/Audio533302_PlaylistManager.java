/*
 * Runs playlist requests one at a time on a background worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a status in the in-memory field and in
 * SharedPreferences, so other components can query progress through the static helpers without
 * holding this service. Results go out as local broadcasts that carry a filename, a playlist id or
 * a status name. The static currentPlaylist is the shared state: LOAD and EXPAND replace it on
 * success, EXPAND builds from it, and SAVE writes it out. CANCEL is acted on in onStartCommand on
 * the main thread, which flags the running loader or builder so the worker sees it once the
 * current step returns.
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
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533302_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process. It is set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * report it, and onDestroy reads it on the main thread while the worker thread writes it,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because these are created on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader io;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * keep track of whether the whole activity is cancelled, versus just the individual loading or expanding assets.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate. Every broadcast goes through it, so results reach only receivers
     * registered in this process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio533302_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio533302_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     *
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 makes loadPlaylist skip the age check. An intent without this extra
        // gets a one-day limit from onHandleIntent instead.
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.LOAD", null,
                context, Audio533302_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Helper to retrieve a playlist.
     *
     * @param filename
     * the file to load
     * @param max_age_millisecs
     * the maximum age of a file permitted, expressed in milliseconds. If max_age_millisecs is zero, the age of the file is
     * ignored.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        // Kept in the field, not a local, so a CANCEL arriving mid-load can mark this loader
        // cancelled.
        io = new Playlist.PlaylistLoader();
        Playlist currentPlaylist = null;
        if (io == null) {
            return currentPlaylist;
        }
        try {
            // The time is taken before the load, so the age counts from the start of the request.
            long now = System.currentTimeMillis();
            io.load(this, filename);
            if (io.isCancelled() || io.hasFailed()) {
                // Returns null; a failed load sets ERROR_LOADING, and onHandleIntent reports a
                // cancel or the failed load.
                if (io.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return currentPlaylist;
            }
            // Example with a one-day limit (86,400,000 ms): a file stamped 90,000,000 ms before
            // now gives age > limit and becomes STALE. A timestamp later than now gives a negative
            // age and is also treated as STALE.
            long age = now - io.timestamp;
            if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set only after the playlist is built. The same object is then handed to
            // AudioService.
            currentPlaylist = io.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.savePlaylistToService(currentPlaylist);
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return currentPlaylist;
    }

    // returns PlaylistStatus.UNKNOWN if the status is unknown
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key means no request has recorded a status yet, so UNKNOWN is returned without
        // parsing anything.
        if ((sharedPreferences == null) || !sharedPreferences.contains("STATUS")) {
            return status;
        }

        // The stored text is the enum name written by setStatus, so valueOf turns it back into the
        // same constant.
        status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * This is the preferences file name used by getStatus and setStatus, plus a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist
     * the playlist to use
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once. The error broadcast then
        // carries the filename only if it is non-null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader's state alone.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to write. It is stored in io so CANCEL can flag it as
        // well.
        io = new Playlist.PlaylistLoader(playlist);
        if (io == null) {
            return;
        }
        try {
            io.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // The success broadcast carries only the filename, not the playlist id.
            Intent broadcast = new Intent();
            broadcast.setAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together. commit is synchronous, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null)) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast message that we encountered an error loading, expanding or saving a playlist.
        Intent broadcast = new Intent();
        broadcast.setAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever setStatus last stored, so callers set the specific error status
        // first and then broadcast.
        broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any request is handled, because every broadcast path dereferences
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only if it is mid-load or mid-save and the recorded
        // status is not SAVING.
        if (status != PlaylistStatus.SAVING && io != null && (io.isLoading() || io.isSaving())) {
            io.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled only while it is pending or running. A finished builder is left
        // as it is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@link IntentService} implementation <p/>
     * Runs on a background thread. Loads, expands or saves the playlist depending on the intent's action.
     *
     * @param intent
     * the request to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status or sending a broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);

            // get the filename to load
            String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME");
            // maximum age of the file in milliseconds. 0 means the age is ignored.
            long max_age_millisecs = intent.getLongExtra(
                    "com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist records the outcome itself: FRESH on success, or STALE, NOT_FOUND or
            // ERROR_LOADING with a null result.
            Playlist playlist = loadPlaylist(filename, max_age_millisecs);

            // The cancel check comes after the load, so even a successful load ends as
            // CANCELLED_LOADING once CANCEL has arrived. The builder left from an earlier EXPAND
            // in this instance also counts if it was cancelled.
            if (cancelled || (io != null && io.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // Send a broadcast message that the playlist was not loaded.
                Intent broadcast = new Intent();
                broadcast.setAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null) {
                // Send a broadcast message that we have loaded the playlist.
                Intent broadcast = new Intent();
                broadcast.setAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is set before the null check, so a missing playlist moves it straight to
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            // get latest playlist
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // All four resource ids must be real string-array ids. The default of 0 is not a valid
            // resource id, and Resources.getStringArray throws for unknown ids.
            final int filesRes = intent.getIntExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesRes = intent.getIntExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsRes = intent.getIntExtra(
                    "com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesRes = intent.getIntExtra(
                    "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a non-empty filename. A null filename still passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    "com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;
            // The cancelled flag is checked only here, before building. A cancel that arrives
            // later is caught through expander.isCancelled below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if ((playlist != null)) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder is stored in the field before addTracks and build run, so CANCEL
                    // can reach it while tracks are being added.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] xmlFiles = resources.getStringArray(filesRes);
                        String[] xmlTitles = resources.getStringArray(titlesRes);
                        String[] xmlDescriptions = resources.getStringArray(descriptionsRes);
                        String[] xmlTypes = resources.getStringArray(trackTypesRes);
                        // These metadata fields are copied from the current playlist, so the
                        // expanded result keeps them and only its tracks come from the resources.
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expanded = expander.addTracks(xmlFiles, xmlTitles, xmlDescriptions, xmlTypes).build();
                    }
                }
            }

            // A cancelled builder wins even when build returned a playlist, so a cancel never ends
            // in EXPANDED.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the shared field changes and
                // before the broadcast goes out.
                AudioService.expandPlaylistInService(expanded);
                if (expanded != null) {
                    // Send a broadcast message that we have expanded the playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // save the playlist if it has an associated filename
                if (saveAfterExpanding) {
                    // savePlaylist replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                    // and it sends its own saved or error broadcast.
                    savePlaylist(expanded, filename);
                    return;
                }
            } else {
                // A null result, for example when getResources returned null, ends as
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.SAVE".equals(action)) {
            // This saves whatever the shared playlist is at this moment. If none is set,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME"));

        } else if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
        // while the worker is still busy. cancelled is never reset afterwards, so any later LOAD
        // or EXPAND handled by this instance also ends as cancelled.
        if ((intent != null) && "com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // keep track of whether the whole activity is cancelled, versus just the individual loading or expanding assets.
            cancelled = true;

            if (io != null) {
                io.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
