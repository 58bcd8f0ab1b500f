/*
 * Shows one audio playlist in a RecyclerView with a control bar and drives playback through a
 * bound AudioService. The playlist is built from resource arrays or, when expandable, loaded and
 * expanded by Audio533304_PlaylistManager, whose results return as local broadcasts. Player state
 * arrives through AudioServiceReceiver plus a one-second position poll, and CacheUpdateTask
 * reconciles list items with a separately bound AudioCacheService. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters, so broadcasts reach the activity
 * only in between. Long presses offer sound settings behind permission checks, sharing, cache
 * actions and track info.
 */
package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control-bar buttons wired in onCreate and as the adapter's
 * item-click and context-menu listener; the context menu encodes the action in the group id and
 * the list position in the item id, which onContextItemSelected decodes.
 */
public class Audio533304 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Background colour for the music_controls bar, stored by onToolbarSwatchReady when the swatch
     * gives a colour other than -1.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. Other methods
     * compare it with the no_track string to decide whether a new title may replace it, and it is
     * written to and read from the saved instance state so the title survives recreation.
     */
    private String statusText;

    // Playlist management
    private Playlist playlist;
    /**
     * True when the track list is served by Audio533304_PlaylistManager instead of being built
     * straight from resources. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it, and it is kept across recreation under PLAYLIST_IS_EXPANDABLE.
     */
    private boolean playlistExpandable;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 meaning none. It
     * is consumed once, either when the player service connects or in refreshAdapter, and reset to
     * -1 afterwards so a later reconnect does not start playback again.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no explicit autoPlayTrack is pending, track 0 is played at the next service
     * connection or adapter refresh; both places clear it after acting.
     */
    private boolean pendingAutoPlay;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs with
     * needRefreshAction set, so progress requests made before that are remembered in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; set from playlistExpandable in onCreate and
     * restored from the saved state.
     */
    private boolean needRefreshAction;

    private AudioServiceReceiver audioServiceReceiver;
    private CacheUpdateTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart; the STREAM default applies only until
     * then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheSyncHandle cacheClient;

    /**
     * Single toast reused by showToast, so repeated shuffle or repeat toggles replace the text on
     * screen instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Starting tints for the controls; applyToolbarColors replaces activeColor with the toolbar
     * text colour and derives inactiveColor from it, and the indicator methods pick one of the two
     * per mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding again and refreshing the bound UI.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not bind a second time while a
     * connection is still pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * These switches decide which context-menu entries onCreateItemContextMenu adds and which of
     * them onContextItemSelected acts on; all start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When true the share action is pinned to the toolbar; otherwise the item is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the current-time text; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; the metadata callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it syncs the UI and the shared playlist with the
     * service and runs any pending auto-play; on disconnect only serviceBound is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceRef, and the result is checked for
            // null before use below.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync so the seek bar, times and buttons reflect the service
            // as found; a service playing another playlist leaves the control bar in its idle
            // state.
            bindPlayerUi();

            // A service already paused on this playlist makes the current-time text blink, as a
            // Paused broadcast would.
            if (null != audioService && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (null != blinker) {
                    blinker.start();
                }
            }

            // A service with no playlist, or an empty one, adopts this activity's playlist at
            // position 0 without auto-play; a service holding a different playlist keeps it
            // untouched.
            if (null != playlist && null != audioService) {
                Playlist incomingPlaylist = audioService.getPlaylist();
                if (null == incomingPlaylist || 0 == incomingPlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist the activity switches to the service's instance, so
                    // current index, shuffle order and player state come from the service, and the
                    // adapter is pointed at that instance too.
                    if (playlist.isSamePlaylist(incomingPlaylist)) {
                        playlist = incomingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(incomingPlaylist);
                        }
                    }
                }
                // An explicit autoPlayTrack wins over pendingAutoPlay, and both are cleared so the
                // request fires once. Example: launched with AutoPlayTrack 3, the first connection
                // plays index 3 and later reconnects play nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Indicators are drawn from the saved preferences, not from the service, so they match
            // what the options menu checks.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding is left as it is, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the cache service at its data file,
     * starts its merge loader for this screen's cache file and then reconciles list items with the
     * cache through startCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeLoader("Audio533304_cache.dat");
            // Reconciling here matters because CacheUpdateTask does nothing while
            // audioCacheService is null, which holds for refreshAdapter calls made before this
            // connection.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache client is dropped together with the binding.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Toggles the current-time text while paused. blinkVisible starts false, so the first tick
     * hides the text, the next shows it, and so on; resetBlink stops the timer and forces the text
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays; a position of -1 is shown as "0:00". The
     * runnable reschedules itself through the seek bar only while isPlaying is true, so pausing or
     * stopping ends the loop until bindPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (null != seekBar) {
                int currentMsec = audioService.getCurrentPosition();
                if (-1 != currentMsec) {
                    seekBar.setProgress(currentMsec);
                    setCurrentTimeText(TimeFormat.format(currentMsec));
                } else {
                    seekBar.setProgress(currentMsec);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Colour index from AppInfo.getDefaultColor, filled in onCreate while still -1 and passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentIndex = -1;

    /**
     * Builds share text from an item: the title, then album, artist and year in brackets joined by
     * ", ", then the uri when isShareableUrl holds. Example: title "Rain", no album, artist "Ann",
     * year "2001" gives "Rain (Ann, 2001)". Without a title only the uri is used, and a null item
     * gives empty text.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                if (null != item.uri && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format string wraps the text even when that text is empty.
        return getString(R.string.listening_to, text);
    }


    /**
     * Last step before setting a sound: write-external-storage permission. requestCode 1, 2 and 3
     * stand for ringtone, notification and alarm, matching the context-menu group ids. Code and
     * item index are stored first because the rationale dialog and the system permission prompt
     * both finish asynchronously, in onRequestPermissionsResult, which reads
     * permissionRequestIndex.
     */
    private void checkStoragePermissionThenSet(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionRequestIndex = itemIndex;

        // Check if the app has permission to write to external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the request is made from the dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the stored request and asks the system;
                        // any other button clears it so a later result cannot reuse a stale index.
                        switch (which) {
                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio533304.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        } else {
            // Permission already granted, so the sound is set now. A code other than 1 to 3 does
            // nothing, and the pending request is cleared either way.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Receives the player service's local broadcasts while the activity is started. Every event is
     * dropped while the service plays a different playlist, so this screen's controls follow only
     * its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only interested in player events if there is an active player for *this* playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.STATE");
                intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the STATE extra has
                // to carry one of PlayerState's names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing: the pause button shows and progress and time are reset to zero
                    // while the track loads; the blink is stopped so the time text stays visible.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: a full bindPlayerUi reads duration, position and title from the
                    // service and starts the one-second progress poll.
                    case Playing:
                        bindPlayerUi();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped: onStop nulls the cached seekBar, so it is looked up again here. The
                    // title is cleared unless it already shows the no_track text.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Row display depends on the player state, so every state change redraws the list.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changes move the seek bar and time text straight from the broadcast,
                // without asking the service.
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.NOW_PLAYING_TEXT");

                // An empty or missing now-playing text shows the no_track string; with a stopped
                // player and some other title shown, an empty title is written.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else {
                    // Once the player has stopped, keep the status text that is shown
                    if (null != audioService &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.belletix.musikrelaksasioffline.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot and becomes statusText, so later
                // bindPlayerUi calls keep it while the title view stays cached instead of writing
                // the service's text over it.
                String errorMessage = intent.getStringExtra(
                        "com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the ringtone service's success and error actions for as long as the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the list from
     * Audio533304_PlaylistManager.getCurrentPlaylist, apply the saved shuffle and repeat modes,
     * hand it to the service and refresh the list; NOT_LOADED falls back to expanding from
     * resources; expand errors and cancellations stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or holds the same one, and can only be true when
                // audioService is non-null, which guards the audioService calls further down.
                boolean playingThisPlaylist = false;
                if (null != audioService) {
                    playingThisPlaylist = (null == audioService.getPlaylist() ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Saved preferences override whatever modes the loaded playlist carried, so a
                // reload does not change the user's shuffle or repeat choice.
                Playlist loadedPlaylist = Audio533304_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the freshly loaded list back through the manager's SAVE action.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlayerUi();

                    if (null != audioService &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If it was expanded, replant the service and reconnect it.
                boolean playingThisPlaylist = false;
                // Same steps as PLAYLIST_LOADED except the save, since expandPlaylist already asks
                // the manager to save after expanding.
                if (null != audioService) {
                    playingThisPlaylist = (null == audioService.getPlaylist() ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                {
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    Playlist loadedPlaylist = Audio533304_PlaylistManager.getCurrentPlaylist();
                    if (null != loadedPlaylist) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        attachPlaylistToService(playlist);
                        refreshAdapter();
                        updateShuffleIndicator(getSavedShuffleMode());
                        updateRepeatIndicator(getSavedRepeatMode());
                        if (playingThisPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                }
                // The refresh spinner started by expandPlaylist is stopped even when no playlist
                // came back.
                hideRefreshProgress();

            } else if ("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws on an unknown status name; only an expand error or a cancelled
                    // expand needs the refresh spinner stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // default stands first but, as in any Java switch, it only matches statuses
                    // without their own case.
                    switch (status) {
                        default:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pending sound request: the code (1 ringtone, 2 notification, 3 alarm) and list position, or
     * -1 for none. They carry the request across the confirmation dialog, the write-settings
     * screen and the permission prompt, and the ends of that chain reset them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    /**
     * Hands a new playlist to the service while keeping its place. If the service's playlist does
     * not match the activity's, a list of different identity leaves the service untouched and
     * returns, while one of the same identity inherits the service's current index. The service's
     * player state is then copied and the new list set with start position 0.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the item the service is on over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (-1 == index
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets list rows of the new instance show the service's playing,
                // paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores it under
     * PLAYLIST_MODE and optionally shows a toast. When both lists already share one order, which
     * includes being one instance, the service list is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                playlist.shuffle();
            }
        }
        Playlist incomingPlaylist = null;
        if (null != audioService) {
            incomingPlaylist = audioService.getPlaylist();
        }
        if (null != incomingPlaylist) {
            incomingPlaylist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                if (null == playlist || !incomingPlaylist.hasSameOrder(playlist)) {
                    incomingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode right afterwards, for example in
        // onPrepareOptionsMenu, sees the new value.
        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor; SEQUENTIAL, and through the
     * fall-through default any other value, resets the shuffle icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in activeColor through the SRC_IN filter applied
     * last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, the activity's playlist and the indicator, then stores
     * it under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing. The toast is created once with empty text and afterwards
     * only its text changes.
     */
    private void showToast(String toastText) {
        if (null != toastText && toastText.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playback and the service is on this
     * playlist; playback of another playlist shows the play button. When both views exist exactly
     * one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static and given the activity explicitly so CacheUpdateTask can call it from its background
     * thread. False when the cache service is unbound or the path is null or empty; otherwise true
     * only if the cache service's file path for the name exists on disk.
     */
    private static boolean hasCachedFile(Audio533304 activity, String path) {
        return null != activity.audioCacheService
                && null != path
                && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * color -1 means derive activeColor from the toolbar theme's primary text colour; without a
     * toolbar theme activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and becomes the theme's tint of it when a toolbar theme exists. Transport
     * buttons and texts get activeColor, the shuffle and repeat indicators inactiveColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != theme) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int identifier = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != identifier) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, identifier), activeColor);
        }

        ImageView button = findViewById(R.id.play);
        if (null != button) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (null != button) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = findViewById(R.id.track_title);
        if (null != txt) {
            txt.setTextColor(activeColor);
        }
        txt = findViewById(R.id.time_current);
        if (null != txt) {
            txt.setTextColor(activeColor);
        }
        button = findViewById(R.id.prev);
        if (null != button) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (null != button) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txt = findViewById(R.id.time_total);
        if (null != txt) {
            txt.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones, a telephony device; each failure shows a long toast and stops. The work
     * itself is done by SetRingtoneService, which receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (null == playlist) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the list yields no item and the toast below.
        AudioItem item =
                playlist.isValidIndex(index) ? playlist.getItem(index)
                        : null;
        if (null == item) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getMediaTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are set on any device.
        if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which any component opening
     * the same name shares, while list scroll and player state use the activity-private
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belletix.musikrelaksasioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws on an unknown stored name. The playlist
     * and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same throw on an unknown
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The view reference is cached after the first successful lookup; a null result is looked up
     * again on the next call.
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reads through the adapter, so it returns null before refreshAdapter has installed one.
     */
    private AudioItem getItem(int index) {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        return null != adapter ? adapter.getItem(index) : null;
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track of this playlist. The playlist's index is set first; then, only with a
     * connected service and an item at that index, the playlist is handed over and a play intent
     * carrying TRACK_INDEX is started. Otherwise nothing is sent.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = getItem(index);
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next bindPlayerUi replace the title
                // with the service's now-playing text.
                titleView = null;

                // When not bound, the play intent doubles as the bind intent; when bound, the UI
                // is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so refresh the player controls now
                    bindPlayerUi();
                }
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only with a connected service whose playlist has the same identity as the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return null != audioService && null != playlist
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when that screen returns.
     */
    private static final int REQUEST_CODE_SET_TRACK = 50;

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Check if we can write to settings...
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user. OK opens the system screen for this package's
     * write-settings grant with REQUEST_CODE_SET_TRACK; any other outcome clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionRequestIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:"
                                        + "com.belletix.musikrelaksasioffline"));
                                startActivityForResult(writeSettings,
                                        REQUEST_CODE_SET_TRACK);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getMediaTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * A missing telephony service counts as having telephony; PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager ||
                TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void showRefreshProgress() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a menu created later starts idle.
     */
    private void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks Audio533304_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save it to the JSON file afterwards. A playlist built from this screen's key, the saved
     * modes and this class name as id is placed in the manager's static slot first. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, while the refresh spinner runs.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio533304_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio533304/playlist_974206_495624_533304";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio533304_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533304_track_files);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533304_track_titles);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533304_track_descriptions);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533304_track_types);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME",
                "Audio533304_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Does nothing while currentTimeView is still null.
     */
    void resetBlink() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the control bar with the service. With the service on this playlist the seek bar is
     * enabled and, once prepared, gets the duration as maximum, the position, both time labels and
     * the poll; otherwise everything is reset to zero and the title to no_track. The seek bar is
     * looked up on each call because onStop clears it.
     */
    private void bindPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {

                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when the title view was dropped,
                    // nothing is shown yet or no_track is shown, so an error text stays.
                    if (null == titleView
                            || null == statusText
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String text;
                    if (-1 != progress) {
                        seekBar.setProgress(progress);
                        text = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // A duration of -1 shows "0:00" as the total.
                    duration = audioService.getDuration();
                    text = (-1 != duration) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state for a missing service or another playlist; the list redraws so row
                // state matches.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still has
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == titleView) {
            titleView = findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the accepted age in milliseconds; 24 *
     * 60 * 60 * 1000 is 86,400,000 ms, one day. The answer comes back as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.action.LOAD",
                null, this, Audio533304_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME",
                "Audio533304_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * Shows the current playlist: starts a cache reconcile, installs the adapter on first use or
     * swaps its playlist, scrolls to the saved listIndex and then runs any pending auto-play.
     */
    void refreshAdapter() {
        startCacheTask();
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio533304));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistState in onPause and before a refresh.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            int index = preferences.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so
        // running playback is not replaced. Example: the service plays another playlist and
        // AutoPlayTrack is 2, so nothing starts, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for any non-null uri that differs from the last one stored in lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return null != url && !url.equals(lastBadUrl);
    }

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info dialog state: showingTrackInfo is true while the dialog is meant to be open, and
     * the text fields and trackInfoScrollY hold its contents; all are saved and restored so the
     * dialog reappears with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose lookup could not connect or returned no data; isNewUrl
     * refuses it so later info requests skip the HTTP lookup. Written by MetadataListener.onError
     * and saved in the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Item whose info is being fetched while the progress dialog is up; onPrepareDialog starts the
     * lookup for it, and it is saved as a parcelable so a recreated activity runs the lookup
     * again.
     */
    AudioItem pendingItem;

    /**
     * The playlist travels through the manager's static slot, not the intent; the manager then
     * writes it to the JSON file and answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.action.SAVE",
                null, this, Audio533304_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME",
                "Audio533304_playlist.json");
        Audio533304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * color -1 leaves the bar's background alone; the text colour, possibly -1, goes to
     * applyToolbarColors, which treats -1 as derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries encode the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and the list position in the item id. The ringtone entry needs a telephony
     * device, and an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Fills the dialog fields for an item. Without stream info the title is the item title and the
     * stream section stays empty; with it, the song title follows after a blank line and status,
     * listener counts, peak, maximum and bitrate take one line each. Artist, album and year are
     * cleared, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if (null == streamInfo || StreamInfo.empty() == streamInfo) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A streamStatus other than 0 is shown as online.
            trackInfoShoutcast = getString(streamInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from metadata callbacks. Task and pending item are cleared at once, then the dialog
     * swap is posted to handler: the progress dialog is removed and the info dialog shown from the
     * top.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                showTrackInfo(item, streamInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewUrl(item.uri);
            }
        });
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    MetadataTask currentTask;

    /**
     * Ties a lookup's callbacks to the item it was started for.
     */
    private final class MetadataListener implements MetadataTask.Listener {
        private final AudioItem item;

        public MetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onTrackLoaded(final StreamInfo streamInfo) {
            showTrackInfoAsync(item, streamInfo);
        }

        // A stream that cannot be reached or gives no data is not asked again.
        @Override
        public void onError(String url, int code) {
            if (ERROR_CANNOT_CONNECT == code || ERROR_NO_DATA == code) {
                lastBadUrl = url;
            }
        }

        /**
         * Clears the lookup state immediately and removes the progress dialog on the handler's
         * thread.
         */
        @Override
        public void onCancelled() {
            currentTask = null;
            pendingItem = null;
            if (null == handler) {
                return;
            }
            handler.post(new Runnable() {
                          @Override
                          public void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                          }
                      }
            );
        }
    }

    /**
     * Runs before each showing of a managed dialog, so contents are refreshed every time. For
     * track info each optional section, made of heading, line and text, shows only when its text
     * is non-empty; the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped while the dialog is not meant to show or has not been inflated.
                if (!showingTrackInfo || null == trackInfoView) {
                    break;
                }
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    textView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View layout = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist && trackInfoArtist.length() > 0)) {
                    if (null != layout) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != layout) {
                        layout.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum && trackInfoAlbum.length() > 0)) {
                    if (null != layout) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != layout) {
                        layout.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear && trackInfoYear.length() > 0)) {
                    if (null != layout) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != layout) {
                        layout.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)) {
                    if (null != layout) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != layout) {
                        layout.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription && trackInfoDescription.length() > 0)) {
                    if (null != layout) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text has been laid out,
                        // restoring the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != layout) {
                        layout.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are looked up over HTTP unless the uri equals lastBadUrl, which
                // shows the dialog without stream data; assets are read from the playlist folder,
                // and everything else from the cache.
                if (null != pendingItem) {
                    // Copied to a final local so the runnable below can use it after pendingItem
                    // is cleared.
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            HttpMetadataLoader loader = new HttpMetadataLoader(new MetadataListener(item));
                            currentTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoAsync(item, StreamInfo.empty());
                        }
                    } else {
                        MetadataListener listener = new MetadataListener(item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens the uri as it is.
                                String assetPath = item.uri;
                                if (null != playlist && null != playlist.folder &&
                                        !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (null == handler) {
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        } else {
                            CacheMetadataLoader loader = new CacheMetadataLoader(listener);
                            currentTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to look up, so close the progress dialog.
                    if (null == handler) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }


    /**
     * Builds the managed dialogs once; onPrepareDialog fills them each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears showingTrackInfo, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and clears the pending item, so a recreated
                // activity does not start it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != currentTask) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533304_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared navigationHelper with the fixed string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is pinned with its icon when showShareAction is set and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu items that match the saved modes, so the menu agrees with the
     * indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleSubItem = shuffleItem.getSubMenu();
            if (null != shuffleSubItem) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // SEQUENTIAL checks the off item, any other mode the on item.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubItem.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatSubItem = repeatItem.getSubMenu();
            if (null != repeatSubItem) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubItem.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stop and share need no selection. The shuffle cases leave handled false, so their return
     * value comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service when it is prepared: the now-playing text unless
            // empty or no_track, then a shareable uri. Without a prepared service the playlist's
            // current item is described.
            case R.id.share:
                String text = "";
                if (null != audioService && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem =
                            audioService.getCurrentItem();
                    if (null != nowPlayingItem && nowPlayingItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingItem.uri;
                    }
                } else if (null != playlist) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                // Never share a blank
                if (0 == text.length()) {
                    // Falls back to listening to the app's own name.
                    text = getString(R.string.listening_to,
                            (AppInfo.getAppName(this, accentIndex)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first, then rebuilds the playlist; the refresh spinner
            // runs until the manager answers.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the first fully visible row, or 0 when none, as listIndex and, with a playlist, its
     * player state name and current index. Called from onPause and before refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list position comes from the item id and the action from the group id; id -1 and unknown
     * groups go to the superclass. Groups 1 to 3 set sounds after permission checks, 4 shares, 6
     * shows track info, and 11 to 19 drive the cache and the player.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }
        boolean logPlayback = false;
        switch (item.getGroupId()) {
            // With settings writable the storage check comes next; otherwise the write-settings
            // screen is asked for first and onActivityResult continues.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one item's description; failures show a toast and start nothing.
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (null == playlist) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (null == audioItem) {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String text = buildTrackDescription(audioItem);
                            if (0 == text.length()) {
                                text = getString(R.string.listening_to,
                                        (AppInfo.getAppName(this, accentIndex)));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the matching
            // lookup.
            case 6:
                if (null != playlist) {
                    AudioItem audioItem
                            = playlist.getItem(position);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download then play: a play intent for AudioService carries position, playlist id,
            // manager prefix and title and is wrapped in a pending intent for the download to run.
            // A bound cache service gets it directly; otherwise it goes to AudioCacheService in a
            // DOWNLOAD intent with autoplay extras.
            case 11: {
                if (null != playlist) {
                    AudioItem audioItem
                            = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this play pending intent and the nested load
                        // pending intent apart from earlier ones, since PendingIntent.getService
                        // returns an existing one for an equal intent with the same request code.
                        int requestCode = IdGenerator.next();

                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.belletix.musikrelaksasioffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533304_PlaylistManager.getActionPrefix());
                        if (null != title && title.isEmpty() == false) {
                            playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TITLE", title);
                        }
                        // Passed along under PLAYLIST_LOAD_INTENT, wrapping a load intent for this
                        // screen's JSON file.
                        Intent loadIntent = Audio533304_PlaylistManager.createLoadIntent(this, "Audio533304_playlist.json");
                        // Load intent future for playlist
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent shows an error toast and leaves logPlayback false.
                        if (null != pendingIntent) {
                            logPlayback = true;
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }
            break;
            // Cancels the item's download; needs a bound cache service.
            case 13: {
                if (null != playlist && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Restart: the current item of the playlist the service plays is sought to 0, and any
            // item gets its cached progress reset to 0 when the cache service is bound. The list
            // redraws only when something changed.
            case 18: {
                if (null != audioService
                        && null != playlist) {
                    boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    boolean posUpdated = false;
                    if (playingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        posUpdated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            posUpdated = true;
                        }
                    }
                    if (posUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            }
            break;
            // Pause and stop act only when the item is the current one of the playlist the service
            // plays.
            case 16:
                if (null != audioService
                        && null != playlist) {
                    boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (playingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (null != audioService
                        && null != playlist) {
                    boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (playingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Both groups play the item at the position.
            case 14:
            case 15:
                playTrack(position);
                logPlayback = true;
                break;
            // Queues a download of a downloadable, non-live item without auto-play.
            case 12:
                if (null != playlist) {
                    AudioItem audioItem
                            = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Deletes the item's cached file, through the bound cache service or a DELETE intent.
            case 19:
                if (null != playlist) {
                    AudioItem audioItem
                            = playlist.getItem(position);
                    if (null != audioItem) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.belletix.musikrelaksasioffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Playback actions also read the event name and activity title used for analytics.
        if (logPlayback) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        int viewId = v.getId();
        // Play hands the activity's playlist to the service and starts its current index, 0 when
        // there is no playlist, so it covers resuming and switching playlists alike.
        if (viewId == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = 0;
                if (null != playlist) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", index);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move the activity's own cursor and redraw the list without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and confirms
            // with a toast.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a saved ONE_TRACK
            // becomes ALL_TRACKS with the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves dialog, refresh and title state for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingItem) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo && null != trackInfoView) {
            final View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollerView) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Back from the write-settings screen: with the grant the pending request goes on to the
     * storage check, without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_SET_TRACK) {

            // Continue only if settings can now be written
            if (canWriteSettings()) {
                // Both stored values must still be set; a cleared request is not resumed.
                if (permissionRequestCode != -1
                        && permissionRequestIndex != -1) {
                    checkStoragePermissionThenSet(permissionRequestCode, permissionRequestIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the sound for the stored position when the first result is a grant. The
     * pending request is cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }


    /**
     * Sets up the view, restores saved state, reads the auto-play extra and then obtains the
     * playlist, from the manager when the track list is expandable and directly from resources
     * otherwise. Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533304_activity_title);
        ViewStub musicControlStub = findViewById(R.id.music_controls);
        if (null != musicControlStub) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root.
            musicControlStub.setInflatedId(View.NO_ID);
            if (null == musicControlStub.inflate()) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        View button = findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // The layout has to contain the recycler; later code uses recyclerView without null
        // checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = AppInfo.getDefaultColor(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the info dialog was open or a lookup was pending,
        // so the load below passes 0 instead of one day.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (null != pendingItem) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // AutoPlayTrack defaults to -1, so an intent without it requests nothing.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading, no second load is sent.
        if (!Audio533304_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533304_track_types, R.array.Audio533304_track_files);
            // Expandable lists come from the manager's JSON file and arrive through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Any age is accepted while track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        24 * 60 * 60 * 1000L : 0);
            } else {
                // Non-expandable lists are built synchronously from the four track resource arrays
                // with the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio533304/playlist_974206_495624_533304";
                builder = builder.fromResources(this,
                        R.array.Audio533304_track_files,
                        R.array.Audio533304_track_titles,
                        R.array.Audio533304_track_descriptions,
                        R.array.Audio533304_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation both flags come from the saved state; on a fresh start they are
            // computed here.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533304_track_types, R.array.Audio533304_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, deferred until the menu exists.
            if (Audio533304_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Prepare the volume buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Rotation at creation, kept in displayRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 derives colours from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Returning from stopped refreshes an expandable list according to the manager's stored
     * status: EXPANDED re-expands, SAVED reloads with the one-day limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio533304_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Cancels any lookup and stops the blinker; unbinding was done by onStop.
     */
    @Override
    protected void onDestroy() {
        if (null != currentTask) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        if (null != blinker) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService and AudioCacheService unless already bound or binding, registers the
     * three local receivers, then syncs the control bar with any service reference kept from an
     * earlier connection, or shows the idle state without one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belletix.musikrelaksasioffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Use a broadcast filter to get messages about playback
        if (null == audioServiceReceiver) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter filter =
                    new IntentFilter("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter =
                    new IntentFilter("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter filter =
                    new IntentFilter("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.musikrelaksasioffline.Audio533304.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindPlayerUi();
    }

    /**
     * Saves scroll and player position for the next refreshAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves an expandable playlist unless the manager is busy saving, stops the cache reconcile,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio533304_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding counts too, since a bindService call still waiting for its connection
        // also has to be released.
        if (serviceBound || serviceBinding) {

            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the setters and bindPlayerUi look these views up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Cancels the running reconcile, if any, and starts a new one on the activity's current
     * fields.
     */
    private void startCacheTask() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player.
     * doInBackground reads the activity's fields from a background thread; onPostExecute redraws
     * the list when anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        Audio533304 activity;

        private CacheUpdateTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any entry was changed, for onPostExecute.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing to do without both a playlist and a bound cache service.
            if (null != activity.playlist && null != activity.audioCacheService) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // With the service on another playlist no item counts as active.
                    AudioItem activeItem = (isPlayingThisList) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean same = item.matches(activeItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked cached loses the flag when caching is off or its
                                // file is gone; an entry in DOWNLOADED state without the flag gets
                                // it when the file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && hasCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are downloaded; items shown as playing that
                                // are not the active track are marked as stopped.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the download queue when
                                // auto-download is on.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // Example: an entry left in PLAYING while the service plays
                                    // another playlist, or another track of this one, is set to
                                    // STOPPED.
                                    boolean clean = (state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING);
                                    if (clean) {
                                        clean = !isPlayingThisList || !same;
                                    }
                                    if (clean) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active item then gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; other items are skipped.
                            if (isPlayingThisList) {
                                if (!same) {
                                    continue;
                                }
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and DOWNLOADED state are reconciled,
                    // and entries left as they were do not set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && hasCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread; a cancelled task leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (null != activity.recyclerView) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
