/*
 * Fills the activity's track info fields from a TrackInfo result and opens the track dialog. A
 * null result leaves artist, album and year empty but still shows title and description.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533300_TrackInfoCallback implements TrackInfoCallback {

    final Audio533300 owner;
    final AudioItem item;

    Audio533300_TrackInfoCallback(Audio533300 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 opens at the end, so the two never show together.
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not trackInfo is null.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.refreshAdapter();
        // Shown last, after the fields and showingTrackInfo are set, so the dialog
        // opens with current values.
        owner.showDialog(2);
    }
}
