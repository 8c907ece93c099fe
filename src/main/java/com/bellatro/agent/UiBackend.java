package com.bellatro.agent;

import org.json.JSONObject;

/**
 * Accessibility backend: tree capture, focus queries and post-gesture settling.
 */
interface UiBackend {

    /** Capture the UI tree described by {@code opts} as a {@link JSONObject}. */
    JSONObject capture(UiCapture.Opts opts) throws Exception;

    /** The focused element's text, or null. */
    String focusedTextOrNull();

    /** Focused editable field bounds as [l,t,r,b], or null. */
    int[] focusedFieldBounds() throws Exception;

    /** Arm the settle baseline before a gesture. */
    boolean settleArm();

    /** Settle for {@code quietMs} (capped {@code maxMs}); true when the tree went quiet. */
    boolean settle(long quietMs, long maxMs);

    /** As {@link #settle(long,long)}, with the gesture verb and optional per-phase timings. */
    boolean settle(long quietMs, long maxMs, String verb, long[] timings);

    /** Record the uptime of the last gesture. */
    void noteGesture(long gestureAtMs);
}
