/*
 * These are Robolectric tests of the Audio533303 screen, driven through the ScreenTestBase helpers
 * against a fresh AppHost for each test. Playlist manager broadcasts are recorded from setUp on,
 * and events() turns them into a short list of action suffixes that each test compares after a
 * start. The stream tests write a one-track playlist file before start. They serve a status page
 * from a local web server, so the track info dialog can be checked for both a reachable and an
 * unreachable stream.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio533303Test extends ScreenTestBase<Audio533303> {

    /**
     * Shared action prefix of the manager broadcasts; events() cuts exactly this many characters
     * off each action, so it must match the prefix given to AppHost.broadcasts.
     */
    private static final String PM = "com.belletix.musikrelaksasioffline.Audio533303.PlaylistManager.broadcast.";
    /**
     * The file the manager writes after building its list; saveStream writes it beforehand so the
     * screen finds a saved list on its first start.
     */
    private static final String FILE = "Audio533303_playlist.json";

    /**
     * Broadcasts gathered since setUp, in arrival order; only the five actions named there are
     * recorded.
     */
    private List<Intent> managerEvents;
    /**
     * Stays null unless a test called serve, which is why tearDown checks it.
     */
    private AppHost.WebServer server;

    public Audio533303Test() {
        super(Audio533303.class);
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // A manager broadcast with any action other than these five is not recorded, so events()
        // cannot show it.
        managerEvents = AppHost.broadcasts(PM, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        // Null when a test never started the screen; after two starts this is the second screen,
        // the first having been destroyed by the test.
        if (controller != null)
            controller.pause().stop().destroy();
        host.close();
    }

    /**
     * For example, the action PM + "PLAYLIST_SAVED" becomes "PLAYLIST_SAVED", and List.toString
     * gives the "[A, B]" form the assertions use.
     */
    private String events() {
        List<String> names = new ArrayList<>();
        for (Intent event : managerEvents)
            names.add(event.getAction().substring(PM.length()));
        return names.toString();
    }

    private String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Both INVISIBLE and GONE give "-", so a hidden field reads differently from a visible
        // empty one.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "-";
    }

    /** Long-presses row i and picks "Track info" from the context menu it opens. */
    private Dialog trackInfo(int i) throws Exception {
        rowMenu(i, "Track info");
        return trackInfoDialog();
    }

    /**
     * Field order is title, artist, album, year, status, description; an asset's expected string
     * has "-" in fifth place because its status field is hidden.
     */
    private String infoOf(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        return text(root, R.id.title_text) + " / " + text(root, R.id.artist_text) + " / " + text(root, R.id.album_text)
                + " / " + text(root, R.id.year_text) + " / " + text(root, R.id.shoutcast_text) + " / " + text(root, R.id.description_text);
    }

    /**
     * Whichever of the pause and play buttons is visible is appended, e.g. "Valley Echo 0:03
     * pause" while a track plays.
     */
    private String controls() {
        View controls = activity.findViewById(R.id.music_controls);
        return text(controls, R.id.track_title) + " " + text(controls, R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "")
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : "");
    }

    /** Serves a Shoutcast status page on 127.0.0.1 (port 0 = any free one), counting its requests. */
    private String serve(int port, String page) throws IOException {
        // Replaces the field, so tearDown stops only the latest server; the unreachable-stream
        // test stops the first one itself before serving again.
        server = new AppHost.WebServer(port);
        server.pages.put("/7.html", page);
        // The stream URL shares the server's base, and the dialog's lookup is answered by the
        // /7.html page there; that request is what server.answered counts.
        return server.base + "stream";
    }

    /** A saved list with one live stream, as the manager loads it on a later start. */
    private void saveStream(String url) throws IOException {
        // The four arrays are parallel (address, title, description, type), so each holds exactly
        // one entry for the single track.
        Playlist radio = new Playlist.PlaylistBuilder(Audio533303.class.getName(), "Radio").addTracks(new String[]{url},
                new String[]{"Night Radio"}, new String[]{"Calm music all night"}, new String[]{"stream"}).build();
        new Playlist.PlaylistLoader(radio).save(host.app, FILE);
    }

    @Test
    public void firstStartBuildsAndSavesTheTracksSecondStartLoadsThem() throws Exception {
        start();
        // With no saved file the manager reports NOT_LOADED, then builds the default tracks and
        // saves them.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events());
        assertEquals("[Mountain Wind, Valley Echo, Snowfall]", rows().toString());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(View.GONE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.indicator_repeat).getVisibility());
        // The first screen is destroyed so the next start creates a new activity that reads the
        // saved file.
        controller.pause().stop().destroy();

        // Cleared so the second start's broadcasts are compared on their own.
        managerEvents.clear();
        start();
        assertEquals("[PLAYLIST_LOADED]", events());
        assertEquals("[Mountain Wind, Valley Echo, Snowfall]", rows().toString());
    }

    @Test
    public void rowTapPlaysItAndTheControlsFollow() throws Exception {
        start();
        click(row(1));
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Valley Echo 0:03 pause", controls());
    }

    @Test
    public void pausePlayPreviousAndNext() throws Exception {
        start();
        click(row(1));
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
        // Next moves from index 1 to 2, and two presses of previous go back 2 → 1 → 0.
        assertEquals("Mountain Wind 0:03 pause", controls());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource source = AppHost.asset("audio533303_2.ogg");
        // Tags are attached to the asset's data source before start, so the retriever returns them
        // when the dialog reads the file.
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
        // Port 0 lets the server pick a free port; the page yields 12 listeners, 9 unique, peak
        // 40, maximum 100, 128 kbps and the current song "Harbour Song", as the expected text
        // shows.
        saveStream(serve(0, "<html><body>12,1,40,100,9,128,Harbour Song</body></html>"));
        start();
        assertEquals("[Night Radio]", rows().toString());
        Dialog dialog = trackInfo(0);
        // Opening the dialog made exactly one request to the status page.
        assertEquals(1, server.answered.get());
        assertEquals("Night Radio\n\nHarbour Song / - / - / - / Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps / Calm music all night", infoOf(dialog));
    }

    @Test
    public void unreachableStreamShowsTheBasicInfoAndIsNotLookedUpAgain() throws Exception {
        String url = serve(0, "");
        // The port is kept so a server can later listen at the same address the saved stream
        // points to.
        int port = server.http.getAddress().getPort();
        // Stopped before the list is saved, so the stream URL points at a port nobody answers.
        server.stop();
        saveStream(url);
        start();
        Dialog dialog = trackInfo(0);
        assertEquals("Night Radio / - / - / - / - / Calm music all night", infoOf(dialog));
        ok(dialog);
        // Lets the screen's pending background work finish before the dialog is opened again.
        host.settle();

        // The stream is reachable again from here, so the zero count below comes from the screen
        // not asking, not from a failed connection.
        serve(port, "<html><body>12,1,40,100,9,128,Harbour Song</body></html>");
        dialog = trackInfo(0);
        assertEquals("Night Radio / - / - / - / - / Calm music all night", infoOf(dialog));
        // No request reached the new server: after the failed lookup, this screen does not look
        // the stream up again.
        assertEquals(0, server.answered.get());
    }
}
