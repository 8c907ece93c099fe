package com.bellatro.agent;

/** Time budgets of one staged install, from the total size of its artifacts. */
final class AppStageBudget {
    /** Transfer floor, and the slowest rate a budget allows for (256 KiB/s). */
    static final long BASE_SECS = 60L;
    static final long FLOOR_BYTES_PER_SEC = 256L * 1024L;
    /** The ceiling AppReplyProtocol accepts for budget_secs. */
    static final long MAX_BUDGET_SECS = 7_200L;

    private AppStageBudget() {
    }

    /** The transfer budget: 60 s plus the size at 256 KiB/s, within 1..7200 s. */
    static long budgetSecs(long totalBytes) {
        long bytes = Math.max(0L, totalBytes);
        long secs = BASE_SECS + (bytes + FLOOR_BYTES_PER_SEC - 1) / FLOOR_BYTES_PER_SEC;
        return Math.max(1L, Math.min(MAX_BUDGET_SECS, secs));
    }

    /** The lease: the transfer, then a whole install window and the minute claimInstall keeps. */
    static long leaseSecs(long totalBytes) {
        return budgetSecs(totalBytes) + AppStaging.INSTALL_MS / 1000L + 60L;
    }
}
