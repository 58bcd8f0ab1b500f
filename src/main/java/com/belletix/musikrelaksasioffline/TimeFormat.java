package com.belletix.musikrelaksasioffline;

/**
 * Formats play times for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; "0:00" for zero or less. */
    public static String format(int ms) {

        if (ms <= 0)
            return "0:00";
        // 3725000 ms is 1 h 2 min 5 s, giving "1:02:05". 65000 ms gives "1:05", and 1 to 999 ms
        // gives "0:00".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        String ss = (seconds < 10 ? ":0" : ":") + seconds;
        if (hours > 0)
            return hours + (minutes < 10 ? ":0" : ":") + minutes + ss;
        return minutes + ss;
    }
}
