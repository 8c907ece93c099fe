package com.bellatro.agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classifies the windows re-read after a quiet pass against the arm-time baseline: the same
 * windows settle at once, activity during the read retries, anything else is confirmed.
 */
final class SettleConfirmPolicy {
    /** Window-only retries allowed before a window change alone no longer retries. */
    static final int MAX_WINDOW_RETRIES = 2;
    /** How long a confirmation may run past the quiet pass unless flag 0x20 widens it. */
    static final long CONFIRM_MS = 400;

    private SettleConfirmPolicy() {
    }

    /** One window: id, type and size. */
    static final class Win {
        final int id, type, width, height;

        Win(int id, int type, int width, int height) {
            this.id = id;
            this.type = type;
            this.width = width;
            this.height = height;
        }
    }

    enum Outcome { SETTLED, RETRY, CONFIRM }

    /**
     * RETRY when an event came while the windows were read and time is left (a window-only
     * change at most MAX_WINDOW_RETRIES times); SETTLED when the windows match the baseline,
     * nothing loads and {@code alwaysConfirm} is off; CONFIRM otherwise.
     */
    static Outcome resolve(boolean newActivity, List<Win> baseline, List<Win> snap,
                           boolean alwaysConfirm, boolean loading, long lastEventAt,
                           long lastWindowsChangedAt, int windowRetries, long capturedAt,
                           long doneAt, long deadline) {
        if (doneAt < deadline && lastEventAt > capturedAt) {
            boolean windowOnly = windowOnlyRetry(loading, lastEventAt, lastWindowsChangedAt,
                    capturedAt, doneAt, deadline);
            if (!windowOnly || windowRetries < MAX_WINDOW_RETRIES) return Outcome.RETRY;
        }
        if (alwaysConfirm || loading || !newActivity) return Outcome.CONFIRM;
        return same(baseline, snap) ? Outcome.SETTLED : Outcome.CONFIRM;
    }

    /** The activity during the read was a windows change and nothing after it. */
    static boolean windowOnlyRetry(boolean loading, long lastEventAt, long lastWindowsChangedAt,
                                   long capturedAt, long doneAt, long deadline) {
        return !loading && doneAt < deadline && lastWindowsChangedAt > capturedAt
                && lastEventAt <= lastWindowsChangedAt;
    }

    /** The end of a confirmation: the settle deadline with {@code untilCap}, else a short window. */
    static long confirmDeadline(boolean untilCap, long deadline, long capturedAt) {
        return untilCap ? deadline : Math.min(deadline, capturedAt + CONFIRM_MS);
    }

    /** A short log note of how the windows moved, "" when there is nothing to say. */
    static String describe(boolean newActivity, List<Win> baseline, List<Win> snap) {
        if (baseline == null || snap == null) {
            return "windows=" + (baseline == null ? "no_baseline" : "unread")
                    + (newActivity ? "" : " tree=unreadable");
        }
        Map<Integer, Win> before = byId(baseline);
        int added = 0, resized = 0;
        for (Win w : snap) {
            Win b = before.remove(w.id);
            if (b == null) added++;
            else if (b.type != w.type || b.width != w.width || b.height != w.height) resized++;
        }
        if (added == 0 && resized == 0 && before.isEmpty() && newActivity) return "";
        return "windows=+" + added + "/-" + before.size() + " changed=" + resized
                + (newActivity ? "" : " tree=unreadable");
    }

    private static boolean same(List<Win> baseline, List<Win> snap) {
        if (baseline == null || snap == null || baseline.size() != snap.size()) return false;
        Map<Integer, Win> before = byId(baseline);
        for (Win w : snap) {
            Win b = before.get(w.id);
            if (b == null || b.type != w.type || b.width != w.width || b.height != w.height) {
                return false;
            }
        }
        return true;
    }

    private static Map<Integer, Win> byId(List<Win> wins) {
        Map<Integer, Win> map = new HashMap<>();
        for (Win w : wins) map.put(w.id, w);
        return map;
    }
}
