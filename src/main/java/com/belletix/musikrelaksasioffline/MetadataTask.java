package com.belletix.musikrelaksasioffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up the metadata of a track in the background and reports to its listener on the main
 * thread. A cancelled task reports only onCancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {

    /**
     * Receiver of a lookup. Every method does nothing by default, so a listener overrides only
     * those it needs; each task calls all the methods that match its result.
     */
    public interface Listener {

        /** The server could not be reached. */
        int ERROR_CANNOT_CONNECT = -1;
        /** The lookup returned no usable data. */
        int ERROR_NO_DATA = -3;

        default void onPreExecute() {
        }

        default void onCancelled() {
        }

        /** The stream status; StreamInfo.empty() when there is none. */
        default void onTrackLoaded(StreamInfo info) {
        }

        /** A stream lookup failed; url is the address that was looked up. */
        default void onError(String url, int code) {
        }

        /** Tags of a file; all but the title are "" on failure, the title then null. */
        default void onMetadata(String title, String album, String artist, String year) {
        }

        /** Tags of a file; null on failure. */
        default void onTrackInfo(TrackInfo info) {
        }

        /** The lookup succeeded; item is always null. */
        default void onMetadataLoaded(AudioItem item, StreamInfo info) {
        }

        /** The lookup failed; item is always null. */
        default void onMetadataError(AudioItem item, int code) {
        }
    }

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        listener.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so no result callbacks
        // follow.
        listener.onCancelled();
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set. An Ogg file's
     * DATE comment is reported as the date, not the year, so the date stands in when there is no year.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any entry is null when the file lacks that tag.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                (year != null) ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)};
    }

    /** Releases a retriever; newer Android versions declare an IOException for it. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to release
        }
    }

    /** Reports the tags of a file (null = they could not be read) to the listener. */
    static void deliverTags(Listener listener, String[] tags) {
        if (tags != null) {
            // Tags are indexed 0 title, 1 album, 2 artist, 3 year. TrackInfo takes them as artist,
            // album, year.
            listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
            listener.onTrackInfo(new TrackInfo(tags[2], tags[1], tags[3]));
            // A file has no stream status, so both success callbacks get StreamInfo.empty().
            listener.onTrackLoaded(StreamInfo.empty());
            listener.onMetadataLoaded(null, StreamInfo.empty());
        } else {
            listener.onMetadata(null, "", "", "");
            listener.onTrackInfo(null);
            listener.onMetadataError(null, Listener.ERROR_NO_DATA);
            // On failure onTrackLoaded is called last, after the error; on success it comes before
            // onMetadataLoaded.
            listener.onTrackLoaded(StreamInfo.empty());
        }
    }
}
