package com.belletix.musikrelaksasioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpMetadataLoaderTest {

    private HttpServer server;
    private final List<String> calls = new ArrayList<>();

    private String serve(final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private void load(String url) throws Exception {
        HttpMetadataLoader loader = new HttpMetadataLoader(new MetadataTask.Listener() {
            @Override
            public void onTrackLoaded(StreamInfo info) {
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
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamHost() throws Exception {
        load(serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));
        assertEquals("[loaded 12 1 40 100 9 128 Artist - Song, Live, metadata null]", calls.toString());
    }

    @Test
    public void pageWithoutTheFieldsIsNoData() throws Exception {
        String url = serve("<html><body>not a status page</body></html>");
        load(url);
        assertEquals("[error " + url + " -3, metadataError null -3, loaded empty]", calls.toString());
    }

    @Test
    public void closedPortIsCannotConnect() throws Exception {
        String url = serve("");
        server.stop(0);
        server = null;
        load(url);
        assertEquals("[error " + url + " -1, metadataError null -1, loaded empty]", calls.toString());
    }
}
