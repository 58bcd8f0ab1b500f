package com.belletix.musikrelaksasioffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part under Robolectric, as Android would do it for the app: one running AudioService and
 * AudioCacheService that bindService connects to, started services run, MediaPlayer told that every
 * data source holds a short track, and the screens' shipped track arrays until a test gives others.
 * Also what a test puts around the app: a media store, a web server on 127.0.0.1, a broadcast listener.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audio;
    public final AudioCacheService cache;

    public AppHost() {
        // The given-arrays map is static and outlives each test, so arrays from a previous test
        // are cleared first.
        shippedTracks();
        // Every source reports a 3000 ms track with no preparation delay, so play and seek need no
        // real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Built once here. Later start intents for these two services reach these same instances
        // through run.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        // Binding matches on the intent, so the action and class must equal the ones the app binds
        // with, or no connection is made.
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs every started service until none is left, then lets the main thread settle. */
    public void settle() throws Exception {
        // 50 rounds bound services that keep starting others. When the limit is reached, settle
        // returns with intents still queued.
        for (int round = 0; round < 50; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            run(intent);
        }
    }

    /** Delivers one started-service intent to its service, waiting for an IntentService's worker. */
    public void run(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (cls == AudioService.class) {
            audio.onStartCommand(intent, 0, 1);
        } else if (cls == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            // Any other service is built fresh for each intent.
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // An IntentService handles the intent on its own worker looper. Idling that looper
                // runs onHandleIntent before the test checks results. The field is the framework's
                // private one.
                Field f = IntentService.class.getDeclaredField("mServiceLooper");
                f.setAccessible(true);
                shadowOf((Looper) f.get(service)).idle();
            }
        }
        idle();
    }

    /** Stops both services, so that their receivers do not outlive the test. */
    public void close() {
        cache.onDestroy();
        audio.onDestroy();
    }

    public static void idle() {
        // Advances the main looper's clock by 100 ms and runs the work due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    /** Lets the main thread run until the condition holds, for 10 seconds at the most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The timeout is wall-clock, because background threads run in real time. The condition is
        // polled every 10 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    /** The app's local broadcasts of these actions (prefix + name, default category), as they arrive. */
    public static List<Intent> broadcasts(String prefix, String... names) {
        // The list fills on the main thread as the looper idles. The receiver is never
        // unregistered.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        // The app's broadcasts carry the default category, so the filter must list it to match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * An asset as MediaPlayer and MediaMetadataRetriever see it. Each openFd gives a new FileDescriptor,
     * so a source is named by its offset in the resource package.
     */
    public static DataSource asset(String file) throws IOException {
        // The transform is static and applies to every later descriptor source. Naming a source by
        // its offset makes two opens of one asset the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(file);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    /** Gives the screen and its playlist manager these track files, titles, descriptions and types. */
    public static void tracks(Class<?> screen, String[]... arrays) {
        Application app = RuntimeEnvironment.getApplication();
        String[] kinds = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < kinds.length; i++) {
            // Looks up ids named like "<Screen>_track_files". Arrays must come in the order files,
            // titles, descriptions, types, and there must be at least four. An unknown name
            // resolves to id 0.
            TrackArrays.given.put(app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kinds[i], "array",
                    app.getPackageName()), arrays[i]);
        }
    }

    /** Back to the shipped track arrays. */
    public static void shippedTracks() {
        TrackArrays.given.clear();
    }

    /** The arrays a test gives (see tracks) for every Resources; the shipped ones for all others. */
    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources {
        static final Map<Integer, String[]> given = new HashMap<>();
        @RealObject
        Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            // A given array wins. Any other id goes to the real Resources directly, bypassing this
            // shadow so the call does not loop back here.
            String[] array = given.get(id);
            return (array != null) ? array : reflector(Original.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Original {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /** Puts a MediaStoreStandIn in place of the media store. */
    public static MediaStoreStandIn mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Stand-in for Android's media store as it serves this app (target SDK 27, legacy storage): keeps the
     * rows the app adds. Robolectric's own FakeMediaProvider models scoped storage and throws on a delete
     * by path.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by row uri. Rows are never removed, because delete does nothing.
         */
        public final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Ids run 1, 2, 3 by insert count, so every insert gets a new row.
            Uri row = ContentUris.withAppendedId(table, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports no rows deleted and keeps them all, so repeated inserts for one path add up.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** A web server on 127.0.0.1 (port 0: any free one) answering the paths in pages, 404 for others. */
    public static final class WebServer {
        public final Map<String, String> pages = new ConcurrentHashMap<>();
        /** How many requests it answered from pages. */
        public final AtomicInteger answered = new AtomicInteger();
        public final HttpServer http;
        public final String base;

        public WebServer(int port) throws IOException {
            // A backlog of 0 means the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // Only the path is matched, and the query string is ignored.
                    String body = pages.get(exchange.getRequestURI().getPath());
                    if (body != null)
                        answered.incrementAndGet();
                    respond(exchange, (body != null) ? 200 : 404, (body != null) ? body : "not found");
                }
            });
            http.start();
            // base ends in "/", so fetching base + "a.txt" answers the page keyed "/a.txt".
            base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }

        public static void respond(HttpExchange exchange, int code, String body) throws IOException {
            byte[] bytes = body.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the char count, so bodies with non-ASCII
            // text are sized right.
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        public void stop() {
            // Stops at once without waiting for open exchanges.
            http.stop(0);
        }
    }
}
