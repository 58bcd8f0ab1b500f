/*
 * Opens the track dialog with only the item's title and description, blanking artist, album, year
 * and shoutcast, as the callback does for a null TrackInfo.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533300_TrackInfoFallback implements Runnable {

    final Audio533300 owner;
    final AudioItem item;

    Audio533300_TrackInfoFallback(Audio533300 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlink();
        // Unlike the callback, refreshAdapter runs here before the fields and showingTrackInfo are
        // set.
        owner.refreshAdapter();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner. trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        // Shown after the fields are blanked so the dialog reflects them.
        owner.showDialog(2);
    }
}
