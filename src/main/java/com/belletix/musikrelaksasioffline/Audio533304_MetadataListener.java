package com.belletix.musikrelaksasioffline;

final class Audio533304_MetadataListener implements MetadataTask.Listener {
    final Audio533304 audio;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        audio.showTrackInfoAsync(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorcode) {
        // Only error codes -3 and -1 keep the returned HTML; all other codes are dropped.
        switch (errorcode) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        audio.lastBadHtml = html;
    }

    Audio533304_MetadataListener(Audio533304 audio2, AudioItem audioitem) {
        audio = audio2;

        item = audioitem;
    }
}
