package com.belletix.musikrelaksasioffline;

// Fills in and shows the track info dialog once the track info has been retrieved.
final class Audio533303_TrackInfoCallback implements TrackInfoCallback {
	
  final Audio533303 activity;
  /**
   * Supplies the title and description; info supplies only artist, album and year.
   */
  final AudioItem item;

  Audio533303_TrackInfoCallback(Audio533303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo info) {
	  
    // The progress dialog is removed before the info dialog is shown, so the two never appear together.
    this.activity.removeDialog(Audio533303.GETTING_TRACK_INFO_DIALOG);
    this.activity.stopBlinking();
    
    // The title always comes from the item rather than from info, so it is filled even when info
    // is null.
    this.activity.trackInfoTitle = this.item.title;
      
    // use the track info, if available
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
      
    } else {
      // Empty strings instead of null, so updateTrackInfoViews gets a value for every field.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, with or without info, so no shoutcast value from an earlier track stays
    // shown.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    // Set before showDialog, so code reacting to the dialog already sees the flag as true.
    this.activity.showingTrackInfo = true;
    this.activity.dismissTrackInfoProgress();
    
    this.activity.showDialog(Audio533303.TRACK_INFO_DIALOG);
  }
}
