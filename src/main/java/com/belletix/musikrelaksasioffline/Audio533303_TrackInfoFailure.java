package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

// Reports via a toast that the track info could not be retrieved.
final class Audio533303_TrackInfoFailure implements Runnable {
  final Audio533303 this$0;

  Audio533303_TrackInfoFailure(Audio533303 paramAudio533303) {
    this.this$0 = paramAudio533303;
  }

  @Override
  public void run() {
	  
    // Only dialog 3 is closed; blinking is not stopped and no track info fields change.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
