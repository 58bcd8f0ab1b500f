/*
 * These are Robolectric tests of the Audio533304 screen: playback controls, options menu, row
 * context menu, track info dialog, playlist refresh and setting a track as ringtone, notification
 * or alarm sound. setUp creates an AppHost and a local web server, which serves an m3u list and a
 * status page for the live stream that list points back to. Before start, a test can replace the
 * screen's track arrays through AppHost.tracks. streamArrays does this with an asset, a reachable
 * stream and one whose port is closed. Because the start override records every screen, tearDown
 * can destroy each one still alive before closing the host and stopping the server.
 */
package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// a screen tall enough for four rows
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio533304Test extends ScreenTestBase<Audio533304> {

    /**
     * Every controller produced by start, in order, so screens replaced later by a newer start are
     * still destroyed in tearDown.
     */
    private final List<ActivityController<Audio533304>> screens = new ArrayList<>();
    private AppHost.WebServer server;

    public Audio533304Test() {
        super(Audio533304.class);
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Port 0 takes any free port; server.base is the address prefix used in the pages and
        // track arrays.
        server = new AppHost.WebServer(0);
        // Two entries: a relative file with duration 120 and a live entry (duration -1) whose
        // address is this server's own /live, so the expanded list holds a stream answered here.
        server.pages.put("/list.m3u", "#EXTINF:120,Harbour Bells\nharbour.ogg\n#EXTINF:-1,Night Radio\n" + server.base + "live\n");
        // Status page for the /live stream; the dialog shows "Harbour Waves" as the current song
        // and the listener figures 12, 9, 40 and 100 at 128 kbps.
        server.pages.put("/7.html", "<html><body>12,1,40,100,9,128,Harbour Waves</body></html>");
    }

    @After
    public void tearDown() {
        // A screen whose activity is already destroyed is skipped; only live screens go through
        // pause, stop and destroy.
        for (ActivityController<Audio533304> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        host.close();
        server.stop();
    }

    @Override
    protected void start(Intent intent) throws Exception {
        super.start(intent);
        // Added after super.start has set controller, so the list holds the screen just started.
        screens.add(controller);
    }

    // A new screen's track info dialog for the row, once the background lookup has answered.
    // (Robolectric shows a managed dialog again without onPrepareDialog, so each case starts anew.)
    private Dialog trackInfo(int position, String title) throws Exception {
        start();
        rowMenu(position, "Track info");
        Dialog dialog = trackInfoDialog();
        // Checks the title before handing the dialog back; for a reachable stream the title also
        // carries the current song after a blank line.
        assertEquals(title, shown(dialog, R.id.title_text));
        return dialog;
    }

    private String streamArrays() throws IOException {
        // Bound to a free port and closed at once, so that port most likely has no listener and
        // the third track cannot be reached.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Four parallel arrays (addresses, titles, descriptions, types): index i of each describes
        // track i, here an asset, the served stream and the closed-port stream.
        AppHost.tracks(Audio533304.class, new String[][]{
                {"audio533304_1.ogg", server.base + "live", "http://127.0.0.1:" + closed.getLocalPort() + "/live"},
                {"Night Garden", "Night Radio", "Lost Radio"},
                {"Crickets and leaves after sunset", "Live from the harbour", "Gone quiet"},
                {"asset", "stream", "stream"}});
        // The reachable stream's address is returned so the share test can expect it in the shared
        // text.
        return server.base + "live";
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        start();
        assertEquals(Arrays.asList("Night Garden", "Starlight", "Deep Calm"), rows());
        assertEquals("A clear sky for falling asleep", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Musik Relaksasi 6", activity.getTitle().toString());
        // Before anything plays, the title reads "No track" and only the play button is shown.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start();
        click(row(1));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Starlight", host.audio.getCurrentItem().title);
        assertEquals("Starlight", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // The seek bar counts milliseconds: a 0:03 track gives a maximum of 3000.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The playing row's title is drawn bold.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start();
        click(row(1));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Starlight", host.audio.getCurrentItem().title);
        assertTrue(visible(R.id.pause));

        click(R.id.next);
        assertEquals("Deep Calm", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Starlight", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());

        SeekBar seekBar = seekToTwoSeconds();
        // At least 2000 rather than exactly 2000, since playback may move the progress on after
        // the seek.
        assertTrue(seekBar.getProgress() >= 2000);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start();
        toggleShuffleAndCycleRepeat();

        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The default list has no playlist entry and the menu offers no refresh item; the refresh
        // test, with a playlist entry, does have one.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start();
        click(row(0));
        choose(R.id.share);
        assertEquals("Listening to Night Garden", sharedText());

        choose(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // After stop the title is empty rather than "No track", and the current time is back at
        // 0:00.
        assertEquals("", text(R.id.track_title));

        choose(R.id.goto_current_track);
        // Once stopped, there is no current track to jump to, so a toast is shown instead.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningTheDeviceWhileAnAssetsTrackInfoIsLoadingInAnExpandableList() throws Exception {
        // An asset and a "playlist" entry whose m3u is on the local server; both descriptions are
        // empty.
        AppHost.tracks(Audio533304.class, new String[][]{{"audio533304_1.ogg", server.base + "list.m3u"}, {"Night Garden", "Harbour"}, {"", ""},
                {"asset", "playlist"}});
        start();
        assertEquals("Night Garden", shown(turnWhileTrackInfoLoads(0), R.id.title_text));
        // The turn leaves a new controller that was not made through start, so it is added here
        // for tearDown to destroy.
        screens.add(controller);
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() throws Exception {
        AppHost.tracks(Audio533304.class, new String[][]{{"audio533304_1.ogg", server.base + "list.m3u"}, {"Night Garden", "Harbour"},
                {"Crickets and leaves after sunset", "From the harbour"}, {"asset", "playlist"}});
        start();
        // The playlist entry is replaced by the two m3u entries in file order; no row is shown for
        // the entry itself.
        assertEquals(Arrays.asList("Night Garden", "Harbour Bells", "Night Radio"), rows());
        assertTrue(host.app.getFileStreamPath("Audio533304_playlist.json").exists());

        // A third m3u entry is appended on the server so a reload has something new to show.
        server.pages.put("/list.m3u", server.pages.get("/list.m3u") + "#EXTINF:60,Calm Sea\ncalm.ogg\n");
        assertTrue(preparedMenu().performIdentifierAction(R.id.refresh, 0));
        // While the reload runs, the refresh item's action view stays expanded.
        assertTrue(preparedMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Once background work settles, the new entry is listed and the action view is collapsed
        // again.
        host.settle();
        assertEquals(Arrays.asList("Night Garden", "Harbour Bells", "Night Radio", "Calm Sea"), rows());
        assertFalse(preparedMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfAnAssetALiveStreamAndAStreamThatCannotBeReached() throws Exception {
        // The arrays must be set before trackInfo starts its screen.
        streamArrays();
        Dialog dialog = trackInfo(0, "Night Garden");
        assertEquals("Crickets and leaves after sunset", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertNull(shown(dialog, R.id.shoutcast_text));
        // An asset with no tags registered shows no artist and no stream status, only its title
        // and description.
        assertNull(shown(dialog, R.id.artist_text));

        dialog = trackInfo(1, "Night Radio\n\nHarbour Waves");
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());

        // The failed lookup leaves only the title, with no song line, no status and the original
        // description.
        dialog = trackInfo(2, "Lost Radio");
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Gone quiet", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        ok(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings op refused, setting a ringtone first sends the user to the
        // system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Rows inserted into the media store are recorded here by their URI, which assertDefault
        // reads back.
        AppHost.MediaStoreStandIn media = AppHost.mediaStore();
        start();
        rowMenu(1, "Set as ringtone");
        // The helper answers the settings screen with RESULT_OK; the intent it returns is the one
        // the screen started.
        Intent settings = allowWriteSettings(Activity.RESULT_OK);
        assertEquals("package:com.belletix.musikrelaksasioffline", settings.getDataString());
        // After settings, the screen asks only for the storage permission before copying the file.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(grantStorage().requestedPermissions));
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "audio533304_2.ogg", "Starlight",
                MediaStore.Audio.Media.IS_RINGTONE);

        rowMenu(2, "Set as notification sound");
        // Both steps are already done, so these requests need only the background work to settle.
        host.settle();
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "audio533304_3.ogg", "Deep Calm",
                MediaStore.Audio.Media.IS_NOTIFICATION);
        rowMenu(0, "Set as alarm sound");
        host.settle();
        assertDefault(media, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "audio533304_1.ogg", "Night Garden",
                MediaStore.Audio.Media.IS_ALARM);
    }

    /**
     * Follows the default URI for the type to the row it names, then checks that the file was
     * copied with content into the matching public directory, that the row's path and title match
     * it, and that the row's type flag is set.
     */
    private void assertDefault(AppHost.MediaStoreStandIn media, int type, String directory, String file, String title, String flag) {
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), file);
        assertTrue(copy.length() > 0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void rowShareSendsTheTrackAndAStreamAddress() throws Exception {
        String stream = streamArrays();
        start();
        rowMenu(0, "Share");
        assertEquals("Listening to Night Garden", sharedText());
        rowMenu(1, "Share");
        // A stream's share text ends with its address; an asset's has only the title.
        assertEquals("Listening to Night Radio " + stream, sharedText());
    }

    @Test
    public void liveStreamCannotBeTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Both permissions are granted up front, so the refusal below can only come from the track
        // being a live stream.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.mediaStore();
        streamArrays();
        start();
        rowMenu(1, "Set as ringtone");
        host.settle();
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // No default ringtone was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}

