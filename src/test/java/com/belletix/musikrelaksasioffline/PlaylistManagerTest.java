/*
 * Exercises one screen's playlist manager service through its SAVE, LOAD, EXPAND and CANCEL action
 * intents. Each result is read from the broadcasts the manager sends and from its static current
 * playlist. setUp starts a local web server with an M3U page, a PLS page and a /slow.m3u handler
 * that blocks until the test releases it. Most tests share one lazily built service controller,
 * and await consumes broadcasts strictly in arrival order, so every test asserts the exact
 * sequence. tearDown releases the slow handler before stopping the server, so a blocked request
 * cannot hold it open.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TrackArrays.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry this screen-specific prefix, while extra keys use one
     * prefix shared by every manager; that is why the six-manager test reuses EXTRA.
     */
    private static final String PM = "com.belletix.musikrelaksasioffline.Audio533293.PlaylistManager.";
    private static final String EXTRA = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.";
    /**
     * The file lives in the app's private files directory; the tests check for it with
     * getFileStreamPath.
     */
    private static final String FILE = "Audio533293_playlist.json";
    private static final String OWNER = "com.belletix.musikrelaksasioffline.Audio533293";

    private List<Intent> broadcasts;
    /**
     * slowRequested opens once /slow.m3u has been hit. slowRelease holds that handler until the
     * test or tearDown counts it down, for at most 10 seconds.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private AppHost.WebServer server;
    private String base;
    private ServiceController<Audio533293_PlaylistManager> manager;
    /**
     * Incremented before each startCommand, so every start gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AppHost.shippedTracks();
        broadcasts = AppHost.broadcasts(PM + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");

        server = new AppHost.WebServer(0);
        base = server.base;
        // harbour.mp3 is a relative entry, which the expand test expects resolved against base.
        // The -1 duration entry is the one expected to become a live stream. The PLS gives a title
        // only for its first file.
        server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Harbour Bells\nharbour.mp3\n#EXTINF:-1,Night Radio\n" + base + "live\n");
        server.pages.put("/list.pls", "[playlist]\nFile1=" + base + "calm.ogg\nTitle1=Calm Sea\nFile2=" + base + "radio\nNumberOfEntries=2\nVersion=2\n");
        server.http.createContext("/slow.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                slowRequested.countDown();
                try {
                    // The 10-second limit keeps a test that never releases from blocking the
                    // server thread indefinitely; an interrupt is re-flagged before responding.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                AppHost.WebServer.respond(exchange, 200, base + "late.mp3\n");
            }
        });
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop();
    }

    private Playlist shippedPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio533293_track_files, R.array.Audio533293_track_titles,
                R.array.Audio533293_track_descriptions, R.array.Audio533293_track_types);
        // Key, id, shuffle and repeat modes are set to non-default values, so the save/load test
        // can check that each one survives the file.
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
        // A template with no tracks and AUTOMATIC source, owned by the same id as the shipped
        // list.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistId = OWNER;
        return builder.build();
    }

    private void start(Intent intent) {
        // The controller is built once per test; later starts reach the same service instance,
        // which the cancel tests rely on.
        if (manager == null)
            manager = Robolectric.buildService(Audio533293_PlaylistManager.class).create();
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    private void start(String action, String filename) {
        Intent intent = new Intent(PM + "action." + action, null, app, Audio533293_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        start(intent);
    }

    // EXPAND of the screen's track arrays
    private Intent expandIntent(boolean save) {
        // Resource ids are sent rather than the arrays. When save is true, PLAYLIST_SAVED is
        // expected after PLAYLIST_EXPANDED.
        Intent intent = new Intent(PM + "action.EXPAND", null, app, Audio533293_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio533293_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio533293_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio533293_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio533293_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    // Waits for the manager's next broadcast, which must be the given one.
    private Intent await(String name) throws Exception {
        // The head of the list is removed, so broadcasts are checked in arrival order and any
        // unexpected one fails the assertion.
        AppHost.waitFor(() -> !broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        assertEquals(PM + "broadcast." + name, intent.getAction());
        return intent;
    }

    @Test
    public void savesAndLoadsThePlaylist() throws Exception {
        Playlist saved = shippedPlaylist();
        // Index 2 is not the default, so LOAD must restore the position: "Quiet Stream", an ASSET
        // item.
        saved.setCurrentIndex(2);
        Audio533293_PlaylistManager.setCurrentPlaylist(saved);
        start("SAVE", FILE);
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Clearing the static before LOAD means the playlist checked afterwards must come from the
        // file; assertNotSame confirms it is a new object.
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
        // A file that does not exist is answered with status NOT_FOUND.
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(shippedPlaylist()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        // The modification time is moved back 2 × 86,400,000 ms = 172,800,000 ms, i.e. two days,
        // which must make LOAD answer STALE instead of loading.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start("LOAD", FILE);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileIsAnErrorLoadingInEveryManager() throws Exception {
        AppHost host = new AppHost();
        // Each of the six screens has its own manager class and action prefix, so the test goes
        // through host.run instead of the shared controller. The file holds the truncated JSON
        // "{\"id\": ", which must give ERROR_LOADING; the screen name labels a failing assertion.
        for (String screen : new String[]{"Audio533293", "Audio533297", "Audio533300", "Audio533302", "Audio533303", "Audio533304"}) {
            String prefix = "com.belletix.musikrelaksasioffline." + screen + ".PlaylistManager.";
            List<Intent> notLoaded = AppHost.broadcasts(prefix + "broadcast.", "PLAYLIST_NOT_LOADED");
            OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
            out.write("{\"id\": ".getBytes("UTF-8"));
            out.close();
            host.run(new Intent(prefix + "action.LOAD", null, app, Class.forName("com.belletix.musikrelaksasioffline." + screen + "_PlaylistManager"))
                    .putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
            AppHost.waitFor(() -> !notLoaded.isEmpty());
            assertEquals(screen, "ERROR_LOADING", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        host.close();
    }

    @Test
    public void expandsTheShippedArraysAndSaves() throws Exception {
        Audio533293_PlaylistManager.setCurrentPlaylist(template());
        // The template has no tracks; EXPAND fills it from the four arrays, giving 3 items with
        // "audio533293_3.ogg" at index 2, then saves because save is true.
        start(expandIntent(true));
        assertEquals(OWNER, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        Playlist expanded = Audio533293_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("audio533293_3.ogg", expanded.getUri(2));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandsM3uAndPlsEntries() throws Exception {
        // Three array entries grow to five items: 0 is the asset; 1 "Harbour Bells" is base +
        // harbour.mp3 and downloadable; 2 "Night Radio" is live; 3 "Calm Sea" is a FILE; 4 is the
        // untitled PLS entry, which takes the array title "Sea" and is live. With save false, no
        // file is written.
        AppHost.tracks(Audio533293.class, new String[][]{
                {"audio533293_1.ogg", base + "list.m3u", base + "list.pls"},
                {"Rain on Leaves", "Harbour", "Sea"},
                {"", "From an M3U list", "From a PLS list"},
                {"asset", "playlist", "playlist"}});
        Audio533293_PlaylistManager.setCurrentPlaylist(template());
        start(expandIntent(false));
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
        // No page is served at /gone.m3u, so the expansion must end in an ERROR broadcast with
        // ERROR_EXPANDING and leave the same template object as the current playlist.
        AppHost.tracks(Audio533293.class, new String[][]{{base + "gone.m3u"}, {"Gone"}, {""}, {"playlist"}});
        Playlist template = template();
        Audio533293_PlaylistManager.setCurrentPlaylist(template);
        start(expandIntent(true));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(template, Audio533293_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        AppHost.tracks(Audio533293.class, new String[][]{{base + "slow.m3u", "audio533293_2.ogg"}, {"Slow", "Morning Mist"},
                {"", ""}, {"playlist", "asset"}});
        Playlist template = template();
        Audio533293_PlaylistManager.setCurrentPlaylist(template);
        start(expandIntent(true));
        // Waiting here puts the expansion inside the blocked slow fetch, so CANCEL arrives
        // mid-expansion. The release comes after CANCEL, so the fetch then completes. The template
        // must stay current, and no file may be written even though save was requested.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        start(new Intent(PM + "action.CANCEL", null, app, Audio533293_PlaylistManager.class));
        slowRelease.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(template, Audio533293_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelBeforeExpandReportsOnlyTheCancel() throws Exception {
        Audio533293_PlaylistManager.setCurrentPlaylist(template());
        // CANCEL is sent before any EXPAND. Only one CANCELLED_EXPANDING must follow, and 20
        // rounds of a 10 ms sleep plus a looper idle give any later broadcast time to arrive
        // before the list is checked empty.
        start(new Intent(PM + "action.CANCEL", null, app, Audio533293_PlaylistManager.class));
        start(expandIntent(true));
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcasts.isEmpty());
    }
}
