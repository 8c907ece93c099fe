/*
 * Reduces a node's action ids to two flags: whether it offers scrolling forward and whether it
 * offers scrolling backward.
 */
package com.bellatro.agent;

import android.view.accessibility.AccessibilityNodeInfo;

/** Which ways a scrollable node says it can still scroll, from its action ids. */
final class ScrollActions {
    final boolean forward;
    final boolean backward;

    private ScrollActions(boolean forward, boolean backward) {
        this.forward = forward;
        this.backward = backward;
    }

    /** Null when the ids are unknown. Down, right and page-down count as forward. */
    static ScrollActions of(int[] actionIds) {
        // Null ids give null, so callers can tell unknown actions apart from an empty array, which
        // gives both flags false.
        if (actionIds == null) return null;
        boolean forward = false, backward = false;
        // The order and duplicates of ids make no difference, and ids outside both groups, such as
        // a click, are skipped; e.g. {ACTION_SCROLL_FORWARD, accessibilityActionScrollUp} sets
        // both flags.
        for (int id : actionIds) {
            if (id == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    || id == android.R.id.accessibilityActionScrollDown
                    || id == android.R.id.accessibilityActionScrollRight
                    || id == android.R.id.accessibilityActionPageDown
                    || id == android.R.id.accessibilityActionPageRight) {
                forward = true;
            } else if (id == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                    || id == android.R.id.accessibilityActionScrollUp
                    || id == android.R.id.accessibilityActionScrollLeft
                    || id == android.R.id.accessibilityActionPageUp
                    || id == android.R.id.accessibilityActionPageLeft) {
                backward = true;
            }
        }
        return new ScrollActions(forward, backward);
    }
}
