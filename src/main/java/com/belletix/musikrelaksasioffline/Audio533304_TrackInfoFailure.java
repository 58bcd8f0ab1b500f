package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

final class Audio533304_TrackInfoFailure implements Runnable {

    final Audio533304 audio;

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast (duration 1) in place of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio533304_TrackInfoFailure(Audio533304 audio2) {
        audio = audio2;
    }
}
