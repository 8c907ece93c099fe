package com.bellatro.agent;

/** The time an outage may take to resume, counted from the moment the link was lost. */
final class ResumeBudget {

    private ResumeBudget() {
    }

    /** What is left, between 0 and the whole budget; a clock before the loss counts as no time spent. */
    static long remainingMs(long detachedAtMs, long nowMs, long budgetMs) {
        return Math.max(0L, budgetMs - Math.max(0L, nowMs - detachedAtMs));
    }

    static boolean open(long detachedAtMs, long nowMs, long budgetMs) {
        return remainingMs(detachedAtMs, nowMs, budgetMs) > 0L;
    }
}
