package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio533302Test {

    private static final int[] ARRAYS = {R.array.Audio533302_track_files, R.array.Audio533302_track_titles,
            R.array.Audio533302_track_descriptions, R.array.Audio533302_track_types};
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

    /** The track arrays the test gives the screen and its manager: files, titles, descriptions, types. */
    static String[][] arrays;

    /** The screen built with other track arrays. */
    public static class Screen extends Audio533302 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = withArrays(super.getResources());
            return resources;
        }
    }

    /** The screen's playlist manager reading the same arrays. */
    public static class Manager extends Audio533302_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    // The app's resources and class loader; only the four track arrays differ.
    static Resources withArrays(Resources base) {
        Resources resources = new Resources(Audio533302Test.class.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                for (int i = 0; arrays != null && i < ARRAYS.length; i++) {
                    if (ARRAYS[i] == id)
                        return arrays[i];
                }
                return super.getStringArray(id);
            }
        };
        resources.setImpl(base.getImpl());
        return resources;
    }

    private AppHost host;
    private Application app;
    private Audio533302 activity;
    private HttpServer server;
    private String base;
    private String m3u;

    @Before
    public void setUp() throws IOException {
        arrays = null;
        host = new AppHost();
        app = host.app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media store as a targetSdk-27 app writes to it: Robolectric's FakeMediaProvider models scoped
        // storage (no delete by path), so the resolver just takes the writes.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean status = exchange.getRequestURI().getPath().equals("/7.html");
                byte[] body = (status ? "<html><body>12,1,40,100,9,128,Calm Tune</body></html>" : m3u).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    private void start(Class<? extends Audio533302> screen) throws Exception {
        activity = Robolectric.buildActivity(screen).setup().get();
        settle();
    }

    /** The shipped first track, a live stream served here and one nobody serves. */
    private void startWithStreams() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        arrays = new String[][]{{"audio533302_1.ogg", base + "live", "http://127.0.0.1:" + closed + "/live"},
                {"Evening Piano", "Night Radio", "Silent Radio"}, {"A few slow notes", "Live from the harbour", "Gone quiet"},
                {"asset", "stream", "stream"}};
        start(Screen.class);
    }

    /** AppHost.settle, with the screen's manager run as the one that reads the test's arrays. */
    private void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            AppHost.idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            if (intent.getComponent().getClassName().equals(Audio533302_PlaylistManager.class.getName()))
                intent.setClassName(app, Manager.class.getName());
            host.run(intent);
        }
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i).findViewById(R.id.row_title)) + " / " + text(list.getChildAt(i).findViewById(R.id.row_description)));
        return rows;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(int id) {
        return text(activity.findViewById(id));
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) throws Exception {
        activity.onOptionsItemSelected(menu().findItem(id));
        settle();
    }

    /** Long-press: the row's context menu as Android builds it, then the entry of the group. */
    private void contextItem(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        fail("no entry " + group + " for row " + position);
    }

    /** Waits for the lookup to end in the track info dialog. */
    private Dialog trackInfo() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            AppHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return dialog;
        }
        throw new AssertionError("no track info");
    }

    /** The user's "modify system settings" switch for the app (Robolectric's default is allowed). */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsItsTracks() throws Exception {
        start(Audio533302.class);
        assertEquals("Musik Relaksasi 4", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Evening Piano / A few slow notes to end the day", "Gentle Strings / Long, soft chords for resting",
                "Slow Bells / Distant bells in still air"), rows());
        assertEquals("No track", text(R.id.track_title));
        assertNotNull(menu().findItem(R.id.share));
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start(Audio533302.class);
        click(row(1));
        assertTrue(host.audio.isPlaying());
        assertEquals("Gentle Strings", host.audio.getCurrentItem().title);
        assertEquals("Gentle Strings", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start(Audio533302.class);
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
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Evening Piano", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertTrue(host.audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start(Audio533302.class);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start(Audio533302.class);
        click(row(0));
        select(R.id.share);
        assertEquals("Listening to Evening Piano", sharedText());
        select(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() throws Exception {
        m3u = "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n";
        arrays = new String[][]{{"audio533302_1.ogg", base + "list.m3u"}, {"Evening Piano", "Harbour"},
                {"A few slow notes", "From the harbour"}, {"asset", "playlist"}};
        start(Screen.class);
        assertEquals(Arrays.asList("Evening Piano / A few slow notes", "Harbour Bells / From the harbour"), rows());

        m3u += "#EXTINF:-1,Night Radio\nlive\n";
        select(R.id.refresh);
        assertEquals(Arrays.asList("Evening Piano / A few slow notes", "Harbour Bells / From the harbour",
                "Night Radio / From the harbour"), rows());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("audio533302_1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Piano at Dusk");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Hands");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Sessions");
        start(Audio533302.class);
        contextItem(0, TRACK_INFO);
        Dialog info = trackInfo();
        assertEquals("Piano at Dusk", text(info.findViewById(R.id.title_text)));
        assertEquals("Quiet Hands", text(info.findViewById(R.id.artist_text)));
        assertEquals("Night Sessions", text(info.findViewById(R.id.album_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A few slow notes to end the day", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        startWithStreams();
        contextItem(1, TRACK_INFO);
        Dialog info = trackInfo();
        assertEquals("Night Radio\n\nCalm Tune", text(info.findViewById(R.id.title_text)));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info.findViewById(R.id.shoutcast_text)));
        assertEquals("Live from the harbour", text(info.findViewById(R.id.description_text)));
    }

    // A test of its own: Robolectric runs onPrepareDialog only when a dialog is first created.
    @Test
    public void trackInfoOfAStreamThatCannotBeReachedShowsTheTrackOnly() throws Exception {
        startWithStreams();
        contextItem(2, TRACK_INFO);
        Dialog info = trackInfo();
        assertEquals("Silent Radio", text(info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Gone quiet", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        writeSettings(AppOpsManager.MODE_DEFAULT);
        start(Audio533302.class);
        contextItem(0, RINGTONE);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Allow changing system settings to set the sound", text(ask.findViewById(android.R.id.message)));
        click(((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.belletix.musikrelaksasioffline", settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RINGTONE, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(RINGTONE, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        contextItem(1, NOTIFICATION);
        contextItem(2, ALARM);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "audio533302_" + (i + 1) + ".ogg").exists());
        }
    }

    @Test
    public void rowShareSendsTheTitleAndAStreamsAddress() throws Exception {
        startWithStreams();
        contextItem(0, SHARE);
        assertEquals("Listening to Evening Piano", sharedText());
        contextItem(1, SHARE);
        assertEquals("Listening to Night Radio " + base + "live", sharedText());
    }

    @Test
    public void liveStreamCannotBecomeTheRingtone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startWithStreams();
        contextItem(1, RINGTONE);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
