package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio533293Test.ManagedDialogs.class)
public class Audio533293Test extends ScreenTestBase<Audio533293> {

    /** The managed dialogs as Android keeps them (Robolectric's own neither dismisses on remove nor restores). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        /**
         * Calls Activity's real showDialog rather than the ShadowActivity version, so the activity
         * keeps its own record of managed dialogs and can restore them when the screen is
         * recreated.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Original.class, realActivity).showDialog(id, args);
        }

        /**
         * The real removeDialog dismisses the dialog and drops it from the activity's records.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Original.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Original {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Uses a free port for each test, and each test puts its pages into the server's map.
     */
    private AppHost.WebServer server;
    /**
     * Set only by the ringtone test, through AppHost.mediaStore.
     */
    private AppHost.MediaStoreStandIn media;

    public Audio533293Test() {
        super(Audio533293.class);
    }

    /**
     * AppHost's constructor resets the track arrays and reports every data source as 3000 ms long.
     * A test must therefore call AppHost.tracks in its own body, after this has run.
     */
    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        server = new AppHost.WebServer(0);
    }

    /**
     * Destroys the screen before the services, then stops the server. shippedTracks clears the
     * arrays from AppHost.tracks, which would otherwise carry into the next test.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.audio.onDestroy();
        host.cache.onDestroy();
        server.stop();
        AppHost.shippedTracks();
    }

    /**
     * The list's LinearLayoutManager, used to scroll to a row and to read the first fully visible
     * position.
     */
    private LinearLayoutManager layout() {
        return (LinearLayoutManager) list().getLayoutManager();
    }

    /**
     * Before any track is chosen, the title shows the placeholder and both time labels read zero.
     */
    @Test
    public void launchListsTheThreeTracksWithNoTrackAndZeroTime() throws Exception {
        start();
        assertEquals(Arrays.asList("Rain on Leaves", "Morning Mist", "Quiet Stream"), rows());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnThePlayer() throws Exception {
        start();
        click(row(1));
        assertTrue(host.audio.isPlaying());
        assertEquals("Morning Mist", text(R.id.track_title));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        // 0:03 comes from the 3000 ms that AppHost reports for every source.
        assertEquals("0:03", text(R.id.time_total));
        // 1100 ms of main-looper time moves the player past one whole second, so the current label
        // reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(visible(R.id.pause));

        // From Morning Mist at index 1, next goes to the third row and prev comes back, and the
        // title shows each change.
        click(R.id.next);
        assertEquals("Quiet Stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Mist", text(R.id.track_title));

        seekToTwoSeconds();
    }

    /**
     * Repeat taps step from off to one track and then to all tracks, each with its own toast and
     * icon. After the screen is destroyed and started again, both modes keep their last values,
     * which both indicators and the checked menu items show.
     */
    @Test
    public void shuffleAndRepeatModesToggleAreKeptAndMatchTheMenu() throws Exception {
        start();
        // The shuffle state shows in the indicator's colour filter, so the off and on filters are
        // captured here and compared later.
        ColorFilter off = image(R.id.indicator_shuffle).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = image(R.id.indicator_shuffle).getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        // The host's services outlive this activity instance, so the new instance must pick the
        // modes up again.
        controller.pause().stop().destroy();
        start();
        assertEquals(on, image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(on, image(R.id.indicator_repeat).getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_off);
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(off, image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(off, image(R.id.indicator_repeat).getColorFilter());
        // Choosing single-track repeat from the menu also changes the service's repeat mode.
        choose(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    private ImageView image(int id) {
        return activity.findViewById(id);
    }

    /**
     * Gives the resource id the repeat indicator's drawable was created from, which tells the
     * one-track icon from the repeat-all one.
     */
    private int repeatIcon() {
        return shadowOf(image(R.id.indicator_repeat).getDrawable()).getCreatedFromResId();
    }

    /**
     * The shipped list has no playlist entry, and the refresh item is absent. Sharing after a tap
     * on row 0 names that track.
     */
    @Test
    public void optionsMenuSharesStopsAndOffersNoRefreshForTheShippedList() throws Exception {
        start();
        assertNull(menu().findItem(R.id.refresh));
        click(row(0));

        choose(R.id.share);
        assertEquals("Listening to Rain on Leaves", sharedText());
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void turningTheDeviceWhileAnAssetsTrackInfoIsLoadingInAnExpandableList() throws Exception {
        // Sets up one asset row and one playlist row served from the local server, both with empty
        // descriptions. The dialog returned after turning during the load must still carry the
        // asset's title.
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n");
        AppHost.tracks(Audio533293.class, new String[][]{{"audio533293_1.ogg", server.base + "list.m3u"}, {"Rain on Leaves", "Harbour"}, {"", ""},
                {"asset", "playlist"}});
        start();
        assertEquals("Rain on Leaves", shown(turnWhileTrackInfoLoads(0), R.id.title_text));
    }

    @Test
    public void refreshExpandsAPlaylistEntryWithTheSpinner() throws Exception {
        // The playlist starts with one entry, so the list shows two rows.
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n");
        AppHost.tracks(Audio533293.class, new String[]{"audio533293_1.ogg", server.base + "list.m3u"}, new String[]{"Rain on Leaves", "Harbour"},
                new String[]{"Soft rain", "A harbour list"}, new String[]{"asset", "playlist"});
        start();
        assertEquals(Arrays.asList("Rain on Leaves", "Harbour Bells"), rows());

        // The new page holds two entries. Refresh expands its action view while the work is
        // pending, and the view collapses once host.settle has run the started services.
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n#EXTINF:90,Night Ferry\nferry.mp3\n");
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Rain on Leaves", "Harbour Bells", "Night Ferry"), rows());
    }

    @Test
    public void rowMenuShowsTrackInfoSharesAndRefusesAStreamAsRingtone() throws Exception {
        // Stream info page on the local server. The status assertions below read 12, 9 and 128
        // from this list as listeners, unique listeners and bitrate.
        server.pages.put("/7.html", "<html><body>12,1,40,100,9,128,Evening Show</body></html>");
        // Binds port 0 and closes the socket at once, which leaves a URL on a free port where
        // nothing listens, so Gone Radio can never be reached.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        AppHost.tracks(Audio533293.class, new String[]{"audio533293_1.ogg", server.base + "live", gone}, new String[]{"Rain on Leaves", "Night Radio", "Gone Radio"},
                new String[]{"Soft rain falling", "A live station", "An old station"}, new String[]{"asset", "stream", "stream"});
        start();

        rowMenu(0, "Track info");
        // A ProgressDialog shows while the info loads and is gone once trackInfoDialog has the
        // info dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = trackInfoDialog();
        assertFalse(progress.isShowing());
        assertEquals("Rain on Leaves", shown(info, R.id.title_text));
        assertEquals("Soft rain falling", shown(info, R.id.description_text));
        info.dismiss();

        rowMenu(1, "Track info");
        info = trackInfoDialog();
        // For a stream, the title holds the station name, a blank line and the title taken from
        // the stream info page.
        assertEquals("Night Radio\n\nEvening Show", shown(info, R.id.title_text));
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 12 (9 unique)")
                && status.contains("Bitrate: 128 kbps"));
        info.dismiss();

        // The first request for the unreachable stream ends in an error toast. waitFor idles the
        // main looper until that toast appears or ten seconds pass.
        rowMenu(2, "Track info");
        AppHost.waitFor(() -> "Cannot connect to the stream info service".equals(ShadowToast.getTextOfLatestToast()));
        int toasts = ShadowToast.shownToastCount();
        // A second request opens the info dialog with only the title and no stream section, and
        // the unchanged toast count shows that no second error toast appeared.
        rowMenu(2, "Track info");
        AppHost.idle();
        assertTrue(infoShown());
        info = ShadowDialog.getLatestDialog();
        assertEquals("Gone Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(toasts, ShadowToast.shownToastCount());
        info.dismiss();

        // Sharing a stream adds its URL to the shared text.
        rowMenu(1, "Share");
        assertEquals("Listening to Night Radio " + server.base + "live", sharedText());

        // Storage is mounted and the write permission granted first, so the refusal below comes
        // from the row being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(1, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSetsTheSoundsAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app op set to MODE_ERRORED, the first ringtone request shows the
        // explanation dialog. The settings screen then returns RESULT_CANCELED and storage is
        // granted, and the test still expects the ringtone to be set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        media = AppHost.mediaStore();
        start();

        rowMenu(1, "Set as ringtone");
        assertEquals("Allow changing system settings to set the sound", shown(ShadowDialog.getLatestDialog(), android.R.id.message));
        allowWriteSettings(Activity.RESULT_CANCELED);
        grantStorage();
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, "audio533293_2.ogg");

        rowMenu(0, "Set as notification sound");
        // Once the permissions are in place, setting the notification and alarm sounds needs only
        // host.settle to run the services these requests started.
        host.settle();
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, "audio533293_1.ogg");
        rowMenu(2, "Set as alarm sound");
        host.settle();
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "audio533293_3.ogg");
    }

    /**
     * The copy in the public folder must be as long as the asset. The media-store row that the
     * default sound URI points to must hold the copy's path and have the flag for that sound type
     * set. Only the ringtone test calls this, because it alone sets media.
     */
    private void assertSound(int type, String directory, String flag, String asset) throws IOException {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), asset);
        assertEquals(activity.getAssets().openFd(asset).getLength(), copy.length());
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void turningTheDeviceKeepsTrackInfoAndListPositionAndTheNotificationReopensTheScreen() throws Exception {
        // 15 tracks cycle over three assets through i % 3 + 1. Row 8 is "Track 9" and plays
        // audio533293_3.ogg, because 8 % 3 + 1 = 3.
        String[] files = new String[15], titles = new String[15], descriptions = new String[15], types = new String[15];
        for (int i = 0; i < 15; i++) {
            files[i] = "audio533293_" + (i % 3 + 1) + ".ogg";
            titles[i] = "Track " + (i + 1);
            descriptions[i] = "Description " + (i + 1);
            types[i] = "asset";
        }
        AppHost.tracks(Audio533293.class, files, titles, descriptions, types);
        start();
        int first = 8;
        layout().scrollToPositionWithOffset(first, 0);
        AppHost.idle();
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());
        click(row(first));
        rowMenu(first, "Track info");
        trackInfoDialog();

        // After switching to landscape and recreating, the info dialog must still be open on Track
        // 9 and the list still scrolled to row 8. host.settle runs any services started along the
        // way.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.settle();
        // recreate makes a new activity instance, so the reference is refreshed before any view is
        // read.
        activity = controller.get();
        assertTrue(infoShown());
        assertEquals("Track " + (first + 1), shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());

        // The content intent of AudioService's last foreground notification. Starting the screen
        // with it must show the playing track with the pause button.
        Intent open = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio533293.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        controller.pause().stop().destroy();
        start(open);
        assertEquals("Track " + (first + 1), text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }
}
