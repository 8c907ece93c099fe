package com.bellatro.agent;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.UiAutomation;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/** Accessibility-event listener + settle wait. A watchdog attaches the listener
 *  to the current UiAutomation and re-attaches after a rebind; arm() widens the
 *  event mask for one settle window and awaitSettle() restores it. A failed
 *  attach marks the listener broken for good and callers fall back to polling. */
final class UiEvents {
    /** Base event mask under the guard: view scrolls (item counts) and window
     *  state changes (clear item counts, mark a window event). */
    static final int BASE_GUARDED_TYPES = AccessibilityEvent.TYPE_VIEW_SCROLLED
        | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
    /** An arm without a settle is reverted by the watchdog after this long. */
    private static final long ARM_EXPIRY_MS = 5_000;

    /** Watchdog tick. */
    private static final long WATCHDOG_MS = 1_000;

    /** ProgressBar events with an item count drive the loading flag. */
    private static final String PROGRESS_BAR_CLASS = "android.widget.ProgressBar";

    interface WindowConsumer { void onWindowEvent(AccessibilityEvent event); }

    /** Time budget for the arm-time window snapshot. */
    private static final long BASELINE_BUDGET_MS = 60;
    /** Default settle quiet period and cap; awaitSettle clamps maxMs to MAX_MS. */
    static final long QUIET_MS = 150, MAX_MS = 1_000;
    /** Event types added to the mask while a settle is armed. */
    private static final int SETTLE_TYPES =
        AccessibilityEvent.TYPE_VIEW_SELECTED | AccessibilityEvent.TYPE_VIEW_FOCUSED
        | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_VIEW_SCROLLED
        | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        | AccessibilityEvent.TYPE_WINDOWS_CHANGED;

    /** Stability gap handed to StableConfirm.confirm. */
    private static final long STABLE_GAP_MS = 100;

    private final UiCapture ui;
    /** false → keep the connect-time event types. */
    private final boolean guardEnabled;
    /** Guards attach, the interactive-windows flag and the event mask. */
    private final Object maskLock = new Object();
    /** Guards the quiet state and loading; notified by onEvent. */
    private final Object lock = new Object();
    private final SettleQuiet quiet = new SettleQuiet();
    /** Duration of the arm-time snapshot, -1 when it was skipped; logged with
     *  the settle line. */
    private volatile long armSnapMs = -1;
    /** Bounds settle-time tree reads to the caller's deadline. */
    private final BoundedRead reader = new BoundedRead();
    /** Set by window events, consumed by takeWindowEvent. */
    private final AtomicBoolean windowEventSinceCapture = new AtomicBoolean(true);

    /** Without a live listener every capture has to assume a window event. */
    boolean takeWindowEvent() { return broken || registeredOn == null || windowEventSinceCapture.getAndSet(false); }

    /** Receives TYPE_WINDOW_STATE_CHANGED events on the accessibility thread,
     *  outside any lock. */
    private volatile WindowConsumer windowConsumer;
    void setWindowConsumer(WindowConsumer c) { windowConsumer = c; }

    /** Mask restored after a settle: BASE_GUARDED_TYPES under the guard, else
     *  the connect-time event types. */
    private int baseTypes;
    private int connectedFlags;

    UiEvents(UiCapture ui, boolean guardEnabled) {
        this.ui = ui; this.guardEnabled = guardEnabled;
    }

    private volatile boolean broken;
    private boolean interactiveOn;
    /** Last interactive-windows apply that failed, to dedupe its warning. */
    private Boolean applyFailedFor;
    private AccessibilityServiceInfo info;
    /** Binder the listener is attached to; compared with the current
     *  UiAutomation to detect a rebind. */
    private UiAutomation registeredOn;
    /** Uptime of the current arm, 0 when not armed. */
    private volatile long armedAt;
    /** Window snapshot taken at arm time. */
    private volatile List<SettleConfirmPolicy.Win> baseline;
    private boolean loading;

    boolean broken() { return broken; }

    void start() {
        Thread t = new Thread(this::watchdogLoop, "ui-events-watchdog");
        t.setDaemon(true);
        t.start();
    }

    /** Runs until the listener breaks: attaches to a new UiAutomation and
     *  reverts arms that expired without a settle. */
    private void watchdogLoop() {
        while (!broken) {
            try {
                UiAutomation auto = ui.automationOrNull();
                synchronized (maskLock) {
                    // A changed binder means the listener and mask on the old one are gone, so
                    // attach again before any arm or expiry check.
                    if (auto != null && auto != registeredOn) attachLocked(auto);
                    // Reverts a widened mask whose caller never reached awaitSettle, so the wide
                    // event stream cannot outlive one settle window by more than ARM_EXPIRY_MS
                    // plus one tick.
                    if (armedAt != 0
                        && SystemClock.uptimeMillis() - armedAt > ARM_EXPIRY_MS) {
                        log("settle arm expired without a settle — mask restored");
                        disarmLocked();
                    }
                }
            } catch (Throwable t) { log("events watchdog error: " + t); }
            // Only broken ends this loop; a thrown error above just waits for the next tick.
            SystemClock.sleep(WATCHDOG_MS);
        }
    }

    /** Applies the base mask, the interactive flag and the listener to the
     *  binder. Caller holds maskLock. */
    private void attachLocked(UiAutomation auto) {
        try {
            AccessibilityServiceInfo si = auto.getServiceInfo();
            // Captured once per attach; disarmLocked always restores this value, never the widened
            // settle mask.
            baseTypes = guardEnabled ? BASE_GUARDED_TYPES : si.eventTypes;
            si.eventTypes = baseTypes;
            connectedFlags = si.flags;
            // A fresh binder starts without the interactive flag, so the tracked state must
            // restart from off.
            interactiveOn = false;
            if (DebugFlags.interactiveWindows(DebugFlags.current())) {
                si.flags = connectedFlags | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
                try { auto.setServiceInfo(si); interactiveOn = true; log("interactive_windows=on applied"); }
                catch (Throwable t) { log("interactive_windows apply failed at attach: " + t); si.flags = connectedFlags; }
            }
            // After a successful interactive apply the base eventTypes were already sent in the
            // same call.
            if (!interactiveOn) auto.setServiceInfo(si);
            auto.setOnAccessibilityEventListener(this::onEvent);
            info = si;
            registeredOn = auto;
            // Any arm belonged to the previous binder's mask, so it is dropped rather than later
            // restored on this one.
            armedAt = 0;
            log("accessibility listener attached (base mask 0x"
                + Integer.toHexString(baseTypes) + ")");
        } catch (Throwable t) {
            // Terminal: no settle signal from here on, callers poll instead.
            broken = true;
            registeredOn = null;
            log("accessibility listener attach failed (" + t + ") — no settle signal; guard polls");
        }
    }

    /** Applies the interactive-windows debug flag to the attached service; a
     *  new binder is attached instead. */
    void syncInteractiveWindows() {
        boolean want = DebugFlags.interactiveWindows(DebugFlags.current());
        synchronized (maskLock) {
            if (broken) return;
            UiAutomation auto = ui.automationOrNull();
            // A new binder gets a full attach, which reads the flag itself.
            if (auto != null && auto != registeredOn) { attachLocked(auto); return; }
            // No-op when nothing is attached or the wanted state is already in effect.
            if (registeredOn == null || info == null || want == interactiveOn) return;
            int prev = info.flags;
            try {
                info.flags = want ? connectedFlags | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                                  : connectedFlags;
                registeredOn.setServiceInfo(info);
                interactiveOn = want;
                applyFailedFor = null;
                log("interactive_windows=" + (want ? "on" : "off") + " applied");
            } catch (Throwable t) {
                // On failure info must keep describing what the service actually has, since
                // setMaskLocked re-sends the whole info.
                info.flags = prev; // keep tracked state = actual
                // Logs once per failed target value; a success clears the record so a later
                // failure warns again.
                if (applyFailedFor == null || applyFailedFor != want) {
                    applyFailedFor = want;
                    log("interactive_windows=" + (want ? "on" : "off")
                        + " apply failed, state kept: " + t);
                }
            }
        }
    }

    /** Re-applies the whole current info with a different eventTypes value. */
    private void setMaskLocked(int types) {
        // Callers must hold maskLock with info and registeredOn set, because the flags tracked in
        // info go out with the mask.
        info.eventTypes = types;
        registeredOn.setServiceInfo(info);
    }

    /** Clears the arm and restores the base mask. */
    private void disarmLocked() {
        armedAt = 0;
        try { if (registeredOn != null) setMaskLocked(baseTypes); }
        catch (Throwable t) { log("settle mask restore failed: " + t); }
    }

    /**
     * Arm a settle window: snapshot the windows as baseline, then widen the
     * mask. False when no healthy listener is attached; the caller then polls.
     */
    boolean arm() {
        // Picks up a rebind or flag change first, so the registeredOn check below sees the current
        // binder.
        syncInteractiveWindows();
        long armT0 = SystemClock.uptimeMillis();
        // Debug flag bit 2 skips the arm-time snapshot.
        boolean skipSnap = (DebugFlags.current() & 4) != 0;
        // The snapshot runs before taking maskLock, so the watchdog is not held up for up to
        // BASELINE_BUDGET_MS.
        List<SettleConfirmPolicy.Win> snap = skipSnap ? null
            : ui.windowSnapshot(BASELINE_BUDGET_MS);
        armSnapMs = skipSnap ? -1 : SystemClock.uptimeMillis() - armT0;
        synchronized (maskLock) {
            UiAutomation auto = ui.automationOrNull();
            // A rebind not yet attached by the watchdog means the mask cannot be widened on the
            // live binder.
            if (broken || auto == null || auto != registeredOn) {
                return false;
            }
            synchronized (lock) {
                // Reset happens before armedAt is published, so no event counted for this arm is
                // wiped afterwards.
                loading = false;
                quiet.reset();
            }
            baseline = snap;
            // Set before widening the mask, so the first widened events already see a nonzero arm.
            armedAt = SystemClock.uptimeMillis();
            try { setMaskLocked(baseTypes | SETTLE_TYPES); return true; }
            catch (Throwable t) {
                log("settle arm failed: " + t);
                disarmLocked();
                return false;
            }
        }
    }

    /** Runs on the accessibility thread; every error is swallowed. */
    private void onEvent(AccessibilityEvent e) {
        try {
            int type = e.getEventType();

            if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED
                || type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                windowEventSinceCapture.set(true);
            }
            if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                // New window state ⇒ drop item counts from a prior list.
                ItemCounts.SHARED.clear();
            } else if (type == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                CharSequence cls = e.getClassName();
                if (cls != null) ItemCounts.SHARED.put(e.getWindowId(), cls.toString(), e.getItemCount(), e.getFromIndex(), e.getToIndex(), SystemClock.uptimeMillis());
            }

            long armed = armedAt;
            // Event types are single bits, so the AND tests membership; base-mask events outside
            // an arm are never counted.
            if (armed != 0 && (type & SETTLE_TYPES) != 0) {
                long rcvT = SystemClock.uptimeMillis();
                // An unset event time of 0 falls back to the receive time instead of counting as
                // older than the arm.
                long evT = e.getEventTime() > 0 ? e.getEventTime() : rcvT;
                // Events stamped before the arm belong to an earlier cycle.
                if (evT >= armed) {
                    synchronized (lock) {
                        quiet.onEvent(type == AccessibilityEvent.TYPE_WINDOWS_CHANGED,
                            type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, evT, rcvT);
                        CharSequence cls = e.getClassName();
                        if (cls != null && PROGRESS_BAR_CLASS.contentEquals(cls)
                            && e.getItemCount() > 0) {
                            // Loading while the current index is short of the count: 3 of 10 is
                            // loading, 10 of 10 clears it.
                            loading = e.getCurrentItemIndex() < e.getItemCount();
                        }
                        // Wakes awaitSettle so it can recompute its quiet window from the new
                        // delivery time.
                        lock.notifyAll();
                    }
                }
            }

            // Read once, so a concurrent setWindowConsumer(null) cannot land between the check and
            // the call.
            WindowConsumer wc = windowConsumer;
            if (wc != null && type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) wc.onWindowEvent(e);
        } catch (Throwable ignored) {}
    }

    /**
     * Blocks until loading is clear and the settle-type stream has been quiet
     * for {@code quietMs}, or {@code maxMs} (capped at MAX_MS) elapses. Quiet
     * without a window change settles at once; otherwise the windows are
     * re-read and classified, and if needed confirmed stable. Restores the
     * base mask.
     *
     * @return true settled/skipped, false cap reached or unconfirmed, null when not armed
     */
    Boolean awaitSettle(long quietMs, long maxMs, String verb) throws InterruptedException {
        // Kept so the finally block restores the mask only if no newer arm replaced this one.
        long armed = armedAt;
        if (armed == 0) return null;
        // maxMs is clamped to 0..MAX_MS: 5000 becomes 1000, and a negative value gives a deadline
        // that is already due.
        long deadline = SystemClock.uptimeMillis() + Math.max(0, Math.min(maxMs, MAX_MS));
        // Flag sampled at entry.
        boolean quietFlag = (DebugFlags.current() & 2) != 0;
        long t0 = SystemClock.uptimeMillis();
        long quietAt = -1, classifyMs = 0, confirmMs = 0;
        String outcome = "cap", windowNote = "";
        int winRetry = 0;
        try {
            while (true) {
                boolean windowChanged;
                long capturedAt;
                synchronized (lock) {
                    while (true) {
                        long now = SystemClock.uptimeMillis();
                        // Any event claimed since the arm moves lastEventTime to >= armed.
                        boolean armedEvent = quiet.lastEventTime >= armed;
                        // Settles only after at least one event since the arm, no loading, and
                        // quietMs with no delivery: with quietMs 150 and a last delivery at 1000,
                        // that is from 1150 on.
                        if (armedEvent && !loading && now - quiet.lastDeliveredAt >= quietMs) {
                            windowChanged = quiet.windowChanged;
                            capturedAt = SystemClock.uptimeMillis();
                            break;
                        }
                        if (now >= deadline) {
                            outcome = loading ? "cap_loading"
                                : (armedEvent ? "cap_busy" : "cap_no_event");
                            return false;
                        }
                        long waitUntil = deadline;
                        // Without a claimed event or while loading, only a new event or the
                        // deadline can change the answer.
                        if (armedEvent && !loading) waitUntil = Math.min(waitUntil, quiet.lastDeliveredAt + quietMs);
                        // At least 1 ms, since wait(0) would block with no timeout.
                        lock.wait(Math.max(1, waitUntil - now));
                    }
                }
                // Only the first quiet pass is recorded; a retry keeps it.
                if (quietAt < 0) quietAt = capturedAt - t0;
                if (!windowChanged) {
                    outcome = "quiet";
                    return true;
                }
                if (quietFlag) {
                    outcome = "quiet_flag";
                    return true;
                }
                // Re-read the windows within the remaining budget and classify
                // them against the arm-time baseline.
                boolean newActivity = reader.read(deadline - SystemClock.uptimeMillis(),
                    () -> ui.activeTreeReadable() ? "1" : null) != null;
                List<SettleConfirmPolicy.Win> snap = newActivity
                    ? ui.windowSnapshot(deadline - SystemClock.uptimeMillis()) : null;
                long doneAt = SystemClock.uptimeMillis();
                int trace = DebugFlags.current();
                boolean skel = gate.loading();
                long lastEventAt = gate.lastEventAt();
                long lastWindowsChangedAt = gate.lastWindowsChangedAt();
                SettleConfirmPolicy.Outcome pass = SettleConfirmPolicy.resolve(newActivity, baseline, snap,
                    (trace & 0x10) != 0, skel, lastEventAt, lastWindowsChangedAt,
                    winRetry, capturedAt, doneAt, deadline);
                classifyMs += doneAt - capturedAt;
                windowNote = SettleConfirmPolicy.describe(newActivity, baseline, snap);
                if (pass == SettleConfirmPolicy.Outcome.SETTLED) {
                    outcome = "skip";
                    return true;
                }
                if (pass == SettleConfirmPolicy.Outcome.RETRY) {
                    outcome = "retry";
                    // Only retries that policy calls window-only are counted and passed back into
                    // resolve.
                    if (SettleConfirmPolicy.windowOnlyRetry(skel, lastEventAt, lastWindowsChangedAt, capturedAt, doneAt, deadline)) {
                        winRetry++;
                    }
                    // Loops back to wait for quiet again; lastEventTime is already at or after the
                    // arm, so only lastDeliveredAt gates it.
                    continue;
                }
                // Never confirm on top of a tree read that is still running.
                if (reader.busy()) {
                    outcome = "busy";
                    return false;
                }
                long confirmT0 = SystemClock.uptimeMillis();
                long stabilityEnd = SettleConfirmPolicy.confirmDeadline((trace & 0x20) != 0, deadline, capturedAt);
                boolean confirmed = StableConfirm.confirm(SystemClock::uptimeMillis, stabilityEnd,
                    STABLE_GAP_MS, quietMs, this::readSignature, gate, SystemClock::sleep);
                confirmMs = SystemClock.uptimeMillis() - confirmT0;
                outcome = confirmed ? "confirmed" : "confirm_fail";
                return confirmed;
            }
        } finally {
            // Calls with maxMs 0 settle without a log line.
            if (maxMs > 0) logSettle(verb, quietAt, classifyMs, confirmMs, outcome, SystemClock.uptimeMillis() - t0, windowNote, winRetry);
            synchronized (maskLock) {
                // An expiry sets armedAt to 0 and a newer arm changes it; either way this settle
                // leaves the mask alone.
                if (armedAt == armed) disarmLocked();
            }
        }
    }

    /** Read gate for StableConfirm: loading and both stamps, each read under lock. */
    private final StableConfirm.Gate gate = new StableConfirm.Gate() {
        public boolean loading() { synchronized (lock) { return loading; } }
        public long lastEventAt() { synchronized (lock) { return quiet.lastDeliveredAt; } }
        public long lastWindowsChangedAt() { synchronized (lock) { return quiet.lastWindowsChangedAt; } }
    };

    private void logSettle(String verb, long quietAt, long classifyMs, long confirmMs, String outcome, long totalMs, String windowNote, int winRetry) {
        int events; boolean changed;
        synchronized (lock) { events = quiet.eventCount; changed = quiet.windowChanged; }
        // Originating verb: whitelisted [a-z_] only (<=16 chars) so a stray
        // byte can't break the line's one-line shape; absent -> "-".
        StringBuilder sb = new StringBuilder();
        if (verb != null) for (int i = 0; i < verb.length() && sb.length() < 16; i++) {
            char c = verb.charAt(i);
            if ((c >= 'a' && c <= 'z') || c == '_') sb.append(c);
        }
        log("settle verb=" + (sb.length() == 0 ? "-" : sb) + " quiet_ms=" + quietAt + " events=" + events
            + " window_event=" + changed + " classify_ms=" + classifyMs + " confirm_ms=" + confirmMs
            + " arm_snap_ms=" + armSnapMs + " win_retries=" + winRetry
            + " outcome=" + outcome + " total_ms=" + totalMs + (windowNote.isEmpty() ? "" : " " + windowNote));
    }

    /** Content signature of a capture without offscreen rows or the IME
     *  window, bounded by the budget; null on failure or an empty capture. */
    private String readSignature(long budgetMs) {
        return reader.read(budgetMs, () -> {
            try {
                UiCapture.Opts o = new UiCapture.Opts();
                o.offscreenRows = false; o.imeWindow = false;
                JSONArray nodes = ui.capture(o).getJSONArray("nodes");
                // An empty capture yields null, the same value as a failed one.
                return nodes.length() == 0 ? null : nodes.toString();
            } catch (Throwable t) { return null; }
        });
    }

    private static void log(String msg) {
        // Log lines go to stderr with a fixed prefix.
        System.err.println("[dex-ui] " + msg);
    }
}
