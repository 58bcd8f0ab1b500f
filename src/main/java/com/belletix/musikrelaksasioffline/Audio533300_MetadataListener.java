package com.belletix.musikrelaksasioffline;

/**
 * Callback that is run once a track's stream info has been loaded.
 */
final class Audio533300_MetadataListener implements MetadataTask.Listener {

    final Audio533300 owner;
    final AudioItem item;

    Audio533300_MetadataListener(Audio533300 audio533294, AudioItem item) {
        this.owner = audio533294;
        this.item = item;


    }

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {


        // Hands the loaded stream info and the item to the owner for display.
        owner.showTrackInfo(item, streamInfo);

    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only error codes -3 and -1 record the raw text into lastBadHtml; every other code is
        // dropped silently. The case falls through into default and returns.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                default:
                    return;
        }
    }
}
