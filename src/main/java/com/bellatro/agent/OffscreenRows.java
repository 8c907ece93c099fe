package com.bellatro.agent;

import java.util.ArrayDeque;

/**
 * Tracks list containers while the Walker descends: numbers the rows of each list and, when
 * enabled, keeps a web list's offscreen rows that the standard filters drop. enter() and exit()
 * pair up per visited node.
 */
final class OffscreenRows {

    /** What the Walker knows of one node. */
    static final class Facts {
        boolean passesStandard;
        int top;
        boolean web;
        boolean offscreenFlag;
        Integer unclippedBottom;
        boolean hasText;
        /** Row count of the node's collection, -1 when unknown; MIN_VALUE when it is no collection. */
        int collRows = Integer.MIN_VALUE;
        /** The node's own row index in its collection; -1 when none. */
        int itemRow = -1;
    }

    /** What the Walker does with one node. */
    static final class Decision {
        boolean keepOffscreen;
        boolean hasRow;
        int rowIndex;
        int rowCount;
        /** stable_id of the list the row belongs to, null when the list was not emitted. */
        String list;
        /** The node is a list: report its stable_id through listEmitted(). */
        boolean container;
    }

    /** One entered node; a list keeps its row numbering here. */
    private static final class Frame {
        final boolean list;
        final int rowCount;
        String listId;
        int children;
        int nextRow;
        int lastTop = Integer.MIN_VALUE;

        Frame(boolean list, int rowCount) {
            this.list = list;
            this.rowCount = rowCount;
        }
    }

    private final boolean enabled;
    private final ArrayDeque<Frame> stack = new ArrayDeque<>();

    OffscreenRows(boolean enabled) {
        this.enabled = enabled;
    }

    Decision enter(Facts facts) {
        Decision d = new Decision();
        Frame parent = stack.peek();
        Frame list = nearestList();
        // A direct child of a list is a row: its collection index when it has one, else a new
        // row wherever its top differs from the previous child's.
        if (parent != null && parent.list) {
            int index;
            if (facts.itemRow >= 0) {
                index = facts.itemRow;
            } else {
                if (parent.children > 0 && facts.top != parent.lastTop) parent.nextRow++;
                index = parent.nextRow;
            }
            parent.children++;
            parent.lastTop = facts.top;
            d.hasRow = true;
            d.rowIndex = index;
            d.rowCount = parent.rowCount;
            d.list = parent.listId;
        }
        // Only a web list's offscreen rows with text and a known unclipped bottom are kept.
        d.keepOffscreen = enabled && !facts.passesStandard && list != null && facts.web
                && facts.offscreenFlag && facts.unclippedBottom != null && facts.hasText;
        // A collection with an unknown row count (-1) is still a list.
        d.container = facts.collRows != Integer.MIN_VALUE;
        stack.push(new Frame(d.container, facts.collRows));
        return d;
    }

    void exit() {
        stack.poll();
    }

    /** The list just entered was emitted under this id. */
    void listEmitted(String stableId) {
        Frame top = stack.peek();
        if (top != null && top.list) top.listId = stableId;
    }

    private Frame nearestList() {
        for (Frame f : stack) if (f.list) return f;
        return null;
    }
}
