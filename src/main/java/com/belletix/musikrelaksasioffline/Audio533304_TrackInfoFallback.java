/*
 * Closes the track-info progress dialog, resets the blink state and refreshes the list. It then
 * fills the activity's track-info fields with the item's title and description, leaving artist,
 * album, year and shoutcast empty, and shows the track-info dialog.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533304_TrackInfoFallback implements Runnable {

    final Audio533304 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(Audio533304.DIALOG_GETTING_TRACK_INFO);
        audio.resetBlink();
        audio.refreshAdapter();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio533304.DIALOG_TRACK_INFO);
    }

    Audio533304_TrackInfoFallback(Audio533304 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }
}
