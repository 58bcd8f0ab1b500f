package com.belletix.musikrelaksasioffline;

/**
 * How the player gets its audio. The ordinal is sent as the PLAYER_TYPE extra, so STREAM stays first.
 */
public enum PlayerType {
    /**
     * New constants go after DOWNLOAD, because reordering changes what an already sent ordinal
     * means.
     */
    STREAM,
    DOWNLOAD
}
