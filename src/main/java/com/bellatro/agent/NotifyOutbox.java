package com.bellatro.agent;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Messages held while no target takes them, for the identity they were held under only;
 * bounded in count and age, and what it drops is counted.
 */
final class NotifyOutbox {
    static final int MAX_HELD = 64;
    static final long MAX_AGE_SECONDS = 3_600L;

    private static final class Held {
        final JSONObject msg;
        final long heldAt;

        Held(JSONObject msg, long heldAt) {
            this.msg = msg;
            this.heldAt = heldAt;
        }
    }

    private final ArrayDeque<Held> held = new ArrayDeque<>();
    private String holder;
    private int dropped;

    /** Records the current identity; true when it changed, and then nothing held survives. */
    synchronized boolean identify(String currentIdentity) {
        if (holder == null || holder.equals(currentIdentity)) {
            holder = currentIdentity;
            return false;
        }
        dropped += held.size();
        held.clear();
        holder = currentIdentity;
        return true;
    }

    /** For the current holder's device only. */
    synchronized boolean deliverable(JSONObject msg, String targetDeviceId) {
        return targetDeviceId != null && !targetDeviceId.isEmpty() && targetDeviceId.equals(holder)
                && targetDeviceId.equals(msg.optString("device_id"));
    }

    synchronized void hold(JSONObject msg, long nowSeconds) {
        expire(nowSeconds);
        if (held.size() >= MAX_HELD) {
            held.pollFirst();
            dropped++;
        }
        held.addLast(new Held(msg, nowSeconds));
    }

    /**
     * Sends, in order, what is still allowed and deliverable to the target; stops at the first
     * message the sink refuses and keeps it. What is no longer allowed is dropped.
     */
    synchronized int flush(Notifications.Sink sink, long nowSeconds, String targetDeviceId,
                           Predicate<JSONObject> stillAllowed) {
        expire(nowSeconds);
        int sent = 0;
        for (Iterator<Held> it = held.iterator(); it.hasNext(); ) {
            Held h = it.next();
            if (!stillAllowed.test(h.msg)) {
                it.remove();
                dropped++;
                continue;
            }
            if (!deliverable(h.msg, targetDeviceId)) continue;
            if (!sink.send(h.msg)) break;
            it.remove();
            sent++;
        }
        return sent;
    }

    /** Dropped since the last call. */
    synchronized int takeDropped() {
        int n = dropped;
        dropped = 0;
        return n;
    }

    private void expire(long nowSeconds) {
        while (!held.isEmpty() && nowSeconds - held.peekFirst().heldAt > MAX_AGE_SECONDS) {
            held.pollFirst();
            dropped++;
        }
    }
}
