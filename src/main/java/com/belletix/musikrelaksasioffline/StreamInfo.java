package com.belletix.musikrelaksasioffline;

/**
 * Status of a live stream as its server reports it (Shoutcast status page).
 */
public class StreamInfo {

    /**
     * This one instance is shared, and its fields are public and mutable. Never write to it, or
     * every caller of empty() sees the change.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * The argument order differs from the field order: current listeners come first, then status.
     * A null title is stored as "".
     */
    StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The song now playing; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no information" instance; callers compare with it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
