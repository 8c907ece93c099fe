package com.bellatro.agent;

/**
 * The axis a scroller moves on. A directional action (up/down or left/right) decides; without
 * one, the children do: overflow past the scroller's edges on one axis, else the way visible
 * children are laid out one after another.
 */
final class ScrollAxis {
    private boolean verticalAction, horizontalAction;
    private boolean verticalOverflow, horizontalOverflow;
    private int children;
    private int lastLeft, lastTop;
    private boolean stackedDown, stackedAcross;

    ScrollAxis actions(int[] actionIds) {
        if (actionIds == null) return this;
        for (int id : actionIds) {
            if (id == android.R.id.accessibilityActionScrollDown
                    || id == android.R.id.accessibilityActionScrollUp
                    || id == android.R.id.accessibilityActionPageDown
                    || id == android.R.id.accessibilityActionPageUp) {
                verticalAction = true;
            } else if (id == android.R.id.accessibilityActionScrollLeft
                    || id == android.R.id.accessibilityActionScrollRight
                    || id == android.R.id.accessibilityActionPageLeft
                    || id == android.R.id.accessibilityActionPageRight) {
                horizontalAction = true;
            }
        }
        return this;
    }

    /** One child's screen bounds against the scroller's (left, top, right, bottom). */
    void child(int left, int top, int right, int bottom,
               int childLeft, int childTop, int childRight, int childBottom, boolean visible) {
        if (childRight <= childLeft || childBottom <= childTop) return;
        if (childTop < top || childBottom > bottom) verticalOverflow = true;
        if (childLeft < left || childRight > right) horizontalOverflow = true;
        if (!visible) return;
        if (children > 0) {
            if (childTop != lastTop && childLeft == lastLeft) stackedDown = true;
            if (childLeft != lastLeft && childTop == lastTop) stackedAcross = true;
        }
        children++;
        lastLeft = childLeft;
        lastTop = childTop;
    }

    /** "vertical", "horizontal", or null when the evidence is missing or points both ways. */
    String axis() {
        String byActions = pick(verticalAction, horizontalAction);
        if (byActions != null) return byActions;
        String byOverflow = pick(verticalOverflow, horizontalOverflow);
        return byOverflow != null ? byOverflow : pick(stackedDown, stackedAcross);
    }

    private static String pick(boolean vertical, boolean horizontal) {
        if (vertical == horizontal) return null;
        return vertical ? "vertical" : "horizontal";
    }
}
