/*
 * Runs playlist load, expand and save requests as an IntentService, so onHandleIntent handles
 * queued intents one at a time on a worker thread. Each step writes a PlaylistStatus to a volatile
 * field and to shared preferences, where the static helpers read it from any context. Results go
 * out as local broadcasts: loaded, not loaded, expanded, saved or error. The static
 * currentPlaylist links the steps, because a successful load or expansion replaces it and EXPAND
 * and SAVE act on it. A CANCEL intent is caught in onStartCommand on the main thread, which flags
 * the shared loader and expander while a worker may still be using them.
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

public class Audio533293_PlaylistManager extends IntentService
{

    /**
     * This holds the last status set by setStatus; broadcastError and the not-loaded broadcast
     * read its name, so setStatus must come first.
     */
    private volatile PlaylistStatus status;
    /**
     * One loader serves both loading and saving; onStartCommand and onDestroy mark it cancelled
     * from the main thread, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so other components share it through getCurrentPlaylist and setCurrentPlaylist, and
     * it outlives this service instance while the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio533293_PlaylistManager()
    {
        super("Audio533293_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.LOAD", null, context, Audio533293_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a saved playlist of any age. Without this
        // extra, onHandleIntent would default to one day.
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when it is stale, missing, unreadable, failed or cancelled.
     * Every outcome except cancellation records its status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // now is taken before the load, so the time the load itself takes is not counted
                // in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With maxAgeMillis of one day (86,400,000), a playlist stamped 90,000,000 ms
                    // before now is STALE, and so is one stamped in the future, which gives a
                    // negative age.
                    long age = now - loader.timestamp;
                    // a non-positive maximum age accepts playlists of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.savePlaylistToService(playlist);
                    return playlist;
                }
                // A failed load sets ERROR_LOADING; a cancelled one is reported by the caller.
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // This is reached only from the catches. NOT_FOUND and ERROR_LOADING then surface as
            // PLAYLIST_NOT_LOADED in onHandleIntent.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can follow progress. Missing
     * preferences or a missing key give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * This is the common prefix of the action and broadcast names below; the extra keys use a
     * shorter prefix.
     */
    public static String getActionPrefix()
    {
        return "com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the save throws
     * IOException, it ends in ERROR_SAVING and an error broadcast carrying the filename; on
     * success, PLAYLIST_SAVED carries it instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping this playlist replaces the old one, so a CANCEL during the
            // save reaches this save; onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes before returning, so readStatus in other components sees the new value as soon
     * as this call ends.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name plus whichever of filename and playlist id are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every send goes through this broadcaster, so each handler relies on onCreate having run
        // first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load, or a save under another status, is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before any check, so readers see the request as in progress at
            // once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAge = intent.getLongExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename is reported through broadcastError, while load failures
            // go out as PLAYLIST_NOT_LOADED.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load and wins over any playlist it returned, which
            // is then discarded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent loaded = new Intent();
                loaded.setAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist changes only on a successful load, so a failed load keeps the
                // previous one.
                currentPlaylist = playlist;
                loaded.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
                loaded.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(loaded);
                return;
            }
            // Stale, not-found and failed loads all end here, and the status extra tells them
            // apart.
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory("android.intent.category.DEFAULT");
            notLoaded.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS", status.name());
            notLoaded.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(notLoaded);
            return;
        }
        if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND builds on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
            // have set it first.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id must name a string-array resource; the four arrays go to addTracks together.
            int filesResId = intent.getIntExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The builder starts from the source's id and title, and the lines below copy
                    // its category, artwork, description and options before the tracks are added.
                    expander = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        builder.category = source.category;
                        builder.artwork = source.artwork;
                        builder.description = source.description;
                        builder.options = source.options;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives while the playlist is built is caught here, after build has
            // returned.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null)
            {
                // EXPANDED is set and the service is given the playlist before the broadcast; if a
                // save follows, the status then moves on to SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.expandPlaylistInService(expanded);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // The save's own SAVED or error broadcast follows PLAYLIST_EXPANDED.
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes the static currentPlaylist; a null one ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still handling an earlier intent instead of waiting behind it.
        if (intent != null && "com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
