package com.bellatro.agent;

import java.util.function.LongSupplier;

/**
 * The gate between an arm and the settle that follows it: a settle asks the child only after a
 * successful arm that has not expired, and each arm serves one settle. An attempt that answers
 * null (not ready) or throws reads as false.
 */
final class SettleGate {
    /** Link budget for an arm. */
    static final long ARM_CAP_MS = 250;
    /** Link budget a settle gets on top of its own cap. */
    static final long LINK_SLACK_MS = 500;
    /** An arm older than this is gone: the child reverts it after 5 s. */
    static final long ARM_TTL_MS = 5_000;

    interface Attempt {
        /** The child's answer within {@code capMs}; null when the link is not ready. */
        Boolean run(long capMs) throws Exception;
    }

    private final LongSupplier clock;
    private long armedAt = -1;

    SettleGate(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized boolean arm(Attempt attempt) {
        armedAt = -1;
        boolean armed = call(attempt, ARM_CAP_MS);
        if (armed) armedAt = clock.getAsLong();
        return armed;
    }

    boolean settle(Attempt attempt, long maxMs) {
        synchronized (this) {
            boolean armed = armedAt >= 0 && clock.getAsLong() - armedAt <= ARM_TTL_MS;
            armedAt = -1;
            if (!armed) return false;
        }
        return call(attempt, Math.max(0, maxMs) + LINK_SLACK_MS);
    }

    private static boolean call(Attempt attempt, long capMs) {
        try {
            return Boolean.TRUE.equals(attempt.run(capMs));
        } catch (Exception e) {
            return false;
        }
    }
}
