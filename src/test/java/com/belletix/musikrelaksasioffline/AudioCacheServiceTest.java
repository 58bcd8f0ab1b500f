/*
 * These tests check AudioCacheService through the intents it handles: a download stores a file and
 * broadcasts, a repeat download answers from the cache, a bad response ends in ERROR, a delete
 * removes file and entry, and the cache map is saved, loaded and merged. A local JDK HttpServer
 * gives each case its response, and a local broadcast receiver keeps every cache broadcast in
 * arrival order for last() to search. AsyncTask work runs at once on the calling thread, and
 * command() follows each intent by idling the main looper and running the started services, so a
 * test's assertions see all the work finished.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven through its intents; the services it starts are run by the test, one
 * after the other, as Robolectric does not run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.belletix.musikrelaksasioffline.";
    /**
     * 20000 bytes filled in setUp with (byte) i, which wraps every 256 values (200 gives -56, 256
     * gives 0), so a shifted or cut copy fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application application;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    /**
     * Filled in arrival order and never cleared within a test, so last() looks from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 takes any free port on the loopback address; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The /page.mp3 path ends like audio but returns HTML labelled text/html; the
                // tests expect this to end in ERROR.
                byte[] body = path.endsWith("/page.mp3") ? "<html></html>".getBytes("UTF-8") : AUDIO;
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                if (path.endsWith("/gone.mp3")) {
                    // 404 with length -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // Any other path gets the full audio body with its exact length.
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        // base ends with "/" so each URL is base plus a file name.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // The six cache actions; the loader's FILE_NOT_FOUND has its own prefix and is added
        // separately.
        for (String action : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"))
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Adding the default category lets broadcasts that carry it match as well; an intent with
        // a category missing from the filter would not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // Runs each AsyncTask command at once on the calling thread, so it has finished when
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Only created here; each start command comes later through command().
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadStoresFileAndPlaysThenAnswersAlreadyInCache() throws Exception {
        String url = base + "song.mp3";
        PendingIntent play = PendingIntent.getService(application, 1,
                new Intent(PREFIX + "audio.action.PLAY").setClassName(application, PREFIX + "AudioService"), 0);
        List<Intent> started = command(download(url).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));

        AudioCacheService service = controller.get();
        String path = service.getCachePath(url);
        assertTrue(service.isInCache(url));
        // The cache file is named after the URL's last path segment inside the cache map's
        // directory.
        assertEquals(new File(service.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        // After the download finished, the service started the autoplay intent, which is not a
        // cache worker, so command() returned it.
        assertEquals(PREFIX + "audio.action.PLAY", started.get(0).getAction());

        started = command(download(url).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Only the play intent was started, no downloader; the count is back at 0, so the
        // foreground notification is gone.
        assertEquals(1, started.size());
        assertEquals(PREFIX + "audio.action.PLAY", started.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void htmlOrErrorStatusEndsInErrorWithoutFile() throws Exception {
        AudioCacheService service = controller.get();
        for (String name : Arrays.asList("page.mp3", "gone.mp3")) {
            String url = base + name;
            // Both the HTML page and the 404 take the same path to ERROR.
            command(download(url));
            assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isInCache(url));
            // getCachePath still gives a path for a failed URL, but no file is left there.
            assertFalse(new File(service.getCachePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String url = base + "song.mp3";
        command(download(url));
        AudioCacheService service = controller.get();
        String path = service.getCachePath(url);
        assertTrue(new File(path).exists());

        command(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        Intent deleted = last("DELETED");
        assertEquals(url, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void cacheMapIsSavedLoadedAndMerged() throws Exception {
        AudioCacheService.registerMap("audio_cache.dat", null);
        String url = base + "song.mp3";
        AudioCacheService service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        // Runs whatever setCurrentFile started, before the download is sent.
        runStartedServices();
        command(download(url));
        String path = service.getCachePath(url);
        // The download leads to a save of the current file, reported with its name in SAVED.
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(application.getFileStreamPath("audio_cache.dat").exists());

        // A new service reads the saved file and keeps what it held in memory before.
        controller.destroy();
        // Runs any service the destroy started before a new service is built.
        runStartedServices();
        AudioCacheService.registerMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        String early = base + "early.mp3";
        // Set before the file is loaded: the QUEUED state of this entry survives the load below,
        // so loading merges into memory rather than replacing it.
        service.setStatus(early, CacheItem.CacheState.QUEUED);
        service.setCurrentFile("audio_cache.dat");
        runStartedServices();
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getCachePath(url));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(early).state);

        // Another cache file is merged in and deleted.
        String other = base + "other.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(other, "/sdcard/other.mp3");
        old.setDownloaded(other, true);
        // The other map is written to the app's private files under the name given to the merge
        // loader.
        OutputStream out = application.openFileOutput("Audio533293_cache.dat", Context.MODE_PRIVATE);
        old.writeTo(out);
        out.close();
        service.startMergeLoader("Audio533293_cache.dat");
        runStartedServices();
        assertTrue(service.isInCache(url));
        assertTrue(service.isInCache(other));
        assertEquals("/sdcard/other.mp3", service.getCachePath(other));
        // After the merge, the source file is deleted.
        assertFalse(application.getFileStreamPath("Audio533293_cache.dat").exists());

        // A missing file is reported and not asked for again.
        service.startMergeLoader("Audio533297_cache.dat");
        runStartedServices();
        assertEquals("Audio533297_cache.dat", last("FILE_NOT_FOUND").getStringExtra(PREFIX + "extra.FILENAME"));
        // The missing name is remembered in preferences under "notfound_" plus the file name.
        assertTrue(application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio533297_cache.dat", false));
        service.startMergeLoader("Audio533297_cache.dat");
        // Because of that flag, the second request starts no loader service at all.
        assertNull(shadowOf(application).getNextStartedService());
    }

    private Intent download(String url) {
        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url);
    }

    // Starts the cache service with the intent, then runs what it started; returns the intents
    // of other services (the play intent).
    private List<Intent> command(Intent intent) throws Exception {
        // Start flags 0 and start id 1; every command here reuses id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper delivers posted work, such as broadcasts, before the started
        // services run.
        shadowOf(Looper.getMainLooper()).idle();
        return runStartedServices();
    }

    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Loops until no started service is left, so a service started by another (a save after a
        // download) also runs; the looper is idled after each one so broadcasts arrive in order.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // An intent without a component gets an empty name and ends up among the others.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, intent).create();
                // onHandleIntent is called directly on the test thread, between create and destroy
                // of that worker.
                c.get().onHandleIntent(intent);
                c.destroy();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                ServiceController<AudioCacheSaver> c = Robolectric.buildService(AudioCacheSaver.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                ServiceController<AudioCacheLoader> c = Robolectric.buildService(AudioCacheLoader.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            } else {
                others.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith("." + action)) return broadcasts.get(i);
        // Fails with every broadcast received, to show what came instead.
        throw new AssertionError("no " + action + " broadcast in " + broadcasts);
    }
}
