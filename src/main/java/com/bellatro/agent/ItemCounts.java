package com.bellatro.agent;

import java.util.HashMap;
import java.util.Map;

/**
 * Item counts and visible ranges that scroll events report, keyed by window and class, for
 * attaching to the scrollable nodes of the next capture.
 */
final class ItemCounts {
    static final ItemCounts SHARED = new ItemCounts();

    private static final class Entry {
        final int itemCount, fromIndex, toIndex;
        final long atMs;

        Entry(int itemCount, int fromIndex, int toIndex, long atMs) {
            this.itemCount = itemCount;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            this.atMs = atMs;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    synchronized void clear() {
        entries.clear();
    }

    synchronized void put(int windowId, String className, int itemCount, int fromIndex,
                          int toIndex, long atMs) {
        if (className == null || itemCount <= 0) return;
        entries.put(key(windowId, className), new Entry(itemCount, fromIndex, toIndex, atMs));
    }

    /**
     * {item_count, from_index, to_index} per node. Only scrollable nodes are matched, and only
     * when no other scrollable node of the capture shares their window and class. A range
     * recorded before the last gesture is stale: its from_index reads -1.
     */
    synchronized int[][] entries(int[] windowIds, String[] classNames, boolean[] scrollable,
                                 long gestureAtMs) {
        int n = classNames.length;
        int[][] out = new int[n][];
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < n; i++) {
            if (scrollable[i] && classNames[i] != null) {
                seen.merge(key(windowIds[i], classNames[i]), 1, Integer::sum);
            }
        }
        for (int i = 0; i < n; i++) {
            out[i] = new int[]{0, -1, -1};
            if (!scrollable[i] || classNames[i] == null) continue;
            String key = key(windowIds[i], classNames[i]);
            Entry e = entries.get(key);
            if (e == null || seen.get(key) != 1) continue;
            out[i][0] = e.itemCount;
            if (e.atMs >= gestureAtMs && e.fromIndex >= 0 && e.toIndex >= e.fromIndex) {
                out[i][1] = e.fromIndex;
                out[i][2] = e.toIndex;
            }
        }
        return out;
    }

    private static String key(int windowId, String className) {
        return windowId + "/" + className;
    }
}
