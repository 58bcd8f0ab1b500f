package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio533300Test {

    private static final int[] ARRAY_IDS = {R.array.Audio533300_track_files, R.array.Audio533300_track_titles,
            R.array.Audio533300_track_descriptions, R.array.Audio533300_track_types};
    private static String[][] arrays;

    /**
     * Test arrays in place of the shipped ones (all "asset"), for the screen and for its manager. The
     * copy shares base's implementation and class loader (the public constructor would take the system
     * class loader, with which Robolectric cannot inflate framework drawables).
     */
    static Resources withArrays(Resources base) {
        Resources resources = new Resources(base.getClassLoader()) {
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

    public static class ArraysScreen extends Audio533300 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = withArrays(super.getResources());
            return resources;
        }
    }

    public static class ArraysManager extends Audio533300_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /**
     * Stand-in for the system media store (the host's part): rows in memory, deleted by their DATA path.
     * Robolectric's own FakeMediaProvider deletes only by item uri and throws for anything else.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
                if (args[0].equals(it.next().getAsString(MediaStore.MediaColumns.DATA))) {
                    it.remove();
                    count++;
                }
            }
            return count;
        }
    }

    private AppHost host;
    private HttpServer server;
    private String base;
    private volatile String m3u;
    private ActivityController<? extends Audio533300> controller;
    private Audio533300 activity;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // the M3U list, and the Shoutcast status page of the live stream
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
                        ? "<html><body>12,1,40,100,9,128,Rain Choir - Night Song</body></html>" : m3u).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    private void start(Class<? extends Audio533300> screen) throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
    }

    // host.settle(), with this screen's manager reading the test arrays
    private void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            AppHost.idle();
            Intent intent = shadowOf(host.app).getNextStartedService();
            if (intent == null)
                return;
            if (intent.getComponent().getClassName().equals(Audio533300_PlaylistManager.class.getName()))
                intent.setComponent(new ComponentName(host.app, ArraysManager.class));
            host.run(intent);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private TextView rowTitle(int row) {
        return list().getChildAt(row).findViewById(R.id.row_title);
    }

    private boolean bold(int row) {
        Typeface typeface = rowTitle(row).getTypeface();
        return (typeface != null) && (typeface.getStyle() == Typeface.BOLD);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void chooseOption(int id) throws Exception {
        optionsMenu().performIdentifierAction(id, 0);
        settle();
    }

    // Long-presses a row and picks the context-menu entry with that title.
    private void chooseFromRow(int row, int titleRes) throws Exception {
        assertTrue(list().getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(activity.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    private String sharedText() {
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Asks for the track info of a row and returns the info dialog once the lookup has reported.
    private Dialog trackInfo(int row) throws Exception {
        chooseFromRow(row, R.string.audio_context_menu_track_info);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            AppHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null))
                return dialog;
        }
        throw new AssertionError("no track info for row " + row);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheShippedTracks() throws Exception {
        start(Audio533300.class);
        String[] titles = activity.getResources().getStringArray(R.array.Audio533300_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio533300_track_descriptions);
        assertEquals(3, list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i).getText().toString());
            assertEquals(descriptions[i], ((TextView) list().getChildAt(i).findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start(Audio533300.class);
        list().getChildAt(1).performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Birdsong Glade", host.audio.getCurrentItem().title);
        assertEquals("Birdsong Glade", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void pausePlayPrevNextAndSeek() throws Exception {
        start(Audio533300.class);
        click(R.id.next);
        assertTrue(bold(1));
        click(R.id.play);
        assertEquals("Birdsong Glade", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Birdsong Glade", host.audio.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Mossy Stones", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Birdsong Glade", text(R.id.track_title));
        assertTrue(bold(1));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.7f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        settle();
        assertEquals(2100, host.audio.getCurrentPosition(), 150);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        start(Audio533300.class);
        list().getChildAt(0).performClick();
        settle();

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

        chooseOption(R.id.repeat_mode_single);
        click(R.id.next);
        assertEquals("Forest Path", host.audio.getCurrentItem().title);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        chooseOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        activity.invalidateOptionsMenu();
        AppHost.idle();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareStopAndGoToCurrentTrack() throws Exception {
        start(Audio533300.class);
        chooseOption(R.id.share);
        assertEquals("Listening to Forest Path", sharedText());
        chooseFromRow(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Birdsong Glade", sharedText());

        list().getChildAt(2).performClick();
        settle();
        chooseOption(R.id.share);
        assertEquals("Listening to Mossy Stones", sharedText());

        chooseOption(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        chooseOption(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsAPlaylistEntryAgain() throws Exception {
        arrays = new String[][]{{"audio533300_1.ogg", base + "list.m3u"}, {"Forest Path", "Harbour"},
                {"A walk under tall, quiet trees", "From an M3U list"}, {"asset", "playlist"}};
        m3u = "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n";
        start(ArraysScreen.class);
        assertEquals(2, list().getChildCount());
        assertEquals("Harbour Bells", rowTitle(1).getText().toString());
        assertTrue(host.app.getFileStreamPath("Audio533300_playlist.json").exists());
        assertNotNull(optionsMenu().findItem(R.id.refresh));

        m3u += "#EXTINF:-1,Night Radio\n" + base + "live\n";
        chooseOption(R.id.refresh);
        assertEquals(3, list().getChildCount());
        assertEquals("Night Radio", rowTitle(2).getText().toString());
        assertEquals(3, host.audio.getPlaylist().size());
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfAnAssetALiveStreamAndAnUnreachableStream() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        arrays = new String[][]{{"audio533300_1.ogg", base + "live", gone}, {"Forest Path", "Night Radio", "Gone Radio"},
                {"A walk under tall, quiet trees", "", ""}, {"asset", "stream", "stream"}};
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio533300_1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Forest Path (tagged)");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Green Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, so each lookup
        // is made on a freshly opened screen.
        start(ArraysScreen.class);
        Dialog asset = trackInfo(0);
        assertEquals("Forest Path (tagged)", text(asset, R.id.title_text));
        assertEquals("Green Hours", text(asset, R.id.artist_text));
        assertNull(text(asset, R.id.album_text));
        assertEquals("2019", text(asset, R.id.year_text));
        assertEquals("A walk under tall, quiet trees", text(asset, R.id.description_text));
        assertNull(text(asset, R.id.shoutcast_text));

        start(ArraysScreen.class);
        Dialog live = trackInfo(1);
        assertEquals("Night Radio\n\nRain Choir - Night Song", text(live, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(live, R.id.shoutcast_text));
        assertNull(text(live, R.id.artist_text));

        start(ArraysScreen.class);
        Dialog unreachable = trackInfo(2);
        assertEquals("Gone Radio", text(unreachable, R.id.title_text));
        assertNull(text(unreachable, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        MediaStoreStandIn media = new MediaStoreStandIn();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        start(Audio533300.class);

        chooseFromRow(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.belletix.musikrelaksasioffline", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);

        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Forest Path");

        chooseFromRow(1, R.string.audio_context_menu_notification_sound);
        settle();
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Birdsong Glade");
        chooseFromRow(2, R.string.audio_context_menu_alarm_sound);
        settle();
        assertDefault(media, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Mossy Stones");
    }

    private void assertDefault(MediaStoreStandIn media, int type, String flag, String title) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        arrays = new String[][]{{"audio533300_1.ogg", base + "live"}, {"Forest Path", "Night Radio"}, {"", ""},
                {"asset", "stream"}};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(ArraysScreen.class);
        chooseFromRow(1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
