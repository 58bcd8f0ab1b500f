/*
 * Reads the tags of one uri on a background thread with MediaMetadataRetriever and stores them in
 * tags. doInBackground always returns an empty StreamInfo, so the tags reach the listener only
 * through the field, which onPostExecute hands to deliverTags on the main thread.
 */
package com.belletix.musikrelaksasioffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its uri: an http(s) address or a local path.
 */
public class CacheMetadataLoader extends MetadataTask<String> {

    private String[] tags;

    public CacheMetadataLoader(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {

        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http(s) addresses use the overload with a (empty) header map; anything else is
            // opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure leaves tags null, and deliverTags receives null as is.
            tags = null;
        } finally {
            release(retriever);
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        deliverTags(listener, tags);
    }
}
