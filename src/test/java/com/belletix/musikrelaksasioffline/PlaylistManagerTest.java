package com.belletix.musikrelaksasioffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PM = "com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.";
    private static final String EXTRA = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.";
    private static final String FILE = "Audio533293_playlist.json";
    private static final String OWNER = "com.belletix.musikrelaksasioffline.Audio533293";

    /** The manager with the four track arrays replaced, as if res ids 1..4 held them. */
    public static class ArraysManager extends Audio533293_PlaylistManager {
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<? extends Audio533293_PlaylistManager> manager;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        serve("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n#EXTINF:-1,Night Radio\n" + base + "live\n");
        serve("/list.pls", "[playlist]\nFile1=" + base + "calm.ogg\nTitle1=Calm Sea\nFile2=" + base + "radio\nNumberOfEntries=2\nVersion=2\n");
        server.createContext("/slow.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                slowRequested.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                respond(exchange, 200, base + "late.mp3\n");
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 404, "not found");
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, body);
            }
        });
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Playlist shippedPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio533293_track_files, R.array.Audio533293_track_titles,
                R.array.Audio533293_track_descriptions, R.array.Audio533293_track_types);
        builder.key = "Audio533293/playlist_974206_495624_533293";
        builder.playlistId = OWNER;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    // The empty template the screen hands over before EXPAND
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio533293/playlist_974206_495624_533293";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistId = OWNER;
        return builder.build();
    }

    private void start(Class<? extends Audio533293_PlaylistManager> type, Intent intent) {
        if (manager == null)
            manager = Robolectric.buildService(type).create();
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    private void start(String action, String filename) {
        Intent intent = new Intent(PM + "action." + action, null, app, Audio533293_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        start(Audio533293_PlaylistManager.class, intent);
    }

    private Intent expandIntent(int files, int titles, int descriptions, int types, boolean save) {
        Intent intent = new Intent(PM + "action.EXPAND", null, app, Audio533293_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    // Waits for the manager's next broadcast, which must be the given one.
    private Intent await(String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!broadcasts.isEmpty()) {
                Intent intent = broadcasts.remove(0);
                assertEquals(PM + "broadcast." + name, intent.getAction());
                return intent;
            }
        }
        fail("no " + name);
        return null;
    }

    @Test
    public void savesAndLoadsThePlaylist() throws Exception {
        Playlist saved = shippedPlaylist();
        saved.setCurrentIndex(2);
        Audio533293_PlaylistManager.setCurrentPlaylist(saved);
        start("SAVE", FILE);
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        Audio533293_PlaylistManager.setCurrentPlaylist(null);
        start("LOAD", FILE);
        assertEquals(OWNER, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio533293_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Quiet Stream", loaded.getCurrentItem().title);
        assertEquals(AudioItem.Type.ASSET, loaded.getCurrentItem().type);
    }

    @Test
    public void loadAnswersNotFoundAndStale() throws Exception {
        start("LOAD", "nothing_here.json");
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(shippedPlaylist()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start("LOAD", FILE);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheShippedArraysAndSaves() throws Exception {
        Audio533293_PlaylistManager.setCurrentPlaylist(template());
        start(Audio533293_PlaylistManager.class, expandIntent(R.array.Audio533293_track_files, R.array.Audio533293_track_titles,
                R.array.Audio533293_track_descriptions, R.array.Audio533293_track_types, true));
        assertEquals(OWNER, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        Playlist expanded = Audio533293_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("audio533293_3.ogg", expanded.getUri(2));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandsM3uAndPlsEntries() throws Exception {
        ArraysManager.arrays = new String[][]{
                {"audio533293_1.ogg", base + "list.m3u", base + "list.pls"},
                {"Rain on Leaves", "Harbour", "Sea"},
                {"", "From an M3U list", "From a PLS list"},
                {"asset", "playlist", "playlist"}};
        Audio533293_PlaylistManager.setCurrentPlaylist(template());
        start(ArraysManager.class, expandIntent(1, 2, 3, 4, false));
        await("PLAYLIST_EXPANDED");
        Playlist expanded = Audio533293_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(base + "harbour.mp3", expanded.getUri(1));
        assertEquals("Harbour Bells", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Calm Sea", expanded.getItem(3).title);
        assertEquals(AudioItem.Type.FILE, expanded.getItem(3).type);
        assertEquals("Sea", expanded.getItem(4).title);
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void entryThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        ArraysManager.arrays = new String[][]{{base + "gone.m3u"}, {"Gone"}, {""}, {"playlist"}};
        Playlist template = template();
        Audio533293_PlaylistManager.setCurrentPlaylist(template);
        start(ArraysManager.class, expandIntent(1, 2, 3, 4, true));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(template, Audio533293_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        ArraysManager.arrays = new String[][]{{base + "slow.m3u", "audio533293_2.ogg"}, {"Slow", "Morning Mist"},
                {"", ""}, {"playlist", "asset"}};
        Playlist template = template();
        Audio533293_PlaylistManager.setCurrentPlaylist(template);
        start(ArraysManager.class, expandIntent(1, 2, 3, 4, true));
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        start(ArraysManager.class, new Intent(PM + "action.CANCEL", null, app, Audio533293_PlaylistManager.class));
        slowRelease.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(template, Audio533293_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelBeforeExpandReportsOnlyTheCancel() throws Exception {
        Audio533293_PlaylistManager.setCurrentPlaylist(template());
        start(Audio533293_PlaylistManager.class, new Intent(PM + "action.CANCEL", null, app, Audio533293_PlaylistManager.class));
        start(Audio533293_PlaylistManager.class, expandIntent(R.array.Audio533293_track_files, R.array.Audio533293_track_titles,
                R.array.Audio533293_track_descriptions, R.array.Audio533293_track_types, true));
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcasts.isEmpty());
    }
}
