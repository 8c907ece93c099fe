package com.bellatro.agent;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle + framing for the off-process UI-tree server.
 *
 * <p>One persistent child: {@code app_process /system/bin
 * com.bellatro.agent.UiServerMain "bellatro.dex.ui.<nonce>"}, reached over a
 * {@link LocalSocket} with length-framed JSON requests. A request that
 * exceeds its socket timeout or breaks the link kills the child; the next
 * request (or the supervisor) respawns it.
 *
 * <p>Flapping guard: more than {@value #FLAP_DEATHS} deaths inside
 * {@value #FLAP_WINDOW_MS}ms → respawn backoff doubling up to
 * {@value #BACKOFF_MAX_MS}ms, with a log line. Captures return retryable
 * {@link CaptureException}s until the server is reachable again.
 *
 * <p>Adoption: before spawning, the deterministic per-owner-nonce socket is
 * probed with {@code ping}; a child that answers is adopted instead of
 * respawned.
 */
final class UiChild implements UiBackend {

    static final String SOCKET_PREFIX = "bellatro.dex.ui";
    static final String CHILD_LOG = "/data/local/tmp/dex-ui.log";

    /** Socket timeout for a capture request. */
    static final long CAPTURE_TIMEOUT_MS = 3000;
    private static final long HANDSHAKE_TIMEOUT_MS = 2000;
    /** Socket timeout for the focus queries. */
    private static final long FOCUS_TIMEOUT_MS = 1500;
    /** Longest wait for the link lock before a settle request reads as not ready. */
    private static final long SETTLE_LOCK_WAIT_MS = 20;
    private static final long FLAP_WINDOW_MS = 60_000;
    private static final int FLAP_DEATHS = 3;
    private static final long BACKOFF_MAX_MS = 30_000;

    private final String socketName;

    private volatile boolean started; // cheap repeat-start guard

    /**
     * Blocklist handed to a spawned child via {@code DEX_GUARD_BLOCKLIST},
     * together with the guard socket name; null or empty leaves both unset.
     */
    private volatile String guardBlocklist;
    private final String guardSocketName;

    void setGuardBlocklist(String glob) {
        this.guardBlocklist = glob;
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final SettleGate settleGate = new SettleGate(SystemClock::uptimeMillis);
    private LocalSocket socket;
    private InputStream in;
    private OutputStream out;
    private Process process;       // our spawned child, or null when adopted
    private int childPid = -1;     // from the child's own ping reply
    /** Timestamps of recent child deaths, for the flap detector. */
    private final ArrayDeque<Long> deathTimes = new ArrayDeque<>();
    private long respawnNotBefore; // uptime ms; spawn suppressed until then
    private boolean flapLogged;
    private int backoffStreak;

    /**
     * uptimeMillis of the last gesture, sent to the child with each capture
     * request as {@code gesture_at_ms}. Volatile: written by the caller
     * thread, read when building a request.
     */
    private volatile long gestureAtMs;

    UiChild(String ownerNonce) {
        // The same nonce always gives the same name, e.g. nonce "a1" → "bellatro.dex.ui.a1", so a
        // child still serving under that nonce can be found and adopted.
        this.socketName = SOCKET_PREFIX + "." + ownerNonce;
        this.guardSocketName = GuardServer.socketNameFor(ownerNonce);
    }

    /**
     * Start the supervisor: a daemon thread that every {@link #TICK_MS}
     * reaps a dead child and runs {@link #ensureReadyLocked} (adopt, else
     * backoff-gated spawn), keeping the link warm.
     *
     * Idempotent: the {@code started} guard makes a repeat call a no-op.
     */
    void startSupervision() {
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread(this::superviseLoop, "ui-child-supervisor");
        t.setDaemon(true);
        t.start();
    }

    private void superviseLoop() {
        while (true) {
            try {
                // Held across reap and the ready check, so the supervisor never races a request on
                // the link. While a spawn and handshake run here, settle requests find the lock
                // busy and read as not ready.
                lock.lock();
                try {
                    reapIfDeadLocked();
                    ensureReadyLocked();
                } finally {
                    lock.unlock();
                }
            } catch (Throwable t) {
                // Keep supervising — never let one bad tick kill the loop.
                log("supervisor tick error: " + t);
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return; // daemon thread interrupted — exit cleanly
            }
        }
    }

    /** Supervisor tick: how often the child is checked for death / adoption. */
    private static final long TICK_MS = 500;

    /** Record the uptime of the last gesture. */
    public void noteGesture(long nowUptimeMs) {
        gestureAtMs = nowUptimeMs;
    }

    /**
     * Ask the child for a capture and return its {@code capture} object.
     *
     * @throws CaptureException when the child can't serve; retryable when
     *         the server is restarting, stalled, unreachable or returned no capture
     */
    public JSONObject capture(UiCapture.Opts opts) throws CaptureException {
        JSONObject req;
        try {
            req = new JSONObject();
            req.put("op", "capture");
            req.put("opts", opts.toJson());
            // Zero until noteGesture() is first called.
            req.put("gesture_at_ms", gestureAtMs);
        } catch (Exception e) {
            throw new CaptureException(
                    "capture request build failed: " + e.getMessage(), false);
        }
        JSONObject resp = request(req, CAPTURE_TIMEOUT_MS);
        // A reply the child refused is not retryable; only restart, stall, link and empty-capture
        // failures are.
        if (!resp.optBoolean("ok", false)) {
            throw new CaptureException(
                    resp.optString("error", "capture failed"), false);
        }
        JSONObject dump = resp.optJSONObject("capture");
        if (dump == null) {
            throw new CaptureException(
                    "capture_unavailable: ui server returned empty capture (retryable)",
                    true);
        }
        return dump;
    }

    /**
     * The focused element's text — null when there's no focus, no text, or
     * the request failed.
     */
    public String focusedTextOrNull() {
        try {
            JSONObject req = new JSONObject();
            req.put("op", "focused_text");
            JSONObject resp = request(req, FOCUS_TIMEOUT_MS);
            // isNull is checked first because optString would turn a JSON null into the text
            // "null".
            if (!resp.optBoolean("ok", false) || resp.isNull("text")) return null;
            return resp.optString("text", null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** {@code focused_field} RPC: the focused editable field's bounds as
     *  [l,t,r,b], null when the reply carries none. Throws when the server
     *  refuses or the transport fails. */
    public int[] focusedFieldBounds() throws Exception {
        JSONObject req = new JSONObject();
        req.put("op", "focused_field");
        JSONObject resp = request(req, FOCUS_TIMEOUT_MS);
        if (!resp.optBoolean("ok", false)) {
            throw new Exception("focused_field: " + resp.optString("error", "refused"));
        }
        JSONArray b = resp.optJSONArray("bounds");
        if (b == null) return null;
        // With fewer than four elements, getInt throws instead of returning a short array.
        return new int[] {b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)};
    }

    /**
     * Send {@code settle_arm} to the child through the settle gate. The
     * request yields null (not ready) when the link is busy or down.
     */
    public boolean settleArm() {
        return settleGate.arm(cap -> {
            JSONObject req = new JSONObject();
            req.put("op", "settle_arm");
            JSONObject resp = requestIfReady(req, cap);
            return resp == null ? null : resp.optBoolean("ok", false);
        });
    }

    /**
     * Block until the child reports the tree quiet for {@code quietMs},
     * bounded by {@code maxMs}, through the settle gate.
     */
    public boolean settle(long quietMs, long maxMs) {
        return settle(quietMs, maxMs, "", null);
    }

    /**
     * {@link #settle(long,long)} plus the gesture {@code verb} label. {@code
     * timingsOut}, when non-null, is a {@code long[3]} the call fills in-place
     * (-1 when not measured): [0]=round-trip time of the request, [1]=child_ms
     * as reported by the child, [2]=time spent waiting for the link lock.
     */
    public boolean settle(long quietMs, long maxMs, String verb, long[] timingsOut) {
        // Preset to -1 so any value the call never reaches stays marked unmeasured, e.g. child_ms
        // when the link is not ready.
        if (timingsOut != null) { timingsOut[0] = -1; timingsOut[1] = -1; timingsOut[2] = -1; }
        return settleGate.settle(cap -> {
            JSONObject req = new JSONObject();
            req.put("op", "settle");
            req.put("quiet_ms", quietMs);
            req.put("max_ms", maxMs);
            // A null verb is sent as an empty string.
            req.put("verb", verb == null ? "" : verb);
            long t0 = SystemClock.uptimeMillis();
            long[] lockWaitMs = {0};
            try {
                JSONObject resp = requestIfReady(req, cap, lockWaitMs);
                if (timingsOut != null && resp != null) {
                    timingsOut[1] = resp.optLong("child_ms", -1);
                }
                // not ready ⇒ null; ready ⇒ the child's verdict.
                return resp == null
                    ? null
                    : resp.optBoolean("ok", false) && resp.optBoolean("settled", false);
            } finally {
                // In finally, so round-trip and lock-wait times are recorded even when the
                // exchange throws.
                if (timingsOut != null) {
                    timingsOut[0] = SystemClock.uptimeMillis() - t0;
                    timingsOut[2] = lockWaitMs[0];
                }
            }
        }, maxMs);
    }

    /**
     * Send {@code req} only if the link lock is free within
     * {@link #SETTLE_LOCK_WAIT_MS} and a connected link exists; null = not
     * ready. {@code timeoutMs} is one deadline covering the lock acquire and
     * the exchange; {@code lockWaitMs[0]} receives the time spent acquiring
     * the lock. On an I/O failure the child is killed and the error rethrown.
     */
    private JSONObject requestIfReady(JSONObject req, long timeoutMs)
            throws Exception {
        return requestIfReady(req, timeoutMs, new long[1]);
    }

    private JSONObject requestIfReady(JSONObject req, long timeoutMs,
            long[] lockWaitMs) throws Exception {
        // One deadline fixed at entry: lock waiting eats into the exchange budget rather than
        // adding to it.
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        boolean locked = lock.tryLock(
                Math.min(SETTLE_LOCK_WAIT_MS, timeoutMs), TimeUnit.MILLISECONDS);
        // deadline - timeoutMs is the entry time. E.g. entry 1000, timeout 500, lock taken at 1012
        // → 12ms waited.
        lockWaitMs[0] = SystemClock.uptimeMillis() - (deadline - timeoutMs);
        if (!locked) return null;
        try {
            reapIfDeadLocked();
            // Unlike request(), no adopt or spawn happens here. A settle never waits on a respawn;
            // it just reports not ready.
            if (socket == null || !socket.isConnected()) return null;
            try {
                // The absolute deadline goes to FrameDeadline, so read and write share whatever
                // the lock wait left.
                return UiLink.exchange(new FrameDeadline(
                        in, out,
                        socket::setSoTimeout,
                        SystemClock::uptimeMillis,
                        deadline), req);
            } catch (IOException e) {
                log("ui server '" + req.optString("op")
                        + "' failed (" + e.getClass().getSimpleName()
                        + ", deadline " + timeoutMs + "ms) — killing child");
                // The kill also counts as a death for the flap detector.
                killLocked("settle " + req.optString("op"));
                throw e;
            }
        } finally {
            lock.unlock();
        }
    }

    private JSONObject request(JSONObject req, long timeoutMs)
            throws CaptureException {
        // Blocks without limit, unlike requestIfReady: a capture waits out any supervisor
        // handshake in progress.
        lock.lock();
        try {
            reapIfDeadLocked();
            // Not ready means backoff is active or the child has not bound its socket yet; both
            // are retryable.
            if (!ensureReadyLocked()) {
                throw new CaptureException(
                        "capture_unavailable: ui server (re)starting — retryable", true);
            }
            try {
                // SO_TIMEOUT bounds each blocking socket call, not the whole exchange. It stays on
                // the link until the next request sets its own.
                socket.setSoTimeout((int) timeoutMs);
                UiLink.writeFrame(out, req);
                return UiLink.readFrame(in);
            } catch (SocketTimeoutException e) {
                // Child stopped answering: kill it and let the next request
                // respawn it.
                log("ui server request '" + req.optString("op")
                        + "' stalled >" + timeoutMs + "ms — killing child");
                // The link is dropped with the child because a late reply would otherwise be read
                // as the answer to the next request.
                killLocked("stall");
                throw new CaptureException(
                        "capture_unavailable: ui server stalled (>" + timeoutMs
                                + "ms), restarting — retryable", true);
            } catch (IOException e) {
                log("ui server link error: " + e.getMessage());
                killLocked("link error");
                throw new CaptureException(
                        "capture_unavailable: ui server link lost (" + e.getMessage()
                                + ") — retryable", true);
            }
        } finally {
            lock.unlock();
        }
    }

    /** Reap an exited child and drop its link. Caller holds lock. */
    private void reapIfDeadLocked() {
        // Only a child this process spawned can be reaped here. An adopted child (process null)
        // shows its death as a link error instead.
        if (process != null && !process.isAlive()) {
            int code = -1;
            try { code = process.exitValue(); } catch (Throwable ig) { /* */ }
            log("ui server child exited (code " + code + ", pid " + childPid + ")");
            noteDeathLocked();
            closeLinkLocked();
            process = null;
            childPid = -1;
        }
    }

    /**
     * Make sure a reachable child exists: reuse a live link, else adopt a
     * surviving child, else respawn (subject to flap backoff).
     * Caller holds the lock.
     */
    private boolean ensureReadyLocked() {
        if (socket != null && socket.isConnected()) return true;
        // Drops a link whose socket no longer reports connected before probing again.
        closeLinkLocked();
        // Adopting first reuses a child already serving this socket name instead of spawning a
        // second one.
        if (tryAdoptLocked()) return true;
        // Backoff only holds back spawning; the adoption above still runs during it.
        if (SystemClock.uptimeMillis() < respawnNotBefore) return false; // backoff
        // A live, unreaped process means our child is still starting up, so it is not spawned
        // again.
        if (process == null) spawnLocked();
        // Straight after a spawn the child may not have bound its socket yet. Then this fails and
        // a later tick adopts it.
        return tryAdoptLocked();
    }

    /**
     * Connect + ping handshake, both bounded by {@link #HANDSHAKE_TIMEOUT_MS}
     * (the connect via {@link #connectWithTimeout}, the exchange via
     * SO_TIMEOUT). On success the socket becomes the link. On any failure
     * a best-effort {@code shutdown} is sent, the socket is closed and false
     * is returned. Caller holds the lock.
     */
    private boolean tryAdoptLocked() {
        LocalSocket s = new LocalSocket();
        try {
            // Bounded so a stuck connect can't hold the lock past the handshake budget.
            connectWithTimeout(s, new LocalSocketAddress(socketName),
                    HANDSHAKE_TIMEOUT_MS);
            s.setSoTimeout((int) HANDSHAKE_TIMEOUT_MS);
            InputStream i = s.getInputStream();
            OutputStream o = s.getOutputStream();
            JSONObject ping = new JSONObject();
            ping.put("op", "ping");
            UiLink.writeFrame(o, ping);
            JSONObject resp = UiLink.readFrame(i);
            // A reply without ok=true is handled like a dead peer.
            if (!resp.optBoolean("ok", false)) throw new IOException("ping rejected");
            socket = s;
            in = i;
            out = o;
            // -1 when the reply has no pid; killLocked then skips killProcess.
            childPid = resp.optInt("pid", -1);
            return true;
        } catch (Exception e) {
            // Tell an unusable child to shut down before dropping the socket.
            try {
                JSONObject sd = new JSONObject();
                sd.put("op", "shutdown");
                // Short timeout so a wedged peer can't hold the lock long on the way out.
                s.setSoTimeout(300);
                UiLink.writeFrame(s.getOutputStream(), sd);
            } catch (Throwable ig) { /* already unreachable */ }
            try { s.close(); } catch (Throwable ig) { /* */ }
            return false;
        }
    }

    /**
     * Run {@code socket.connect(addr)} on a worker and wait at most {@code
     * timeoutMs} for it to return. On timeout the socket is closed and an
     * {@link IOException} thrown; a connect error from the worker is rethrown.
     */
    private static void connectWithTimeout(LocalSocket socket, LocalSocketAddress addr, long timeoutMs)
            throws IOException {
        final Object done = new Object();
        final IOException[] err = new IOException[1];
        final boolean[] finished = {false};
        // The worker stores err before it sets finished under the monitor, so err is read only
        // after finished is seen.
        Thread worker = new Thread(() -> {
            try {
                socket.connect(addr);
            } catch (IOException e) {
                err[0] = e;
            }
            synchronized (done) {
                finished[0] = true;
                done.notifyAll();
            }
        }, "ui-link-connect");
        // Daemon, so a connect that never returns can't keep the process alive.
        worker.setDaemon(true);
        worker.start();
        synchronized (done) {
            // Wait against an absolute deadline so spurious wakeups don't
            // restart the full wait.
            long deadlineAt = SystemClock.uptimeMillis() + timeoutMs;
            while (!finished[0]) {
                long remaining = deadlineAt - SystemClock.uptimeMillis();
                if (remaining <= 0) break;
                try {
                    done.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and treats the interrupt like a timeout.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (!finished[0]) {
            try {
                socket.close();
            } catch (Throwable t) {
                /* best-effort — caller is abandoning either way */
            }
            throw new IOException("connect to " + addr.getName()
                    + " timed out after " + timeoutMs + "ms");
        }
        if (err[0] != null) throw err[0];
    }

    /**
     * Rebind {@link System#out}/{@link System#err} to {@link #CHILD_LOG},
     * opened with {@code O_NOFOLLOW} so a symlink at that path is refused.
     *
     * <p>On failure it prints a tagged warning and leaves the streams untouched.
     */
    static void redirectChildLog() {
        try {
            // When the file is created, 0600 gives owner read/write only. O_APPEND adds to an
            // existing log instead of truncating it.
            FileDescriptor fd = Os.open(CHILD_LOG,
                    OsConstants.O_WRONLY | OsConstants.O_CREAT
                            | OsConstants.O_APPEND | OsConstants.O_NOFOLLOW,
                    0600);
            PrintStream ps = new PrintStream(
                    new FileOutputStream(fd), true, "UTF-8");
            System.setOut(ps);
            System.setErr(ps);
        } catch (Throwable t) {
            System.err.println("[dex-ui] could not open " + CHILD_LOG
                    + " with O_NOFOLLOW (" + t + "); child output stays on the daemon's log");
        }
    }

    private void spawnLocked() {
        // Inherit the daemon's classpath, falling back to the agent dex plus
        // the uiautomator jar.
        String cp = System.getenv("CLASSPATH");
        // Used only when CLASSPATH is unset or empty.
        if (cp == null || cp.isEmpty()) cp = "/data/local/tmp/dex-agent.dex:/system/framework/uiautomator.jar";
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "/system/bin/app_process", "/system/bin", "com.bellatro.agent.UiServerMain", socketName);
            pb.environment().put("CLASSPATH", cp);
            // Hand the child the guard blocklist plus the guard socket name.
            if (guardBlocklist != null && !guardBlocklist.isEmpty()) {
                pb.environment().put("DEX_GUARD_BLOCKLIST", guardBlocklist);
                pb.environment().put("DEX_GUARD_SOCKET", guardSocketName);
            }
            // stdout/stderr inherit from the daemon.
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            process = pb.start();
            log("ui server child spawned");
        } catch (IOException e) {
            log("ui server spawn failed: " + e.getMessage());
            // A failed spawn counts as a death for flap accounting so a broken
            // image can't be hammered.
            process = null;
            noteDeathLocked();
        }
    }

    private void killLocked(String reason) {
        log("killing ui server child (pid " + childPid + "): " + reason);
        noteDeathLocked();
        closeLinkLocked();
        // childPid comes from the ping reply, so this also reaches an adopted child, where process
        // is null.
        if (childPid > 0) {
            try {
                android.os.Process.killProcess(childPid);
            } catch (Throwable ig) {
                /* */
            }
        }
        if (process != null) {
            try {
                process.destroyForcibly();
            } catch (Throwable ig) {
                /* */
            }
            // Nulled so reapIfDeadLocked() doesn't count this death a second time.
            process = null;
        }
        childPid = -1;
    }

    private void closeLinkLocked() {
        try {
            if (socket != null) socket.close();
        } catch (Throwable ig) {
            /* */
        }
        socket = null;
        in = null;
        out = null;
    }

    /** Record a death; arm the respawn backoff when the flap window trips. */
    private void noteDeathLocked() {
        long now = SystemClock.uptimeMillis();
        deathTimes.addLast(now);
        // Keeps only deaths within the last 60s; the current one always stays.
        while (!deathTimes.isEmpty()
                && now - deathTimes.peekFirst() > FLAP_WINDOW_MS) {
            deathTimes.pollFirst();
        }
        // Trips on the fourth death inside the window.
        if (deathTimes.size() > FLAP_DEATHS) {
            backoffStreak = Math.min(backoffStreak + 1, 5);
            // Streak 1..5 gives 2000, 4000, 8000 and 16000ms, then 32000 capped to 30000ms.
            // Capping the streak at 5 bounds the shift.
            long backoff = Math.min(BACKOFF_MAX_MS, 1000L << backoffStreak);
            respawnNotBefore = now + backoff;
            // Logs the first trip and every further death while flapping.
            if (!flapLogged || backoffStreak > 1) {
                log("ui server flapping (" + deathTimes.size() + " deaths in "
                        + (FLAP_WINDOW_MS / 1000) + "s) — respawn backoff "
                        + backoff + "ms; captures will return capture_unavailable until stable");
            }
            flapLogged = true;
        } else {
            // Resets only on a death that finds the window calm; time passing alone leaves the
            // streak unchanged.
            backoffStreak = 0;
            flapLogged = false;
        }
    }

    private static void log(String s) {
        System.err.println("[dex-agent] " + s);
    }

    /** Capture failure; {@code retryable} marks failures worth retrying. */
    static final class CaptureException extends Exception {
        /**
         * True for restarts, stalls, link loss and empty captures; false for refused replies and
         * request-build failures.
         */
        final boolean retryable;

        CaptureException(String msg, boolean retryable) {
            super(msg);
            this.retryable = retryable;
        }
    }
}
