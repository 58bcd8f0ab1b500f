/*
 * Drives AudioService under Robolectric by sending it start-command intents, then checks its
 * state, its getters and the broadcasts it sent. setUp gives every shipped asset a fake length,
 * builds and creates the service, and installs a playlist from the shipped arrays with start
 * position 0 and auto-play off. The send helper delivers one action and idles the main looper, so
 * posted work has run before the test asserts. The last helper reads the newest value of one extra
 * from the recorded broadcasts, and tearDown destroys the service and resets Robolectric's data
 * sources between tests.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.belletix.musikrelaksasioffline.";

    private List<Intent> broadcasts;
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Each asset is registered with ShadowMediaPlayer as 1500 ms long with no preparation
        // delay, so a test can run a track past its end by idling the looper instead of waiting in
        // real time.
        for (String file : app.getResources().getStringArray(R.array.Audio533293_track_files))
            ShadowMediaPlayer.addMediaInfo(AppHost.asset(file), new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The listed actions carry the PREFIX + "broadcast." prefix; last() matches intents
        // against that same full action string.
        broadcasts = AppHost.broadcasts(PREFIX + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio533293_track_files, R.array.Audio533293_track_titles,
                R.array.Audio533293_track_descriptions, R.array.Audio533293_track_types);
        // The notification check in playsPausesResumesMovesAndStops expects the content intent to
        // open the class named by this playlist id.
        builder.playlistId = Activity.class.getName();
        service.setPlaylist(builder.build());
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // DataSource.reset clears the media data sources registered during the test, so they do
        // not carry into the next one.
        controller.destroy();
        DataSource.reset();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative trackIndex puts no TRACK_INDEX extra, so the service acts on its current
        // track; send(pause, -1) is an example.
        if (trackIndex >= 0)
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        // Every call passes flags 0 and start id 1; idling afterwards runs the work the command
        // posted, so state and broadcasts are current before the assertions.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String action, String extra) {
        String value = null;
        // Every recorded intent is scanned and the value is overwritten on each match, so the
        // newest matching broadcast wins; null comes back when none matched, which the final ERROR
        // check relies on.
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction()))
                value = intent.getStringExtra(PREFIX + "extra." + extra);
        }
        return value;
    }

    @Test
    public void playsPausesResumesMovesAndStops() {
        // Index 1 of the shipped list is "Morning Mist"; playing it must also post a foreground
        // notification whose content intent carries fromNotification=true.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Morning Mist", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Fake time moves 500 ms while the track plays; after pause and play of the same index the
        // position must be at least 500, so resuming did not start the track over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= 500);

        // OFF: next moves on, then stops at the end
        send(service.getNextAction(), -1);
        // From index 1, next lands on index 2, the last of the three tracks; a second next
        // therefore has no track to move to and leaves the service Stopped.
        assertEquals("Quiet Stream", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // ALL_TRACKS wraps both ways
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Playing index 2 and pressing next wraps to index 0; prev from index 0 wraps back to
        // index 2, "Quiet Stream".
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals("Quiet Stream", service.getNowPlayingText());

        // ONE_TRACK repeats the track, also when it ends by itself
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // In ONE_TRACK mode even an explicit next keeps index 2.
        send(service.getNextAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // 1600 ms is past the 1500 ms length set in setUp, so the track ends by itself; the
        // service is still Playing the same title, so it started the track again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Quiet Stream", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        // Stop must broadcast "Stopped" and leave the player unprepared, and the whole run must
        // have sent no ERROR broadcast.
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertFalse(service.isPrepared());
        assertNull(last("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void trackThatFailsToLoadBroadcastsError() {
        // The single entry names an asset that setUp gave no media info, so preparing it fails.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("broken", "Broken");
        builder.addTracks(new String[]{"missing.ogg"}, new String[]{"Missing"}, new String[]{""}, new String[]{"asset"});
        service.setPlaylist(builder.build());
        send(service.getPlayAction(), 0);
        // The failure must produce an ERROR broadcast with a message and leave the service
        // Stopped.
        assertNotNull(last("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleKeepsCurrentTrackAndPlaysEveryTrackOncePerPass() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS lets the pass continue past the last position of the shuffled order.
        send(service.getPlayAction(), 1);
        // as the screens do when shuffle is switched on
        Playlist playlist = service.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The mode is set before shuffle() is called, as the screens do; the current index must
        // stay 1 across the shuffle.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());

        // Three nexts with three tracks: the first two must be 0 and 2 in either order (compared
        // as sets because the order is random), and the third returns to 1, so each track plays
        // once per pass.
        List<Integer> pass = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            pass.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(pass.subList(0, 2)));
        assertEquals(Integer.valueOf(1), pass.get(2));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }
}
