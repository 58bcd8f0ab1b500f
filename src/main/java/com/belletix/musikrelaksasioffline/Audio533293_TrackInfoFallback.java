/*
 * Runnable that shows the track-info dialog with only the item's own title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533293_TrackInfoFallback
    implements Runnable
{

    final Audio533293 outer;
    final AudioItem item;

    Audio533293_TrackInfoFallback(Audio533293 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio533293.GETTING_TRACK_INFO_DIALOG);
        outer.stopBlinking();
        // Unlike Audio533293_TrackInfoCallback, this refreshes the list before the fields and
        // showingTrackInfo are set.
        outer.refreshList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio533293.TRACK_INFO_DIALOG);
    }
}
