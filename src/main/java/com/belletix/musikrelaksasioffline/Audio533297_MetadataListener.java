package com.belletix.musikrelaksasioffline;

/**
 * Callback that is run once a track's stream info has been loaded.
 */
final class Audio533297_MetadataListener implements MetadataTask.Listener {

    /**
     * This is a strong reference: the screen stays reachable while the lookup holds this listener.
     */
    final Audio533297 owner;
    final AudioItem item;

    /**
     * The item travels with the listener so the result is matched to the row that asked.
     */
    Audio533297_MetadataListener(Audio533297 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;


    }

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {


        // Hands the loaded stream info and the item to the owner for display.
        owner.showTrackInfo(item, streamInfo);

    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_DATA and ERROR_CANNOT_CONNECT record the URL into lastBadUrl; every other
        // code is dropped silently. The case falls through into default and returns.
        switch (errorCode) {
            case ERROR_NO_DATA:
            case ERROR_CANNOT_CONNECT:
                // An earlier URL is replaced only by these two codes; other codes keep it.
                owner.lastBadUrl = url;
                default:
                    return;
        }
    }
}
