package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio533297Test {

    /** The four track arrays of the screen and its manager, replaced by the test's own. */
    static String[][] arrays;

    static Resources withArrays(Resources base) {
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                int[] ids = {R.array.Audio533297_track_files, R.array.Audio533297_track_titles,
                        R.array.Audio533297_track_descriptions, R.array.Audio533297_track_types};
                for (int i = 0; i < ids.length; i++) {
                    if (id == ids[i])
                        return arrays[i];
                }
                return super.getStringArray(id);
            }
        };
        // Drawables are loaded by class name with the app's class loader, as in the base resources
        ReflectionHelpers.setField(resources, "mClassLoader", Audio533297Test.class.getClassLoader());
        return resources;
    }

    public static class ExpandableScreen extends Audio533297 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = withArrays(super.getResources());
            return resources;
        }
    }

    public static class ExpandableManager extends Audio533297_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /** Stand-in for the device's media store: keeps the rows the app adds. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        Uri last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return last = ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppHost host;
    private ActivityController<? extends Audio533297> controller;
    private Audio533297 activity;
    private HttpServer server;
    private String base;
    private volatile String m3u;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, m3u);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, "<html><body>12,1,40,100,9,128,Tide - Moonlight</body></html>");
            }
        });
        server.start();
    }

    // The screen and the host's services leave the local broadcasts, which outlive the test
    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        host.audio.onDestroy();
        host.cache.onDestroy();
        server.stop(0);
        DataSource.reset();
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private void start(Class<? extends Audio533297> screen) throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
    }

    // Runs started services as AppHost does, the screen's manager as the test's ExpandableManager.
    private void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            AppHost.idle();
            Intent intent = shadowOf(host.app).getNextStartedService();
            if (intent == null)
                return;
            if (intent.getComponent().getClassName().equals(Audio533297_PlaylistManager.class.getName()))
                intent.setClass(host.app, ExpandableManager.class);
            host.run(intent);
        }
    }

    // The shipped first track and a playlist entry served on 127.0.0.1 with a live stream, a file
    // and a stream on a port nothing listens on.
    private void startExpandable() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        m3u = "#EXTM3U\n#EXTINF:-1,Night Radio\n" + base + "live\n#EXTINF:120,Harbour Bells\nharbour.mp3\n"
                + "#EXTINF:-1,Lost Radio\n" + gone + "\n";
        arrays = new String[][]{{"audio533297_1.ogg", base + "list.m3u"}, {"Ocean Breeze", "Radio"},
                {"A warm wind over the open sea", "Stations"}, {"asset", "playlist"}};
        start(ExpandableScreen.class);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rows() {
        StringBuilder sb = new StringBuilder();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        return sb.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    private void tapRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        settle();
    }

    // Long-presses a row and picks the context menu entry with the given title.
    private void contextMenu(int row, int titleRes) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(titleRes))) {
                assertTrue(activity.onContextItemSelected(item));
                settle();
                return;
            }
        }
        fail("no " + activity.getString(titleRes));
    }

    // Waits for the track info dialog that a background lookup opens.
    private Dialog trackInfo(String title) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = (dialog != null && dialog.isShowing()) ? (TextView) dialog.findViewById(R.id.title_text) : null;
            if (text != null && text.getText().toString().startsWith(title))
                return dialog;
        }
        fail("no track info for " + title);
        return null;
    }

    private static String shown(Dialog info, int id) {
        TextView view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheShippedTracks() throws Exception {
        start(Audio533297.class);
        assertEquals("Ocean Breeze, Soft Waves, Harbour Dusk", rows());
        assertEquals("Waves rolling onto a sandy shore",
                ((TextView) list().getChildAt(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start(Audio533297.class);
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Soft Waves", host.audio.getCurrentItem().title);
        assertEquals("Soft Waves", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        TextView current = list().getChildAt(1).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start(Audio533297.class);
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertTrue(visible(R.id.pause));

        click(R.id.next);
        assertEquals("Soft Waves", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Harbour Dusk", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Soft Waves", text(R.id.track_title));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertTrue(host.audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start(Audio533297.class);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertChecked(R.id.shuffle_mode, R.id.shuffle_mode_on);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertChecked(R.id.shuffle_mode, R.id.shuffle_mode_off);

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertChecked(R.id.repeat_mode, R.id.repeat_mode_all);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        assertChecked(R.id.repeat_mode, R.id.repeat_mode_off);
    }

    // The options menu as the action bar shows it
    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void assertChecked(int parent, int option) {
        Menu menu = optionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(parent).getSubMenu().findItem(option).isChecked());
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start(Audio533297.class);
        tapRow(2);
        menu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Harbour Dusk", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() throws Exception {
        startExpandable();
        assertEquals("Ocean Breeze, Night Radio, Harbour Bells, Lost Radio", rows());
        assertEquals(PlaylistStatus.SAVED, Audio533297_PlaylistManager.getStatus(activity));
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        m3u = "#EXTINF:-1,Morning Radio\n" + base + "morning\n";
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Ocean Breeze, Morning Radio", rows());
        assertEquals(2, host.audio.getPlaylist().size());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        start(Audio533297.class);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio533297_2.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Soft Waves (tagged)");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coast Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shorelines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo("Soft Waves (tagged)");
        assertEquals("Coast Ensemble", shown(info, R.id.artist_text));
        assertEquals("Shorelines", shown(info, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_text));
        assertEquals("Waves rolling onto a sandy shore", shown(info, R.id.description_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        startExpandable();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo("Night Radio");
        String separator = System.getProperty("line.separator");
        assertEquals("Night Radio" + separator + separator + "Tide - Moonlight", shown(info, R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40"
                + separator + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        assertEquals("Stations", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamThatCannotBeReached() throws Exception {
        startExpandable();
        contextMenu(3, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo("Lost Radio");
        assertEquals("Lost Radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("Stations", shown(info, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationAndAlarm() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // A freshly installed app may not change system settings until the user allows it
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        start(Audio533297.class);
        ShadowActivity screen = shadowOf(activity);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "audio533297_2.ogg", MediaStore.Audio.Media.IS_RINGTONE);

        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "audio533297_1.ogg", MediaStore.Audio.Media.IS_NOTIFICATION);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertDefault(media, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "audio533297_3.ogg", MediaStore.Audio.Media.IS_ALARM);
    }

    private void assertDefault(MediaStoreStandIn media, int type, String directory, String file, String flag) {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), file);
        assertTrue(copy.isFile());
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void shareFromTheRowMenu() throws Exception {
        startExpandable();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Harbour Bells " + base + "harbour.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamCannotBeRingtone() throws Exception {
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        startExpandable();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
