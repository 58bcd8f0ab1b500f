/*
 * Plays one Playlist at a time. onStartCommand maps action intents to play, pause, stop, previous
 * and next, and every track start builds a fresh MediaPlayer that prepares asynchronously and
 * starts in onPrepared. The fields state, prepared and currentItem hold the player's status;
 * setState copies the state into playlist.playerState, moves the service into or out of the
 * foreground and broadcasts STATE_CHANGED locally. Completion advances through Playlist.next, and
 * errors go through fail, which stops the service and broadcasts ERROR. A static instance lets
 * savePlaylistToService swap in a reloaded copy of the same list on the main thread.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. Screens bind to it for its state and send it the
 * play/pause/stop/prev/next actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; prepared is still false then, so position and
     * duration read as -1.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix of every action, broadcast and extra name this service builds.
     */
    private static final String PREFIX = "com.belletix.musikrelaksasioffline.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // the running service, for the playlist managers' static calls
    private static AudioService instance;

    /**
     * Milliseconds to seek to once the next track is prepared; onPrepared applies it and resets it
     * to 0, so it affects one track only.
     */
    public int startPosition;
    /**
     * Read only by setPlaylist, to decide whether a different list starts its current track at
     * once.
     */
    private boolean autoPlay;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; guards the player calls that need a
     * prepared player.
     */
    private boolean prepared;

    // Hands a freshly loaded copy of the service's own list to the service (main thread).
    static void savePlaylistToService(final Playlist loaded) {
        // Read once into a local, so the posted runnable works on the service seen now even if
        // instance changes before it runs.
        final AudioService service = instance;
        if ((service == null) || (loaded == null))
            return;
        // The swap runs on the main thread, where onStartCommand and the player callbacks also
        // read and change playlist.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Playlist current = service.playlist;
                // Only a copy of the list already held is taken, and it inherits the current index
                // and player state; a copy of any other list is dropped.
                if ((current != null) && current.isSamePlaylist(loaded)) {
                    loaded.setCurrentIndex(current.getCurrentIndex());
                    loaded.playerState = current.playerState;
                    service.playlist = loaded;
                }
            }
        });
    }

    // Nothing to do: the screens hand the expanded list to the service themselves.
    static void expandPlaylistInService(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set as soon as the service exists, so savePlaylistToService can reach it before any
        // bind.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the actions below and just returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the current index is used; with no playlist the default -1 then
            // fails isValidIndex.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1);
            if ((playlist == null) || !playlist.isValidIndex(index))
                return START_NOT_STICKY;
            // Same index and same item already prepared. E.g. paused at index 2, PLAY for 2
            // resumes; PLAY for 2 while Playing does nothing; PLAY for 3, or any PLAY during
            // Preparing, restarts through play.
            boolean loaded = prepared && (index == playlist.getCurrentIndex()) && AudioItem.areSame(currentItem, playlist.getItem(index));
            if (loaded && (state == PlayerState.Paused)) {
                player.start();
                setState(PlayerState.Playing);
            } else if (!loaded) {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any state other than Playing is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && (playlist.size() > 0)) {
                playlist.previous();
                // play runs even when previous() leaves the index unchanged, so the track restarts
                // from the beginning.
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            playNext();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if it still points here, so a newer instance's reference is left in place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        // Each getter returns PREFIX plus a fixed suffix; onStartCommand compares incoming actions
        // against these values.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The same list (by id) keeps the loaded track; another list stops it.
    public void setPlaylist(Playlist p) {
        // The same object again keeps everything as it is, with no restart.
        if (p == playlist)
            return;
        // A copy of the same list (by id) keeps the loaded track playing: the current item's index
        // in the copy becomes its current index, and if the item is absent (-1) the copy keeps its
        // own index.
        if ((p != null) && p.isSamePlaylist(playlist)) {
            int index = p.indexOf(currentItem);
            if (index != -1)
                p.setCurrentIndex(index);
            p.playerState = state;
            playlist = p;
            return;
        }
        // A different list ends the current track; stop also calls stopSelf.
        if (state != PlayerState.Stopped)
            stop();
        playlist = p;
        // With autoPlay, a new list starts only when its current index is valid.
        if (autoPlay && (p != null) && p.isValidIndex(p.getCurrentIndex()))
            play(p.getCurrentIndex());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 whenever nothing is prepared, e.g. during Preparing or after stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && (currentItem.type != null) && currentItem.type.isLiveStream();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // Same title-or-uri rule as the playlist rows.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int ms) {
        if (!prepared)
            return;
        player.seekTo(ms);
        // SEEK_POSITION carries the requested milliseconds, not a position read back from the
        // player.
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Expects a non-null playlist and a valid index; each caller checks one or the other before
     * calling. The old player is released first so only one MediaPlayer exists at a time.
     */
    private void play(int index) {
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and TRACK_CHANGED go out before the data source is set, so listeners learn of
        // the new track even if setup then fails and fail turns it into Stopped plus ERROR.
        setState(PlayerState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset path is the uri alone when folder is null or empty, else folder/uri; e.g.
                // folder "relax" and uri "rain.mp3" gives "relax/rain.mp3".
                AssetFileDescriptor afd = getAssets().openFd(((folder == null) || "".equals(folder)) ? currentItem.uri : folder + "/" + currentItem.uri);
                // Start offset and length limit playback to the asset's own byte range within the
                // descriptor.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; playback continues in onPrepared, or in onError if preparing fails.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    private void playNext() {
        // When next reports no further track, the whole service stops rather than staying idle.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        // Ends the started state; clients still bound keep the service alive until they unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so the getters never reach a null player.
        prepared = false;
    }

    private void fail() {
        // Built before stop, because stop clears currentItem and the text would then be empty.
        String message = "Unable to play " + getNowPlayingText();
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Foreground only while Playing; every other state removes the notification through
        // stopForeground(true).
        if (newState == PlayerState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        // An intent matches a filter only if the filter lists all of its categories, so receivers
        // must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Tapping the notification reopens the screen that owns the playlist (its id is the class name).
    private Notification buildNotification() {
        // Notification channels exist only from API 26; creating an existing channel again does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (playlist.id != null) {
            try {
                Intent open = new Intent(this, Class.forName(playlist.id)).putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras each time.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                // no owner screen to reopen
            }
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applied before start, then reset so the following track starts from 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track advances exactly like the NEXT action.
        playNext();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }
}
