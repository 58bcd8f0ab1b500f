package com.belletix.musikrelaksasioffline;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio533303Test {

    private static final String PM = "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.";
    private static final String FILE = "Audio533303_playlist.json";

    private final List<String> managerEvents = new ArrayList<>();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private AppHost host;
    private Application app;
    private HttpServer server;
    private ActivityController<Audio533303> controller;
    private Audio533303 activity;

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerEvents.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        if (controller != null)
            controller.pause().stop().destroy();
        host.close();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio533303.class).setup();
        activity = controller.get();
        host.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "-";
    }

    /** Long-presses row i and picks "Track info" from the context menu it opens. */
    private Dialog trackInfo(int i) throws Exception {
        list().getChildAt(i).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        for (int tries = 0; tries < 100 && !isInfoDialog(ShadowDialog.getLatestDialog()); tries++) {
            Thread.sleep(50);
            host.settle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isInfoDialog(Dialog dialog) {
        return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
    }

    private String infoOf(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        return text(root, R.id.title_text) + " / " + text(root, R.id.artist_text) + " / " + text(root, R.id.album_text)
                + " / " + text(root, R.id.year_text) + " / " + text(root, R.id.shoutcast_text) + " / " + text(root, R.id.description_text);
    }

    private String controls() {
        View controls = activity.findViewById(R.id.music_controls);
        return text(controls, R.id.track_title) + " " + text(controls, R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "")
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : "");
    }

    /** Serves a Shoutcast status page on 127.0.0.1 (port 0 = any free one), counting its requests. */
    private String serve(int port, final String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusRequests.incrementAndGet();
                byte[] bytes = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** A saved list with one live stream, as the manager loads it on a later start. */
    private void saveStream(String url) throws IOException {
        Playlist radio = new Playlist.PlaylistBuilder(Audio533303.class.getName(), "Radio").addTracks(new String[]{url},
                new String[]{"Night Radio"}, new String[]{"Calm music all night"}, new String[]{"stream"}).build();
        new Playlist.PlaylistLoader(radio).save(app, FILE);
    }

    @Test
    public void firstStartBuildsAndSavesTheTracksSecondStartLoadsThem() throws Exception {
        start();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerEvents.toString());
        assertEquals("[Mountain Wind, Valley Echo, Snowfall]", rows().toString());
        assertTrue(app.getFileStreamPath(FILE).exists());
        controller.pause().stop().destroy();

        managerEvents.clear();
        start();
        assertEquals("[PLAYLIST_LOADED]", managerEvents.toString());
        assertEquals("[Mountain Wind, Valley Echo, Snowfall]", rows().toString());
    }

    @Test
    public void rowTapPlaysItAndTheControlsFollow() throws Exception {
        start();
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Valley Echo 0:03 pause", controls());
    }

    @Test
    public void pausePlayPreviousAndNext() throws Exception {
        start();
        list().getChildAt(1).performClick();
        host.settle();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertEquals("Valley Echo 0:03 play", controls());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Valley Echo 0:03 pause", controls());
        click(R.id.next);
        assertEquals("Snowfall 0:03 pause", controls());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Mountain Wind 0:03 pause", controls());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor afd = app.getAssets().openFd("audio533303_2.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Valley Echo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Relaxing Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calm Collection");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2018");
        start();
        Dialog dialog = trackInfo(1);
        assertEquals("Valley Echo / Relaxing Sounds / Calm Collection / 2018 / - / A calm tone fading across the valley", infoOf(dialog));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        saveStream(serve(0, "<html><body>12,1,40,100,9,128,Harbour Song</body></html>"));
        start();
        assertEquals("[Night Radio]", rows().toString());
        Dialog dialog = trackInfo(0);
        assertEquals(1, statusRequests.get());
        assertEquals("Night Radio\n\nHarbour Song / - / - / - / Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps / Calm music all night", infoOf(dialog));
    }

    @Test
    public void unreachableStreamShowsTheBasicInfoAndIsNotLookedUpAgain() throws Exception {
        String url = serve(0, "");
        int port = server.getAddress().getPort();
        server.stop(0);
        saveStream(url);
        start();
        Dialog dialog = trackInfo(0);
        assertEquals("Night Radio / - / - / - / - / Calm music all night", infoOf(dialog));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        serve(port, "<html><body>12,1,40,100,9,128,Harbour Song</body></html>");
        dialog = trackInfo(0);
        assertEquals("Night Radio / - / - / - / - / Calm music all night", infoOf(dialog));
        assertEquals(0, statusRequests.get());
    }
}
