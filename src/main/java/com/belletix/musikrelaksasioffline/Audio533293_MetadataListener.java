package com.belletix.musikrelaksasioffline;

/**
 * Listener that routes a track-info lookup result back to the activity for the given item.
 */
final class Audio533293_MetadataListener
    implements MetadataTask.Listener
{

    final Audio533293 outer;
    final AudioItem item;

    Audio533293_MetadataListener(Audio533293 audio533293, AudioItem audioitem)
    {
        outer = audio533293;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(StreamInfo trackinforesult)
    {
        outer.showTrackInfo(item, trackinforesult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response text; every other error is dropped.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }
}
