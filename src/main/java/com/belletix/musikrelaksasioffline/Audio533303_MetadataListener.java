package com.belletix.musikrelaksasioffline;

// Callback for loading a track's metadata.
final class Audio533303_MetadataListener implements MetadataTask.Listener {
  /**
   * The activity that receives the loaded metadata or the URL of a failed lookup.
   */
  final Audio533303 activity;
  /**
   * Passed unchanged to showTrackInfoDialog together with the loaded info.
   */
  final AudioItem item;

  Audio533303_MetadataListener(Audio533303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  // Called when the metadata has loaded.
  @Override
  public void onTrackLoaded(StreamInfo info) {
	  
    this.activity.showTrackInfoDialog(this.item, info);
  }

  // Called when loading fails; only ERROR_NO_DATA and ERROR_CANNOT_CONNECT keep the received URL.
  @Override
  public void onError(String url, int errorCode) {
	  
    // Any other error code is dropped, leaving lastBadUrl with its previous value.
    if ((errorCode != ERROR_NO_DATA) && (errorCode != ERROR_CANNOT_CONNECT)) {
      return;
    }
    // Overwrites any earlier value, so only the most recent failing URL is kept.
    this.activity.lastBadUrl = url;
  }
}
