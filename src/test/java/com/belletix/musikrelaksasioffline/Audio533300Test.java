/*
 * Robolectric tests drive the Audio533300 screen through the ScreenTestBase helpers. They check
 * the shipped track list, the playback controls and seek bar, shuffle and repeat, sharing and
 * stopping, playlist refresh, track info lookups, and setting a track as ringtone, notification or
 * alarm sound. setUp gives each test a fresh AppHost and a local web server whose /7.html page is
 * a Shoutcast status line. Tests that replace the track table with AppHost.tracks do so before
 * start(), so the screen is built from that table. tearDown stops the server and resets the
 * DataSource registrations, so metadata given to an asset does not leak into the next test.
 */
package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio533300Test extends ScreenTestBase<Audio533300> {

    /**
     * Local HTTP server created per test; pages maps request paths to bodies, and tests build
     * stream and playlist addresses from its base.
     */
    private AppHost.WebServer server;

    public Audio533300Test() {
        super(Audio533300.class);
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Port 0 lets the system pick any free port, which is why addresses are always built from
        // server.base.
        server = new AppHost.WebServer(0);
        // the Shoutcast status page of the live stream
        server.pages.put("/7.html", "<html><body>12,1,40,100,9,128,Rain Choir - Night Song</body></html>");
    }

    @After
    public void tearDown() {
        server.stop();
        // DataSource.reset() clears the metadata registered through ShadowMediaMetadataRetriever,
        // so tags from one test never reach another.
        DataSource.reset();
    }

    private TextView rowTitle(int row) {
        return row(row).findViewById(R.id.row_title);
    }

    private boolean bold(int row) {
        Typeface typeface = rowTitle(row).getTypeface();
        // A null typeface counts as not bold, and only the exact BOLD style passes, so BOLD_ITALIC
        // would also read as not bold.
        return (typeface != null) && (typeface.getStyle() == Typeface.BOLD);
    }

    // Asks for the track info of a row and returns the info dialog once the lookup has reported.
    private Dialog trackInfo(int row) throws Exception {
        rowMenu(row, "Track info");
        return trackInfoDialog();
    }

    @Test
    public void listShowsTheShippedTracks() throws Exception {
        start();
        String[] titles = activity.getResources().getStringArray(R.array.Audio533300_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio533300_track_descriptions);
        // The shipped arrays hold three tracks, and the loop relies on the title and description
        // arrays matching the rows one to one.
        assertEquals(3, list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        // Refresh is only offered when the list has a playlist entry to expand, as the refresh
        // test below shows.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start();
        click(row(1));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Birdsong Glade", host.audio.getCurrentItem().title);
        assertEquals("Birdsong Glade", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The test track lasts 3000 ms, so the total reads 0:03 and the seek bar's maximum is the
        // duration in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        // The current track's row is the only one drawn with a bold title.
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start();
        // Next before anything has played only moves the selection to row 1, and play then starts
        // that selected track.
        click(R.id.next);
        assertTrue(bold(1));
        click(R.id.play);
        assertEquals("Birdsong Glade", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Birdsong Glade", host.audio.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Mossy Stones", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Birdsong Glade", text(R.id.track_title));
        assertTrue(bold(1));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The touch point is 70% of the way along the track inside the padding, so with a maximum
        // of 3000 the expected position is 0.7 × 3000 = 2100 ms.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.7f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x make a tap at that point of the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        host.settle();
        // The 150 ms tolerance allows for pixel rounding, and the label truncates 2100 ms to 0:02.
        assertEquals(2100, host.audio.getCurrentPosition(), 150);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start();
        click(row(0));

        toggleShuffleAndCycleRepeat();

        // With single repeat chosen from the menu, next stays on the playing Forest Path instead
        // of moving to row 1.
        choose(R.id.repeat_mode_single);
        click(R.id.next);
        assertEquals("Forest Path", host.audio.getCurrentItem().title);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        // The prepared menu shows the modes chosen above as checked items.
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start();
        // With nothing played yet, share uses the first track, while a row's own Share uses that
        // row's title.
        choose(R.id.share);
        assertEquals("Listening to Forest Path", sharedText());
        rowMenu(1, "Share");
        assertEquals("Listening to Birdsong Glade", sharedText());

        click(row(2));
        choose(R.id.share);
        assertEquals("Listening to Mossy Stones", sharedText());

        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        choose(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(visible(R.id.play));
        // After stop the title is empty, not the "No track" text shown at launch, and the time
        // resets to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsAPlaylistEntryAgain() throws Exception {
        // Each inner array is one field across all tracks: files or addresses, titles,
        // descriptions, then kinds; the second track here is an M3U playlist on the test server.
        AppHost.tracks(Audio533300.class, new String[][]{{"audio533300_1.ogg", server.base + "list.m3u"}, {"Forest Path", "Harbour"},
                {"A walk under tall, quiet trees", "From an M3U list"}, {"asset", "playlist"}});
        String m3u = "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n";
        server.pages.put("/list.m3u", m3u);
        start();
        // The playlist entry is replaced by its one item, and the row title comes from the #EXTINF
        // line.
        assertEquals(2, list().getChildCount());
        assertEquals("Harbour Bells", rowTitle(1).getText().toString());
        // The expanded playlist is also stored as Audio533300_playlist.json in the app's files
        // directory.
        assertTrue(host.app.getFileStreamPath("Audio533300_playlist.json").exists());
        assertNotNull(menu().findItem(R.id.refresh));

        // The second #EXTINF entry has duration -1 and points at the live path, so a refresh must
        // fetch the list again and add a third row.
        server.pages.put("/list.m3u", m3u + "#EXTINF:-1,Night Radio\n" + server.base + "live\n");
        choose(R.id.refresh);
        assertEquals(3, list().getChildCount());
        assertEquals("Night Radio", rowTitle(2).getText().toString());
        assertEquals(3, host.audio.getPlaylist().size());
        // Once the refresh finishes, its action view is collapsed again.
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void turningTheDeviceWhileAnAssetsTrackInfoIsLoadingInAnExpandableList() throws Exception {
        AppHost.tracks(Audio533300.class, new String[][]{{"audio533300_1.ogg", server.base + "list.m3u"}, {"Forest Path", "Harbour"},
                {"A walk under tall, quiet trees", "From an M3U list"}, {"asset", "playlist"}});
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n");
        start();
        assertEquals("Forest Path", shown(turnWhileTrackInfoLoads(0), R.id.title_text));
        // The list still has two rows after the turn, so the playlist entry is not expanded twice.
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void trackInfoOfAnAssetALiveStreamAndAnUnreachableStream() throws Exception {
        // Binding and then closing a socket yields a local port that nothing listens on, so the
        // gone address refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        AppHost.tracks(Audio533300.class, new String[][]{{"audio533300_1.ogg", server.base + "live", gone},
                {"Forest Path", "Night Radio", "Gone Radio"}, {"A walk under tall, quiet trees", "", ""}, {"asset", "stream", "stream"}});
        DataSource source = AppHost.asset("audio533300_1.ogg");
        // These tags belong to the asset's DataSource; the tagged title replaces the list title in
        // the dialog, and no album tag means no album is shown.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Forest Path (tagged)");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Green Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, so each lookup
        // is made on a freshly opened screen.
        start();
        Dialog asset = trackInfo(0);
        assertEquals("Forest Path (tagged)", shown(asset, R.id.title_text));
        assertEquals("Green Hours", shown(asset, R.id.artist_text));
        assertNull(shown(asset, R.id.album_text));
        assertEquals("2019", shown(asset, R.id.year_text));
        assertEquals("A walk under tall, quiet trees", shown(asset, R.id.description_text));
        assertNull(shown(asset, R.id.shoutcast_text));

        controller.pause().stop().destroy();
        start();
        Dialog live = trackInfo(1);
        // The status line's fields 12, 40, 100, 9 and 128 show up as listeners, peak, maximum,
        // unique listeners and bitrate, and its song title is added after a blank line.
        assertEquals("Night Radio\n\nRain Choir - Night Song", shown(live, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                shown(live, R.id.shoutcast_text));
        assertNull(shown(live, R.id.artist_text));

        controller.pause().stop().destroy();
        start();
        Dialog unreachable = trackInfo(2);
        // When the status page cannot be fetched, only the track's own title is shown and no
        // status section appears.
        assertEquals("Gone Radio", shown(unreachable, R.id.title_text));
        assertNull(shown(unreachable, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        AppHost.MediaStoreStandIn media = AppHost.mediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts out refused, so the first request must go through the
        // permission dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();

        rowMenu(0, "Set as ringtone");
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shown(ShadowDialog.getLatestDialog(), android.R.id.message));
        // Accepting opens the system settings screen for this package, and the storage permission
        // is then asked with request code 1.
        Intent settings = allowWriteSettings(Activity.RESULT_OK);
        assertEquals("package:com.belletix.musikrelaksasioffline", settings.getDataString());
        assertEquals(1, grantStorage().requestCode);
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Forest Path");

        rowMenu(1, "Set as notification sound");
        // Once both permissions are held, later requests need no prompts, and settle lets the
        // queued work finish before the checks.
        host.settle();
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Birdsong Glade");
        rowMenu(2, "Set as alarm sound");
        host.settle();
        assertDefault(media, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Mossy Stones");
    }

    /**
     * Reads the system default for the type, finds the row the screen inserted under that URI, and
     * checks its title, its type flag and that the copied file at DATA is not empty.
     */
    private void assertDefault(AppHost.MediaStoreStandIn media, int type, String flag, String title) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        ContentValues row = media.rows.get(uri);
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        AppHost.tracks(Audio533300.class, new String[][]{{"audio533300_1.ogg", server.base + "live"}, {"Forest Path", "Night Radio"},
                {"", ""}, {"asset", "stream"}});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage permission is granted up front, so the refusal can only come from the track
        // being a live stream.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        rowMenu(1, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // No service was started, so nothing is handed off once the stream is refused.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
