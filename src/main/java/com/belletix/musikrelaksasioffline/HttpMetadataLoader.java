/*
 * Fetches a stream server's status page in the background: the URL keeps the stream's protocol,
 * host and port, is requested with a browser User-Agent and 10-second timeouts, and the whole body
 * is read as UTF-8 and parsed into a StreamInfo. Every failure returns null and sets errorCode:
 * cannot connect when opening fails, no data for a non-200 status or an unparsable body, and
 * ERROR_OTHER for a malformed URL or a failed read. onPostExecute then calls the listener's
 * success or error methods on the main thread.
 */
package com.belletix.musikrelaksasioffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's Shoutcast status page, "/7.html" on the
 * stream's host and port. The page body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class HttpMetadataLoader extends MetadataTask<String> {

    /**
     * Local code for a malformed URL or a failed read.
     */
    private static final int ERROR_OTHER = -2;
    private static final int TIMEOUT_MILLIS = 10000;

    private String url;
    private int errorCode;

    public HttpMetadataLoader(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {

        url = urls[0];
        HttpURLConnection connection;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast sends the stream itself instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Opening is separated from reading so that failures here map to cannot connect rather
            // than to other errors.
            connection.connect();
        } catch (MalformedURLException e) {
            errorCode = ERROR_OTHER;
            return null;
        } catch (IOException e) {
            errorCode = Listener.ERROR_CANNOT_CONNECT;
            return null;
        }

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = Listener.ERROR_NO_DATA;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
            in.close();
            StreamInfo info = parse(body.toString("UTF-8"));
            // A body that cannot be parsed counts as no data, the same as a non-200 status.
            if (info == null)
                errorCode = Listener.ERROR_NO_DATA;
            return info;
        } catch (IOException e) {
            errorCode = ERROR_OTHER;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /** The fields of a status page, or null when it does not hold them all. */
    private static StreamInfo parse(String page) {

        // Tags are stripped, then the limit of 7 keeps commas inside the song title; e.g.
        // "<body>3,1,10,100,5,128,Artist - A, B</body>" gives a last field of "Artist - A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            // Each number is trimmed before parsing; the title is kept as split, and any
            // non-numeric field makes the whole page count as no data.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {

        if (info != null) {
            // On success, onTrackLoaded runs before onMetadataLoaded, whose first argument is
            // null.
            listener.onTrackLoaded(info);
            listener.onMetadataLoaded(null, info);
        } else {
            listener.onError(url, errorCode);
            listener.onMetadataError(null, errorCode);
            // The error path also ends with an empty StreamInfo, so onTrackLoaded is called on
            // both paths.
            listener.onTrackLoaded(StreamInfo.empty());
        }
    }
}
