/*
 * Shows a list of audio tracks built from resource arrays, with transport buttons, a seek bar and
 * per-track context actions for system sounds, sharing, track info and cache downloads. onStart
 * binds the playback and cache services and registers three local broadcast receivers, and onStop
 * undoes all of it. The playlist either comes straight from the resource arrays or from the
 * playlist manager service, whose LOADED or EXPANDED broadcast swaps it in and calls refreshList.
 * Taps hand the playlist to the playback service through start intents, and its state broadcasts
 * drive the seek bar, title and buttons, while shuffle and repeat modes persist in shared
 * preferences.
 */
package com.belletix.musikrelaksasioffline;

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
 * The activity is its own listener for the control buttons, for row taps and for row context menus
 * from AudioListAdapter, so one onClick and one onContextItemSelected dispatch every user action
 * by view id or menu group id.
 */
public class Audio533293 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * switch on them, and any other id falls through to the superclass.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    // =========================================================================
    // Required overrides
    // =========================================================================

    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static ParentChecker declared further down, shared by every
        // instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as parents come from a string array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533293_activity_title);
    }

    // =========================================================================
    // Color mods
    // =========================================================================

    private int toolbarColor;
    /**
     * Starting accent and tint colors. They stay in effect only until applyToolbarColors runs, and
     * with -1 that call replaces the accent only when the toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * A swatch value of -1 means no color was extracted. In that case the music controls keep
     * their background, and the dark value is still passed on so applyToolbarColors can fall back
     * to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {

        // Update the toolbar color when the toolbar swatch is ready
        if (primaryColor != -1) {
            // Kept in a field so the music controls background can be set from it; the controls
            // are inflated from a ViewStub in onCreate, so the lookup below may find nothing.
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(primaryDarkColor);
    }

    /**
     * Accent color goes to play, pause, previous and next, and to the title and both time texts;
     * tint color goes only to the shuffle and repeat indicators. Every view lookup is null-checked
     * because the layout may lack any of them.
     */
    private void applyToolbarColors(int primaryDarkColor) {

        // Without an explicit color, derive one from the toolbar theme
        if (primaryDarkColor == -1) {
            // With -1, the accent becomes the primary text color of the toolbar theme; when the
            // theme attribute resolves to 0 the previous accent is kept unchanged.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else
            accentColor = primaryDarkColor;

        // Always start from scratch for tint color
        tintColor = accentColor;

        // Derive the tint from the toolbar theme, if there is one
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The tint is computed from the accent through the themed context. Without a toolbar theme
        // the tint simply equals the accent, so both indicators look like the other buttons.
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Accent button colors
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Song text view colors
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(accentColor);

        // Transport indicator colors
        ImageView prevIndicator = findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIndicator = findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Tinted button colors
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Audio service
    ////////////////////////////////////////////////////////////////////////////

    int stationId = -1;

    // Permissions infrastructure
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 name the target sound type and are reused as runtime permission request
     * codes, so onRequestPermissionsResult can tell from the code alone which sound to set. 50
     * identifies the return from the system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Which sound type and track index wait on a permission dialog or system screen. -1 in either
     * means nothing is pending; every outcome path, grant, refusal or cancel, resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from podcast preferences in every onStart; nothing else in this class uses the value.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The list shown in the RecyclerView. It is null until built from resources or delivered by
     * the playlist manager, and may later be replaced by the service's copy of the same playlist.
     */
    private Playlist playlist;

    /**
     * One Toast is created lazily and reused by showToast so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart checks both so it never binds twice while a connection is
     * still being set up.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every method checks it
     * for null because broadcasts and taps can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Switches that decide which context menu entries exist and whether their handlers act; they
     * are always true in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar progressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink
     * while playback is paused. It starts on the Paused state and stopBlinking ends it and leaves
     * the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so the loop ends by itself on pause or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the time
                    // text shows 0:00 instead of a formatted value.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Cleared when the cache service disconnects; nothing else in this class assigns it.
     */
    private CacheSyncHandle cacheRequest;
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;
    /**
     * At most one refresh task runs at a time: startCacheTask cancels the old one before starting
     * a new one, and onStop cancels the current one.
     */
    private CacheRefreshTask cacheTask;

    /**
     * All three receivers are registered through this local manager, so they only hear broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource track types require the playlist manager to expand the list. It is
     * kept across recreation and decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * The text last given to setTrackTitle. refreshPlayerUi only overwrites the title while this
     * is null or the no-track text, and it is saved in the instance state.
     */
    private String statusText;


    // =========================================================================
    // Service connections
    // =========================================================================

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service instance from the binder, refreshes the player views, and then
        // reconciles playlists: an empty service list receives ours, and a service already holding
        // the same playlist lends its copy so the list shows its current index and state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference rather than the service itself, so the result can be
            // null; the checks below guard against that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // If the service is paused on this very playlist, the time starts blinking right away
            // so a reopened screen matches the paused state.
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // With an empty service list, ours is installed without autoplay and with a start
            // position of 0, so connecting alone never starts sound.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service holds the same playlist, use the service copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this the activity and service share one Playlist object, so index
                        // changes made by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent takes precedence over a pending
                // refresh; both are cleared so each request plays at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are read back from preferences, which hold the last mode the user picked,
            // not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is connected it is pointed at its data files and a merge loader is
     * started, and then the cache refresh task runs, because that task does nothing while
     * cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeLoader("Audio533293_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Any outstanding cache request handle is dropped with the connection, so it is never
            // used against a service that is gone.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };


    /**
     * Set false in onCreate. When true, a connected service that holds this playlist, or a stopped
     * one, starts from track 0; refreshList and onServiceConnected clear it.
     */
    private boolean pendingRefresh;

    /**
     * Track index from the AutoPlayTrack extra of the launching intent; -1 means no automatic
     * playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; no other code in this class reads it.
     */
    private int displayRotation = -1;
    ////////////////////////////////////////////////////////////////////////////

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {

        // Asks the playlist manager to load the saved JSON playlist, allowing a copy up to
        // maxAgeMillis old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the second one makes PlaylistManagerReceiver call expandPlaylist.
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.LOAD", null, this, Audio533293_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533293_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // =========================================================================
    // Service logic
    // =========================================================================

    private void refreshPlayerUi() {

        // Looked up again on each call because onStop sets the field to null; without a seek bar
        // in the layout nothing else here is updated.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        // Initialize progress bar using current service info
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            // The service is absent or busy with another list, so every control is reset to the
            // no-track state and the list is redrawn to drop any playing marker.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Cancel blink timer and make current time visible
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        // The seek bar range equals the service duration, so progress values, seekTo arguments and
        // TimeFormat all use the same units.
        progressBar.setEnabled(true);
        if (audioService.isPrepared()) {
            progressBar.setMax(audioService.getDuration());
            // Refresh the title when none is shown yet
            boolean updateTrackTitle = (titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track));
            // The title is refreshed only when none is showing. playTrackAt sets titleView to null
            // just before calling this method, which forces the refresh for a new track.
            if (updateTrackTitle)
                setTrackTitle(audioService.getNowPlayingText());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                progressBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
                progressBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
            // Starts the once-a-second progress loop; the loop stops by itself once the service is
            // no longer playing.
            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        } else
            progressBar.setProgress(0);
        // The listener is installed again on each refresh. A drag seeks the service only when it
        // plays this list, but the time text follows the thumb in every case so the user sees the
        // chosen position.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by setProgress in code carry fromUser false and are ignored here,
                // so the service is not told to seek while the bar is only following playback.
                if (fromUser && (audioService != null)) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Builds an empty playlist carrying the key, the current modes and this class name as id,
     * registers it with the manager, and sends the resource array ids so the manager fills it in
     * and saves it afterwards. PLAYLIST_EXPANDED or an expand error then ends the refresh spinner
     * started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533293_PlaylistManager.class);

        // Populate a new playlist and put it in the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key is used in onCreate for the resource-built list, so isSamePlaylist can
        // match an expanded list against a list from either path.
        builder.key = "Audio533293/playlist_974206_495624_533293";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio533293_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533293_track_files);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533293_track_titles);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533293_track_descriptions);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533293_track_types);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533293_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Restarts the cache status task, creates the adapter on first use or hands it the new
     * playlist, scrolls to the saved row, and then starts any pending autoplay. Returns early
     * without a RecyclerView, but only after the cache task has started.
     */
    void refreshList() {
        startCacheTask();
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533293);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Try to scroll to last position in list
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        // The row index comes from savePlaylistState, which onPause calls, so returning to the
        // screen shows the same part of the list.
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Immediately set the current track and start playing, if requested, unless paused
        if ((playlist != null) && (audioService != null)) {
            // Unlike onServiceConnected, here the autoplay request is consumed even when the
            // service state prevents playback, so it never fires later.
            if (autoPlayTrack >= 0) {
                // A paused service that already holds this playlist is not restarted, and only a
                // stopped service or one paused on another list gets the requested track.
                boolean serviceHoldsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHoldsPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean serviceHoldsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHoldsPlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached only with both playlist and service present; otherwise pendingRefresh stays
            // set so onServiceConnected can act on it once the service connects.
            pendingRefresh = false;
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches the
     * instance state and the comparisons in refreshPlayerUi.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, which stores the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belletix.musikrelaksasioffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, with SEQUENTIAL as the default when nothing is stored. Enum valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode: the stored REPEAT_MODE name, OFF when nothing is stored, and
     * the playlist, service and OFF fallbacks only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. Nothing is saved without a layout manager, and commit writes
     * synchronously, which matters because onPause may be the last callback before the process
     * ends.
     */
    private void savePlaylistState() {

        // Save playlist state in preferences
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, for example an empty list, so 0 is
            // stored instead.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped; every play-state decision in this class starts from this check.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the playlist cursor, checks the adapter can supply the item, gives the playlist to the
     * service and sends a play intent carrying the index. The cursor moves even when the item
     * lookup fails, and without a service nothing is played.
     */
    private void playTrackAt(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Make sure we have a valid item
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // recyclerView is used without a null check here, so this method relies on onCreate having
        // found the list view.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null)
            return;
        // Start service to play this item
        if (audioService != null) {
            // The service always receives this activity's playlist object before the play intent,
            // so the index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action string comes from the service instance, so the same code works for
            // whichever player class the service reports.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerUi treat the title as missing and load
            // the new now-playing text.
            titleView = null;
            // Bind the service to receive callbacks for this item
            if (!serviceBound) {
                // Binding with the play intent attaches callbacks to the service just started;
                // while bound, refreshing the views is enough.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. The pause button appears only when the
     * service is playing and plays this list, so a service playing another list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until both the timer and the time view exist; otherwise it stops the timer and
     * leaves the time visible, whichever blink phase it was in.
     */
    void stopBlinking() {

        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // =========================================================================
    // Shuffle and repeat
    // =========================================================================

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // SEQUENTIAL and any unknown mode show the shuffle icon in the tint color; SHUFFLE keeps
        // the current drawable and uses the accent color, so an active mode stands out from the
        // idle one.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = tintColor;
                    break;
                case SHUFFLE:
                    indicatorColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = tintColor;
                    break;
            }
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor = 0;
            // OFF and unknown modes show the plain repeat icon in the tint color; ONE_TRACK shows
            // the repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicatorColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = tintColor;
                    break;
            }
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and playlist, redraws the indicator and stores the mode
     * name, so the next getRepeatMode returns it. A null or empty message skips the toast, which
     * is how the menu path sets modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            // Reuse a single toast so a new message replaces the previous one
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
     * One listener handles both buttons and tells them apart by the which argument; cancel by back
     * button or outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the sound type and track, then asks the user to open the system write-settings
     * screen for this package. The result returns to onActivityResult with code 50; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequestType, int trackIndex) {

        pendingPermissionType = permissionRequestType;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the per-app toggle
                        // for modifying system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.belletix.musikrelaksasioffline");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen closes, the permission is checked again. If granted and a
        // request is pending, flow continues with setRingtoneWithPermission, which still checks
        // storage permission; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the sound type code from setRingtoneWithPermission. On grant the stored
     * track is set as that sound; on denial nothing happens. Pending values are reset in every
     * case, so a later result cannot reuse them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                // An empty results array means the request was interrupted, and it is treated like
                // a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One checker shared by every instance; isParentReachable passes it this activity and a key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Root of the track info layout, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and restored from the instance
     * state. showTrackInfo always sets artist, album and year to empty text, so those sections
     * stay hidden for its results.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved so a recreated
     * activity can redraw the dialog contents and chooses a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched; null when no lookup runs. It is saved as a
     * Parcelable so a recreation during a lookup is still known to onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;

    /**
     * URL of the last live stream whose lookup failed with a connect or no-data error. Later
     * lookups for the same URL skip the network and show only local details; volatile because it
     * is written from handler callbacks and read on the main thread.
     */
    volatile String lastBadUrl;
    private static boolean initialEnabled = true;

    /**
     * Set true when the activity hands over a non-configuration instance and false in onPause;
     * nothing else in this class reads it.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as a progress indicator; null until the
     * menu is created or when the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item at all; set for expandable playlists and restored
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Before API 23 there is no separate write-settings permission, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; if the telephony service is missing the device is
     * assumed to have one.
     */
    private boolean hasPhoneService() {

        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasService = false;
        }
        return hasService;
    }

    /**
     * Records the request, then either asks for storage permission or sets the sound right away.
     * Asking uses the sound type as the request code, so onRequestPermissionsResult resumes the
     * request. A rationale dialog is shown first when the system says the user declined before.
     */
    private void setRingtoneWithPermission(int permissionRequestType, int index) {

        pendingPermissionType = permissionRequestType;
        pendingPermissionTrack = index;

        // Every sound type needs write access to external storage first; without it the method
        // returns and the flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending type, not the argument, is passed as request code;
                                // both hold the same value here because it was stored at the top
                                // of this method.
                                ActivityCompat.requestPermissions(Audio533293.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestType);

            return;
        }

        // A type other than the three codes selects no branch and only clears the pending values.
        switch (permissionRequestType) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses, skipping empty
     * ones, then the URL when the item allows sharing it. Title T with artist A and year Y gives
     * "T (A, Y)". Without a title only the URL is used, and everything is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {

        String trackDescription = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                trackDescription = item.title;
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                // Commas appear only between present parts: album B alone gives "(B)", album B
                // with year Y gives "(B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += item.album;
                        if (hasArtist) {
                            trackDescription += ", " + item.artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        trackDescription += item.artist;
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackDescription += item.year;
                    }
                    trackDescription += ")";
                }
                // Append the URL after album, artist, etc. when the item shares it
                if (item.isShareableUrl()) {
                    // The length check is always true here because the title part is never empty,
                    // so the URL always follows a space.
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.uri;
                }
            }
            // Without a title, fall back to the URL
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        // An item with neither title nor URL yields the listening_to text around an empty string;
        // callers test the length of this result, not of the description.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Called by the metadata listeners with the loaded stream info. The work is posted to the
     * handler created with the activity, so the dialog calls run on the main thread whichever
     * thread the loader reports on. The lookup fields are cleared first so no further cancel
     * targets the finished task.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The lookup dialog is removed, not merely dismissed, so the next showDialog
                    // builds it again and onPrepareDialog starts a fresh lookup.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // StreamInfo.empty() is compared by identity. When it is passed, as for a URL
                    // that failed before, the dialog shows only the title and description.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the text is the track title, a blank line and the
                        // song; for example "Radio" with song "S" gives "Radio", two line
                        // separators and "S".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // Stream lines in order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Description comes from the playlist item in every case, and the scroll
                    // position restarts at the top for new content.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBadUrl(item.uri);
                }
            });
    }

    /**
     * A null URL returns false, which the lookup treats like a known bad URL and answers with
     * local details only.
     */
    private boolean isDifferentFromLastBadUrl(String url) {

        if (url != null) {
            if (!url.equals(lastBadUrl))
                return true;
            else
                return false;
        }
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Views are looked up lazily and cached. Unlike titleView and progressBar, these two are not
     * cleared in onStop.
     */
    private void setTotalTimeText(String time) {

        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * With the menu item present, expanding its action view shows the spinner now; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred request, so a later menu
     * creation does not start it again.
     */
    private void hideRefreshAction() {

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    private static String getEventName() {

        // Lower-cases the activity type label and appends a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A cache entry counts as valid only when the cache service is connected, the file name is
     * non-empty and a file exists at the path the service reports; CacheRefreshTask clears flags
     * that fail this.
     */
    private boolean isCachedFileValid(String fileName) {

        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    @Override
    protected void setContentView() {

        // The shared audio_main layout; the music controls and list views are looked up after this
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    // =========================================================================
    // Events
    // =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters in onCreate: controls are inflated and wired first, the list view set up,
        // saved state restored, and only then is the playlist loaded, because refreshList needs
        // the RecyclerView and layout manager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533293_activity_title);

        // The music controls area is a ViewStub filled with the music_controls layout, so the
        // play, pause and seek views exist only after this inflate call.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its layout instead of taking a new one
            // from the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View viewStubInflated = viewStub.inflate();
            if (viewStubInflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons get this activity as click listener; onClick tells them apart by view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view, because setHasFixedSize is called without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // stationId is then the value from AppInfo.getDefaultColor, later passed to
        // AppInfo.getAppName when share text falls back to the app name.
        if (stationId == -1)
            stationId = AppInfo.getDefaultColor(this);

        // A lookup in progress at save time also counts as showing track info, which later picks a
        // zero max age for the playlist load.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            // Key names must match those written in onSaveInstanceState exactly, or the value is
            // silently lost.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                restoredShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also stores statusText, so refreshPlayerUi
            // will not replace it with the now-playing text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; refreshList or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Fetch the playlist and refresh list on demand
        pendingRefresh = false;
        // When the manager is idle, expandable playlists are loaded through it and others are
        // built straight from resources. While it is busy, its coming broadcast delivers the list,
        // so nothing is started here.
        if (!Audio533293_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533293_track_types, R.array.Audio533293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A lookup or dialog being restored passes 0; otherwise the limit is 1000 × 60 ×
                // 60 × 24 = 86,400,000 milliseconds, one day.
                long maxAgeMillis = ((showingTrackInfo == true) || restoredShowingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Resource playlists are built synchronously, so refreshList can run at once
                // without waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio533293/playlist_974206_495624_533293";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio533293_track_files, R.array.Audio533293_track_titles,
                        R.array.Audio533293_track_descriptions, R.array.Audio533293_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start computes expandability; after recreation the restored flags
            // already hold it. The playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio533293_track_types, R.array.Audio533293_track_files);
            // Show the refresh action if the playlist is expanding
            if (Audio533293_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set the stream so volume controls will operate appropriately
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner loaded into the content ad container; onDelayedAdLoad repeats this call.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation value is stored but not used elsewhere in this class.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Use the default (-1) color at first, until we get one from the swatch
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * TRACK_INFO_DIALOG wraps the inflated info layout and clears showingTrackInfo on OK or
     * cancel. GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the
     * lookup task. Contents are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {

                // Kept in a field because onPrepareDialog and onSaveInstanceState need to find
                // views inside it after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task exists, so cancelling before a
                        // task starts leaves the managed dialog to be reused.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // onPrepareDialog runs on every showDialog. For the info dialog it fills sections; for the
        // lookup dialog it starts the lookup, so removing that dialog after each lookup is what
        // lets a new one begin.
        super.onPrepareDialog(id, dialog);
        // If showing track info, fill in specifics
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoText = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    trackInfoText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together, so an empty field leaves no stray heading. The same pattern
                // repeats for album, year, stream and description.
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }


                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }


                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }


                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout,
                        // because scrolling before the text is measured would be clamped to zero.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }
            }
        }
        // If getting track info, kick it off
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Three paths: live streams query the stream URL over HTTP, asset items read from the
            // APK assets, and others go through the cache loader. Each path returns after starting
            // its task; only a missing item reaches the toast at the end.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the lookup for a stream that already failed
                    if (isDifferentFromLastBadUrl(item.uri)) {
                        gettingTrackInfoItem = item;
                        // The callbacks use the captured item, not the callback argument, so the
                        // dialog always describes the item the user picked.
                        MetadataTask.Listener loaderListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {

                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onMetadataError(final AudioItem audioItem, final int errorCode) {

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            switch (errorCode) {
                                                case MetadataTask.Listener.ERROR_CANNOT_CONNECT:
                                                    // Only connect and no-data failures mark the URL as
                                                    // bad; other failures allow another attempt.
                                                    lastBadUrl = item.uri;
                                                    Toast.makeText(getApplicationContext(), R.string.cannot_connect_to_audio_metadata_service, Toast.LENGTH_LONG).show();
                                                    break;
                                                case MetadataTask.Listener.ERROR_NO_DATA:
                                                    lastBadUrl = item.uri;
                                                    Toast.makeText(getApplicationContext(), R.string.no_audio_metadata_available, Toast.LENGTH_LONG).show();
                                                    break;
                                                default:
                                                    Toast.makeText(getApplicationContext(), R.string.audio_metadata_cannot_load_stream, Toast.LENGTH_LONG).show();
                                                    break;
                                            }
                                            gettingTrackInfoItem = null;
                                        }
                                    });
                                }
                                // Cleared in the callback itself rather than in the posted
                                // runnable, so onDestroy no longer cancels a finished task.
                                trackInfoTask = null;
                            }
                        };
                        HttpMetadataLoader metadataLoader = new HttpMetadataLoader(loaderListener);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(item.uri);
                        return;
                    }
                    // A URL that failed before skips the network and shows the dialog at once with
                    // local details only.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                gettingTrackInfoItem = item;
                MetadataTask.Listener loaderListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {

                        showTrackInfo(item, streamInfo);
                    }

                    @Override
                    public void onMetadataError(final AudioItem audioItem, final int errorCode) {

                        // File errors distinguish only missing metadata from everything else, and
                        // never mark a URL as bad because that check applies only to streams.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    switch (errorCode) {
                                        case MetadataTask.Listener.ERROR_NO_DATA:
                                            Toast.makeText(getApplicationContext(), R.string.no_audio_metadata_available, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(getApplicationContext(), R.string.audio_metadata_cannot_load_audio_file, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                    gettingTrackInfoItem = null;
                                }
                            });
                        }
                        trackInfoTask = null;
                    }
                };

                // Is it an asset?
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(loaderListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        // Assets live under the playlist folder when one is set: folder music and
                        // file a.mp3 open music/a.mp3; an empty folder leaves the file name as is.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder))
                            filename = folder + "/" + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetInfoTask.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    Toast.makeText(getApplicationContext(), R.string.audio_metadata_cannot_load_asset_file, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Otherwise read it from the audio file
                CacheMetadataLoader metadataLoader = new CacheMetadataLoader(loaderListener);
                // Kept before execute so the progress dialog's cancel can reach the task at once.
                trackInfoTask = metadataLoader;
                metadataLoader.execute(item.uri);
                return;
            }
            // Without an item there is no URL to look up; the dialog is removed and the user told.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        Toast.makeText(getApplicationContext(), R.string.no_audio_metadata_could_not_determine_url, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Cancelling with interrupt stops a running lookup so its callbacks do not post dialog
        // work after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        // Only the reference is dropped; unbinding was done in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here, rather than in onStop, lets refreshList restore it after
        // any pause.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onStart() {

        // Each start binds both services and registers the receivers; null and flag checks make a
        // repeated onStart without onStop harmless.
        super.onStart();

        // Get streaming mode
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind and start service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart during connection does not bind again;
            // onStop clears it.
            serviceBinding = true;
            Intent intent = new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null, this, AudioService.class);
            // Player type 0 is passed to the service unchanged; the same value is sent with play
            // intents in onClick and context menu downloads.
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            bindService(new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The playback receiver hears state, now-playing text, position, track and error
        // broadcasts; AudioServiceReceiver ignores them unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Registered for ringtone results from SetRingtoneService; SetRingtoneReceiver currently
        // takes no action for either outcome.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Hears load, not-loaded, saved, expanded and error broadcasts from this screen's own
        // playlist manager, whose action names carry the class prefix.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Called last, after the bindings were requested, so the views show the right state if the
        // service is already connected.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {

        // Teardown mirrors onStart: save if needed, cancel the cache task, unbind both services
        // and unregister all three receivers.
        super.onStop();

        // Save playlist to disk, unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio533293_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel any running cache refresh
        if (cacheTask != null) {
            // Cancelled before unbinding the cache service, since the task reads cacheService from
            // a background thread.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player without stopping the service, and unregister receivers
        if (serviceBound || serviceBinding) {
            // A pending bind is also undone, because bindService was already called for it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear views we obtained to prevent this activity from leaking
        titleView = null;
        // Dropped so refreshPlayerUi looks up fresh views after restart; progressUpdater checks
        // the bar for null and skips its work while it is cleared.
        progressBar = null;

        // The spinner is collapsed on every stop; onCreate shows it again after recreation if the
        // manager is still expanding.
        hideRefreshAction();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Each key written here is read back in onCreate; changing one side without the other
        // loses that value.
        super.onSaveInstanceState(savedInstanceState);

        // Keep track of the item currently being looked up for track info
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        // Track the last URL that caused an error so we know whether to bother trying for track info.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored offset is saved.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // =========================================================================
    // User Actions
    // =========================================================================

    @Override
    public void onClick(View view) {

        // Dispatches by view id: play, pause and stop go to the service as start intents, previous
        // and next either go to the service or move the local cursor, and the indicators change
        // shuffle and repeat modes.
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always installs this playlist in the service first, even if the service
                // holds another one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves the track; otherwise only the local cursor
            // moves and the list is redrawn, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap always switches between
            // exactly the two modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a
            // toast for each.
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
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service copy, redraws the indicator and
     * stores the mode. Only SHUFFLE reorders; going back to SEQUENTIAL changes only the mode
     * field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from this playlist,
                // which avoids reshuffling a list that already has the new order.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // The indicator and the stored preference change even without any playlist, so the mode
        // applies to the next list that loads.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        // The inflated menu is trimmed below: share stays only when enabled and refresh only for
        // expandable playlists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Determine whether to show the share menu item
        if (shareMenuEnabled) {
            // Share is forced into the action bar with its own icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Show or hide the refresh icon and get a reference to it
        if (needRefreshAction) {
            // The refresh item reference enables the spinner; a request recorded before the menu
            // existed is carried out now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass takes the inflater and menu too; the last argument is passed as false
        // here.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the checkmark in the Shuffle Mode submenu based on the current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Submenu check marks follow the stored preferences, so they match the indicators and menu
        // choices made elsewhere.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        // Set the checkmark in the Repeat Mode submenu based on the current mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        // Handled items return true; anything else goes to the superclass. The shuffle entries
        // apply their mode but leave handled false, so they are also offered to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Audio does not support scroll to current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            // Repeat entries act only with a loaded playlist, unlike the repeat button, which
            // works without one.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Refresh saves the list position, rebuilds the playlist through the manager and
            // starts the spinner, which the EXPANDED or error broadcast stops.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String trackDescription = "";
                // A prepared service gives the now-playing text and, if allowed, its URL;
                // otherwise the local current item is described. If both give nothing the app name
                // is used, so the shared text is never empty.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track string is excluded so the shared text never reads as listening
                    // to no track.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl()) {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    trackDescription = describeTrack(playlist.getCurrentItem());
                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else
            return true;
        // False tells the framework the item was not consumed by this activity or its superclass.
        return false;
    }

    // ============================================================================
    // Context menu
    // ============================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // Menu entries carry the track index as item id and the action in the group id: FIRST for
        // ringtone, +1 notification, +2 alarm, +3 share and +5 track info. onContextItemSelected
        // reads both back.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with phone capability, since setting a
            // ringtone elsewhere would be refused later.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(Menu.FIRST, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(Menu.FIRST + 1, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu.FIRST + 2, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.FIRST + 3, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * phone capability for ringtones. Only then is SetRingtoneService started with the item,
     * folder and type; each failure shows its own toast.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams have no file to copy, so they can never become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeLabel(int ringtoneType) {

        int typeLabelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabelId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item id -1 carries no track index, so it is left to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        // Groups FIRST to FIRST+5 are this class's context entries. Groups 11 to 19 download,
        // queue, cancel, play, pause, stop, reset or delete the item's cache entry. A branch that
        // breaks ends at return true, so the item counts as handled even when nothing was done.
        switch (item.getGroupId()) {
            case Menu.FIRST: {
                boolean needPermission = false;
                if (!ringtoneEnabled)
                    break;
                // On API 23 and later, write-settings access is requested first, and storage
                // permission is asked only after the user returns from that screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    needPermission = !canWriteSettings();
                if (needPermission)
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                else
                    setRingtoneWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
            }
            break;
            case Menu.FIRST + 1: {
                if (!notificationEnabled)
                    break;
                boolean needPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    needPermission = !canWriteSettings();
                }
                if (needPermission) {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
                } else
                    setRingtoneWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
            }
            break;
            case Menu.FIRST + 2: {
                if (!alarmEnabled)
                    break;
                boolean needPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    needPermission = !canWriteSettings();
                }
                if (needPermission) {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, itemId);
                } else
                    setRingtoneWithPermission(PERMISSION_REQUEST_CODE_ALARM, itemId);
            }
            break;
            case Menu.FIRST + 3: {
                if (!shareEnabled)
                    break;
                String trackDescription = "";
                Intent shareIntent = null;
                if (playlist != null) {
                    // The item id is the track index passed by onCreateItemContextMenu.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackDescription = describeTrack(audioItem);
                        if (trackDescription.length() == 0)
                            trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
            case Menu.FIRST + 5: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog reads the
                        // field to start the lookup.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            }
            break;
            case 11: {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(itemId);
                // Only downloadable, non-stream items are handled; anything else breaks out and
                // still returns true.
                if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;
                // Separate request codes from IdGenerator keep each PendingIntent distinct, since
                // PendingIntents with matching intents and request codes would otherwise be
                // reused.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                // After the download the cache service fires this PLAY intent to start the track.
                // It carries the index, playlist id, the manager's action prefix, title, and a
                // PendingIntent that reloads the JSON playlist.
                Intent autoplayIntent = new Intent("com.belletix.musikrelaksasioffline.audio.action.PLAY", null, this, AudioService.class);
                autoplayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", itemId);
                autoplayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    autoplayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_ID", currentPlaylist.id);
                autoplayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio533293_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty())
                    autoplayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TITLE", title);
                Intent loadIntent = Audio533293_PlaylistManager.createLoadIntent(this, "Audio533293_playlist.json");
                PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                autoplayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_LOAD_INTENT", loadPending);
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                if (pendingIntent != null) {
                    // A connected cache service gets the download directly; otherwise the request
                    // travels as a DOWNLOAD intent that starts the service.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                AudioItem audioItem = null;
                // The assignment inside the condition fetches the item only after the playlist
                // null check succeeds.
                if ((playlist == null) || ((audioItem = playlist.getItem(itemId)) == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;
                // Same two routes as the download above: call the connected service, or start it
                // with a DOWNLOAD intent with autoplay off.
                if (cacheService != null) {
                    cacheService.enqueueDownload(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case 13: {
                if ((playlist == null) || (cacheService == null))
                    break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                    break;
                // Cancelling needs the connected service; without one this branch breaks and still
                // returns true.
                cacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case 14:
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                boolean playerReset = false;
                if (audioService != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this playlist; other rows are ignored.
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        playerReset = true;
                }
                if (playerReset) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean playerReset = false;
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        playerReset = true;
                }
                if (playerReset) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets playback progress: the current track also seeks the player to 0, and any
            // track's cached progress is set to 0 when the cache service is connected. The list is
            // redrawn only after such a change.
            case 18: {
                boolean listChanged = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean playerReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        playerReset = true;
                    if (playerReset) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        listChanged = true;
                    }
                }
                if (listChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case 19: {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                    break;
                if (cacheService != null) {
                    // Deletion uses the connected service, or otherwise a DELETE intent that
                    // starts it.
                    cacheService.deleteCache(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", audioItem.uri);
                startService(intent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int index) {

        // Negative indexes come from rows without an item and are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are reloaded on restart; a list built from resources needs no
        // refresh.
        if (playlistExpandable) {
            AdManager.reset();
            // Kick off playlist loading or expanding
            PlaylistStatus playlistStatus = Audio533293_PlaylistManager.readStatus(this);
            // EXPANDED status expands again; SAVED loads the saved file with a one-day age limit;
            // other statuses start nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    // Intentionally empty
    @Override
    protected void onUserLeaveHint() {
    }

    // ============================================================================
    // Broadcast receivers
    // ============================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every action is ignored unless the service holds this playlist, so broadcasts about
            // another list never touch these views.
            String action = intent.getAction();

            // Only go ahead if the service is playing this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayerState constant, or valueOf
                // throws.
                String stateString = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.STATE");
                intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Stopped resets the bar and time, shows play and stops blinking. A real title
                    // is blanked, while the no-track text is left in place.
                    case Stopped: {
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                    // Preparing shows the new title and the pause button before sound starts, with
                    // progress at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time, which Stopped,
                    // Preparing and Playing stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time only while the seek bar is held; after
                // onStop it is null and they are ignored.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. For a stopped service that already shows a
                // real title, the text is blanked, matching the Stopped state handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belletix.musikrelaksasioffline.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area instead of a toast.
                String errorMessage = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED install the manager's current playlist; NOT_LOADED starts an
            // expand; only expand errors stop the spinner.
            String action = intent.getAction();

            // Update the current playlist if we've finished loading or expanding
            if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the one being replaced.
                boolean isSameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Preserve the repeat and shuffle mode from the activity versions
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's playlist replaces ours, but repeat and shuffle are taken from the
                // preferences so the user's choices survive the reload.
                Playlist currentPlaylist = Audio533293_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service learns of the new list before refreshList, so refreshList sees
                    // the updated service list when deciding on autoplay.
                    syncServicePlaylist(playlist);
                    // Show the playlist in the list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for LOADED, without saving and without the player refresh.
                boolean isSameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Preserve the repeat and shuffle mode from the activity versions
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio533293_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Show the playlist in the list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Make the expanded playlist the current service playlist
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the refresh animation
                hideRefreshAction();
            } else if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Expand errors and cancellation end the spinner started by
                        // expandPlaylist; load and save errors change nothing.
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hand a newly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {

        // When the service holds a different playlist it keeps it. Otherwise its current track is
        // found in the new list, by identity and then by URL, and the new list takes that index
        // and the service state. With no service list, the new list is installed directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the item the service
                    // actually plays; an index of -1 or a mismatch triggers a search of the new
                    // list.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf may fail on a reloaded list whose items are new objects, so
                            // the URL is tried next; if both return -1 the index stays unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the list shows the track as playing or paused
                // without waiting for a state broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // ============================================================================
    // Cache state update task
    // ============================================================================

    private void savePlaylist() {

        // The playlist is handed to the manager through its static current slot before the SAVE
        // intent, so the service saves exactly this object.
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.action.SAVE", null, this, Audio533293_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533293_playlist.json");
        Audio533293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancelling first keeps only one task writing cache statuses; the new task is tied to this
     * activity before it runs.
     */
    private void startCacheTask() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Walks each playlist item off the main thread, aligning its cache record with the files on
     * disk and with the player, and returns whether any record changed; onPostExecute then redraws
     * the list once.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {
        Audio533293 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // Used to determine if we need to do anything
            boolean doUpdate = false;

            // Without a playlist or a connected cache service there is nothing to check, and false
            // is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Settings are read once per run, so a change takes effect on the next task.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Identify the current track if the service plays this playlist
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    // The cancellation check on each item lets startCacheTask and onStop stop a
                    // long pass early.
                    for (int index = 0; (index < playlistCount) && !isCancelled(); ++index) {
                        // Go over all items on the playlist checking their status in the cache
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem == null)
                            continue;
                        String url = playlistItem.uri;
                        boolean matchesCurrent = playlistItem.matches(currentItem);

                        // If the item is cached, check it on disk and update its status if necessary
                        if (activity.cacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A flagged entry whose file is gone, or whose cache is disabled,
                            // loses its flag. An unflagged DOWNLOADED entry gains the flag if its
                            // file is valid, or drops to NONE otherwise.
                            if (cacheItem.cached) {
                                // A cached flag remains set only if the cache is enabled and the
                                // file still exists. Every other cached entry is cleared.
                                if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                    activity.cacheService.setDownloadedFlag(url, false);
                                    doUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
                                    activity.cacheService.setDownloadedFlag(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                doUpdate = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // With auto download enabled, queued items are queued again,
                            // except streams and items that cannot be downloaded.
                            if (autoDownloadEnabled && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                // Auto download queues QUEUED items again only if they can be
                                // downloaded and are not live streams.
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(playlistItem.uri);
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                    (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                // Entries still marked playing or streaming that are no longer the
                                // service's current item go to STOPPED, so at most the current row
                                // shows playback.
                                if (!isPlayingPlaylist || !matchesCurrent) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    doUpdate = true;
                                }
                            }
                        }

                        // Check the state of the item if it is playing
                        if (isPlayingPlaylist && matchesCurrent) {
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while sound plays, PAUSED while paused; in any other state the entry
                            // is left as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused())
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            doUpdate = true;
                        }
                    }
                } else {
                    // Without the playback service only the disk check runs; player-related states
                    // are left as they are.
                    int playlistCount = activity.playlist.size();
                    for (int index = 0; (index < playlistCount) && !isCancelled(); ++index) {
                        // Go over all items on the playlist checking their status in the cache
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem == null)
                            continue;
                        String url = playlistItem.uri;

                        // If the item is cached, check it on disk and update its status if necessary
                        if (activity.cacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // A valid cached file needs no update, so the item is skipped
                                // without marking a change.
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloadedFlag(url, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
                                    activity.cacheService.setDownloadedFlag(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            } else
                                continue;
                            doUpdate = true;
                        }
                    }
                }
            }

            // Boxed into the Object result that onPostExecute unboxes.
            return new Boolean(doUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {

            boolean doUpdate = ((Boolean) result).booleanValue();

            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler view still exists.
            if (!isCancelled() && doUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
