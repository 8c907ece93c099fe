/*
 * Runs a polling loop through three injected interfaces, the focus probe, a clock and a sleeper,
 * so timing can be driven without real time; await() reports how the wait ended and how long it
 * took.
 */
package com.bellatro.agent;

import java.util.Arrays;

/**
 * Polls until the focused rectangle contains the given point or differs from
 * the baseline rectangle.
 */
final class FocusWait {

    private FocusWait() {
    }

    interface Probe {
        int[] focusedBounds() throws Exception;
    }

    interface Clock {
        long nowMs();
    }

    interface Sleeper {
        void sleep(long millis);
    }

    enum Outcome {
        FOCUSED,
        TIMEOUT,
        UNAVAILABLE
    }

    static final class Result {
        final Outcome outcome;
        final long waitedMs;

        Result(Outcome outcome, long waitedMs) {
            this.outcome = outcome;
            this.waitedMs = waitedMs;
        }
    }

    static boolean tookFocus(
            int[] baseline, int[] current, float x, float y) {
        // A null or malformed reading never counts, so polling continues.
        if (current == null || current.length != 4) {
            return false;
        }
        // Bounds are {left, top, right, bottom}, half-open: with {0,0,100,50} the point (100,10)
        // is outside.
        boolean containsCommittedPoint = x >= current[0]
                && x < current[2]
                && y >= current[1]
                && y < current[3];
        return containsCommittedPoint
                || !Arrays.equals(baseline, current);
    }

    static Result await(
            Probe probe,
            Clock clock,
            Sleeper sleeper,
            int[] baseline,
            float x,
            float y,
            long timeoutMs,
            long pollMs) {
        long start = clock.nowMs();
        while (true) {
            int[] current;
            try {
                current = probe.focusedBounds();
            } catch (Exception unavailable) {
                return new Result(
                        Outcome.UNAVAILABLE, clock.nowMs() - start);
            }
            long waited = clock.nowMs() - start;
            // Focus is checked before the timeout, so a reading taken at the deadline can still
            // succeed.
            if (tookFocus(baseline, current, x, y)) {
                return new Result(Outcome.FOCUSED, waited);
            }
            if (waited >= timeoutMs) {
                return new Result(Outcome.TIMEOUT, waited);
            }
            // The last sleep is clipped to the remaining time: timeout 500, waited 450 and poll
            // 100 sleep 50.
            sleeper.sleep(Math.min(pollMs, timeoutMs - waited));
        }
    }
}
