package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

// Reports via a toast that the track info could not be retrieved.
final class Audio533303_TrackInfoFailure implements Runnable {
  final Audio533303 activity;

  Audio533303_TrackInfoFailure(Audio533303 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
	  
    // Only the progress dialog is closed; blinking is not stopped and no track info fields change.
    this.activity.removeDialog(Audio533303.GETTING_TRACK_INFO_DIALOG);
    // The message comes from a string resource, so it follows the device locale.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
