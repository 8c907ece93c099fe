package com.bellatro.agent;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Retries a startup open with backoff inside one startup budget, handing each try the time that
 * is left. An auth refusal (401/403) is final; once the budget is spent the last error stands.
 */
final class ConnectRetry {
    static final long STARTUP_BUDGET_MS = 20_000L;
    /** Waits between tries; the last value repeats. */
    private static final long[] BACKOFF_MS = {500L, 1_000L, 2_000L, 4_000L};

    private ConnectRetry() {
    }

    interface Opener {
        void open(int remainingMs) throws IOException;
    }

    interface Sleeper {
        void sleep(long ms) throws InterruptedException;
    }

    static void run(Opener opener, LongSupplier clock, Sleeper sleeper, Consumer<String> log)
            throws IOException {
        final long start = clock.getAsLong();
        int attempt = 0;
        while (true) {
            long remaining = STARTUP_BUDGET_MS - (clock.getAsLong() - start);
            try {
                opener.open((int) Math.max(1L, remaining));
                return;
            } catch (IOException error) {
                String message = String.valueOf(error.getMessage());
                if (message.contains(" 401") || message.contains(" 403")) {
                    throw error;
                }
                long wait = Math.min(BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)],
                        STARTUP_BUDGET_MS - (clock.getAsLong() - start));
                attempt++;
                if (wait <= 0L) {
                    throw error;
                }
                log.accept("connect attempt " + attempt + " failed (" + message + "); retrying in "
                        + wait + " ms");
                try {
                    sleeper.sleep(wait);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw error;
                }
            }
        }
    }
}
