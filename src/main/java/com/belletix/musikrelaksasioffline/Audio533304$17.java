package com.belletix.musikrelaksasioffline;

final class Audio533304$17 implements TrackInfoCallback {

    final Audio533304 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and shows dialog 2 with the fetched details; a null trackInfo leaves
        // artist, album and year empty instead of null.
        audio.removeDialog(3);
        Audio533304.access$5300(audio);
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
        Audio533304.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio533304.access$5500(audio);
        audio.showDialog(2);
    }

    Audio533304$17(Audio533304 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
}
