package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast; the trackInfo fields and showingTrackInfo stay
 * untouched.
 */
final class Audio533297_TrackInfoFailure implements Runnable {

    final Audio533297 owner;

    Audio533297_TrackInfoFailure(Audio533297 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        // Failure path: closes DIALOG_GETTING_TRACK_INFO without opening DIALOG_TRACK, and reports
        // the failure with a long toast.
        owner.removeDialog(Audio533297.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
