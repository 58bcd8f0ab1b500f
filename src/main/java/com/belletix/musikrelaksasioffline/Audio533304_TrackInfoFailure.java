package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

/**
 * No track-info fields change here and showingTrackInfo keeps its previous value.
 */
final class Audio533304_TrackInfoFailure implements Runnable {

    final Audio533304 audio;

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast in place of the info dialog.
        audio.removeDialog(Audio533304.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio533304_TrackInfoFailure(Audio533304 activity) {
        audio = activity;
    }
}
