package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Audio533293Test.TrackArrays.class, Audio533293Test.ManagedDialogs.class})
public class Audio533293Test {

    /** The screen's track arrays as a test gives them; the shipped ones while none are given. */
    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources {
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject
        Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] given = arrays.get(id);
            return (given != null) ? given : reflector(Original.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Original {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /** The managed dialogs as Android keeps them (Robolectric's own neither dismisses on remove nor restores). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Original.class, realActivity).showDialog(id, args);
        }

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

    /** Stand-in for Android's media store as it serves this app (target SDK 27, legacy storage): a row may name its file. */
    public static class MediaRows extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private final Map<String, String> pages = new HashMap<>();
    private AppHost host;
    private HttpServer server;
    private String base;
    private MediaRows media;
    private ActivityController<Audio533293> controller;
    private Audio533293 activity;

    @Before
    public void setUp() throws IOException {
        TrackArrays.arrays.clear();
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = pages.get(exchange.getRequestURI().getPath());
                byte[] bytes = (body != null ? body : "not found").getBytes("UTF-8");
                exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.audio.onDestroy();
        host.cache.onDestroy();
        server.stop(0);
        TrackArrays.arrays.clear();
    }

    private static void tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        TrackArrays.arrays.put(R.array.Audio533293_track_files, files);
        TrackArrays.arrays.put(R.array.Audio533293_track_titles, titles);
        TrackArrays.arrays.put(R.array.Audio533293_track_descriptions, descriptions);
        TrackArrays.arrays.put(R.array.Audio533293_track_types, types);
    }

    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio533293.class, intent).setup();
        host.settle();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private LinearLayoutManager layout() {
        return (LinearLayoutManager) list().getLayoutManager();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private Menu menu() {
        AppHost.idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void choose(int itemId) throws Exception {
        menu().performIdentifierAction(itemId, 0);
        host.settle();
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private void rowMenu(int position, String entry) {
        assertTrue(row(position).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(dialog).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        fail("no entry " + entry);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            AppHost.idle();
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    private static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog instanceof android.support.v7.app.AlertDialog) && dialog.isShowing();
    }

    private static String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private Intent sent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void launchListsTheThreeTracksWithNoTrackAndZeroTime() throws Exception {
        start(null);
        assertEquals(Arrays.asList("Rain on Leaves", "Morning Mist", "Quiet Stream"), rows());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnThePlayer() throws Exception {
        start(null);
        row(1).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Morning Mist", text(R.id.track_title));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        assertEquals("0:03", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(visible(R.id.pause));

        click(R.id.next);
        assertEquals("Quiet Stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Mist", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertTrue(host.audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesToggleAreKeptAndMatchTheMenu() throws Exception {
        start(null);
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

        controller.pause().stop().destroy();
        start(null);
        assertEquals(on, image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(on, image(R.id.indicator_repeat).getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_off);
        activity.invalidateOptionsMenu();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(off, image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(off, image(R.id.indicator_repeat).getColorFilter());
        choose(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    private ImageView image(int id) {
        return activity.findViewById(id);
    }

    private int repeatIcon() {
        return shadowOf(image(R.id.indicator_repeat).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void optionsMenuSharesStopsAndOffersNoRefreshForTheShippedList() throws Exception {
        start(null);
        assertNull(menu().findItem(R.id.refresh));
        row(0).performClick();
        host.settle();

        choose(R.id.share);
        assertEquals("Listening to Rain on Leaves", sent().getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsAPlaylistEntryWithTheSpinner() throws Exception {
        pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n");
        tracks(new String[]{"audio533293_1.ogg", base + "list.m3u"}, new String[]{"Rain on Leaves", "Harbour"},
                new String[]{"Soft rain", "A harbour list"}, new String[]{"asset", "playlist"});
        start(null);
        assertEquals(Arrays.asList("Rain on Leaves", "Harbour Bells"), rows());

        pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n#EXTINF:90,Night Ferry\nferry.mp3\n");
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
        pages.put("/7.html", "<html><body>12,1,40,100,9,128,Evening Show</body></html>");
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        tracks(new String[]{"audio533293_1.ogg", base + "live", gone}, new String[]{"Rain on Leaves", "Night Radio", "Gone Radio"},
                new String[]{"Soft rain falling", "A live station", "An old station"}, new String[]{"asset", "stream", "stream"});
        start(null);

        rowMenu(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(Audio533293Test::infoShown);
        assertFalse(progress.isShowing());
        assertEquals("Rain on Leaves", info(R.id.title_text));
        assertEquals("Soft rain falling", info(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        rowMenu(1, "Track info");
        waitFor(Audio533293Test::infoShown);
        assertEquals("Night Radio\n\nEvening Show", info(R.id.title_text));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 12 (9 unique)")
                && status.contains("Bitrate: 128 kbps"));
        ShadowDialog.getLatestDialog().dismiss();

        rowMenu(2, "Track info");
        waitFor(() -> "Cannot connect to the stream info service".equals(ShadowToast.getTextOfLatestToast()));
        int toasts = ShadowToast.shownToastCount();
        rowMenu(2, "Track info");
        AppHost.idle();
        assertTrue(infoShown());
        assertEquals("Gone Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals(toasts, ShadowToast.shownToastCount());
        ShadowDialog.getLatestDialog().dismiss();

        rowMenu(1, "Share");
        assertEquals("Listening to Night Radio " + base + "live", sent().getStringExtra(Intent.EXTRA_TEXT));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(1, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSetsTheSoundsAfterThePermissionSteps() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        start(null);

        rowMenu(1, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow changing system settings to set the sound", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, "audio533293_2.ogg");

        rowMenu(0, "Set as notification sound");
        host.settle();
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, "audio533293_1.ogg");
        rowMenu(2, "Set as alarm sound");
        host.settle();
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "audio533293_3.ogg");
    }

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
        String[] files = new String[15], titles = new String[15], descriptions = new String[15], types = new String[15];
        for (int i = 0; i < 15; i++) {
            files[i] = "audio533293_" + (i % 3 + 1) + ".ogg";
            titles[i] = "Track " + (i + 1);
            descriptions[i] = "Description " + (i + 1);
            types[i] = "asset";
        }
        tracks(files, titles, descriptions, types);
        start(null);
        int first = 8;
        layout().scrollToPositionWithOffset(first, 0);
        AppHost.idle();
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());
        row(first).performClick();
        host.settle();
        rowMenu(first, "Track info");
        waitFor(Audio533293Test::infoShown);

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertTrue(infoShown());
        assertEquals("Track " + (first + 1), info(R.id.title_text));
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());

        Intent open = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio533293.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        controller.pause().stop().destroy();
        start(open);
        assertEquals("Track " + (first + 1), text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }
}
