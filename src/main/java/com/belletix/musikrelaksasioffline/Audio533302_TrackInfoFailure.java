package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and shows a long toast.
 */
final class Audio533302_TrackInfoFailure implements Runnable {
	final Audio533302 activity;
	
	Audio533302_TrackInfoFailure(Audio533302 activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run(){
		// No info dialog follows, and the trackInfo fields keep their earlier values.
		activity.removeDialog(Audio533302.GET_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
