package com.belletix.musikrelaksasioffline;

// Callback for loading a track's metadata.
final class Audio533303_MetadataListener implements MetadataTask.Listener {
  /**
   * The activity that receives the loaded metadata or the error text.
   */
  final Audio533303 this$0;
  final AudioItem val$a;

  Audio533303_MetadataListener(Audio533303 paramAudio533303, AudioItem paramAudioItem) {
    this.this$0 = paramAudio533303;
    this.val$a = paramAudioItem;
  }

  // Called when the metadata has loaded.
  @Override
  public void onTrackLoaded(StreamInfo paramStreamInfo) {
	  
    this.this$0.showTrackInfoDialog(this.val$a, paramStreamInfo);
  }

  // Called when loading fails; only error codes -3 and -1 keep the received text.
  @Override
  public void onError(String paramString, int paramInt) {
	  
    // Any other error code is dropped, leaving lastBadHtml with its previous value.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.lastBadHtml = paramString;
  }
}
