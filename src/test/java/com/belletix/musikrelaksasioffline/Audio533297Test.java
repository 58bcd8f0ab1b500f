/*
 * Drives the Audio533297 screen under Robolectric with the ScreenTestBase helpers, an AppHost in
 * place of Android's services and a WebServer on 127.0.0.1. Every test runs with external storage
 * mounted and a stream info page at /7.html. startExpandable adds a served playlist whose entries
 * are a live stream, a relative file and a stream on a closed port. tearDown destroys the screen
 * and both services, stops the server and resets DataSource, because AppHost.asset installs a file
 * descriptor transform for all data sources.
 */
package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio533297Test extends ScreenTestBase<Audio533297> {

    /**
     * Uses a free port for each test. setUp and startExpandable fill its pages.
     */
    private AppHost.WebServer server;

    public Audio533297Test() {
        super(Audio533297.class);
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new AppHost.WebServer(0);
        // Every test shares this page. trackInfoOfALiveStream reads its first, fifth, third,
        // fourth and sixth fields as listeners, unique listeners, peak, maximum and bitrate.
        server.pages.put("/7.html", "<html><body>12,1,40,100,9,128,Tide - Moonlight</body></html>");
    }

    // The screen and the host's services leave the local broadcasts, which outlive the test
    @After
    public void tearDown() {
        // The check covers a test that ends before the screen was started.
        if (controller != null)
            controller.pause().stop().destroy();
        host.audio.onDestroy();
        host.cache.onDestroy();
        server.stop();
        // Undoes the file descriptor transform that AppHost.asset installed.
        DataSource.reset();
    }

    // The shipped first track and a playlist entry served on 127.0.0.1 with a live stream, a file
    // and a stream on a port nothing listens on.
    private void startExpandable() throws Exception {
        // Binds port 0 and closes the socket at once, which leaves a URL on a free port with no
        // listener.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        // -1 is the M3U length for an entry of unknown duration and marks the two streams.
        // harbour.mp3 is relative and resolves against the server's base, as shareFromTheRowMenu
        // shows.
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,Night Radio\n" + server.base + "live\n#EXTINF:120,Harbour Bells\nharbour.mp3\n"
                + "#EXTINF:-1,Lost Radio\n" + gone + "\n");
        // The playlist entry expands in place to Night Radio, Harbour Bells and Lost Radio, and
        // each of them carries the playlist row's description "Stations".
        AppHost.tracks(Audio533297.class, new String[][]{{"audio533297_1.ogg", server.base + "list.m3u"}, {"Ocean Breeze", "Radio"},
                {"A warm wind over the open sea", "Stations"}, {"asset", "playlist"}});
        start();
    }

    // Laid out at 480x800, so that every row is there
    @Override
    protected RecyclerView list() {
        // Measures and lays out on every call, so the row views exist when rows() or row(i) read
        // them right after a change.
        RecyclerView list = super.list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void listShowsTheShippedTracks() throws Exception {
        // Shows the shipped arrays, because setUp's AppHost cleared any arrays an earlier test
        // gave.
        start();
        assertEquals("[Ocean Breeze, Soft Waves, Harbour Dusk]", rows().toString());
        assertEquals("Waves rolling onto a sandy shore",
                ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start();
        click(row(1));
        // The service is in the Playing state with the tapped row as its current item. 0:03 is
        // AppHost's 3000 ms for every source.
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Soft Waves", host.audio.getCurrentItem().title);
        assertEquals("Soft Waves", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The playing row's title turns bold.
        TextView current = row(1).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start();
        click(row(0));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertTrue(visible(R.id.pause));

        // Two taps on next from row 0 reach Harbour Dusk. prev goes back to index 1 in the
        // service's playlist too.
        click(R.id.next);
        assertEquals("Soft Waves", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Harbour Dusk", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Soft Waves", text(R.id.track_title));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());

        seekToTwoSeconds();
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start();
        // Each toggle is checked against both the service's mode and the checked submenu item.
        // Repeat taps go from off to one track and then to all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertChecked(R.id.shuffle_mode, R.id.shuffle_mode_on);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertChecked(R.id.shuffle_mode, R.id.shuffle_mode_off);

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertChecked(R.id.repeat_mode, R.id.repeat_mode_all);
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        assertChecked(R.id.repeat_mode, R.id.repeat_mode_off);
    }

    private void assertChecked(int parent, int option) {
        Menu menu = menu();
        // onPrepareOptionsMenu runs first, so the check marks match the current modes before the
        // submenu is read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(parent).getSubMenu().findItem(option).isChecked());
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start();
        click(row(2));
        choose(R.id.share);
        assertEquals("Listening to Harbour Dusk", sharedText());

        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        choose(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // After stop, the title is empty rather than "No track".
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() throws Exception {
        startExpandable();
        assertEquals("[Ocean Breeze, Night Radio, Harbour Bells, Lost Radio]", rows().toString());
        // After the first expansion, the playlist manager reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio533297_PlaylistManager.getStatus(activity));
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNotNull(refresh);

        // The new page has no #EXTM3U header and one entry. After refresh and host.settle, both
        // the rows and the service's playlist drop to two entries.
        server.pages.put("/list.m3u", "#EXTINF:-1,Morning Radio\n" + server.base + "morning\n");
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Ocean Breeze, Morning Radio]", rows().toString());
        assertEquals(2, host.audio.getPlaylist().size());
    }

    @Test
    public void turningTheDeviceWhileAnAssetsTrackInfoIsLoadingInAnExpandableList() throws Exception {
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n");
        AppHost.tracks(Audio533297.class, new String[][]{{"audio533297_1.ogg", server.base + "list.m3u"}, {"Ocean Breeze", "Harbour"}, {"", ""},
                {"asset", "playlist"}});
        start();
        // The dialog that comes back after turning during the load still has the asset's title.
        assertEquals("Ocean Breeze", shown(turnWhileTrackInfoLoads(0), R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        start();
        // AppHost.asset names a source by its offset in the package, so the metadata added here
        // matches the descriptor the retriever opens for row 1's asset.
        DataSource source = AppHost.asset("audio533297_2.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Soft Waves (tagged)");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coast Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shorelines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        rowMenu(1, "Track info");
        Dialog info = trackInfoDialog();
        // The tagged title replaces the shipped one, the description still comes from the arrays,
        // and an asset has no stream section.
        assertEquals("Soft Waves (tagged)", shown(info, R.id.title_text));
        assertEquals("Coast Ensemble", shown(info, R.id.artist_text));
        assertEquals("Shorelines", shown(info, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_text));
        assertEquals("Waves rolling onto a sandy shore", shown(info, R.id.description_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        startExpandable();
        rowMenu(1, "Track info");
        Dialog info = trackInfoDialog();
        // The expected lines are joined with the system line separator.
        String separator = System.getProperty("line.separator");
        assertEquals("Night Radio" + separator + separator + "Tide - Moonlight", shown(info, R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40"
                + separator + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        // An expanded entry shows the playlist row's description.
        assertEquals("Stations", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamThatCannotBeReached() throws Exception {
        startExpandable();
        // Row 3 is Lost Radio on the closed port, so its dialog has the title and no stream
        // section.
        rowMenu(3, "Track info");
        Dialog info = trackInfoDialog();
        assertEquals("Lost Radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("Stations", shown(info, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationAndAlarm() throws Exception {
        AppHost.MediaStoreStandIn media = AppHost.mediaStore();
        // A freshly installed app may not change system settings until the user allows it
        writeSettings(AppOpsManager.MODE_DEFAULT);
        start();
        rowMenu(1, "Set as ringtone");
        // The write-settings screen returns RESULT_OK, and storage is then granted, before the
        // ringtone is checked.
        allowWriteSettings(Activity.RESULT_OK);
        grantStorage();
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "audio533297_2.ogg", MediaStore.Audio.Media.IS_RINGTONE);

        rowMenu(0, "Set as notification sound");
        host.settle();
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "audio533297_1.ogg", MediaStore.Audio.Media.IS_NOTIFICATION);
        rowMenu(2, "Set as alarm sound");
        host.settle();
        assertDefault(media, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "audio533297_3.ogg", MediaStore.Audio.Media.IS_ALARM);
    }

    // The sound is the copy in the folder, and the default points at the row added last.
    private void assertDefault(AppHost.MediaStoreStandIn media, int type, String directory, String file, String flag) {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), file);
        assertTrue(copy.isFile());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(media.rows.size(), ContentUris.parseId(uri));
        ContentValues row = media.rows.get(uri);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void shareFromTheRowMenu() throws Exception {
        startExpandable();
        // harbour.mp3 resolves against server.base in the shared text.
        rowMenu(2, "Share");
        assertEquals("Listening to Harbour Bells " + server.base + "harbour.mp3", sharedText());
    }

    @Test
    public void liveStreamCannotBeRingtone() throws Exception {
        // Listens for the ringtone service's success and error broadcasts before the screen
        // starts. The empty list after settle shows that the refusal sends neither.
        List<Intent> results = AppHost.broadcasts("com.belletix.musikrelaksasioffline.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        startExpandable();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(1, "Set as ringtone");
        host.settle();
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
