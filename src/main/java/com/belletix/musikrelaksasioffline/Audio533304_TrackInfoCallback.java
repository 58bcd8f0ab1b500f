package com.belletix.musikrelaksasioffline;

/**
 * Receives fetched details for one item and fills the screen's track-info fields from them.
 */
final class Audio533304_TrackInfoCallback implements TrackInfoCallback {

    final Audio533304 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes the progress dialog and shows the track-info dialog with the fetched details; a
        // null trackInfo leaves artist, album and year empty instead of null.
        audio.removeDialog(Audio533304.DIALOG_GETTING_TRACK_INFO);
        audio.resetBlink();
        // Title and description always come from the item, never from trackInfo.
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on this path whether or not trackInfo is null.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        // All fields are set before showDialog, so the dialog reads this item's values.
        audio.showDialog(Audio533304.DIALOG_TRACK_INFO);
    }

    Audio533304_TrackInfoCallback(Audio533304 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }
}
