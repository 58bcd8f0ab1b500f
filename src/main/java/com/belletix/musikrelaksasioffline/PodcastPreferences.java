package com.belletix.musikrelaksasioffline;

import android.content.Context;

/**
 * Stand-in: the app has no settings screen, so the player type is always {@link PlayerType#STREAM}.
 */
public class PodcastPreferences {

    /**
     * The context is never read, so callers need not pass a valid one.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
