/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, without opening the
 * track dialog.
 */
package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

final class Audio533300_TrackInfoFailure implements Runnable {

    final Audio533300 owner;

    Audio533300_TrackInfoFailure(Audio533300 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
