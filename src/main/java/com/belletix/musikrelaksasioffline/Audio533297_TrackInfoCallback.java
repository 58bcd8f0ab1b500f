package com.belletix.musikrelaksasioffline;

/**
 * Fills the owner's trackInfo fields from a file lookup and then opens DIALOG_TRACK.
 */
final class Audio533297_TrackInfoCallback implements TrackInfoCallback {

    final Audio533297 owner;
    final AudioItem item;

    Audio533297_TrackInfoCallback(Audio533297 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // DIALOG_GETTING_TRACK_INFO is closed before DIALOG_TRACK is shown, so the two never
        // appear together.
        owner.removeDialog(Audio533297.DIALOG_GETTING_TRACK_INFO);
        owner.stopBlink();
        // The title comes from the item, so it is set on both the null and the non-null path.
        owner.trackInfoTitle = item.title;

        // A null TrackInfo still opens the info dialog, with artist, album and year blanked
        // instead of left stale.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File lookups carry no stream data, so the stream text is cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // The adapter is updated before the dialog opens, so the list is already current behind
        // it.
        owner.updateAdapter();
        // Shown last, after the fields and showingTrackInfo are set, so the dialog
        // opens with current values.
        owner.showDialog(Audio533297.DIALOG_TRACK);
    }
}
