/*
 * Receives MetadataTask results for one AudioItem, passing loaded stream info with that item to
 * the activity's showTrackInfo and recording the failing URL in lastBadUrl for the two
 * connection-type errors.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533293_MetadataListener
    implements MetadataTask.Listener
{

    final Audio533293 outer;
    final AudioItem item;

    Audio533293_MetadataListener(Audio533293 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_NO_DATA and ERROR_CANNOT_CONNECT keep the URL; every other error is dropped.
        if (errorCode == ERROR_NO_DATA || errorCode == ERROR_CANNOT_CONNECT)
        {
            outer.lastBadUrl = url;
            return;
        } else
        {
            return;
        }
    }
}
