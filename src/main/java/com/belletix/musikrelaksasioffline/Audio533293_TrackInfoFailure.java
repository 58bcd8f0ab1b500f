package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that track info could not be obtained.
 */
final class Audio533293_TrackInfoFailure
    implements Runnable
{

    final Audio533293 outer;

    Audio533293_TrackInfoFailure(Audio533293 audio533293)
    {
        outer = audio533293;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
