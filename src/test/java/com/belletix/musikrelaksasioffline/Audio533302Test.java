package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio533302Test extends ScreenTestBase<Audio533302> {

    /** The ringtone entry's group, which is also its permission request code. */
    private static final int RINGTONE = 1;

    /**
     * Local HTTP server created per test; its pages map holds the status page and any playlist a
     * test serves.
     */
    private AppHost.WebServer server;

    public Audio533302Test() {
        super(Audio533302.class);
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.mediaStore();
        server = new AppHost.WebServer(0);
        server.pages.put("/7.html", "<html><body>12,1,40,100,9,128,Calm Tune</body></html>");
    }

    @After
    public void tearDown() {
        server.stop();
        DataSource.reset();
    }

    /** The shipped first track, a live stream served here and one nobody serves. */
    private void startWithStreams() throws Exception {
        int closed;
        // The socket closes at the end of the try block, leaving a port that no one serves, so the
        // third track's address cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Each inner array is one field across the three tracks: addresses, titles, descriptions,
        // then kinds.
        AppHost.tracks(Audio533302.class, new String[][]{{"audio533302_1.ogg", server.base + "live", "http://127.0.0.1:" + closed + "/live"},
                {"Evening Piano", "Night Radio", "Silent Radio"}, {"A few slow notes", "Live from the harbour", "Gone quiet"},
                {"asset", "stream", "stream"}});
        start();
    }

    /** The rows as title / description. */
    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only rows the list currently holds as child views are read, in on-screen order.
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(text(list().getChildAt(i).findViewById(R.id.row_title)) + " / " + text(list().getChildAt(i).findViewById(R.id.row_description)));
        return rows;
    }

    private static String text(View view) {
        // Casts without checking, so it only suits views that are TextViews.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void listShowsItsTracks() throws Exception {
        start();
        assertEquals("Musik Relaksasi 4", activity.getSupportActionBar().getTitle());
        // The shipped descriptions are longer than the shortened ones used in the replacement
        // tables below.
        assertEquals(Arrays.asList("Evening Piano / A few slow notes to end the day", "Gentle Strings / Long, soft chords for resting",
                "Slow Bells / Distant bells in still air"), rows());
        assertEquals("No track", text(R.id.track_title));
        assertNotNull(preparedMenu().findItem(R.id.share));
        // Without a playlist entry there is nothing to refresh, so the item is left out of the
        // menu.
        assertNull(preparedMenu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start();
        click(row(1));
        assertTrue(host.audio.isPlaying());
        assertEquals("Gentle Strings", host.audio.getCurrentItem().title);
        assertEquals("Gentle Strings", text(R.id.track_title));
        // The test track lasts 3000 ms, which gives 0:03 as the total and 3000 as the seek bar's
        // maximum.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start();
        click(row(1));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Gentle Strings", host.audio.getCurrentItem().title);
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        click(R.id.next);
        assertEquals("Slow Bells", text(R.id.track_title));
        // From Slow Bells at row 2, two steps back go through Gentle Strings to Evening Piano at
        // row 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Evening Piano", text(R.id.track_title));

        seekToTwoSeconds();
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start();
        toggleShuffleAndCycleRepeat();
        // The shared shuffle and repeat helper leaves shuffle off, and the menu's off item
        // reflects that.
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());

        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start();
        click(row(0));
        choose(R.id.share);
        assertEquals("Listening to Evening Piano", sharedText());
        choose(R.id.stop);
        // After stop, the title is cleared to an empty string.
        assertTrue(host.audio.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n";
        server.pages.put("/list.m3u", m3u);
        AppHost.tracks(Audio533302.class, new String[][]{{"audio533302_1.ogg", server.base + "list.m3u"}, {"Evening Piano", "Harbour"},
                {"A few slow notes", "From the harbour"}, {"asset", "playlist"}});
        start();
        assertEquals(Arrays.asList("Evening Piano / A few slow notes", "Harbour Bells / From the harbour"), rows());

        // The new "live" entry is relative, and its expanded row takes the playlist entry's
        // description "From the harbour".
        server.pages.put("/list.m3u", m3u + "#EXTINF:-1,Night Radio\nlive\n");
        choose(R.id.refresh);
        assertEquals(Arrays.asList("Evening Piano / A few slow notes", "Harbour Bells / From the harbour",
                "Night Radio / From the harbour"), rows());
    }

    @Test
    public void turningTheDeviceWhileAnAssetsTrackInfoIsLoadingInAnExpandableList() throws Exception {
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n");
        AppHost.tracks(Audio533302.class, new String[][]{{"audio533302_1.ogg", server.base + "list.m3u"}, {"Evening Piano", "Harbour"}, {"", ""},
                {"asset", "playlist"}});
        start();
        // The dialog still shows the asset's title after the turn while its lookup was running.
        assertEquals("Evening Piano", shown(turnWhileTrackInfoLoads(0), R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource source = AppHost.asset("audio533302_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Piano at Dusk");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Hands");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Sessions");
        start();
        rowMenu(0, "Track info");
        Dialog info = trackInfoDialog();
        assertEquals("Piano at Dusk", text(info.findViewById(R.id.title_text)));
        assertEquals("Quiet Hands", text(info.findViewById(R.id.artist_text)));
        assertEquals("Night Sessions", text(info.findViewById(R.id.album_text)));
        // An asset has no stream status, so the Shoutcast heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A few slow notes to end the day", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        startWithStreams();
        rowMenu(1, "Track info");
        Dialog info = trackInfoDialog();
        // The song from the status line is added to the stream's title after a blank line.
        assertEquals("Night Radio\n\nCalm Tune", text(info.findViewById(R.id.title_text)));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info.findViewById(R.id.shoutcast_text)));
        assertEquals("Live from the harbour", text(info.findViewById(R.id.description_text)));
    }

    // A test of its own: Robolectric runs onPrepareDialog only when a dialog is first created.
    @Test
    public void trackInfoOfAStreamThatCannotBeReachedShowsTheTrackOnly() throws Exception {
        startWithStreams();
        rowMenu(2, "Track info");
        Dialog info = trackInfoDialog();
        assertEquals("Silent Radio", text(info.findViewById(R.id.title_text)));
        // When the status page cannot be fetched, the heading stays hidden and only the title and
        // description remain.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Gone quiet", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        // MODE_DEFAULT still counts as not allowed here, so the first request shows the
        // write-settings dialog.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        start();
        rowMenu(0, "Set as ringtone");
        assertEquals("Allow changing system settings to set the sound", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        Intent settings = allowWriteSettings(Activity.RESULT_OK);
        assertEquals("package:com.belletix.musikrelaksasioffline", settings.getDataString());
        // Write-settings access alone does not set the ringtone; the storage grant below is still
        // needed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // Storage is asked for under the ringtone group's code, and granting it completes the
        // pending ringtone request.
        assertEquals(RINGTONE, grantStorage().requestCode);
        rowMenu(1, "Set as notification sound");
        host.settle();
        rowMenu(2, "Set as alarm sound");
        host.settle();
        // The three arrays line up by index: type i is checked against the public folder for that
        // type and the file for track i + 1, for example the ringtone against
        // Ringtones/audio533302_1.ogg.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "audio533302_" + (i + 1) + ".ogg").exists());
        }
    }

    @Test
    public void rowShareSendsTheTitleAndAStreamsAddress() throws Exception {
        startWithStreams();
        rowMenu(0, "Share");
        assertEquals("Listening to Evening Piano", sharedText());
        rowMenu(1, "Share");
        // Sharing a stream adds its address after the title, while an asset shares only its title.
        assertEquals("Listening to Night Radio " + server.base + "live", sharedText());
    }

    @Test
    public void liveStreamCannotBecomeTheRingtone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startWithStreams();
        rowMenu(1, "Set as ringtone");
        host.settle();
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // After the refusal, no ringtone default has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
