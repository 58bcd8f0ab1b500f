/*
 * Shows one audio playlist as a list with player controls and drives a bound AudioService, which
 * does the playing. The list arrives by local broadcast from Audio533303_PlaylistManager: onCreate
 * asks it to load the saved file, a not-loaded reply makes it expand the track arrays, and a
 * loaded or expanded reply puts the list in the adapter and hands it to the service. onStart binds
 * the service and registers both receivers, and onStop undoes this. Track info uses two dialogs:
 * showing the progress dialog starts a lookup, and the lookup's result opens the info dialog.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The sixth audio screen. Its list comes through Audio533303_PlaylistManager (loaded from the saved
 * file, or expanded from the track arrays when there is none); its track info lookups report back
 * through Audio533303_MetadataListener, _TrackInfoCallback, _TrackInfoFallback and _TrackInfoFailure.
 */
public class Audio533303 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Ids for showDialog. Preparing dialog 3 starts the lookup for gettingTrackInfoItem, and
     * dialog 2 shows the result from the trackInfo fields.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * One file name is given to the playlist manager both for the load in onCreate and for the
     * save after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio533303_playlist.json";

    // ===== Required overrides =====

    @Override
    protected boolean isParentReachable() {
        // The checker does not read the theme string; it returns true when a name from
        // getParentClassNamesArray is a loadable Activity class other than this one.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names in this array that the app cannot load are skipped by the checker.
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
        return getString(R.string.Audio533303_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ===== Fields =====

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list this screen shows. It stays null until the manager reports a loaded or expanded
     * list, and onServiceConnected may swap it for the service's instance when both are the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AudioListAdapter adapter;

    /**
     * These views are looked up lazily by the setters below. onStop clears titleView and
     * progressBar, so they are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, saved
     * across recreation, and compared with the no-track string to tell a real title from the idle
     * one.
     */
    private String statusText;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick sets the current-time view's visibility from blinkVisible and then flips the flag.
     * Starting from false, the first tick hides the time and the next shows it. stopBlinking ends
     * the cycle with the view visible.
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

    /**
     * Moves the seek bar and the current time to the service's position. It is posted through the
     * progress bar, and refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or no bar nothing is re-posted, so once onStop sets progressBar to
            // null the next run ends the chain.
            if ((audioService != null) && (progressBar != null)) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means the position is unknown
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The updater re-posts itself once a second only while playing
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Track info (dialog 2) and its lookup (dialog 3); the Audio533303_ helper classes use these
    private View trackInfoView;

    /**
     * The scroll offset of the info dialog. It is saved while dialog 2 is open, applied after
     * layout in updateTrackInfoViews, and reset to 0 when a lookup ends.
     */
    int trackInfoScrollY;
    /**
     * The texts of the info dialog. showTrackInfoDialog sets them, leaving artist, album and year
     * empty, and all of them are saved and restored so a recreated dialog 2 shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is open. Its OK button or a cancel clears it, and onSaveInstanceState
     * reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item being looked up. The context menu sets it before showing dialog 3,
     * startTrackInfoLookup reads it, and it is cleared when the lookup ends or the screen is
     * destroyed.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    MetadataTask trackInfoTask;

    /**
     * The URL of a live stream whose metadata lookup failed; a stream with this URL skips the
     * network lookup. Being volatile, a write from any thread is seen by the next lookup.
     */
    volatile String lastBadUrl;

    // ===== Service connection =====

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference, so get() may return null
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The flag is set even when get() returned null; the null checks on audioService then
            // keep the missing service from being used.
            serviceBound = true;
            // The UI is refreshed before the playlist handoff below, so it shows what the service
            // was playing when the connection arrived.
            refreshPlayerUi();
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                // This restarts the paused blink; otherwise a Paused broadcast or a playlist load
                // starts it.
                blinkTimer.start();
            }

            // With no list yet nothing is handed over; the playlist receiver calls
            // syncServicePlaylist once the list arrives. A service holding a different, non-empty
            // list keeps it, and isPlayingCurrentPlaylist then stays false, so the controls stay
            // idle.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list without
                // auto-play
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // If the service holds the same playlist, use the service copy
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // After this, screen, adapter and service share one Playlist instance.
                    adapter.setPlaylist(servicePlaylist);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBinding stays set, so onStart does not bind again and onStop still unbinds.
            serviceBound = false;
        }
    };

    // ===== Playlist =====

    private void expandPlaylist() {
        // The template carries only the identity; the manager adds the tracks from the arrays
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The key and id give the template its identity; the id is this screen's class name.
        builder.key = "Audio533303/playlist_974206_495624_533303";
        builder.playlistId = getClass().getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The template is stored in the manager before the expand request is sent, because the
        // manager adds the tracks to this loaded playlist.
        Audio533303_PlaylistManager.setLoadedPlaylist(builder.build());

        // The manager runs as a started service and receives the resource ids of four arrays for
        // each track's file, title, description and type.
        Intent intent = new Intent(Audio533303_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio533303_PlaylistManager.class);
        intent.putExtra(Audio533303_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio533303_track_files);
        intent.putExtra(Audio533303_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio533303_track_titles);
        intent.putExtra(Audio533303_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio533303_track_descriptions);
        intent.putExtra(Audio533303_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio533303_track_types);
        intent.putExtra(Audio533303_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list under PLAYLIST_FILENAME, the same name the
        // load in onCreate reads.
        intent.putExtra(Audio533303_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    // Hand a newly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a list. A service holding no list gets the
        // new one as it is, with no index carried over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service that already holds this very instance keeps its index
                if (!servicePlaylist.matches(playlist)) {
                    // The service keeps playing a different list
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service is at index 3, but its item 3 is not the item it is
                    // playing. If the playing item sits at 5 in the new list, found by equality or
                    // else by URL, index becomes 5. The new list's index changes only when
                    // isValidIndex accepts the result.
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the playing item;
                    // otherwise it is looked up in the new list, by item and then by URL
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's player state
                newPlaylist.playerState = audioService.getState();
            }
            // Every path except the early return for a different list ends here, so the service
            // holds newPlaylist with startPosition 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the service's list is the same playlist as this screen's by isSamePlaylist.
     * It decides whether seeking, the pause button and prev or next go to the service, and whether
     * any service broadcast is handled.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The screen's list is moved to the row before the adapter is asked for the item, so a row
     * with no item still changes the current index but plays nothing.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Make sure we have a valid item
        AudioItem item = adapter.getItem(index);
        if (item == null)
            return;
        // Start service to play this item
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action and the target class both come from the running service, so startService
            // reaches the same service that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped, so that setTrackTitle looks it up again
            titleView = null;
            // Bind the service to receive callbacks for this item
            if (!serviceBound) {
                // Binding with the play intent makes the connection callback refresh the UI once
                // it arrives; when already bound, the UI is refreshed at once.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    // ===== Player UI =====

    private void refreshPlayerUi() {
        // The bar is looked up again on each call. Without it nothing else in the player UI is
        // updated.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        // Initialize progress bar using current service info
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            adapter.notifyDataSetChanged();
            return;
        }
        progressBar.setEnabled(true);
        if (audioService.isPrepared()) {
            // The bar's range is the track duration, so positions from the service can be set as
            // progress directly.
            progressBar.setMax(audioService.getDuration());
            // Refresh the title when none is shown yet
            boolean updateTrackTitle = (titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track));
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
            // A playing service starts the once-a-second updater, which keeps posting itself while
            // play goes on.
            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        } else
            progressBar.setProgress(0);
        // Each refresh installs a new listener, which replaces the one set before.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    // The seek is sent to the service only for this playlist
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    // The time text follows the thumb even when the seek is not sent to the
                    // service.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's playlist
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        // Buttons are cached after the first lookup that finds them, and a missing button is
        // skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the time view was never found. Otherwise the view is left visible whatever
     * phase the blink was in.
     */
    void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored before the view check, so the text is still available for saving and
     * for the no-track comparisons when no view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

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

    // ===== Track info =====

    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        // Posting lets callers on any thread use this method; the handler was created with the
        // activity on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where dialogs may be changed
                dismissTrackInfoProgress();
                // An empty result is told apart by identity with StreamInfo.empty(); then only the
                // item's own title is shown
                if ((info != null) && (info != StreamInfo.empty())) {
                    String lineSeparator = System.getProperty("line.separator");
                    // Example: item title Rain and song title Soft give Rain, a blank line, then
                    // Soft. An empty song title leaves just Rain.
                    trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                    // The status reads online for any non-zero streamStatus. The next lines put
                    // the listener counts and the bitrate into their format strings.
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
                // The description always comes from the item, not from the lookup.
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                // showDialog reuses a dialog created earlier, and onPrepareDialog refills its
                // views from these fields every time it is shown.
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    // Ends a lookup: closes the progress dialog (if any) and clears the lookup state
    void dismissTrackInfoProgress() {
        // Unlike dismissDialog, removeDialog raises nothing when the dialog was never shown, and
        // it drops the dialog so the next showDialog builds a new one.
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        // The scroll is reset so that the next result opens at the top.
        trackInfoScrollY = 0;
    }

    // Fills the views of dialog 2 from the trackInfo fields; nothing to do before the dialog exists
    void updateTrackInfoViews() {
        if (trackInfoView == null)
            return;
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the no-title text, so the title line is never blank.
        if (titleText != null)
            titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        setTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        setTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        setTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        setTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        // The saved scroll is applied only when the description entry is shown.
        if (setTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
            // The scroll is posted so that it runs after layout; before layout scrollTo is clamped to 0
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
        }
    }

    // Shows heading, divider and text of one entry when it has text, else hides all three
    private boolean setTrackInfoLine(int headingId, int lineId, int textId, String text) {
        // Returns true only when the text is non-empty and the text view exists. Heading and
        // divider are shown or hidden even when the text view is missing.
        boolean hasText = (text != null) && (text.length() > 0);
        int visibility = hasText ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null)
            heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null)
            line.setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        if (textView == null)
            return false;
        // Empty text is not written, so the hidden view keeps whatever it showed before.
        if (hasText)
            textView.setText(text);
        textView.setVisibility(visibility);
        return hasText;
    }

    // Starts the lookup for gettingTrackInfoItem; every path ends in one of its Audio533303_ helper classes
    private void startTrackInfoLookup() {
        // There are three routes by item: live streams go to the HTTP metadata loader, assets go
        // to AssetInfoTask on an opened descriptor, and any other item goes to the cache loader. A
        // missing item goes straight to the failure helper.
        AudioItem item = gettingTrackInfoItem;
        if (item == null) {
            // Posted rather than run, so the failure is handled after onPrepareDialog has
            // returned.
            handler.post(new Audio533303_TrackInfoFailure(this));
            return;
        }
        if (item.type.isLiveStream()) {
            // A stream whose status page already failed skips the lookup and shows the basic info
            if (!item.uri.equals(lastBadUrl)) {
                HttpMetadataLoader metadataLoader = new HttpMetadataLoader(new Audio533303_MetadataListener(this, item));
                // The task is stored before execute, so cancelling dialog 3 reaches it.
                trackInfoTask = metadataLoader;
                metadataLoader.execute(item.uri);
            } else
                handler.post(new Audio533303_TrackInfoFallback(this, item));
            return;
        }
        if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio533303_TrackInfoCallback(this, item));
            try {
                // Asset paths are relative to the playlist folder when there is one
                String filename = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder calm and uri a.mp3 open calm/a.mp3; a null or empty folder opens
                // a.mp3 as it is.
                if ((folder != null) && !"".equals(folder))
                    filename = folder + "/" + filename;
                // openFd throws for an asset stored compressed or absent. Any such failure shows
                // the basic info through the fallback instead.
                AssetFileDescriptor afd = getAssets().openFd(filename);
                trackInfoTask = assetInfoTask;
                assetInfoTask.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new Audio533303_TrackInfoFallback(this, item));
            }
            return;
        }
        // Otherwise read it from the audio file
        CacheMetadataLoader metadataLoader = new CacheMetadataLoader(new Audio533303_TrackInfoCallback(this, item));
        trackInfoTask = metadataLoader;
        metadataLoader.execute(item.uri);
    }

    // ===== Events =====

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and the action bar first, so every findViewById below
        // sees the inflated views.
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers both receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533303_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls under the id of the stub
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // The play, pause, prev and next buttons all go to onClick, which dispatches by view id.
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

        // This screen offers no shuffle or repeat: hide those controls of the shared layout
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setVisibility(View.GONE);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the list that adapter changes never resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // This screen is passed for the listener roles it implements. The list is given later
        // through setPlaylist, when the manager delivers it.
        adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio533303);
        recyclerView.setAdapter(adapter);

        // Set the stream so volume controls will operate appropriately
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Restores the track-info state before the activity restores its managed dialogs after
        // onCreate. A restored dialog 2 then refills from these fields, and a restored dialog 3
        // restarts the lookup for the restored item.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
        }

        // While the manager is already loading or expanding, its result arrives through the
        // playlist manager receiver
        if (!Audio533303_PlaylistManager.isLoadingOrExpanding(this))
            startService(Audio533303_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so that updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so the scroll offset is no
                                // longer saved.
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
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, so that its result cannot later
                        // open the info dialog
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the background work;
                            // dismissTrackInfoProgress then clears the stored task and item.
                            trackInfoTask.cancel(true);
                            dismissTrackInfoProgress();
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
        super.onPrepareDialog(id, dialog);
        // Runs on every show, including after recreation: dialog 2 refills its views, and dialog 3
        // starts a new lookup. Showing dialog 3 is therefore what triggers a lookup.
        if (id == TRACK_INFO_DIALOG)
            updateTrackInfoViews();
        else if (id == GETTING_TRACK_INFO_DIALOG)
            startTrackInfoLookup();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops its item before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        // Only the reference is dropped; unbinding took place in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind the player service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on every start and removed in onStop, so broadcasts are handled
        // only between the two.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio533303_PlaylistManager.ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(Audio533303_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Audio533303_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(Audio533303_PlaylistManager.ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(Audio533303_PlaylistManager.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes with whatever service is known now; the connection callback refreshes again
        // once binding completes.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the player without stopping the service, and unregister receivers
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds afresh.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear views we obtained to prevent this activity from leaking
        titleView = null;
        progressBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep track of the item currently being looked up for track info
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        // The stream whose lookup failed, so that it is not tried again
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read only while dialog 2 is open. Otherwise no key is written, and the
        // restore in onCreate falls back to 0.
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

        savedInstanceState.putString("StatusText", statusText);
    }

    // ===== User actions =====

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the screen's list to the service and asks for its current index, or 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // When the service plays this list, prev and next are sent to it. Otherwise only the
            // screen's list index moves and the rows are redrawn, and nothing plays.
            if (isPlayingCurrentPlaylist()) {
                String action = (id == R.id.prev) ? audioService.getPrevAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev)
                    playlist.previous();
                else
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices come from rows with no position and are ignored
        if (index < 0)
            return;
        playTrackAt(index);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Only a valid row with an item gets the entry. The entry's item id carries the track
        // index for onContextItemSelected.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group Menu.FIRST + 5 is the track info entry, dispatched in onContextItemSelected
                menu.add(Menu.FIRST + 5, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != Menu.FIRST + 5)
            return super.onContextItemSelected(item);
        if (playlist != null) {
            // The item is stored before showDialog, because preparing dialog 3 starts the lookup
            // from it. Example: the entry on row 4 looks up playlist item 4. With no list the
            // selection is still consumed.
            gettingTrackInfoItem = playlist.getItem(item.getItemId());
            showDialog(GETTING_TRACK_INFO_DIALOG);
        }
        return true;
    }

    // ===== Broadcast receivers =====

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only go ahead if the service is playing this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.STATE");
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Stopped:
                        // Stopped resets bar, time and buttons to idle.
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real track title is blanked; "no track" is kept
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Preparing already shows the pause button and clears the time before
                        // playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also sets the bar's range and starts
                        // the position updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts blinking the current time.
                        blinkTimer.start();
                        break;
                    default:
                        break;
                }
                adapter.notifyDataSetChanged();
            } else if ("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.SEEK_POSITION", 0);
                    // A seek reported by the service moves the bar and time even while paused,
                    // when the updater is not running.
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to "no track"; a stopped player showing a real title
                // is blanked instead of showing stale text
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.belletix.musikrelaksasioffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio533303_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audio533303_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Show the loaded or expanded list and hand it to the service
                Playlist loadedPlaylist = Audio533303_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The field is set before syncServicePlaylist, which compares the service's
                    // list with it. The adapter and UI are updated after the service holds the
                    // list.
                    playlist = loadedPlaylist;
                    syncServicePlaylist(playlist);
                    adapter.setPlaylist(playlist);
                    refreshPlayerUi();
                    // The blink starts here as well, because the paused check in
                    // onServiceConnected fails while the list is still null.
                    if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
                        blinkTimer.start();
                }
            } else if (Audio533303_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist (or an unreadable one): build it from the track arrays
                expandPlaylist();
            }
            // PLAYLIST_SAVED and ERROR leave the shown list as it is
        }
    }
}
