package com.bellatro.agent;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Notification state that deliberately outlives the local NetworkListener: the pending outbox,
 * the consent scope, and the live delivery links, so a listener recovery does not drop consent
 * or queued notifications.
 */
final class NotifyDispatch {

    /** One live delivery link: which device end answered, and where messages are sent. */
    static final class Target {
        /**
         * The target's device id is the identity the outbox checks before anything is sent through
         * this sink.
         */
        final String deviceId;
        final Notifications.Sink sink;

        Target(String deviceId, Notifications.Sink sink) {
            this.deviceId = deviceId;
            this.sink = sink;
        }
    }

    /**
     * The enrollment lock. Readers are the identity read, config application and requests;
     * writers go through {@link #publishEnrollment}, so no DEX message can interleave half an
     * enrollment change.
     */
    static final ReentrantReadWriteLock ENROLLMENT = new ReentrantReadWriteLock();

    /** The single gate every enrollment writer goes through: runs the update under the write lock. */
    static <T> T publishEnrollment(Callable<T> update) throws Exception {
        // A read hold cannot be upgraded: taking the write lock from inside a request or config
        // delivery would deadlock, so fail loud instead.
        if (ENROLLMENT.getReadHoldCount() > 0) {
            throw new IllegalStateException(
                    "an enrollment change was published from inside a request or config");
        }
        // This waits until every reader, including in-flight requests and config deliveries, has
        // released.
        ENROLLMENT.writeLock().lock();
        try {
            return update.call();
        } finally {
            ENROLLMENT.writeLock().unlock();
        }
    }

    /** The installed enrollment: the current device id, or null when none. */
    interface Identity {
        String current();
    }

    private final NotifyOutbox outbox = new NotifyOutbox();
    private final NotifyFrames.Scope scope;
    private final Identity identity;
    private final Runnable onIdentityChange;
    /**
     * These fields are volatile because deliver and the getters read them without the monitor.
     * Writes go through the synchronized setters.
     */
    private volatile Target engine;
    private volatile Target link;

    NotifyDispatch(Identity identity, NotifyFrames.Scope scope, Runnable onIdentityChange) {
        this.identity = identity;
        this.scope = scope;
        this.onIdentityChange = onIdentityChange;
    }

    /** The one read of the platform-bound identity ("" when none). The outbox is told the
     *  current holder, and a change of holder runs onIdentityChange. Runs under the enrollment
     *  READ lock, so it never interleaves with a published enrollment change. */
    String identity() {
        ENROLLMENT.readLock().lock();
        try {
            String id = identity.current();
            String current = id == null ? "" : id;
            // onIdentityChange runs under the read lock, so it must not call publishEnrollment,
            // which would throw.
            if (outbox.identify(current)) {
                onIdentityChange.run();
            }
            return current;
        } finally {
            ENROLLMENT.readLock().unlock();
        }
    }

    NotifyFrames.Config config() {
        String id = identity();
        // With no identity, the config is NONE and no scope is consulted.
        return id.isEmpty() ? NotifyFrames.Config.NONE : scope.current(id);
    }

    synchronized void engine(Target target) { engine = target; }
    synchronized void link(Target target) { link = target; }
    /** Disconnect: drop the target only when it is still the one that went away — a newer
     *  connection's registration must survive the older one's teardown. */
    synchronized void engineGone(Target gone) { if (engine == gone) engine = null; }
    synchronized void linkGone(Target gone) { if (link == gone) link = null; }
    Target engineTarget() { return engine; }
    Target linkTarget() { return link; }

    /**
     * Delivery-time gate: a message is only allowed for the CURRENT identity and the current
     * scope, so a message held earlier is re-validated before bytes move.
     */
    boolean stillAllowed(JSONObject msg, String deviceId) {
        // An empty identity never allows anything, and a message without "device_id" reads as ""
        // and never matches.
        return !deviceId.isEmpty()
                && deviceId.equals(msg.optString("device_id"))
                && scope.current(deviceId).allows(msg.optString("package"));
    }

    /** Send to the first live target (engine, then link) that carries this message's identity
     *  and accepts it; else hold. Messages that are not allowed for the current identity are
     *  dropped here, not merely held. */
    void deliver(JSONObject msg, long nowSeconds) {
        if (!stillAllowed(msg, identity())) {
            return;
        }
        // Both fields are read once into the array, so a concurrent change cannot swap targets
        // mid-loop. The engine is tried first.
        for (Target target : new Target[]{engine, link}) {
            if (target == null || !outbox.deliverable(msg, target.deviceId)) {
                continue;
            }
            // A sink that returns false lets the next target try. If every target fails, the
            // message is held.
            if (target.sink.send(msg)) {
                return;
            }
        }
        outbox.hold(msg, nowSeconds);
    }

    int flush(Target target, long nowSeconds) {
        // One identity snapshot for the whole flush, so every held message is checked
        // against the same identity.
        final String id = identity();
        return outbox.flush(
                target.sink, nowSeconds, target.deviceId, m -> stillAllowed(m, id));
    }

    /** Messages dropped since the last report. */
    int takeDropped() {
        return outbox.takeDropped();
    }

    /** DEX-initiated consent, gated by enrollment so a missing or different identity discards
     *  it. Runs under the enrollment read lock so it cannot commit during an enrollment change. */
    boolean applyConfig(JSONObject params, String deviceId) {
        ENROLLMENT.readLock().lock();
        try {
            // identity() takes the read lock again here, which is allowed because the read lock is
            // reentrant.
            if (!admitted(deviceId)) {
                return false;
            }
            return scope.apply(deviceId, params);
        } finally {
            ENROLLMENT.readLock().unlock();
        }
    }

    /** Call-time handler: refuses a caller that is not the current identity, then hands the
     *  live scope narrowed by the requested consent to the handler, all under the enrollment
     *  read lock. */
    JSONObject request(JSONObject params, String deviceId, Handler handler)
            throws Notifications.Refused {
        ENROLLMENT.readLock().lock();
        try {
            if (!admitted(deviceId)) {
                throw new Notifications.Refused("notification_unavailable");
            }
            NotifyFrames.Config asked = NotifyFrames.parseConfig(
                    params == null ? null : params.optJSONObject("consent"));
            // The handler runs under the read lock, so it must not publish an enrollment change.
            return handler.handle(params, scope.current(deviceId).narrowedBy(asked));
        } finally {
            ENROLLMENT.readLock().unlock();
        }
    }

    /** Whether {@code deviceId} is the current, non-empty enrolled identity. */
    private boolean admitted(String deviceId) {
        String current = identity();
        return !current.isEmpty() && current.equals(deviceId);
    }

    /** A notification request handler: the request params and the config it must work within. */
    interface Handler {
        JSONObject handle(JSONObject params, NotifyFrames.Config config)
                throws Notifications.Refused;
    }
}
