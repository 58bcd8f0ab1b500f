/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: queued intents are
 * handled one at a time on a worker thread, while cancel requests are caught earlier in
 * onStartCommand on the main thread. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers. Each outcome is reported as a local broadcast whose action starts with ACTION_PREFIX. A
 * loaded or expanded playlist becomes the static currentPlaylist, which later expand and save
 * requests take as input, so they need a successful load or a setCurrentPlaylist call first.
 */
package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533304_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist shared by all requests: it is the template for EXPAND and the source
     * for SAVE, and it is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and every save; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread, and the worker thread checks that state after the load
     * returns.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder of the last expand, kept so a cancel request arriving on the main thread can call
     * cancel() on it while the worker thread runs addTracks and build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand; onHandleIntent checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Its trailing dot is dropped to name the shared preferences file for the status, and
     * receivers append names such as broadcast.PLAYLIST_LOADED to it.
     */
    private static final String ACTION_PREFIX = "com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.";
    /**
     * Holds the same string as FILENAME_EXTRA_KEY, so receivers read the filename with one key
     * whether it came from an error, loaded or saved broadcast.
     */
    private static final String BROADCAST_FILENAME_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_ID_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_STATUS_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS";

    // key of the persisted status in the shared preferences
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Request extras below are read by onHandleIntent; the resource ID extras default to 0 when
     * absent.
     */
    private static final String FILENAME_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXPAND_INSTR_FILES_RES_ID_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPAND_INSTR_TITLES_RES_ID_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPAND_INSTR_DESCRIPTIONS_RES_ID_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_INSTR_TRACK_TYPES_RES_ID_EXTRA_KEY = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio533304_PlaylistManager() {
        super("Audio533304_PlaylistManager");
    }

    /**
     * Exposed so receivers can build the full broadcast action names to register for.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for this service; the caller still has to start the service with
     * it.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533304_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_KEY, playlistFile);
        // a max age of 0 disables the staleness check
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA_KEY, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the status to the field first, then to shared preferences with commit(), which blocks
     * until the write is done, so a readStatus from another component right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // substring up to the last '.' removes only the trailing dot of ACTION_PREFIX; readStatus
        // uses the same expression so both open the same file.
        SharedPreferences sharedPref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every handler and broadcast method can send local broadcasts, which
        // stay inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel processes that may still be running

        // if we are not saving a playlist and the file is still being processed...
        if (! PlaylistStatus.SAVING.equals(status)
                && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // indicate cancellation of the process
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends broadcast.ERROR carrying the current status name, with the filename and playlist ID
     * only when they are non-null; callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_STATUS_EXTRA_KEY, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA_KEY, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio533304_PlaylistManager.BROADCAST_PLAYLIST_ID_EXTRA_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads filename and, if the file is fresh enough, hands the playlist to AudioService and
     * returns it with status FRESH. Otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING, or with no status change if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here and returns null, and the caller reports the
                // cancellation. A failed load sets ERROR_LOADING.
                if (! (playlistFile.isCancelled() || playlistFile.hasFailed()) ) {
                    long playlistFileAge = now - playlistFile.timestamp;
                    // Example with maxAge 86,400,000 (one day): a timestamp 3,600,000 ms before
                    // now gives age 3,600,000 and is FRESH, 90,000,000 ms before gives STALE, and
                    // a timestamp after now gives a negative age and is also STALE. A maxAge of 0
                    // or less accepts any age.
                    if (maxAge <= 0 || (playlistFileAge >= 0 && playlistFileAge <= maxAge) ) {
                        Playlist loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.savePlaylistToService(loadedPlaylist);
                        return loadedPlaylist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy here and in isBusySaving alike.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        return (statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        return (statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored value is converted with valueOf,
     * which throws IllegalArgumentException if the name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_PREF_KEY)) {
            statusCode = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return statusCode;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time and in the order the intents arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // If no max age is given, it defaults to one day. createLoadIntent
                // always passes 0, which disables the check.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_KEY, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // report a cancellation instead of the result if the process was cancelled
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(FILENAME_EXTRA_KEY, filename);
                            loadedIntent.putExtra(Audio533304_PlaylistManager.BROADCAST_PLAYLIST_ID_EXTRA_KEY, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        loadFailedIntent.putExtra(BROADCAST_STATUS_EXTRA_KEY, status.name());
                        loadFailedIntent.putExtra(FILENAME_EXTRA_KEY, filename);
                        broadcastManager.sendBroadcast(loadFailedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Audio533304_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the playlist that is current when this request runs, so it
                // must follow a load or setCurrentPlaylist.
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    String templatePlaylistId = templatePlaylist.id;
                    // resource IDs
                    int filesResId = intent.getIntExtra(EXPAND_INSTR_FILES_RES_ID_EXTRA_KEY, 0);
                    int titlesResId = intent.getIntExtra(EXPAND_INSTR_TITLES_RES_ID_EXTRA_KEY, 0);
                    int descriptionsResId = intent.getIntExtra(EXPAND_INSTR_DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
                    int trackTypesResId = intent.getIntExtra(EXPAND_INSTR_TRACK_TYPES_RES_ID_EXTRA_KEY, 0);

                    String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);

                    // A null filename also passes the empty-string test; if the save flag is set,
                    // savePlaylist then rejects the null filename and reports ERROR_SAVING after
                    // the expansion succeeds.
                    boolean shouldBeSaved = ( (! "".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false) );

                    Playlist expandedPlaylist = null;

                    // skip expanding if the process was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder copies the template's ID, title and metadata, and the
                            // tracks come from the four string-array resources named in the
                            // request.
                            expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = templatePlaylist.description;
                                expander.author = templatePlaylist.author;
                                expander.category = templatePlaylist.category;
                                expander.artwork = templatePlaylist.artwork;

                                // addTracks takes the four arrays side by side.
                                expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // report a cancellation if the process was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.expandPlaylistInService(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(BROADCAST_PLAYLIST_ID_EXTRA_KEY, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (shouldBeSaved) {
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio533304_PlaylistManager.ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // Saves whatever is current when this request runs; savePlaylist reports
                // ERROR_SAVING if there is none.
                savePlaylist(currentPlaylist, filename);
            } else if ((Audio533304_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // cancel requests are handled here, since onHandleIntent only runs them after the queued work
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels the loader and builder again if
                // they are still busy.
                stopSelf();
            }
        }
        // The cancel intent is still queued as usual and reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to a file.
     * @param playlistToSave the playlist object
     * @param filename the filename of the playlist
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and goes straight to
        // the ERROR_SAVING report below.
        if (playlistToSave != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a cancel request or onDestroy can reach this save too.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // saved broadcast
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(BROADCAST_FILENAME_EXTRA_KEY, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException ioex) {
                // An IOException falls through and is reported as ERROR_SAVING with the filename.
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
