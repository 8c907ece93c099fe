// Stand-in for the device's clocks: Robolectric's SystemClock stands still unless a test moves it,
// while a program running here keeps its deadlines in real time, as on the device.
package com.bellatro.stub;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SystemClock.class)
public class StandInSystemClock {
    /** Uptime starts at 100 s, so no stamp reads as 0 ("never"). */
    private static final long ORIGIN_NS = System.nanoTime() - 100_000_000_000L;

    @Implementation
    protected static long uptimeMillis() {
        return (System.nanoTime() - ORIGIN_NS) / 1_000_000L;
    }

    @Implementation
    protected static long uptimeNanos() {
        return System.nanoTime() - ORIGIN_NS;
    }

    @Implementation
    protected static long elapsedRealtime() {
        return uptimeMillis();
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return uptimeNanos();
    }

    @Implementation
    protected static long currentThreadTimeMillis() {
        return uptimeMillis();
    }

    @Implementation
    protected static void sleep(long ms) {
        long end = uptimeMillis() + ms;
        boolean interrupted = false;
        // Like the device's SystemClock.sleep: not cut short by an interrupt, which is kept.
        for (long left = ms; left > 0; left = end - uptimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
