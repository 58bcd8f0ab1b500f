/*
 * Receives MetadataTask results for one AudioItem on behalf of an Audio533304 instance. Loaded
 * stream info goes to showTrackInfoAsync. On an error, the failing URL is recorded in lastBadUrl
 * only for the codes ERROR_NO_DATA and ERROR_CANNOT_CONNECT.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533304_MetadataListener implements MetadataTask.Listener {
    final Audio533304 audio;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        audio.showTrackInfoAsync(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_DATA and ERROR_CANNOT_CONNECT keep the URL; all other codes are
        // dropped.
        switch (errorCode) {
            case ERROR_NO_DATA:
            case ERROR_CANNOT_CONNECT:
                break;
            default:
                return;
        }
        audio.lastBadUrl = url;
    }

    Audio533304_MetadataListener(Audio533304 activity, AudioItem item) {
        audio = activity;

        this.item = item;
    }
}
