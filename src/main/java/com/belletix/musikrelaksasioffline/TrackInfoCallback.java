package com.belletix.musikrelaksasioffline;

/**
 * A metadata listener that takes the tags as one TrackInfo (null when the file has none).
 */
public interface TrackInfoCallback extends MetadataTask.Listener {

    /**
     * Called with null, not an empty TrackInfo, when the file has no tags.
     */
    @Override
    void onTrackInfo(TrackInfo info);
}
