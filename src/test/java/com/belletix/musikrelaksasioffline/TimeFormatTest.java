/*
 * Checks that millisecond durations format as minutes and seconds below an hour, and as hours,
 * minutes and seconds from one hour on.
 */
package com.belletix.musikrelaksasioffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesUnderAnHourAndHoursFromOne() {
        assertEquals("0:00", TimeFormat.format(0));
        // A negative duration also shows as 0:00.
        assertEquals("0:00", TimeFormat.format(-1));
        // 59999 ms shows 0:59, so partial seconds are dropped rather than rounded up.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("1:01:05", TimeFormat.format(3665000));
    }
}
