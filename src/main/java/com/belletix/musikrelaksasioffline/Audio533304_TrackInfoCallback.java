package com.belletix.musikrelaksasioffline;

final class Audio533304_TrackInfoCallback implements TrackInfoCallback {

    final Audio533304 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and shows dialog 2 with the fetched details; a null trackInfo leaves
        // artist, album and year empty instead of null.
        audio.removeDialog(3);
        audio.resetBlink();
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        audio.showDialog(2);
    }

    Audio533304_TrackInfoCallback(Audio533304 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
}
