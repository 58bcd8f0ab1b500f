/*
 * Drives a track-list screen with a mini player. It builds or loads a playlist, shows it in a
 * RecyclerView, and hands playback to a bound AudioService through start intents, while a bound
 * AudioCacheService tracks downloaded files. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so service and view fields
 * are dependable only between those calls. The playlist and the shuffle and repeat modes are
 * shared with the service and stored in shared preferences. A background CacheSyncTask reconciles
 * each track's cache state with the files on disk and with the service's playback state.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

import com.belletix.musikrelaksasioffline.AudioService.PlayerState;
import com.belletix.musikrelaksasioffline.CacheItem.CacheState;
import com.belletix.musikrelaksasioffline.Playlist.AdvanceReason;
import com.belletix.musikrelaksasioffline.Playlist.PlaylistSource;
import com.belletix.musikrelaksasioffline.Playlist.RepeatMode;
import com.belletix.musikrelaksasioffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, wired in onCreate, and its own
 * item-click and context-menu listener for AudioListAdapter, which refreshAdapter constructs with
 * this instance passed twice.
 */
public class Audio533300 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                                      AudioListAdapter.ContextMenuListener {

    private static boolean verbose = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the color as not yet read; onCreate loads it once from AppInfo, and both share
     * paths pass it to AppInfo.getAppName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * ID of pending request to set ringtone/notification/alarm sound
     */
    private int pendingPermissionCode = -1;

    /**
     * Index of track to be set as ringtone/notification/alarm sound
     */
    private int pendingTrackIndex = -1;

    /**
     * Playback state message from Audio Service
     */
    private String statusText;

    /**
     * Player type preference
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Current list of tracks
     */
    private Playlist playlist;

    /**
     * Audio player service object, valid when bound to the service
     */
    private AudioService audioService;

    /**
     * Audio cache service object, valid when bound to the service
     */
    private AudioCacheService audioCacheService;

    private CacheSyncHandle cacheHelper;

    /**
     * Observes playback messages from Audio Service
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Observes ringtone/notification/alarm sound messages
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Observes playlist manager messages
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background task to update cache status of the tracks
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A toast that can be reused instead of creating a new one every time
     */
    private Toast toast = null;

    /**
     * Last light swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Looked up again by refreshPlaybackUi and set to null in onStop, so the receivers and the
     * progress updater must check it for null.
     */
    private SeekBar seekBar;

    /**
     * Time display below seek bar
     */
    private TextView currentTimeView;

    /**
     * Total time display below seek bar
     */
    private TextView totalTimeView;

    /**
     * Currently playing track title
     */
    private TextView trackTitleView;

    /**
     * Tint color for Play, Pause buttons
     */
    private int tintOn = 0xdfffffff;

    /**
     * Tint color for Shuffle, Repeat indicators
     */
    private int tintOff = 0xdfffffff;

    /**
     * Play and pause share one slot: updatePlayPauseButtons shows one and hides the other, and
     * both are found lazily because the controls come from a ViewStub inflated in onCreate.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * True if service is fully bound and ready to use. This is true in the
     * onServiceConnected() method, and false in the onServiceDisconnected()
     * method.
     */
    private boolean serviceBound = false;

    /**
     * True if service bind is pending. This is used to avoid binding a service
     * that is already bound.
     */
    private boolean bindPending = false;

    /**
     * True if showing track info dialog
     */
    boolean showingTrackInfo;

    /**
     * Content view of track info dialog
     */
    private View trackInfoView;

    /**
     * Saved y coordinate of scroll rect for track info in dialog, or 0 if none
     */
    int trackInfoScrollY;

    /**
     * Whether the "Set Ringtone" context menu item is shown
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether the "Set Notification Sound" context menu item is shown
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether the "Set Alarm Sound" context menu item is shown
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether the "Share" context menu item is shown
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the Share action on the options menu is shown
     */
    private boolean shareMenuVisible = true;

    // Properties for showing track info dialog

    String trackInfoTitle;

    /**
     * Multi-line stream status text built by showTrackInfo; it is empty for non-stream tracks,
     * which hides the stream section in the info dialog.
     */
    String trackInfoShoutcast;

    /**
     * Artist, album and year are set only by the file metadata listener in onPrepareDialog;
     * showTrackInfo resets all three to empty.
     */
    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    /**
     * Copied from the playlist item's description in both info paths; when non-empty it is the
     * only section whose scroll position is restored.
     */
    String trackInfoDescription;

    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved under
     * "GettingTrackInfo" so a recreated activity runs the lookup again, and it is cleared once the
     * info dialog is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Phase of the elapsed-time blink; it starts false, so the first blinker tick hides the time
     * and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that creates the activity, so runnables posted from metadata callbacks
     * make their dialog changes on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Tracks AsyncTask for loading metadata or file info
     */
    MetadataTask infoTask;

    /**
     * URL of the stream whose last track info request failed
     */
    volatile String lastBadUrl;

    /**
     * True if the playlist may be expanded to include more tracks
     */
    private boolean playlistExpandable;

    /**
     * True if playlist should be started as soon as it becomes available.
     */
    private boolean autoPlayFirst;

    /**
     * True while the activity is retaining a non-configuration instance.
     */
    private boolean retainingInstance;

    /**
     * List view to show tracks
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for list view, used to save/restore scroll position
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null when the refresh action is not shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * Should display refresh animation when refresh action is available?
     */
    private boolean progressRunning;

    /**
     * Need refresh action on options menu?
     */
    private boolean needRefreshAction;

    /**
     * Index of track that should be played automatically, or -1 if none.
     * Set from input intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Current display rotation this activity is in, e.g. Surface.ROTATION_0.
     */
    private int displayRotation = -1;

    /**
     * Audio Service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be the app's ServiceBinder; the referenced service can
            // still come back null, which is why every later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first with the newly bound service, before the playlist
            // sync below may replace the activity's list.
            refreshPlaybackUi();
            // When the service is paused on this playlist the elapsed-time blink is restarted
            // here, since otherwise only a Paused state broadcast or a playlist reload starts it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == PlayerState.Paused) {
                    // Resume blinking if state is paused.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist or an empty one, it adopts this activity's list
                // without starting playback. startPosition is 0 and auto-advance is off, so nothing
                // plays until the user or an auto-play request asks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sync with service's playlist, in case it was updated
                    playlist = servicePlaylist;
                    // Same playlist: the activity now holds the service's own object, so later
                    // index and mode changes made through either side affect one list.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the shared list so the highlighted row follows the
                    // service's current index.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Now we can play track that's selected in the list view
                if (autoPlayTrack >= 0) {
                    // An explicit track index from the launch intent wins over autoPlayFirst, and
                    // both are cleared so a later reconnection does not start playback again.
                    // Example: an AutoPlayTrack extra of 2 plays row 2 once; autoPlayFirst alone
                    // would play row 0.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored modes now that a service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that needs to know whether the service is live should test serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache service receives its file names before the first sync task runs, because
            // CacheSyncTask queries this service for every track.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeLoader("Audio533300_cache.dat");
            // Starting the sync here covers a playlist that was ready before the cache service
            // bound: refreshAdapter's earlier task found no cache service and skipped all work.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With the flag false the next onStart binds again.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each blinker tick; it does nothing until the time view has been found by
            // setCurrentTimeText.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so visibility alternates hidden, shown, hidden on
                // successive ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Update display of playback position on seek bar
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Each run reads the position from the service and re-posts itself one second later
            // (DateUtils.SECOND_IN_MILLIS, 1000 ms) only while the service is playing, so the loop
            // ends by itself on pause or stop and refreshPlaybackUi must start it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTimeMs = audioService.getCurrentPosition();
                    // -1 is the unknown-position value; the text falls back to "0:00" instead of
                    // formatting it, and SeekBar.setProgress clamps the -1 to the bar's minimum.
                    if (currentTimeMs != -1) {
                        seekBar.setProgress(currentTimeMs);
                        setCurrentTimeText(TimeFormat.format(currentTimeMs));
                    } else {
                        seekBar.setProgress(currentTimeMs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track, wrapped in the listening_to string: the title, then a
     * parenthesised list of album, artist and year that skips empty parts, then the URI when the
     * item is shareable. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". An
     * item without a title uses its URI alone, and a null item, or one with neither title nor URI,
     * passes an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String mediaInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean filledAlbum = ((album != null) && (album.length() > 0));
                boolean filledArtist = ((artist != null) && (artist.length() > 0));
                boolean filledYear = ((year != null) && (year.length() > 0));
                // Parentheses appear only when at least one part is present; parts join with ", "
                // in the fixed order album, artist, year.
                if (filledAlbum || filledArtist || filledYear) {
                    title += " (";
                    if (filledAlbum) {
                        title += album;
                        if (filledArtist) {
                            title += ", " + artist;
                        }
                        if (filledYear) {
                            title += ", " + year;
                        }
                    } else if (filledArtist) {
                        title += artist;
                        if (filledYear) {
                            title += ", " + year;
                        }
                    } else if (filledYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Add URL only for shareable tracks
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                mediaInfo = title;
            } else {
                // item does not have title
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    mediaInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, mediaInfo);
    }

    /**
     * Sets a track as ringtone (code 1), notification sound (2) or alarm sound (3) once the
     * storage write permission is held. The code and row are stored first because, when permission
     * is missing, the request ends later in onRequestPermissionsResult, which reads them back; the
     * code doubles as the permission request code for that reason.
     */
    private void setToneWithPermission(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the system allows a rationale, so the confirm dialog
            // explains first and only OK sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode (1, 2 or 3) becomes the request code,
                                // which onRequestPermissionsResult maps back to the tone type.
                                ActivityCompat.requestPermissions(Audio533300.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            // Cancel, the back key and any other button all drop the pending
                            // request, so a later result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending permission request
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Clear pending permission request
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending permission request
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationale, listener, canceller);
            } else {
                // No rationale needed: request directly, again keyed by the tone code.
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, pendingPermissionCode);
            }
            // The pending fields stay set here; onRequestPermissionsResult clears them after it
            // acts.
            return;
        }

        int ringtoneType = 0;
        // Permission is held, so the code maps to a RingtoneManager type and runs now. Codes other
        // than 1 to 3 do nothing but still clear the pending state below.
        switch (code) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtone(pendingTrackIndex, ringtoneType);
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(pendingTrackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtone(pendingTrackIndex, ringtoneType);
                break;
        }

        // Clear pending permission request
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file with expiryTimeMs as the
     * maximum accepted age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. Callers pass DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long expiryTimeMs) {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.action.LOAD", null,
                this, Audio533300_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME",
                "Audio533300_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryTimeMs);
        startService(intent);
    }

    /**
     * Shows the info dialog for a stream, or for an item whose metadata could not be read. The
     * task and pending item are cleared at once, and the dialog work is posted to handler so it
     * runs on the activity's thread whichever thread calls in. StreamInfo.empty() is compared by
     * reference, so only that shared instance or null counts as no stream data.
     */
    void showTrackInfo(final AudioItem playlistItem,
            final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Dismisses and discards the 'getting track info' progress dialog, so
                    // onCreateDialog builds a fresh one next time.
                    Audio533300.this.removeDialog(3);

                    String shoutcast = "";
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        trackInfoTitle = playlistItem.title;
                    } else {
                        String lineFeed = System.getProperty("line.separator");
                        String shoutcastDescription = streamInfo.getSongTitle();
                        // A non-empty current song title follows the item title after a blank
                        // line. Example: title "Radio" with song "Tune" gives "Radio", an empty
                        // line, then "Tune".
                        if (shoutcastDescription.length() > 0) {
                            trackInfoTitle = playlistItem.title + lineFeed + lineFeed +
                                    shoutcastDescription;
                        } else {
                            trackInfoTitle = playlistItem.title;
                        }

                        // Five lines: online or offline (any non-zero streamStatus counts as
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineFeed
                                + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineFeed
                                + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners)
                                + lineFeed
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners)
                                + lineFeed
                                + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);

                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = playlistItem.description;

                    // Remove track info loading dialog, and show Track Info
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio533300.this.showDialog(2);
                    isNewUrl(playlistItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with tintOn in SHUFFLE mode and tintOff in SEQUENTIAL; both colors
     * come from applyToolbarColors.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = tintOff;
                    break;
                case SHUFFLE:
                    tint = tintOn;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = tintOff;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, then the service's list, then the button, the
     * stored preference and an optional toast. Turning shuffle on reorders the activity's list,
     * and the service's list is reordered only when its order differs from that result, so a
     * service list that already has the new order keeps it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Save ShuffleMode to main playlist, to retain state
        // after reloading playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Update ShuffleMode in service playlist
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // Shuffle service playlist unless it has the same order
                    // as the main playlist
                    boolean needsShuffle = true;
                    if (playlist != null) {
                        needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                    }
                    if (needsShuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        // Update shuffle button tint
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant would make an old stored value throw.
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is persisted before this method
                // returns.
                prefsEdit.commit();
            }
        }
        // A null or empty message means a silent change, as the options-menu items request.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Chooses icon and tint from the repeat mode: OFF shows the plain repeat icon with tintOff,
     * ONE_TRACK the repeat-one icon with tintOn, ALL_TRACKS the plain icon with tintOn. An
     * unexpected value gets the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (repeatMode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = tintOff;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = tintOn;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    tint = tintOn;
                    break;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode in the same order as setShuffleMode: service first, then the
     * activity's list, button, stored "REPEAT_MODE" preference and optional toast. Reload handlers
     * in PlaylistManagerReceiver reapply the mode from preferences, not from the list field.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Save RepeatMode to main playlist, to retain state
        // after reloading playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update repeat button image,
        // highlight with tint if active.
        updateRepeatIndicator(repeatMode);

        // Save repeat mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by the back key or a touch outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceller)
        ;
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the Pause button while playing the current playlist,
     * otherwise the Play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only when the service is playing this activity's playlist; playback of
        // another list leaves the play button visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Looked up lazily because the buttons live in the inflated controls layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name through the cache service; false when the service is unbound or
     * the name is null or empty.
     */
    private boolean fileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL or for the one stream URL whose last lookup failed, so the info dialog
     * skips querying it again.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * Explains, then opens the system write-settings screen for this app with request code 50;
     * onActivityResult resumes the tone request with the stored code and row if the permission was
     * granted. Any other answer clears them.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belletix.musikrelaksasioffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear pending permission request
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // Clear pending permission request
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear pending permission request
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, canceller);
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when it plays the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The index matching below runs only when the service already holds a list.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the activity's old list, a service playing
                // an unrelated list keeps it and this method returns without handing over, while a
                // service holding a copy of the same list gets the new one with its current track
                // carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item at that index is still
                    // the service's current item; otherwise the current item is searched in the
                    // new list by item, then by URL. Example: service index 4, but its current
                    // item is now row 6 of the new list, so row 6 becomes current; an item found
                    // nowhere gives -1, and the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's player state, which savePlaylistState later
                // stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service has no playlist and when the matching above succeeds.
            // Resetting startPosition to 0 follows the same pattern as every other setPlaylist call
            // in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace its text instead of stacking
     * separate toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives tintOn for buttons and text and tintOff for the shuffle and repeat indicators from a
     * swatch color. White is replaced by the toolbar theme's primary text color when the theme
     * attribute resolves; onCreate passes -1, which equals Color.WHITE (0xFFFFFFFF), so it takes
     * that branch. Without a toolbar theme, a white request leaves tintOn at its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context ctx = ThemeUtils.getThemedContext(this, resId);
                color = ThemeUtils.getPrimaryTextColor(ctx);
                tintOn = color;
            }
        } else {
            tintOn = color;
        }
        // tintOff starts equal to tintOn and is replaced by the theme's tint variant of tintOn
        // when a toolbar theme exists.
        tintOff = tintOn;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context ctx = ThemeUtils.getThemedContext(this, resId);
            tintOff = ThemeUtils.getTintColor(ctx, tintOn);
        }

        // Play, pause, prev, next and the three text views get tintOn; only the two indicators get
        // tintOff, and the update*Indicator methods repaint them by mode later.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintOn);
        }

        TextView elapsed = findViewById(R.id.time_current);
        if (elapsed != null) {
            elapsed.setTextColor(tintOn);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(tintOn);
        }
    }

    /**
     * Checks external storage, the row, the track type and phone support, then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService; each failed check shows
     * a long toast and stops. Live streams are refused for every type, and TYPE_RINGTONE is
     * refused on devices without phone service.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem playlistItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                playlistItem = playlist.getItem(trackIndex);
            }
            if (playlistItem != null) {
                // Check if source is live stream
                if (playlistItem.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Run service to set the track as ringtone or notification sound.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_ITEM", playlistItem);
                intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                // Work continues in the service; its RINGTONE_SET or ERROR broadcast goes to
                // SetRingtoneReceiver.
                startService(intent);
            } else {
                Toast.makeText(this,
                        getString(R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.error_no_playlist),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup; without the view the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the current row, then tells the service to play it. The row's item is read
     * through the adapter, and a null item stops here after the playlist index has already moved;
     * a missing service stops here too. The whole playlist is handed over before the PLAY intent,
     * whose TRACK_INDEX extra names the row.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null)
                ? adapter.getItem(index)
                : null;
        if (currentItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // startPosition 0 and auto-advance off follow every setPlaylist call in this class.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // Play service is starting, bind it now
        // to show playing state, update seek bar
        // and 'now playing' text.
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                Audio533300.this, audioService.getClass());
        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", index);
        // startService keeps the service running apart from the binding, so playback continues
        // after onStop unbinds.
        startService(playIntent);

        // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and fill
        // it with the service's now-playing text.
        trackTitleView = null;

        // bindPending stops onStart from binding a second time before onServiceConnected arrives;
        // when already bound the UI refreshes directly.
        if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Lazy lookup; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Sets track title.
     *
     * @param status String to show
     */
    private void setTrackTitle(String status) {
        // statusText is kept even when the view is missing; onSaveInstanceState saves it, and
        // several checks compare it with the no_track string.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it. A
     * fresh descriptor list with the fixed key, automatic source, current modes and class name as
     * id goes to the manager's static setCurrentPlaylist before the EXPAND intent is sent. The
     * result comes back as a PLAYLIST_EXPANDED broadcast, or an ERROR carrying an expanding
     * status.
     */
    private void expandPlaylist() {
        // Ask playlist manager to expand the playlist.
        Intent intent = new Intent(
                "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio533300_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio533300/playlist_974206_495624_533300";
        builder.source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = getShuffleMode();
        RepeatMode repeatMode = getRepeatMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        // Use current activity class name as unique playlist id
        builder.playlistId = getClass().getName();

        Playlist listToExpand = builder.build();
        Audio533300_PlaylistManager.setCurrentPlaylist(listToExpand);

        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533300_track_files);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533300_track_titles);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533300_track_descriptions);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533300_track_types);

        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME",
                "Audio533300_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Replace current playlist with updated playlist, when
        // PlaylistManager broadcasts PLAYLIST_EXPANDED event.
        startService(intent);
        // Starts or defers the refresh spinner; stopRefreshAnimation ends it on either broadcast.
        updateRefreshItem();
    }

    /**
     * Rebinds the list view to the current playlist, then handles pending auto-play. The cache
     * sync restarts first so row states are recomputed for the new list; the adapter is created
     * once and afterwards only handed the new list.
     */
    void refreshAdapter() {
        startCacheTask();
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    Audio533300.this, this, this, playlist,
                    R.layout.audio_list_row_audio533300)
            );
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The activity-private preferences file holds the scroll row written by savePlaylistState,
        // separate from the named file that holds the modes.
        if (prefs != null) {
            String LIST_INDEX = "listIndex";
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Now we can play track that's selected in the list view
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list;
                // a service that is playing, or paused on this list, is left alone. Example:
                // paused on this list with AutoPlayTrack 3 does not restart, yet the request is
                // cleared either way.
                boolean startNow = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist);
                if (startNow) {
                    playTrackAt(trackIndex);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startNow = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist);
                if (startNow) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Opens a named preferences file, unlike getPreferences which is tied to this activity class;
     * the shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPrefs() {
        String activityName = "com.belletix.musikrelaksasioffline" + "." + "AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(activityName, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; RepeatMode.valueOf throws on a stored name that is
     * not a constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        // Get from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()
            );
            repeatMode = RepeatMode.valueOf(stringValue);
        }

        if (repeatMode == null) {
            // Get repeat mode from playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            // If didn't get mode from playlist, get from service
            else {
                repeatMode = (audioService != null)
                        ? audioService.getRepeatMode()
                        : RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default, under the same valueOf rule.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        // Get from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = ShuffleMode.valueOf(stringValue);
        }

        if (shuffleMode == null) {
            // Get shuffle mode from playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            // If didn't get mode from playlist, get from service
            else {
                shuffleMode = (audioService != null)
                        ? audioService.getShuffleMode()
                        : ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the list's player state name and its 0-based current
     * index in the activity-private preferences; refreshAdapter reads the row back to restore the
     * scroll. RecyclerView.NO_POSITION (-1), returned when no row is fully visible, is stored as
     * 0.
     */
    private void savePlaylistState() {
        // Save index of top visible item in list view.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String LIST_INDEX = "listIndex";
                    prefsEditor.putInt(LIST_INDEX, position);

                    if (playlist != null) {
                        String PLAYER_STATE = "playerState";
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());

                        String CURRENT_TRACK = "currentTrack";
                        int currentTrack = playlist.getCurrentIndex(); // 0-based
                        prefsEditor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists and holds the same playlist as this activity; it gates the
     * controls, the seek bar, the prev and next buttons and every AudioService broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingCurrentPlaylist;
    }

    /**
     * The write-settings permission exists from API 23 (M); older releases treat it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts as having phone service when no TelephonyManager is returned or the phone type is not
     * PHONE_TYPE_NONE; without it the ringtone item is hidden and setRingtone refuses the ringtone
     * type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasPhoneService;
    }

    /**
     * When the refresh item does not exist yet, progressRunning records the request so
     * onCreateOptionsMenu starts the spinner later; when it exists, its action view expands now
     * and the flag stays false.
     */
    private void updateRefreshItem() {
        progressRunning = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if shown and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Brings the controls in line with the service. Without a service playing this list, the bar
     * is disabled and zeroed, both times read "0:00", the title shows no_track and the rows are
     * redrawn. Otherwise the bar is enabled and, once the track is prepared, takes the duration as
     * its maximum and the current position as its progress.
     */
    private void refreshPlaybackUi() {

        // Re-found on every call because onStop clears the field; a layout without the bar skips
        // all updates.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Current track changed, update list view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when none has been shown or it still reads no_track, so
            // an error message or existing now-playing text stays.
            if ((trackTitleView == null) || (statusText == null)
                    || (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            String elapsedText = "0:00";
            // getCurrentPosition() returns -1 when the position is unknown. That value must not reach the
            // seek bar or TimeFormat, so the bar goes to 0 and the time reads "0:00".
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                elapsedText = TimeFormat.format(currentPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(elapsedText);

            // Same -1 rule for the duration: "0:00" instead of a formatted negative value.
            int duration = audioService.getDuration(); // -1 if unknown
            String durationText = "0:00";
            if (duration != -1) {
                durationText = TimeFormat.format(duration);
            }
            setTotalTimeText(durationText);

            // Starts the one-second updater, which keeps itself going while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is set on each call because the bar may be a freshly found view.
        seekBar.setOnSeekBarChangeListener(seekChangeListener);
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private SeekBar.OnSeekBarChangeListener seekChangeListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromUser) {
                    // Only user drags act; progress is in milliseconds, matching the maximum set
                    // from getDuration. The seek is sent only when this list is playing, but the
                    // time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
    };

    /**
     * Save current playlist.
     */
    private void savePlaylist() {
        // Asks the playlist manager to write the current list to its JSON file; the list itself
        // travels through the static setter, which is set before the intent is sent.
        Intent saveIntent = new Intent(
                "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.action.SAVE", null, this,
                Audio533300_PlaylistManager.class);
        saveIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME",
                "Audio533300_playlist.json");
        Audio533300_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    void stopBlink() {
        // Stops the blink and forces the time visible, so a blink stopped in its hidden phase does
        // not leave the time hidden; nothing happens before the time view has been found.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when an item is clicked
     */
    @Override
    public final void onItemClick(int position) {

        // Check that the position is valid
        if (position < 0) {
            return;
        }
        // Plays the tapped row through playTrackAt, which binds the service if needed.
        playTrackAt(position);
        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Called when creating a context menu for an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row's menu with the row position as every item's id and the group id as the
        // action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share;
        // onContextItemSelected decodes both. An invalid position or a missing playlist gives no
        // items.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item, whose title also heads the
            // menu.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            String header = getString(R.string.audio_context_menu_title);
            menu.setHeaderTitle(header);
        }

        // Ringtone also needs phone service, matching the check in setRingtone.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            String title = getString(R.string.audio_context_menu_ringtone);
            menu.add(1, position, 0, title);
        }
        if (notificationMenuEnabled) {
            String title = getString(R.string.audio_context_menu_notification_sound);
            menu.add(2, position, 0, title);
        }
        if (alarmMenuEnabled) {
            String title = getString(R.string.audio_context_menu_alarm_sound);
            menu.add(3, position, 0, title);
        }
        if (shareMenuEnabled) {
            String title = getString(R.string.audio_context_menu_share);
            menu.add(4, position, 0, title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533300_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. With that permission now granted, the stored tone
        // request continues, which may still ask for the storage permission; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    // Set ringtone, now that we have permission
                    setToneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                // Clear pending permission request
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Always passed on, so other request codes reach the parent class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play hands the activity's whole list to the service and starts its current row, sending
        // row 0 as TRACK_INDEX when there is no playlist.
        if (id == R.id.play) {
            // Play button
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio533300.this, audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            // Pause button
            if (audioService == null) return;
            // Pause and stop go out as startService intents built from the service's own action
            // names.
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    Audio533300.this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            // Stop button
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio533300.this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // Previous button
            if (isPlayingCurrentPlaylist()) {
                // Prev and next drive the service only when it plays this list; otherwise they
                // just move this list's current index and redraw the rows, without starting
                // playback.
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio533300.this, audioService.getClass());
                startService(intent);
            } else {
                // Move to previous track in playlist, updating adapter
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
        } else if (id == R.id.next) {
            // Next button
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio533300.this, audioService.getClass());
                startService(intent);
            } else {
                // Move to next track in playlist, updating adapter
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, reading the current one from
            // preferences.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            RepeatMode repeatMode = getRepeatMode();
            String message;
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean success = false;
        AudioItem playlistItem = null;

        // The item id is the row index set by onCreateItemContextMenu; an id of -1 goes to the
        // parent class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent startIntent = null;
        switch (groupId) {
            // Remembering the item and showing progress dialog 3 makes onPrepareDialog start the
            // metadata lookup.
            case 6:
                // Track info
                if (playlist != null) {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            // Tone actions first need the write-settings permission, asked through the settings
            // screen, then the storage permission inside setToneWithPermission; both steps carry
            // the same code and row.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share builds text with describeTrack and sends it as plain text with
                // ACTION_SEND.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String mediaInfo = describeTrack(item);
                            if (mediaInfo.length() == 0) {
                                mediaInfo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            String MIME_TYPE_TEXT = "text/plain";
                            intent.setType(MIME_TYPE_TEXT);
                            intent.putExtra(Intent.EXTRA_TEXT, mediaInfo);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download then play: refused for a missing or non-downloadable item and for live
            // streams. The PLAY intent names the row, player type, playlist id, manager prefix and
            // title, and carries a PendingIntent that starts the manager's playlist load; the PLAY
            // intent is itself wrapped in a PendingIntent handed to the cache service with
            // autoplay requested.
            case 11:
                // Download the track, then play it
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if (downloadItem == null) {
                    break;
                }
                if (!downloadItem.isDownloadable()
                        || downloadItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets a new IdGenerator request code, since PendingIntents
                // with equal intents and the same request code would be shared.
                int requestCode = IdGenerator.next();
                Playlist playlistForIntent = playlist;
                String title = downloadItem.title;
                Intent playIntent = new Intent("com.belletix.musikrelaksasioffline.audio.action.PLAY", null,
                        this, AudioService.class);

                playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                if (playlistForIntent != null) {
                    String playlistId = playlistForIntent.id;
                    playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_ID", playlistId);
                }

                playIntent.putExtra(
                        "com.belletix.musikrelaksasioffline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio533300_PlaylistManager.getPrefix()
                );

                if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra(
                            "com.belletix.musikrelaksasioffline.extra.TITLE", title);
                }

                Intent loadIntent = Audio533300_PlaylistManager.createLoadIntent(
                        this,
                        "Audio533300_playlist.json");
                playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playPendingIntent
                        = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (playPendingIntent != null) {
                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent with AUTOPLAY true.
                    if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.uri,
                                false, true, playPendingIntent);
                    } else {
                        Context appContext = getApplicationContext();
                        Intent intent = new Intent(
                                "com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null,
                                appContext,
                                AudioCacheService.class);
                        intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI",
                                downloadItem.uri);
                        intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", true);
                        intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(intent);
                    }
                    // success is set only here and in cases 14 and 15.
                    success = true;
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Queue only: the same item checks apply, and the intent path sends AUTOPLAY false.
            case 12:
                // Add track to download queue
                if (playlist == null) {
                    break;
                }
                playlistItem = playlist.getItem(trackIndex);
                if (playlistItem == null) {
                    break;
                }
                if (!playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(playlistItem.uri);
                } else {
                    Context appContext = getApplicationContext();
                    Intent intent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null,
                            appContext, AudioCacheService.class);
                    intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", playlistItem.uri);
                    intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancelling needs the bound cache service; there is no intent path.
            case 13:
                if (playlist != null && (audioCacheService != null)) {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                success = true;
                break;
            // Pause and stop from a row act only on the row the service is currently playing from
            // this list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 18:
                // Reset playback progress
                if ((audioService != null) && (playlist != null)) {
                    // For the playing row the service seeks to 0, and with a bound cache service
                    // the stored progress for the row's URI is also set to 0; for any other row
                    // only the stored progress is reset, which needs the cache service. Rows are
                    // redrawn only if something was reset.
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // Deletes directly when bound, otherwise through a DELETE intent to the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(playlistItem.uri);
                        } else {
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent(
                                    "com.belletix.musikrelaksasioffline.AudioCache.action.DELETE", null,
                                    appContext, AudioCacheService.class);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Analytics names are computed only for actions that started playback or a download.
        if (success) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group reports the item as consumed, even when a check stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in order: controls are inflated and wired, then the list view, saved state,
        // the launch intent, and finally the playlist source.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533300_activity_title);

        // The controls come from a ViewStub; View.NO_ID as inflated id leaves the inflated root
        // with the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used here without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState under the same keys. A saved pending
        // item counts as restoring the info dialog, like a saved visible one.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown right away; refreshPlaybackUi replaces it later only if it reads
            // no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once both the list and the service are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is not already loading this list, a source is chosen: an expandable list
        // loads from its saved file, a fixed list is built here from the resource arrays.
        if (!Audio533300_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533300_track_types,
                    R.array.Audio533300_track_files);
            if (playlistExpandable) {
                // The refresh action is shown only for expandable lists.
                needRefreshAction = true;
                // Reload if older than one day, unless restoring the track info dialog
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed list: built synchronously with the stored modes and the class name as id,
                // then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio533300/playlist_974206_495624_533300";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio533300_track_files,
                        R.array.Audio533300_track_titles,
                        R.array.Audio533300_track_descriptions,
                        R.array.Audio533300_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so no new request is sent and the result arrives through
            // PlaylistManagerReceiver. Flags are recomputed only on a fresh start, since saved
            // state already carries them, and the spinner is requested while the manager is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533300_track_types, R.array.Audio533300_track_files);
            }
            if (Audio533300_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 equals Color.WHITE, so this first pass uses the toolbar theme's text color; a later
        // swatch repaints through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the indeterminate 'getting track info'
        // progress; each is created here and filled or started in onPrepareDialog.
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways out of the dialog clear showingTrackInfo, which
                                // onPrepareDialog and onSaveInstanceState check.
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds a new one; with no task running, nothing is done.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio533300.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays on the action bar when visible. The refresh item is kept only for expandable
        // lists, and its reference is what updateRefreshItem and stopRefreshAnimation use.
        if (!shareMenuVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (progressRunning) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the parent class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the parent's delayed load, a banner is also loaded into the content layout.
        super.onDelayedAdLoad();

        // Load ad in content layout
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and the blinker before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null)
            blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // goto_current_track only shows the no_current_track toast.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(Audio533300.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then starts an expansion and its spinner.
                consumed = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat items act and count as consumed only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share: {
                // Menu share prefers the service's now-playing text when its track is prepared,
                // adding the current item's URI if shareable; otherwise it describes this list's
                // current row. An empty result falls back to the app name inside listening_to.
                consumed = true;
                String mediaInfo = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    // Get descriptive text for share intent
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        String notPlaying = getString(R.string.no_track);
                        if (!trackTitle.equals(notPlaying)) {
                            mediaInfo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl()) {
                        if (mediaInfo.length() > 0) {
                            mediaInfo += " ";
                        }
                        mediaInfo += currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    mediaInfo = describeTrack(currentItem);
                }

                if (mediaInfo.length() == 0) {
                    mediaInfo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                String MIME_TYPE_TEXT = "text/plain";
                intent.setType(MIME_TYPE_TEXT);
                intent.putExtra(Intent.EXTRA_TEXT, mediaInfo);

                startActivity(intent);
                break;
            }
            // Shuffle items leave consumed false, so after the mode changes the event also goes to
            // the parent class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null,
                            Audio533300.this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            default:
                break;
        }
        // Returns true when handled here, otherwise whatever the parent returns.
        if (consumed) {
            return true;
        }

        // Return false if did nothing
        if (!super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Runs each time the screen leaves the foreground, so the scroll row and player state are
        // persisted before the activity may be stopped.
        super.onPause();

        // Save position in list
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the lookup that will
        // later fill them.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider line and text only when its text is non-empty, and is hidden
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out its content;
                            // trackInfoScrollY is 0 for new info or the value saved before
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader by item type: live streams use HttpMetadataLoader, assets
            // AssetInfoTask, anything else CacheMetadataLoader. The running task is kept in
            // infoTask so cancelling the progress dialog can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live URL equal to lastBadUrl skips the network query and shows the info
                    // without stream details.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onTrackLoaded(StreamInfo streamInfo) {
                                // Any stream result, empty info included, goes through
                                // showTrackInfo.
                                showTrackInfo(item, streamInfo);
                            }

                            // A stream that cannot be reached or gives no data is not asked again.
                            @Override
                            public void onError(String url, int code) {
                                if ((code == ERROR_CANNOT_CONNECT) || (code == ERROR_NO_DATA))
                                    lastBadUrl = url;
                            }
                        };
                        HttpMetadataLoader streamTask = new HttpMetadataLoader(streamListener);
                        infoTask = streamTask;
                        // The stream URL is the only argument.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Known-bad URL: the dialog shows the item's own info at once.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(String title, String album, String artist, String year) {
                        // File metadata path: removes the progress dialog, prefers a non-empty
                        // loaded title over the item's, and takes album, artist and year as
                        // loaded.
                        Audio533300.this.removeDialog(3);
                        infoTask = null;
                        pendingItem = null;
                        trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Audio533300.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty folder is joined with the URI: folder "music" and URI
                        // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3" as
                        // given.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets an info dialog built from the
                        // item alone, posted like the other paths.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read through the cache loader
                // by URI.
                CacheMetadataLoader urlTask = new CacheMetadataLoader(metadataListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to load, so the progress dialog is removed on
            // a later pass of the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio533300.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Update menu items just before the Options menu is opened
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set initial check state for Shuffle Mode menu items
        MenuItem shuffleModeMI = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item for the stored shuffle mode: SEQUENTIAL checks shuffle_mode_off,
        // anything else shuffle_mode_on.
        if (shuffleModeMI != null) {
            SubMenu menuShuffleModes = shuffleModeMI.getSubMenu();
            if (menuShuffleModes != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = menuShuffleModes.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set initial check state for Repeat Mode menu items
        MenuItem repeatModeMI = menu.findItem(R.id.repeat_mode);
        if (repeatModeMI != null) {
            SubMenu menuRepeatModes = repeatModeMI.getSubMenu();
            if (menuRepeatModes != null) {
                // The repeat submenu checks the item for the stored repeat mode, with
                // repeat_mode_off as the starting choice.
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = menuRepeatModes.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the tone codes used by setToneWithPermission; a grant in the
        // first result runs setRingtone for the stored row. A denial does nothing, and the pending
        // request is cleared in every case, including codes passed to the parent.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending permission request
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: ads are reset, and the manager's saved status decides
        // whether to expand again (EXPANDED) or to reload the file if it is older than a day
        // (SAVED). Any other status does nothing here.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio533300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload playlist if older than one day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Handled in onCreate instead of here
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate. TrackInfoScrollY is written only while the info
        // dialog is showing, and onCreate falls back to 0 without it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The last failing stream URL survives recreation, so a restored activity still skips
        // querying it.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred spinner request and the refresh flags are saved so onCreate can restore
        // them instead of recomputing.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Set player status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player service.
        if (!serviceBound && !bindPending) {
            // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed;
            // bindPending blocks a second bind until onStop resets both flags.
            bindPending = true;

            Intent startIntent = new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null,
                    Audio533300.this, AudioService.class);

            startIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
            // Calls onServiceConnected(), updates seek
            // bar and 'now playing' text
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start while unbound; its connection callback starts
        // the cache sync.
        if (!cacheServiceBound)
            bindService(new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are local broadcasts registered once per start and unregistered in onStop; the
        // null checks keep a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            // Five playback broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service plays this list.
            IntentFilter filter = new IntentFilter("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.musikrelaksasioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes with whatever service is already known; a fresh bind refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio533300_PlaylistManager.isSavingOrExpanding(Audio533300.this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the services are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is included because bindService was already called even if
        // onServiceConnected has not run yet; unbinding releases that pending connection.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so a restarted activity looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
        // Color music player controls
        if (lightVibrantColor != -1) {
            // -1 means no light swatch, and the controls bar keeps its background in that case.
            toolbarColor = lightVibrantColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        // Colored Play, Shuffle, etc. icons
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Observes playlist manager messages and updates the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers: a loaded or expanded list replaces the activity's
            // list, a failed load triggers an expansion, a save needs nothing, and an error stops
            // the spinner only for expansion failures.
            String action = intent.getAction();
            if ("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced: true when a service exists and either has
                // no list or holds the outgoing one, so the new list should also go to it.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences and override those saved with the list, so the
                // user's last choice holds after a reload.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Use playlist that was just loaded by the playlist manager
                Playlist savedPlaylist = Audio533300_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sequence is: hand over to the service, rebind the adapter, redraw the
                    // indicators, write the list back through the manager, then refresh the
                    // controls.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        // A service that held the old list or none takes the new one outright.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Resume blinking if state is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load except the write-back and the blink restart; the expand
                // request already asked the manager to save.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Use playlist that was just expanded by the playlist manager
                Playlist expandedPlaylist = Audio533300_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded list was returned.
                stopRefreshAnimation();
            } else if ("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name it does not recognise, so the manager must
                    // send one of the PlaylistStatus constant names. Only an expansion error or a
                    // cancelled expansion needs UI work: it stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives audio cache service messages
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Observes messages from AudioService and updates user interface.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts from AudioService instance that is
            // playing a different playlist than our current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.STATE");
                intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; valueOf throws on a missing or unknown name.
                PlayerState newState = PlayerState.valueOf(stateString);
                switch (newState) {
                    // Preparing: a new track, so the title comes from the service, pause shows,
                    // the blink stops and the bar resets.
                    case Preparing:
                        // Track changed, show title text.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: reset the bar and time, show play, and blank the title unless it
                    // already reads no_track.
                    case Stopped:
                        // Show play button.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(
                                    getString(R.string.no_track))) {
                                // Hide previous track title.
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing: a full refresh reads the duration and restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused: play shows and the elapsed time blinks until stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row's marker matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Show seek position
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show 'now playing' text
                String nowPlaying = intent.getStringExtra(
                        "com.belletix.musikrelaksasioffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped and a title other than no_track is shown, matching the Stopped handling.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == PlayerState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    // Clear the title while stopped.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.belletix.musikrelaksasioffline.broadcast.ERROR".equals(action)) {
                // Error text replaces the title until the next now-playing update.
                String msg = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * One sync task runs at a time: the previous one is cancelled, and a new instance is created
     * because an AsyncTask can execute only once.
     */
    private void startCacheTask() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads everything through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background task to validate cache status, mark deleted files as not downloaded,
     * and enqueue background downloads.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheTask before execute.
         */
        Audio533300 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns Boolean true when any cache state changed,
            // which onPostExecute uses to redraw. Nothing happens without both a playlist and a
            // bound cache service.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Cache settings are read once per run.
                boolean cacheLocallyEnabled = CacheSettings.isCacheEnabled();

                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a player service the task also syncs playback states; without one it only
                // reconciles files.
                if (activity.audioService != null) {

                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() stands in for the current
                    // track, so currentTrack is false for every row and no row here is marked as
                    // playing.
                    AudioItem track = playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Every row is checked, and a cancelled task stops between rows.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled()) break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean currentTrack = playlistItem.matches(track);

                            // Rows the cache service does not know skip the file checks.
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(url);
                                // A row flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (status.cached) {
                                    if (!cacheLocallyEnabled
                                            || !activity.fileExists(status.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (status.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row without the cached flag gets the flag back
                                    // when caching is on and the file exists, and otherwise
                                    // returns to NONE; both count as a change.
                                    if (cacheLocallyEnabled
                                            && activity.fileExists(status.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = status.state;
                                // Queued rows go to the download queue while auto-download is on,
                                // unless they are not downloadable or are live streams.
                                if (autoDownloadEnabled && (state == CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                        }
                                    }
                                } else if ((state == CacheState.PLAYING)
                                        || (state == CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    if (!playingPlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Example: row 2 current and streaming
                            // sets row 2 to STREAMING and marks the run as changed.
                            if (playingPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only the cached-flag and DOWNLOADED checks run, with the
                    // same rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled()) break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(url);
                                if (status.cached) {
                                    if (!cacheLocallyEnabled
                                            || !activity.fileExists(status.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (status.state == CacheState.DOWNLOADED) {
                                    if (cacheLocallyEnabled
                                            && activity.fileExists(status.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Runs on the main thread; a cancelled task or an unchanged run leaves the list as is,
            // otherwise every row is redrawn.
            Boolean result = (Boolean) resultObject;
            if (!isCancelled()) {
                if (result.booleanValue() && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
