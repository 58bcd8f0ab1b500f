package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// a screen tall enough for four rows
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio533304Test {

    private static final int[] ARRAY_IDS = {R.array.Audio533304_track_files, R.array.Audio533304_track_titles,
            R.array.Audio533304_track_descriptions, R.array.Audio533304_track_types};
    /** The four track arrays the test gives the screen and its manager in place of the shipped ones. */
    static String[][] arrays;

    // Shares the base's resources, with the app's class loader for drawables and views
    static Resources withArrays(Resources base) {
        Resources resources = new Resources(Audio533304Test.class.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                for (int i = 0; i < ARRAY_IDS.length; i++) {
                    if (ARRAY_IDS[i] == id)
                        return arrays[i];
                }
                return super.getStringArray(id);
            }
        };
        resources.setImpl(base.getImpl());
        return resources;
    }

    public static class ArraysScreen extends Audio533304 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = withArrays(super.getResources());
            return resources;
        }
    }

    public static class ArraysManager extends Audio533304_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /** Stand-in for Android's media store (the host's part): keeps the inserted rows. */
    public static class MediaStoreStandIn extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            Uri uri = ContentUris.withAppendedId(table, rows.size() + 1);
            rows.put(uri, new ContentValues(values));
            return uri;
        }

        @Override
        public int delete(Uri table, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppHost host;
    private Application app;
    private final List<ActivityController<? extends Audio533304>> screens = new ArrayList<>();
    private Activity activity;
    private HttpServer server;
    private String base;
    private volatile String m3u;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        app = host.app;
        arrays = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        m3u = "#EXTINF:120,Harbour Bells\nharbour.ogg\n#EXTINF:-1,Night Radio\n" + base + "live\n";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = path.equals("/list.m3u") ? m3u
                        : path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Harbour Waves</body></html>" : null;
                byte[] bytes = (body != null ? body : "not found").getBytes("UTF-8");
                exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Audio533304> screen : screens)
            screen.pause().stop().destroy();
        host.close();
        server.stop(0);
    }

    private void start(Class<? extends Audio533304> screen) throws Exception {
        screens.add(Robolectric.buildActivity(screen).setup());
        activity = screens.get(screens.size() - 1).get();
        settle();
    }

    // Runs the started services; the manager gets the test's arrays when the test gives some.
    private void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            AppHost.idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            if (arrays != null && intent.getComponent().getClassName().equals(Audio533304_PlaylistManager.class.getName()))
                intent.setClassName(app, ArraysManager.class.getName());
            host.run(intent);
        }
    }

    private void writeSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        activity.invalidateOptionsMenu();
        AppHost.idle();
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    private void menu(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    // A long press on the row, then a tap on the context menu entry with that title.
    private void rowMenu(int position, String entry) throws Exception {
        assertTrue(row(position).performLongClick());
        AppHost.idle();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(entry)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        fail("no " + entry);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private String sharedText() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // A new screen's track info dialog for the row, once the background lookup has answered.
    // (Robolectric shows a managed dialog again without onPrepareDialog, so each case starts anew.)
    private Dialog trackInfo(int position, String title) throws Exception {
        start(ArraysScreen.class);
        rowMenu(position, "Track info");
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView titleView = dialog.findViewById(R.id.title_text);
            if (dialog.isShowing() && titleView != null && titleView.getText().toString().equals(title))
                return dialog;
        }
        fail("no track info for " + title);
        return null;
    }

    private static void ok(Dialog dialog) {
        assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        AppHost.idle();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String streamArrays() throws IOException {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        arrays = new String[][]{
                {"audio533304_1.ogg", base + "live", "http://127.0.0.1:" + closed.getLocalPort() + "/live"},
                {"Night Garden", "Night Radio", "Lost Radio"},
                {"Crickets and leaves after sunset", "Live from the harbour", "Gone quiet"},
                {"asset", "stream", "stream"}};
        return base + "live";
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        start(Audio533304.class);
        assertEquals(Arrays.asList("Night Garden", "Starlight", "Deep Calm"), rows());
        assertEquals("A clear sky for falling asleep", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Musik Relaksasi 6", activity.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start(Audio533304.class);
        assertTrue(row(1).performClick());
        settle();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Starlight", host.audio.getCurrentItem().title);
        assertEquals("Starlight", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start(Audio533304.class);
        row(1).performClick();
        settle();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Starlight", host.audio.getCurrentItem().title);
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        assertEquals("Deep Calm", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Starlight", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertTrue(host.audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start(Audio533304.class);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start(Audio533304.class);
        row(0).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Night Garden", sharedText());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() throws Exception {
        arrays = new String[][]{{"audio533304_1.ogg", base + "list.m3u"}, {"Night Garden", "Harbour"},
                {"Crickets and leaves after sunset", "From the harbour"}, {"asset", "playlist"}};
        start(ArraysScreen.class);
        assertEquals(Arrays.asList("Night Garden", "Harbour Bells", "Night Radio"), rows());
        assertTrue(app.getFileStreamPath("Audio533304_playlist.json").exists());

        m3u += "#EXTINF:60,Calm Sea\ncalm.ogg\n";
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertEquals(Arrays.asList("Night Garden", "Harbour Bells", "Night Radio", "Calm Sea"), rows());
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfAnAssetALiveStreamAndAStreamThatCannotBeReached() throws Exception {
        streamArrays();
        Dialog dialog = trackInfo(0, "Night Garden");
        assertEquals("Crickets and leaves after sunset", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.artist_text));

        dialog = trackInfo(1, "Night Radio\n\nHarbour Waves");
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());

        dialog = trackInfo(2, "Lost Radio");
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertEquals("Gone quiet", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        ok(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(false);
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        start(Audio533304.class);
        rowMenu(1, "Set as ringtone");
        ok(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.belletix.musikrelaksasioffline", settings.intent.getDataString());
        writeSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "audio533304_2.ogg", "Starlight",
                MediaStore.Audio.Media.IS_RINGTONE);

        rowMenu(2, "Set as notification sound");
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "audio533304_3.ogg", "Deep Calm",
                MediaStore.Audio.Media.IS_NOTIFICATION);
        rowMenu(0, "Set as alarm sound");
        assertDefault(media, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "audio533304_1.ogg", "Night Garden",
                MediaStore.Audio.Media.IS_ALARM);
    }

    private void assertDefault(MediaStoreStandIn media, int type, String directory, String file, String title, String flag) {
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), file);
        assertTrue(copy.length() > 0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void rowShareSendsTheTrackAndAStreamAddress() throws Exception {
        String stream = streamArrays();
        start(ArraysScreen.class);
        rowMenu(0, "Share");
        assertEquals("Listening to Night Garden", sharedText());
        rowMenu(1, "Share");
        assertEquals("Listening to Night Radio " + stream, sharedText());
    }

    @Test
    public void liveStreamCannotBeTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        streamArrays();
        start(ArraysScreen.class);
        rowMenu(1, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

