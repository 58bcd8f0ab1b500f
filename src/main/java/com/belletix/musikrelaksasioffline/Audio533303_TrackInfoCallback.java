package com.belletix.musikrelaksasioffline;

// Fills in and shows the track info dialog once the track info has been retrieved.
final class Audio533303_TrackInfoCallback implements TrackInfoCallback {
	
  final Audio533303 this$0;
  final AudioItem val$a;

  Audio533303_TrackInfoCallback(Audio533303 paramAudio533303, AudioItem paramAudioItem) {
    this.this$0 = paramAudio533303;
    this.val$a = paramAudioItem;
  }

  @Override
  public void onTrackInfo(TrackInfo paramTrackInfo) {
	  
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    
    this.this$0.trackInfoTitle = this.val$a.title;
      
    // use the track info, if available
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
      
    } else {
      // Empty strings instead of null, so updateTrackInfoViews gets a value for every field.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    // Set before showDialog(2), so code reacting to the dialog already sees the flag as true.
    this.this$0.showingTrackInfo = true;
    this.this$0.dismissTrackInfoProgress();
    
    this.this$0.showDialog(2);
  }
}
