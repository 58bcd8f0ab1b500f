/*
 * Shows the track info dialog built only from the item's own title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.belletix.musikrelaksasioffline;

// Shows the track info dialog with only the item's own title and description.
final class Audio533303_TrackInfoFallback implements Runnable {
	
  final Audio533303 activity;
  final AudioItem item;

  Audio533303_TrackInfoFallback(Audio533303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    // The progress UI is cleared before the views are refreshed, and showingTrackInfo is set
    // before showDialog.
    this.activity.removeDialog(Audio533303.GETTING_TRACK_INFO_DIALOG);
    this.activity.stopBlinking();
    this.activity.dismissTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    
    this.activity.showDialog(Audio533303.TRACK_INFO_DIALOG);
  }
}
