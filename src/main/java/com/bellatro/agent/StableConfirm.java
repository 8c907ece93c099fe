package com.bellatro.agent;

import java.util.function.LongSupplier;

/** Confirms a settle by reading the content signature until it holds still. */
final class StableConfirm {

    private StableConfirm() {
    }

    /** Loading and event stamps, read live. */
    interface Gate {
        boolean loading();

        long lastEventAt();

        long lastWindowsChangedAt();
    }

    interface SignatureReader {
        /** The content signature, or null when it could not be read within the budget. */
        String read(long budgetMs);
    }

    interface Sleeper {
        void sleep(long ms);
    }

    /**
     * True once two reads {@code gapMs} apart give the same signature while nothing loads and
     * no event came within {@code quietMs}; false when {@code end} comes first.
     */
    static boolean confirm(LongSupplier clock, long end, long gapMs, long quietMs,
                           SignatureReader reader, Gate gate, Sleeper sleeper) {
        String previous = null;
        while (true) {
            long now = clock.getAsLong();
            if (now >= end) return false;
            String current = reader.read(end - now);
            now = clock.getAsLong();
            if (current != null && current.equals(previous) && !gate.loading()
                    && now - gate.lastEventAt() >= quietMs
                    && now - gate.lastWindowsChangedAt() >= quietMs) {
                return true;
            }
            previous = current;
            long left = end - clock.getAsLong();
            if (left <= 0) return false;
            sleeper.sleep(Math.min(gapMs, left));
        }
    }
}
