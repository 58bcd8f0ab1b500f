/*
 * Counts the runs of a BlinkTimer's Runnable on Robolectric's paused main looper to check that a
 * second start restarts the timer and that stop ends the ticking.
 */
package com.belletix.musikrelaksasioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    private int ticks;

    @Test
    public void secondStartRestartsInsteadOfDoubling() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        timer.start();
        timer.start();
        // With two starts and one second of fake time, the count must be 2, the same as a single
        // started timer; the 2 s after stop must add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks);

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks);
    }
}
