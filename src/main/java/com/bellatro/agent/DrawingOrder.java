package com.bellatro.agent;

/**
 * Drawing-order value, or null when none is supplied or it is not positive.
 */
final class DrawingOrder {

    private DrawingOrder() {
    }

    /**
     * Zero, negative and absent orders all map to null.
     */
    static Integer of(int order, boolean present) {
        return present && order > 0 ? order : null;
    }
}
