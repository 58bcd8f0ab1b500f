package com.belletix.musikrelaksasioffline;

/**
 * Shows DIALOG_TRACK with only the item's own title and description, without any lookup result.
 */
final class Audio533297_TrackInfoFallback implements Runnable {

    final Audio533297 owner;
    final AudioItem item;

    Audio533297_TrackInfoFallback(Audio533297 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null TrackInfo result: close DIALOG_GETTING_TRACK_INFO, blank the
        // metadata, then show DIALOG_TRACK with only title and description.
        owner.removeDialog(Audio533297.DIALOG_GETTING_TRACK_INFO);
        owner.stopBlink();
        // Unlike the callback, this updates the adapter before the fields are filled.
        owner.updateAdapter();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner. trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The flag is set before the dialog opens, so it is true while DIALOG_TRACK is shown.
        owner.showingTrackInfo = true;
        // Shown after the fields are blanked so the dialog reflects them.
        owner.showDialog(Audio533297.DIALOG_TRACK);
    }
}
