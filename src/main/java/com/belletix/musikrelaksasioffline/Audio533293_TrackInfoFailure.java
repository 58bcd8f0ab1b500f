/*
 * Runnable for a failed track-info lookup: it removes the getting-track-info dialog and shows a
 * long toast.
 */
package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

final class Audio533293_TrackInfoFailure
    implements Runnable
{

    final Audio533293 outer;

    Audio533293_TrackInfoFailure(Audio533293 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio533293.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
