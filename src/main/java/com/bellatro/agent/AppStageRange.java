package com.bellatro.agent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HTTP range rules of a resumed artifact download. */
final class AppStageRange {
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("\\s*bytes\\s+(\\d{1,19})-(\\d{1,19})/(\\d{1,19})\\s*", Pattern.CASE_INSENSITIVE);
    private static final long MAX_BACKOFF_MS = 30_000L;

    private AppStageRange() {
    }

    /** Asks for everything from {@code received} on. */
    static String requestHeader(long received) {
        return "bytes=" + received + "-";
    }

    /** A 206's Content-Range must resume exactly at {@code received} and run to the end of an artifact of {@code expected} bytes. */
    static boolean matches(String contentRange, long received, long expected) {
        if (contentRange == null) return false;
        Matcher m = CONTENT_RANGE.matcher(contentRange);
        if (!m.matches()) return false;
        try {
            return Long.parseLong(m.group(1)) == received
                    && Long.parseLong(m.group(2)) == expected - 1
                    && Long.parseLong(m.group(3)) == expected;
        } catch (NumberFormatException tooLarge) {
            return false;
        }
    }

    /** The wait after failed fetch {@code attempt} (1..8): 1 s doubling, at most 30 s. */
    static long backoffMs(int attempt) {
        int step = Math.max(0, Math.min(attempt - 1, 15));
        return Math.min(MAX_BACKOFF_MS, 1_000L << step);
    }
}
