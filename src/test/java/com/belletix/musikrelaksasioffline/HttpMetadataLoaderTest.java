/*
 * Runs HttpMetadataLoader against a local AppHost.WebServer and records each listener callback as
 * a string, so a test asserts both which callbacks ran and in what order. The serve helper stores
 * a page body under /7.html and returns base + "stream" as the URL handed to the loader; the
 * expected results show the loader's data coming from that page. The load helper waits for the
 * loader's result and then idles the main looper so that queued callbacks have run before calls is
 * checked. The @After hook stops any server still set.
 */
package com.belletix.musikrelaksasioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpMetadataLoaderTest {

    private AppHost.WebServer server;
    private final List<String> calls = new ArrayList<>();

    private String serve(String body) throws IOException {
        server = new AppHost.WebServer(0);
        server.pages.put("/7.html", body);
        return server.base + "stream";
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private void load(String url) throws Exception {
        HttpMetadataLoader loader = new HttpMetadataLoader(new MetadataTask.Listener() {
            @Override
            public void onTrackLoaded(StreamInfo info) {
                // Identity with StreamInfo.empty() marks the no-data result; other results log
                // seven fields in a fixed order.
                calls.add(info == StreamInfo.empty() ? "loaded empty"
                        : "loaded " + info.currentListeners + " " + info.streamStatus + " " + info.peakListeners + " "
                        + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add("error " + failedUrl + " " + code);
            }

            @Override
            public void onMetadataLoaded(AudioItem item, StreamInfo info) {
                calls.add("metadata " + item);
            }

            @Override
            public void onMetadataError(AudioItem item, int code) {
                calls.add("metadataError " + item + " " + code);
            }
        });
        loader.execute(url);
        // get() waits for the background result before the main looper is idled, so callbacks
        // queued there have run by the time calls is read.
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamHost() throws Exception {
        // Fields split at commas: 12 current listeners, status 1, peak 40, max 100, 9 unique,
        // bitrate 128, then the title. The title keeps its own comma ("Artist - Song, Live"), so
        // everything after the sixth comma is the title.
        load(serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));
        assertEquals("[loaded 12 1 40 100 9 128 Artist - Song, Live, metadata null]", calls.toString());
    }

    @Test
    public void pageWithoutTheFieldsIsNoData() throws Exception {
        String url = serve("<html><body>not a status page</body></html>");
        load(url);
        // A page without the fields gives code -3 to onError and onMetadataError, followed by
        // onTrackLoaded with the empty info, in that order.
        assertEquals("[error " + url + " -3, metadataError null -3, loaded empty]", calls.toString());
    }

    @Test
    public void closedPortIsCannotConnect() throws Exception {
        String url = serve("");
        // Stopping the server before loading leaves the port closed, so the same three callbacks
        // come with code -1. server is set to null so the @After hook does not stop it again.
        server.stop();
        server = null;
        load(url);
        assertEquals("[error " + url + " -1, metadataError null -1, loaded empty]", calls.toString());
    }
}
