/*
 * Reads the tags of an audio asset through MediaMetadataRetriever in the background step and
 * passes them to the listener in onPostExecute. The tags travel between the two steps in a field,
 * and the returned StreamInfo is always the empty one.
 */
package com.belletix.musikrelaksasioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    private String[] tags;

    public AssetInfoTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {

        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the retriever is given the
            // start offset and length as well as the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            // A failing read leaves tags null, and null is then what deliverTags receives.
            tags = null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to release
            }
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        deliverTags(listener, tags);
    }
}
