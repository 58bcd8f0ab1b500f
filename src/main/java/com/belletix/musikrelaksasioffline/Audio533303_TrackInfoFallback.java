package com.belletix.musikrelaksasioffline;

// Shows the track info dialog with only the item's own title and description.
final class Audio533303_TrackInfoFallback implements Runnable {
	
  final Audio533303 this$0;
  final AudioItem val$a;

  Audio533303_TrackInfoFallback(Audio533303 paramAudio533303, AudioItem paramAudioItem) {
    this.this$0 = paramAudio533303;
    this.val$a = paramAudioItem;
  }

  @Override
  public void run() {
    // Takes the same steps as the TrackInfoCallback path with null info, except that the progress
    // indicator is dismissed first.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.dismissTrackInfoProgress();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    
    this.this$0.showDialog(2);
  }
}
