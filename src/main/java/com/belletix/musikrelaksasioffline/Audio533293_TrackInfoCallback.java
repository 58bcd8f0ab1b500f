/*
 * Each instance is bound to one activity and one AudioItem, and title and description always come
 * from that item, whatever the lookup returns.
 */
package com.belletix.musikrelaksasioffline;

/**
 * Fills the track-info fields and shows the track-info dialog once a lookup returns.
 */
final class Audio533293_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio533293 outer;
    final AudioItem item;

    Audio533293_TrackInfoCallback(Audio533293 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(Audio533293.GETTING_TRACK_INFO_DIALOG);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown track do
        // not remain.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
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
        // The dialog opens last, after every field and showingTrackInfo are set and the list is
        // refreshed.
        outer.showDialog(Audio533293.TRACK_INFO_DIALOG);
    }
}
