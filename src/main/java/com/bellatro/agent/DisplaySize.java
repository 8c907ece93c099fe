/*
 * Returns the current screen width and height as a two-element array and caches it for one second.
 * current() serves the cache or calls read(), which first reads the logical size of display 0 by
 * reflection. If that gives no positive size, read() runs wm size and then settings or dumpsys to
 * get the rotation, and swaps width and height to match it. A shell call that times out or yields
 * no output sets a shared timestamp that makes read() skip the wm fallback, returning zeros, for
 * thirty seconds.
 */
package com.bellatro.agent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display size resolved through the hidden DisplayManagerGlobal API, with a
 * bounded shell fallback.
 */
final class DisplaySize {

    /**
     * Sentinel returned by the rotation parsers when no value 0–3 could be read; orient() handles
     * it as a third case.
     */
    static final int ROTATION_UNKNOWN = -1;

    static final long SHELL_TIMEOUT_MS = 2_000;
    static final long SHELL_BACKOFF_MS = 30_000;
    static final long TTL_MS = 1_000;

    private static volatile int cachedWidth;
    private static volatile int cachedHeight;
    /**
     * Zero means no read has happened yet, so the first call always reads; a zero-size result is
     * cached for the TTL like any other.
     */
    private static volatile long readAtMs;
    private static volatile long shellBlockedUntilMs;

    private DisplaySize() {
    }

    static int[] current() {
        long now = System.currentTimeMillis();
        if (readAtMs != 0 && now - readAtMs < TTL_MS) {
            // A fresh array is built on each hit, so a caller changing it does not touch the
            // cached fields.
            return new int[]{cachedWidth, cachedHeight};
        }
        int[] size = read();
        cachedWidth = size[0];
        cachedHeight = size[1];
        readAtMs = now;
        return size;
    }

    private static int[] read() {
        // This result is returned without applying rotation; only the shell path below passes its
        // size through orient().
        int[] natural = fromDisplayManager();
        if (natural[0] > 0 && natural[1] > 0) {
            return natural;
        }
        // During the backoff set by shell(), the wm fallback is skipped entirely rather than
        // waiting on another process.
        if (System.currentTimeMillis() < shellBlockedUntilMs) {
            return new int[]{0, 0};
        }
        natural = parseWmSize(shell("/system/bin/wm", "size"));
        if (natural[0] <= 0 || natural[1] <= 0) {
            return new int[]{0, 0};
        }
        return orient(natural, readRotation());
    }

    private static int[] fromDisplayManager() {
        try {
            Class<?> global =
                    Class.forName("android.hardware.display.DisplayManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            // Any reflection failure, missing field or null info gives zeros, which sends read()
            // to the shell path; negative sizes are clamped to zero.
            Object info = global.getMethod("getDisplayInfo", int.class).invoke(instance, 0);
            if (info == null) {
                return new int[]{0, 0};
            }
            int width = info.getClass().getField("logicalWidth").getInt(info);
            int height = info.getClass().getField("logicalHeight").getInt(info);
            return new int[]{Math.max(width, 0), Math.max(height, 0)};
        } catch (Throwable ignored) {
            return new int[]{0, 0};
        }
    }

    private static int readRotation() {
        // user_rotation is tried first, and dumpsys input is scanned only when that output is not
        // a single digit 0–3.
        int rotation = parseUserRotation(shell(
                "/system/bin/settings", "get", "system", "user_rotation"));
        if (rotation != ROTATION_UNKNOWN) {
            return rotation;
        }
        return parseSurfaceOrientation(shell("/system/bin/dumpsys", "input"));
    }

    static int[] orient(int[] natural, int rotation) {
        int naturalWidth = natural[0];
        int naturalHeight = natural[1];
        // Rotations 1 and 3 swap the axes: a natural 1080x2400 under rotation 1 becomes 2400x1080.
        if (rotation == 1 || rotation == 3) {
            return new int[]{naturalHeight, naturalWidth};
        }
        if (rotation == 0 || rotation == 2) {
            return new int[]{naturalWidth, naturalHeight};
        }
        // For an unknown rotation both sides become the larger value, so 1080x2400 gives
        // 2400x2400.
        int best = Math.max(naturalWidth, naturalHeight);
        return new int[]{best, best};
    }

    static int[] parseWmSize(String output) {
        if (output == null) {
            return new int[]{0, 0};
        }
        int width = 0;
        int height = 0;
        Matcher matcher = Pattern.compile("(\\d+)x(\\d+)").matcher(output);
        // Each match overwrites the previous one, so the last WxH wins: text holding 1080x2400 and
        // then 720x1600 gives 720x1600, and no match leaves 0x0, which read() treats as failure.
        while (matcher.find()) {
            width = Integer.parseInt(matcher.group(1));
            height = Integer.parseInt(matcher.group(2));
        }
        return new int[]{width, height};
    }

    static int parseUserRotation(String output) {
        if (output == null) {
            return ROTATION_UNKNOWN;
        }
        String trimmed = output.trim();
        // Only one character after trimming is accepted, so "10" or empty output gives
        // ROTATION_UNKNOWN.
        if (trimmed.length() != 1) {
            return ROTATION_UNKNOWN;
        }
        char value = trimmed.charAt(0);
        if (value < '0' || value > '3') {
            return ROTATION_UNKNOWN;
        }
        return value - '0';
    }

    static int parseSurfaceOrientation(String output) {
        if (output == null) {
            return ROTATION_UNKNOWN;
        }
        Matcher matcher = Pattern.compile(
                "SurfaceOrientation:\\s*([0-3])\\b").matcher(output);
        if (!matcher.find()) {
            return ROTATION_UNKNOWN;
        }
        return matcher.group(1).charAt(0) - '0';
    }

    private static String shell(String... command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            String output = readBounded(process, SHELL_TIMEOUT_MS);
            // A null result, from a timeout or a failed read, starts the backoff; a launch failure
            // caught below returns null without starting it.
            if (output == null) {
                shellBlockedUntilMs = System.currentTimeMillis() + SHELL_BACKOFF_MS;
            }
            return output;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static String readBounded(Process process, long timeoutMs) {
        String[] output = new String[1];
        // Reading on a separate daemon thread lets the caller give up at the timeout even if the
        // process never closes its stream; the join below makes output[0] visible to this thread.
        Thread reader = new Thread(() -> {
            try (InputStream input = process.getInputStream()) {
                output[0] = new String(
                        input.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
            }
        }, "display-size-shell");
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            // The join and waitFor share one deadline; Math.max(1, ...) keeps join from receiving
            // 0, which would wait without limit.
            reader.join(Math.max(1, timeoutMs));
            long remaining = deadline - System.currentTimeMillis();
            if (reader.isAlive() || !process.waitFor(
                    Math.max(1, remaining), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return null;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return null;
        } catch (Throwable ignored) {
            process.destroyForcibly();
            return null;
        }
        return output[0];
    }
}
