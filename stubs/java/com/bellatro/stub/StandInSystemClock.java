// Stand-in for the device's clocks: Robolectric's SystemClock stands still unless a test moves it,
// while a program here keeps its deadlines in real time, as on the device. A ticker moves
// Robolectric's clock along with real time (so its loopers still run what falls due), and sleep
// really waits.
package com.bellatro.stub;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(SystemClock.class)
public class StandInSystemClock extends ShadowPausedSystemClock {
    private static final long TICK_MS = 2;

    static {
        Thread ticker = new Thread(() -> {
            long lastNs = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long nowNs = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(nowNs - lastNs));
                lastNs = nowNs;
            }
        }, "device-clock");
        ticker.setDaemon(true);
        ticker.start();
    }

    // The reads are Robolectric's; declared here so that the first one starts the ticker.
    @Implementation
    protected static long uptimeMillis() {
        return ShadowPausedSystemClock.uptimeMillis();
    }

    @Implementation
    protected static long elapsedRealtime() {
        return ShadowPausedSystemClock.elapsedRealtime();
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return ShadowPausedSystemClock.elapsedRealtimeNanos();
    }

    @Implementation
    protected static void sleep(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        // Like the device's SystemClock.sleep: not cut short by an interrupt, which is kept.
        for (long left = ms; left > 0; left = (end - System.nanoTime()) / 1_000_000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
