package com.belletix.musikrelaksasioffline;

/**
 * Fills the track-info fields and shows dialog 2 once a lookup returns.
 */
final class Audio533293_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio533293 outer;
    final AudioItem item;

    Audio533293_TrackInfoCallback(Audio533293 audio533293, AudioItem audioitem)
    {
        outer = audio533293;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed before the info dialog is shown, so the two never
        // overlap.
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog with blank artist, album and year, so the title and
        // description remain visible.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.refreshList();
        outer.showDialog(2);
    }
}
