/*
 * Captures the default display with an H.264 encoder and hands each encoded record to a sink,
 * which is either a file or a WebSocket connection with a copy offered to a local tee. run parses
 * the arguments and may perform only a lease-control action; otherwise it applies the profile
 * defaults, builds the sink and, in server mode, takes the lease before calling capture. capture
 * runs one captureSegment per display configuration and starts a new encoder whenever the geometry
 * or layer stack changes. drainOne turns each codec output buffer into a 12-byte big-endian header
 * (flag bits over the PTS, then the payload size) followed by the payload. WsPacketSink keeps
 * recent messages in a ring, so after a dropped transport it can reconnect with a ticket and
 * replay them while the encoder keeps running. The static localTee and RESYNC_REQUESTED fields let
 * the tee and the sink ask the encoder loop for a key frame.
 */
package com.bellatro.agent;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * app_process entry point for video capture. With --server it streams encoded packets
 * over WebSocket; otherwise it writes them to the --output file.
 */
public final class VideoServerMain {
    /**
     * Encoder output dimensions produced by constrain; both sides are multiples of 8 and at least
     * 8.
     */
    static final class Size {
        final int width;
        final int height;

        Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Snapshot of the default display's logical size, rotation and layer stack, read by
     * reflection; captureSegment polls it to detect when a new encoder segment is needed.
     */
    static final class DisplayInfo {
        final int width;
        final int height;
        final int rotation;
        final int layerStack;

        DisplayInfo(final int width, final int height, final int rotation, final int layerStack) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.layerStack = layerStack;
        }

        /**
         * Includes the layer stack, so a change of layer stack alone also ends the current segment
         * and starts a new encoder.
         */
        boolean sameAs(final DisplayInfo other) {
            return width == other.width && height == other.height
                && rotation == other.rotation && layerStack == other.layerStack;
        }

        /**
         * Ignores the layer stack because a video_format announcement carries only width, height
         * and rotation; capture uses this to test whether the pre-announced format still holds.
         */
        boolean sameGeometryAs(final DisplayInfo other) {
            return width == other.width && height == other.height
                && rotation == other.rotation;
        }

        /**
         * Calls DisplayManagerGlobal.getInstance().getDisplayInfo(0) by reflection, where 0 is the
         * default display id, and copies four int fields from the returned object; a null result
         * becomes an IllegalStateException.
         */
        static DisplayInfo readDefault() throws Exception {
            final Class<?> globalClass = Class.forName("android.hardware.display.DisplayManagerGlobal");
            final Object global = globalClass.getDeclaredMethod("getInstance").invoke(null);
            final Object value = globalClass.getMethod("getDisplayInfo", int.class).invoke(global, 0);
            if (value == null) {
                throw new IllegalStateException("default display not found");
            }
            final Class<?> displayInfoClass = value.getClass();
            return new DisplayInfo(
                intField(displayInfoClass, value, "logicalWidth"),
                intField(displayInfoClass, value, "logicalHeight"),
                intField(displayInfoClass, value, "rotation"),
                intField(displayInfoClass, value, "layerStack"));
        }

        private static int intField(final Class<?> type, final Object value, final String name)
            throws Exception {
            final Field field = type.getDeclaredField(name);
            // setAccessible lets getInt read the field even when it is not public.
            field.setAccessible(true);
            return field.getInt(value);
        }
    }

    /**
     * One instance spans all segments of a capture. packets and payloadBytes count config records
     * as well, while firstPtsUs and lastPtsUs track only non-config packets and stay -1 until the
     * first one. eos is reset per segment.
     */
    private static final class CaptureStats {
        String encoder;
        int width;
        int height;
        long packets;
        long payloadBytes;
        long firstPtsUs = -1L;
        long lastPtsUs = -1L;
        boolean eos;

        CaptureStats(final String encoder, final int width, final int height) {
            this.encoder = encoder;
            this.width = width;
            this.height = height;
        }
    }

    /** Streams packets over WebSocket, bridging short transport outages with a resume ring. */
    private static final class WsPacketSink implements PacketSink {
        // Wait bound for a resume: during it the encoder keeps running into the resume ring.
        private static final long RESUME_BUDGET_MS = 15_000L;
        /**
         * Upper bound on one resume attempt's wait for the server's answer; reconnectLoop also
         * caps it at what remains of the budget.
         */
        private static final long ACK_WAIT_MS = 5_000L;
        /**
         * 8 MiB (8 × 1,048,576 bytes), given to ResumeRing together with RING_AGE_MS as its byte
         * and age bounds.
         */
        private static final long RING_BYTES = 8_388_608L;
        private static final long RING_AGE_MS = 15_000L;
        // Reconnect attempt delays (ms); the last value repeats for later attempts.
        private static final long[] BACKOFF_MS = { 1_000L, 2_000L, 4_000L };
        // Transport states under `lock`. DEAD is terminal and stops the encoder.
        private static final int ATTACHED = 0;
        /**
         * An outage is being bridged: messages go only into the ring while reconnectLoop tries to
         * resume.
         */
        private static final int DETACHED = 1;
        private static final int DEAD = 2;

        /**
         * One WebSocket endpoint plus its reader thread. The first start or resume answer fills
         * received and needContext before releasing startAck; a stop message or a close also
         * releases it, so no waiter blocks for its full timeout.
         */
        private final class Conn implements WsClient.Listener {
            /**
             * Kept so close() can interrupt the reader thread.
             */
            volatile Thread reader;
            // Counted down by the server's answer to this connection's start/resume, or on close.
            final CountDownLatch startAck = new CountDownLatch(1);
            /** Messages the server reports having received (valid after the start ack). */
            volatile long received = -1L;
            // Set from the start ack: restart the replay at a restart point and send the
            // remembered context before it.
            volatile boolean needContext;
            final WsClient ws;

            /**
             * Each Conn builds its own WsClient with the given headers; nothing connects until
             * open().
             */
            private Conn(final Map<String, String> headers) {
                ws = new WsClient(server, this, headers);
            }

            /**
             * The first connection authenticates with the bearer token.
             */
            Conn() {
                this(Collections.singletonMap("Authorization", "Bearer " + token));
            }

            /**
             * A resume connection authenticates with the ticket from the local bridge instead of
             * the token.
             */
            Conn(final String resumeTicket) {
                this(Collections.singletonMap("X-Bellatro-Resume-Ticket", resumeTicket));
            }

            /**
             * Used by reconnectLoop with WsClient's default connect; the start and resume waits
             * are bounded separately.
             */
            void open() throws IOException {
                ws.connect();
                startReader();
            }

            /** Startup open, driven by ConnectRetry. */
            void open(final int linkTimeoutMs) throws IOException {
                ws.connect(linkTimeoutMs);
                startReader();
            }

            /**
             * The daemon reader runs ws.run(), which delivers onText and onClosed; an IOException
             * escaping it is reported as a close, so handleClosed still runs.
             */
            private void startReader() {
                final Thread thread = new Thread(() -> {
                    try {
                        ws.run();
                    } catch (final IOException error) {
                        onClosed(error.toString());
                    }
                }, "bellatro-video-control");
                thread.setDaemon(true);
                reader = thread;
                thread.start();
            }

            @Override
            public void onText(final String text) {
                if (text == null) {
                    return;
                }
                if (text.contains("\"action\":\"start\"")) {
                    // Only the first start answer counts; once the latch is open, later answers
                    // cannot change received or needContext while attach may be reading them.
                    if (startAck.getCount() == 0L) {
                        return;
                    }
                    // Without received_messages, received stays -1, and reconnectLoop then treats
                    // a resume as not acknowledged even if the latch opened.
                    final int index = text.indexOf("\"received_messages\":");
                    if (index >= 0) {
                        received = parseLong(text, index + "\"received_messages\":".length());
                    }
                    needContext = text.contains("\"need_context\":true");
                    // Only ever set to true, so one server's support lasts for the rest of the
                    // sink's life.
                    if (text.contains("\"resume_tickets\":true")) {
                        ticketsSupported = true;
                    }
                    startAck.countDown();
                } else if (text.contains("\"action\":\"stop\"")) {
                    log("stop requested by server");
                    // With stopRequested set, both detachLocked and handleClosed choose DEAD, so
                    // the close that follows a stop is never bridged.
                    stopRequested = true;
                    closeReason = "stopped";
                    keepRunning.set(false);
                    // Releasing the latch ends the constructor's wait at once; with keepRunning
                    // already false, the constructor reports the start as not authorized.
                    startAck.countDown();
                }
            }

            @Override
            public void onClosed(final String reason) {
                WsPacketSink.this.handleClosed(this, reason);
            }
        }

        private final String server;
        private final String sessionId;
        private final String deviceId;
        private final String token;
        /**
         * Shared with run and the encoder loops; clearing it ends the capture.
         */
        private final AtomicBoolean keepRunning;
        /** The only live connection; swapped under `lock`. */
        private Conn conn;
        /** Endpoint of an in-flight resume attempt; abandon() closes it. */
        private volatile Conn attempt;
        /** true once the server answered video_start (a mid-handshake drop must never resume). */
        private volatile boolean started;
        /** The server can mint resume tickets; learned from the start ack. */
        private volatile boolean ticketsSupported;
        /** The server sent `stop`; a deliberate stop is never treated as an outage. */
        private volatile boolean stopRequested;
        /**
         * Guarded by lock; emit pings at most once every 30 s and only while sending, so with no
         * messages no pings go out.
         */
        private long lastPingMs;
        /**
         * Guards conn, state transitions, the ring, lastFormat, lastConfig, lastPtsUs and
         * lastPingMs; encoderStopped waits on it for a resume to settle.
         */
        private final Object lock = new Object();
        /** Recent messages kept for replay, bounded by bytes and age. */
        private final ResumeRing ring = new ResumeRing(RING_BYTES, RING_AGE_MS);
        // Latest format and config records, resent ahead of a replay that needs context.
        private byte[] lastFormat;
        private byte[] lastConfig;
        private long lastPtsUs;
        /**
         * Written only under lock; volatile so reconnectLoop and abandon can read it without the
         * lock.
         */
        private volatile int state = ATTACHED;
        /**
         * Incremented for each outage, so a watchdog armed for one outage can tell that a later
         * outage has started.
         */
        private volatile int generation;
        /** When the current outage started. */
        private volatile long detachedAtMs;
        /**
         * Last close or abandon reason, reported in the start refusal and in encoderStopped's log.
         */
        private volatile String closeReason = "transport_closed";

        WsPacketSink(
            final String server,
            final String sessionId,
            final String deviceId,
            final String token,
            final int width,
            final int height,
            final int displayWidth,
            final int displayHeight,
            final int displayRotation,
            final int bitRate,
            final float maxFps,
            final AtomicBoolean keepRunning
        ) throws IOException {
            // The constructor connects with retries, sends video_start and waits up to 10 s for
            // the server's start answer; it returns only when that answer came and keepRunning is
            // still true.
            this.server = server;
            this.sessionId = sessionId;
            this.deviceId = deviceId;
            this.token = token;
            this.keepRunning = keepRunning;
            // Each retry builds a fresh Conn and stores it in conn before opening it, so after
            // ConnectRetry returns, conn is the connection that opened.
            ConnectRetry.run(
                remainingMs -> (conn = new Conn()).open(remainingMs),
                SystemClock::elapsedRealtime,
                Thread::sleep,
                message -> log(message));
            // Captured so the send and the wait use this connection even if conn is later
            // replaced.
            final Conn current = conn;
            // String values go through json() so quotes and backslashes in the ids or token cannot
            // end the JSON string early; numbers are appended unquoted.
            final String start = "{\"action\":\"video_start\",\"session_id\":\"" + json(sessionId)
                + "\",\"device_id\":\"" + json(deviceId) + "\",\"token\":\"" + json(token)
                + "\",\"width\":" + width + ",\"height\":" + height
                + ",\"display_width\":" + displayWidth
                + ",\"display_height\":" + displayHeight
                + ",\"rotation\":" + displayRotation
                + ",\"bit_rate\":" + bitRate + ",\"max_fps\":" + maxFps
                + ",\"resume\":true"
                // Wall-clock and monotonic capture start.
                + ",\"started_at_ms\":" + System.currentTimeMillis()
                + ",\"started_monotonic_us\":" + SystemClock.elapsedRealtimeNanos() / 1_000L
                + "}";
            // Sent before the wait; the reader thread is already running, so the answer cannot
            // arrive before the latch is watched.
            current.ws.sendText(start);
            try {
                // A timeout and a cleared keepRunning (stop, or close before the answer) both
                // count as refusal.
                if (!current.startAck.await(10L, TimeUnit.SECONDS)
                    || !keepRunning.get()) {
                    final IOException refused =
                        new IOException("video start was not authorized: " + closeReason);
                    // The caller never gets this sink, so its connection is closed here.
                    close();
                    throw refused;
                }
            } catch (final InterruptedException error) {
                // Restores the interrupt flag before closing and turning the interruption into an
                // IOException.
                Thread.currentThread().interrupt();
                close();
                throw new IOException("interrupted waiting for video start authorization", error);
            }
            // Only now, with video_start accepted, may a transport loss be bridged by a
            // resume instead of ending the capture.
            lastPingMs = SystemClock.elapsedRealtime();
            started = true;
        }

        /** Parse the digits at `start`; -1 when there are none. */
        private static long parseLong(final String json, int start) {
            // Example: in "\"received_messages\":42," with start on the 4, end stops at the comma
            // and the result is 42. No digits, a minus sign or a value too large for a long all
            // throw NumberFormatException and give -1.
            int end = start;
            while (end < json.length() && Character.isDigit(json.charAt(end))) {
                end++;
            }
            try {
                return Long.parseLong(json.substring(start, end));
            } catch (final NumberFormatException ignored) {
                return -1L;
            }
        }

        /**
         * Sent as a text message; emit keeps it as lastFormat so a later resume can lead with the
         * current format.
         */
        @Override
        public void formatChanged(
            final int width,
            final int height,
            final int displayWidth,
            final int displayHeight,
            final int rotation
        ) {
            emit(true, ("{\"action\":\"video_format\",\"width\":" + width + ",\"height\":" + height
                + ",\"display_width\":" + displayWidth
                + ",\"display_height\":" + displayHeight
                + ",\"rotation\":" + rotation + "}").getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Header and payload go out as one binary message; a 12-byte header with a 500-byte
         * payload gives a 512-byte message.
         */
        @Override
        public void writePacket(final byte[] header, final byte[] payload) {
            final byte[] message = new byte[header.length + payload.length];
            System.arraycopy(header, 0, message, 0, header.length);
            System.arraycopy(payload, 0, message, header.length, payload.length);
            // Config records do not advance the PTS cursor.
            final long encodedHeader = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN).getLong();
            // Masking with 0x3fffffffffffffff clears the config and key-frame bits; a key frame at
            // 1,000,000 µs has the word 0x40000000000F4240 and sets lastPtsUs to 1,000,000. It is
            // updated under lock because reconnectLoop reads it there.
            synchronized (lock) {
                if ((encodedHeader & PACKET_FLAG_CONFIG) == 0L) {
                    lastPtsUs = encodedHeader & 0x3fffffffffffffffL;
                }
            }
            emit(false, message);
        }

        /**
         * Rings every message and sends it while attached; while detached the ring holds
         * it for the resume replay.
         */
        private void emit(final boolean text, final byte[] data) {
            // Everything runs under lock, so ring order equals send order and conn cannot be
            // swapped in the middle of a send; during an attach replay, the encoder thread blocks
            // here until the replay ends.
            synchronized (lock) {
                // After DEAD nothing is ringed or sent.
                if (state == DEAD) {
                    return;
                }
                final long nowMs = SystemClock.elapsedRealtime();
                // Only formatChanged passes text=true, so a text message is always a format
                // record.
                if (text) {
                    lastFormat = data;
                } else if (data.length >= 1 && (data[0] & 0x80) != 0) {
                    lastConfig = data;
                }
                // Ringed before the attachment check and before the send, so a message whose send
                // fails can still be replayed after a resume.
                ring.add(text, data, nowMs);
                if (state != ATTACHED) {
                    return; // The resume replays this message.
                }
                try {
                    if (nowMs - lastPingMs >= 30_000L) {
                        conn.ws.sendPing();
                        lastPingMs = nowMs;
                    }
                    send(conn, text, data);
                } catch (final IOException error) {
                    detachLocked("write failed: " + error);
                }
            }
        }

        private static void send(final Conn current, final boolean text, final byte[] data)
            throws IOException {
            // Text messages go out as UTF-8 strings, which round-trips the bytes that
            // formatChanged encoded.
            if (text) {
                current.ws.sendText(new String(data, StandardCharsets.UTF_8));
            } else {
                current.ws.sendBinary(data);
            }
        }

        /** Caller holds `lock`. Called by the reader on close/error, or on a write failure. */
        private void detachLocked(final String reason) {
            // Only the first failure of an outage acts; later failures and close callbacks while
            // DETACHED or DEAD return here, so one outage starts one worker and one watchdog.
            if (state != ATTACHED) {
                return;
            }
            // A resume needs an accepted start, ticket support announced by the server and no stop
            // request; without all three the capture ends.
            if (stopRequested || !started || !ticketsSupported) {
                // No resume possible: the capture ends.
                state = DEAD;
                keepRunning.set(false);
                // Wakes encoderStopped, which may be waiting for the state to leave DETACHED.
                lock.notifyAll();
                return;
            }
            state = DETACHED;
            // The watchdog keeps this outage's generation, so abandon ignores it once a later
            // outage has begun.
            final int myGeneration = ++generation;
            detachedAtMs = SystemClock.elapsedRealtime();
            log("video transport lost (" + reason + "); keeping the encoder running into the ring"
                + ", resuming for up to " + RESUME_BUDGET_MS + " ms");
            try {
                // Closing the old transport makes its reader's close callback find state already
                // DETACHED, so it only records the reason.
                conn.ws.close();
            } catch (final Throwable ignored) {
                // The transport is already gone.
            }
            // Two daemon threads bridge the outage: the worker retries the resume and the watchdog
            // ends it after RESUME_BUDGET_MS; whichever of abandon or attach acts first under lock
            // decides the outcome.
            final Thread worker = new Thread(this::reconnectLoop, "bellatro-video-resume");
            worker.setDaemon(true);
            worker.start();
            // Watchdog that abandons this same outage if it is still unresumed at the deadline.
            final Thread watchdog = new Thread(() -> {
                try {
                    // A sleep interruption exits without abandoning; otherwise abandon runs after
                    // 15 s, and its generation check makes it do nothing if this outage was
                    // already resumed.
                    Thread.sleep(RESUME_BUDGET_MS);
                } catch (final InterruptedException ignored) {
                    return;
                }
                abandon("resume budget exhausted", myGeneration);
            }, "bellatro-video-resume-budget");
            watchdog.setDaemon(true);
            watchdog.start();
        }

        /** Reader thread: a connection is gone; decide detach vs death. */
        private void handleClosed(final Conn closed, final String reason) {
            // Runs on a connection's reader thread, either from WsClient or from startReader's
            // catch.
            log("video transport closed: " + reason + "; " + closed.ws.diagnostics());
            // A close before the start answer ends the capture; keepRunning is cleared before the
            // latch is released, so the waiting constructor cannot take the close for acceptance.
            if (!started && closed == conn) {
                // Only for the live connection before the start answer: clearing keepRunning
                // before the latch opens makes the constructor read the close as a refusal.
                keepRunning.set(false);
            }
            // Released for every connection, so the constructor or reconnectLoop stops waiting on
            // a connection that is gone.
            closed.startAck.countDown();
            synchronized (lock) {
                // A closing resume attempt is not conn until attach installs it, so its close
                // changes nothing here.
                if (closed != conn) {
                    return; // Not the live connection (e.g. a failed resume attempt).
                }
                // The reason is recorded even when already detached, so logs show the last
                // transport error.
                closeReason = reason;
                if (state != ATTACHED) {
                    return;
                }
                // The same resume conditions as detachLocked; a close that cannot be bridged goes
                // straight to DEAD.
                if (stopRequested || !started || !ticketsSupported) {
                    state = DEAD;
                    keepRunning.set(false);
                    // Wake encoderStopped() if it is waiting.
                    lock.notifyAll();
                } else {
                    detachLocked("closed: " + reason);
                }
            }
        }

        /** Resume refused, impossible or out of budget: the capture ends. */
        private void abandon(final String reason) {
            // Used by reconnectLoop; the -1 guard applies to whatever outage is current.
            abandon(reason, -1);
        }

        /** `guard` (watchdog generation) prevents a fired watchdog from killing a LATER outage. */
        private void abandon(final String reason, final int guard) {
            // Checked once without the lock so a stale watchdog or a second caller returns early,
            // and again under `lock` because attach() may have made the connection live in
            // between. A guard of -1 skips the generation test, so only watchdogs are tied to one
            // outage.
            if (state != DETACHED || guard >= 0 && guard != generation) {
                // A plain check first lets a stale watchdog or a second caller return without
                // touching the attempt or the lock.
                return;
            }
            // Close the in-flight attempt so its handshake wait ends.
            final Conn pending = attempt;
            // The pending attempt is closed before taking the lock, so a reconnectLoop waiting on
            // its handshake or start answer is released.
            if (pending != null) {
                pending.ws.close();
            }
            synchronized (lock) {
                // Checked again under lock because attach may have made a connection live since
                // the first check; only then does the state become DEAD.
                if (state != DETACHED || guard >= 0 && guard != generation) {
                    return;
                }
                state = DEAD;
                closeReason = reason;
                keepRunning.set(false);
                // Wakes encoderStopped so it can see DEAD and skip video_stopped.
                lock.notifyAll();
            }
            log("video resume abandoned: " + reason + "; stopping the capture");
        }

        /**
         * Worker thread: fetch a resume ticket, reconnect and replay, retrying with
         * backoff within the budget.
         */
        private void reconnectLoop() {
            // Each round checks the budget, asks the local bridge for a ticket, lets
            // ResumeTicket.next choose to abandon, use the ticket or retry, then opens a ticket
            // connection, sends video_resume and waits for the answer before attach replays the
            // ring. The loop runs only while state stays DETACHED, so an abandon or a close stops
            // it at the next check.
            int attemptNumber = 0;
            while (state == DETACHED) {
                // Time left in this outage's budget, measured from detachedAtMs.
                final long remainingMs = ResumeBudget.remainingMs(
                    detachedAtMs, SystemClock.elapsedRealtime(), RESUME_BUDGET_MS);
                if (remainingMs <= 0L) {
                    abandon("resume budget exhausted");
                    return;
                }
                String ticket = null;
                boolean responded = false;
                String response = null;
                try {
                    // A timeout returns null and still counts as a response; only an IOException
                    // leaves responded false.
                    response = requestTicket(remainingMs);
                    responded = true;
                } catch (final IOException ignored) {
                    // No bridge or no answer; ResumeTicket.next decides what follows.
                }
                // The budget is measured again because the ticket exchange may have taken most of
                // it.
                final ResumeTicket.Step ticketStep = ResumeTicket.next(
                    ticketsSupported, responded, response,
                    ResumeBudget.remainingMs(detachedAtMs, SystemClock.elapsedRealtime(), RESUME_BUDGET_MS));
                if (ticketStep == ResumeTicket.Step.ABANDON) {
                    abandon(responded ? "no resume ticket" : "no ticket bridge");
                    return;
                }
                if (ticketStep == ResumeTicket.Step.USE) {
                    ticket = ResumeTicket.parseTicket(response);
                }
                // No ticket yet: attemptNumber rises first, so the first wait uses index 0 (1,000
                // ms), then 2,000 and 4,000 ms, repeating 4,000; each wait is cut to remainingMs −
                // 1, so 700 ms left gives a 699 ms sleep.
                if (ticket == null) {
                    attemptNumber++;
                    try {
                        Thread.sleep(Math.min(
                            BACKOFF_MS[Math.min(attemptNumber - 1, BACKOFF_MS.length - 1)],
                            Math.max(0L, remainingMs - 1L)));
                    } catch (final InterruptedException ignored) {
                        return;
                    }
                    continue;
                }
                final Conn reconnect = new Conn(ticket);
                // Published so abandon and close can close this connection while it is still
                // handshaking.
                attempt = reconnect;
                try {
                    reconnect.open();
                    final long lastPts;
                    final long messages;
                    // Read under lock because emit keeps advancing both while the encoder runs.
                    synchronized (lock) {
                        lastPts = lastPtsUs;
                        // Sent as sent_messages so the server can compare it with what it
                        // received.
                        messages = ring.nextSeq();
                    }
                    reconnect.ws.sendText("{\"action\":\"video_resume\",\"session_id\":\"" + json(sessionId)
                        + "\",\"device_id\":\"" + json(deviceId) + "\",\"last_sent_pts_us\":"
                        + lastPts + ",\"sent_messages\":" + messages + "}");
                    // A resume succeeds only when the answer comes within min(remaining budget, 5
                    // s), carries a non-negative received count, and attach completes the replay.
                    if (reconnect.startAck.await(
                        Math.min(remainingMs, ACK_WAIT_MS), TimeUnit.MILLISECONDS)
                        && reconnect.received >= 0L
                        && attach(reconnect)) {
                        return;
                    }
                    // Logged attempt numbers count from 1.
                    log("video resume attempt " + (attemptNumber + 1)
                        + " not acknowledged");
                } catch (final IOException error) {
                    log("video resume attempt " + (attemptNumber + 1) + " failed: " + error);
                    final String message = String.valueOf(error.getMessage());
                    // A message containing " 401" or " 403" ends the outage instead of retrying.
                    if (message.contains(" 401") || message.contains(" 403")) {
                        // An auth refusal is final for this outage.
                        reconnect.ws.close();
                        abandon("server refused the resume");
                        return;
                    }
                } catch (final InterruptedException ignored) {
                    // An interrupt ends the worker without abandoning; the watchdog or close still
                    // decides the outcome.
                    reconnect.ws.close();
                    return;
                }
                // Unacknowledged or failed attempts are closed before the next round; handleClosed
                // ignores them because they never became conn.
                reconnect.ws.close();
                try {
                    // After a connection attempt the index is read before attemptNumber rises, so
                    // the first failed attempt waits 1,000 ms, the next 2,000, then 4,000 ms, each
                    // cut to remainingMs − 1.
                    Thread.sleep(Math.min(
                        BACKOFF_MS[Math.min(attemptNumber, BACKOFF_MS.length - 1)],
                        Math.max(0L, remainingMs - 1L)));
                } catch (final InterruptedException ignored) {
                    return;
                }
                attemptNumber++;
            }
        }

        /** One line-based ticket exchange over the local socket bridge; null on timeout. */
        private String requestTicket(final long remainingBudgetMs) throws IOException {
            // Connects to an abstract-namespace local socket named after the device id, writes one
            // request line and reads one response line; readLine also returns null when the peer
            // closes without answering.
            final LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(
                    "bellatro.dex.ticket." + deviceId,
                    LocalSocketAddress.Namespace.ABSTRACT));
                // Bounded by what remains of the budget, at least one second.
                socket.setSoTimeout((int) Math.max(1_000L,
                    Math.min(remainingBudgetMs, 11_000L)));
                socket.getOutputStream().write(
                    ResumeTicket.requestLine(sessionId).getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                try {
                    return reader.readLine();
                } catch (final SocketTimeoutException timedOut) {
                    return null;
                }
            } finally {
                try {
                    // Runs on every path, so each call releases its socket.
                    socket.close();
                } catch (final IOException ignored) {
                    // Already closed; nothing to release.
                }
            }
        }

        /** True while the current outage is still within the resume budget. */
        private boolean budgetOpen() {
            // Same budget window as reconnectLoop and the watchdog, measured from detachedAtMs.
            return ResumeBudget.open(detachedAtMs, SystemClock.elapsedRealtime(), RESUME_BUDGET_MS);
        }

        /**
         * Replays the ring to a resumed connection and makes it live, all under `lock`,
         * so the first live message strictly follows the replay.
         */
        private boolean attach(final Conn resumed) {
            // Holding lock for the whole replay keeps emit from sending in between, so replayed
            // messages precede every live one.
            synchronized (lock) {
                // Fails if abandon or close won the race, or if the budget ran out while the
                // answer was awaited.
                if (state != DETACHED || !budgetOpen()) {
                    return false;
                }
                try {
                    // A context restart happens when ResumeRing reports messages the server lacks
                    // or when the server asked for context.
                    final long lostMessages = ring.missingFrom(resumed.received);
                    long replayFrom = resumed.received;
                    if (lostMessages > 0L || resumed.needContext) {
                        // Restart at the ring's restart point and lead with the
                        // remembered control records.
                        replayFrom = ring.restartPoint(resumed.received);
                        // The video_gap message announces the count of skipped messages
                        // (replayFrom − received) and how many context records follow; with
                        // received 100 and a restart point of 130 it reports 30 lost.
                        final int contextCount = (lastFormat != null ? 1 : 0)
                            + (lastConfig != null ? 1 : 0);
                        resumed.ws.sendText("{\"action\":\"video_gap\""
                            + ",\"lost_messages\":" + (replayFrom - resumed.received)
                            + ",\"context_messages\":" + contextCount + "}");
                        // The format goes before the config so the receiver learns the geometry
                        // before the codec config.
                        if (lastFormat != null) {
                            send(resumed, true, lastFormat);
                        }
                        if (lastConfig != null) {
                            send(resumed, false, lastConfig);
                        }
                    }
                    // Entries from replayFrom onward, sent in ring order after any context
                    // records.
                    final List<ResumeRing.Entry> replay = ring.since(replayFrom);
                    for (final ResumeRing.Entry entry : replay) {
                        // A connection still mid-replay past the budget must not go live.
                        if (!budgetOpen()) {
                            log("video resume replay ran past the budget");
                            return false;
                        }
                        send(resumed, entry.text, entry.data);
                    }
                    if (!budgetOpen()) {
                        return false;
                    }
                    // Only after a full replay does the resumed connection become conn; the old
                    // conn's late close callbacks are ignored from now on.
                    conn = resumed;
                    attempt = null;
                    state = ATTACHED;
                    lastPingMs = SystemClock.elapsedRealtime();
                    // Ask the encoder for a fresh sync frame after the resume.
                    VideoServerMain.RESYNC_REQUESTED.set(true);
                    log("video resumed after " + (SystemClock.elapsedRealtime() - detachedAtMs)
                        + " ms: server had " + resumed.received + ", replayed "
                        + replay.size() + ", lost " + (replayFrom - resumed.received)
                        + "; " + resumed.ws.diagnostics());
                    // Wakes encoderStopped, which may be waiting for the outage to end.
                    lock.notifyAll();
                    return true;
                } catch (final IOException error) {
                    // Stay DETACHED; reconnectLoop retries.
                    log("video resume replay failed: " + error);
                    // Returning false keeps the state DETACHED; reconnectLoop closes this
                    // connection and retries within the budget.
                    return false;
                }
            }
        }

        /** Called after the encoder is stopped and drained. */
        void encoderStopped() {
            // The wait covers one full budget plus 1,000 ms of slack, so an outage that started
            // just before the encoder stopped can still end in a resume or an abandon;
            // video_stopped is sent only when the transport is attached.
            synchronized (lock) {
                // Wait out a pending resume, bounded by the budget plus slack.
                final long deadline = SystemClock.elapsedRealtime()
                    + RESUME_BUDGET_MS + 1_000L;
                while (state == DETACHED) {
                    final long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0L) {
                        break;
                    }
                    try {
                        // wait releases lock so reconnectLoop's attach and abandon can take it and
                        // notify.
                        lock.wait(remaining);
                    } catch (final InterruptedException error) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Covers both a DEAD transport and a wait that timed out or was interrupted while
                // still DETACHED.
                if (state != ATTACHED) {
                    log("video_stopped not sent: transport "
                        + (state == DEAD ? "dead" : "still detached") + " (" + closeReason + ")");
                    return;
                }
                try {
                    conn.ws.sendText("{\"action\":\"video_stopped\"}");
                } catch (final IOException error) {
                    log("video_stopped not sent: " + error);
                }
            }
        }

        /**
         * Every message is sent from emit as soon as it arrives, so nothing is left to flush.
         */
        @Override
        public void flush() {
        }

        /**
         * Can run before the constructor finishes; state becomes DEAD even when a resume is in
         * progress, which makes attach and abandon return without acting.
         */
        @Override
        public void close() {
            keepRunning.set(false);
            final Conn current;
            synchronized (lock) {
                // Made DEAD under lock so no emit can send after close begins.
                state = DEAD;
                current = conn;
                // Wake an encoderStopped() waiting on the lock.
                lock.notifyAll();
            }
            final Conn pending = attempt;
            if (pending != null) {
                // The in-flight resume attempt is closed so its handshake or answer wait ends.
                pending.ws.close();
            }
            if (current != null) {
                current.ws.close();
                final Thread reader = current.reader;
                if (reader != null) {
                    // The reader is interrupted after the socket is closed, which ends a reader
                    // that is blocked.
                    reader.interrupt();
                }
            }
        }
    }

    /**
     * Forwards every record to the primary sink first and then offers the same bytes to the local
     * tee; an exception from the primary skips the tee for that record.
     */
    private static final class TeeSink implements PacketSink {
        final PacketSink primary;
        private final LocalTee tee;

        TeeSink(final PacketSink primary, final LocalTee tee) {
            this.primary = primary;
            this.tee = tee;
        }

        @Override
        public void formatChanged(
            final int width,
            final int height,
            final int displayWidth,
            final int displayHeight,
            final int rotation
        ) throws IOException {
            primary.formatChanged(width, height, displayWidth, displayHeight, rotation);
            // The tee receives the format as a control record: the first 12 bytes as header and
            // the rest as payload, the same split writePacket uses.
            final byte[] record = controlRecord(formatPayload(width, height, displayWidth, displayHeight, rotation));
            tee.offer(
                Arrays.copyOf(record, 12),
                Arrays.copyOfRange(record, 12, record.length));
        }

        @Override
        public void writePacket(final byte[] header, final byte[] payload) throws IOException {
            primary.writePacket(header, payload);
            tee.offer(header, payload);
        }

        @Override
        public void flush() throws IOException {
            // Only the primary is flushed.
            primary.flush();
        }

        @Override
        public void close() throws IOException {
            // The tee closes first, so it stops taking copies before the primary transport goes.
            tee.close();
            primary.close();
        }
    }

    /** Reflection wrapper for creating and destroying the capture display. */
    private static final class SurfaceControlCompat {
        /**
         * Resolved once when the class initialises; loadClass turns a missing class into an
         * AssertionError, so class initialisation fails.
         */
        private static final Class<?> DISPLAY_MANAGER_CLASS = loadClass("android.hardware.display.DisplayManager");
        private static final Class<?> SURFACE_CONTROL_CLASS = loadClass("android.view.SurfaceControl");

        /**
         * Tries the static DisplayManager.createVirtualDisplay(name, width, height, flags,
         * surface) first and falls back to SurfaceControl.createDisplay plus a projection
         * transaction only when that method is absent.
         */
        static DisplayHandle createDisplay(
            final String name,
            final Surface surface,
            final int rotation,
            final Rect sourceRect,
            final Rect displayRect,
            final int layerStack
        ) throws Exception {
            try {
                final Method createVirtualDisplay = DISPLAY_MANAGER_CLASS.getMethod(
                    "createVirtualDisplay", String.class, int.class, int.class, int.class, Surface.class);
                // Flags 0 and the encoder target size; this path does not pass rotation, the
                // source rectangle or the layer stack.
                final Object display = createVirtualDisplay.invoke(
                    null, name, displayRect.width(), displayRect.height(), 0, surface);
                if (display == null) {
                    throw new IllegalStateException("DisplayManager returned null virtual display");
                }
                log("virtual display created via DisplayManager API-35 path");
                return new DisplayHandle(display, null);
            } catch (final NoSuchMethodException ignored) {
                final IBinder token = (IBinder) SURFACE_CONTROL_CLASS
                    .getMethod("createDisplay", String.class, boolean.class)
                    .invoke(null, name, false);
                boolean ready = false;
                // ready stays false if attach throws, so the finally block destroys the token
                // instead of leaking the display.
                try {
                    attach(token, surface, rotation, sourceRect, displayRect, layerStack);
                    ready = true;
                    log("virtual display created via legacy SurfaceControl path");
                    return new DisplayHandle(null, token);
                } finally {
                    if (!ready) {
                        destroyLegacyDisplay(token);
                    }
                }
            }
        }

        /**
         * The surface, projection and layer stack are set inside one
         * openTransaction/closeTransaction pair; closeTransaction runs in finally so a failed step
         * still closes the transaction.
         */
        private static void attach(
            final IBinder token,
            final Surface surface,
            final int rotation,
            final Rect sourceRect,
            final Rect displayRect,
            final int layerStack
        ) throws Exception {
            SURFACE_CONTROL_CLASS.getMethod("openTransaction").invoke(null);
            try {
                SURFACE_CONTROL_CLASS.getMethod("setDisplaySurface", IBinder.class, Surface.class)
                    .invoke(null, token, surface);
                SURFACE_CONTROL_CLASS.getMethod(
                    "setDisplayProjection", IBinder.class, int.class, Rect.class, Rect.class)
                    .invoke(null, token, rotation, sourceRect, displayRect);
                SURFACE_CONTROL_CLASS.getMethod("setDisplayLayerStack", IBinder.class, int.class)
                    .invoke(null, token, layerStack);
            } finally {
                SURFACE_CONTROL_CLASS.getMethod("closeTransaction").invoke(null);
            }
        }

        /**
         * Releases whichever kind of display the handle holds; failures are swallowed so cleanup
         * cannot hide a capture error.
         */
        static void destroyDisplay(final DisplayHandle handle) {
            if (handle.virtualDisplay != null) {
                try {
                    handle.virtualDisplay.getClass().getMethod("release").invoke(handle.virtualDisplay);
                } catch (final Throwable ignored) {
                    // Best effort.
                }
            } else if (handle.surfaceControlToken != null) {
                destroyLegacyDisplay(handle.surfaceControlToken);
            }
        }

        private static void destroyLegacyDisplay(final IBinder token) {
            try {
                SURFACE_CONTROL_CLASS.getMethod("destroyDisplay", IBinder.class).invoke(null, token);
            } catch (final Throwable ignored) {
                // Best effort.
            }
        }

        private static Class<?> loadClass(final String name) {
            try {
                return Class.forName(name);
            } catch (final ClassNotFoundException error) {
                throw new AssertionError(error);
            }
        }

        /**
         * createDisplay sets exactly one of the two fields: the virtual-display object or the
         * legacy token.
         */
        static final class DisplayHandle {
            final Object virtualDisplay;
            final IBinder surfaceControlToken;

            DisplayHandle(final Object virtualDisplay, final IBinder surfaceControlToken) {
                this.virtualDisplay = virtualDisplay;
                this.surfaceControlToken = surfaceControlToken;
            }
        }
    }

    /**
     * Called by run for every fatal error; main's implementation exits the process with status 1.
     */
    interface Failure {
        void fail(String message, Throwable error);
    }

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int RECORD_BIT_RATE = 2_000_000;
    private static final float RECORD_MAX_FPS = 12f;
    private static final int LIVE_BIT_RATE = 3_000_000;
    private static final int LIVE_MIN_BIT_RATE = 1_500_000;
    private static final int LIVE_MAX_BIT_RATE = 6_000_000;
    private static final float LIVE_MAX_FPS = 30f;
    private static final String PROFILE_RECORD = "record";
    private static final String PROFILE_LIVE = "live";
    private static final int DEFAULT_MAX_SIZE = 720;
    /**
     * 1 s, passed to KEY_REPEAT_PREVIOUS_FRAME_AFTER, so a still screen yields a repeated frame
     * about once per second.
     */
    private static final long KEEP_ALIVE_FRAME_DELAY_US = 1_000_000L;
    /**
     * In the live profile a sync frame is requested at least this often.
     */
    private static final long SYNC_FRAME_INTERVAL_MS = 1_000L;
    // Flag bits in the high byte of a record's 64-bit PTS header word.
    private static final long PACKET_FLAG_CONFIG = 0x8000000000000000L;
    /**
     * Bit 62 marks a key frame and bit 61 a control record; drainOne masks the PTS to the low 62
     * bits.
     */
    private static final long PACKET_FLAG_KEY_FRAME = 0x4000000000000000L;
    private static final long PACKET_FLAG_CONTROL = 0x2000000000000000L;
    /**
     * Set by run in server mode and read on every pass of captureSegment's loop; null in file
     * mode.
     */
    private static volatile LocalTee localTee;
    /** Set by WsPacketSink after a transport resume; consumed by captureSegment. */
    private static final AtomicBoolean RESYNC_REQUESTED = new AtomicBoolean();

    public static void main(final String[] args) {
        // Uses the real display source and exits the process on failure.
        run(args, ShellSource.INSTANCE, VideoServerMain::fail);
    }

    /**
     * Takes the source and failure handler as parameters, so callers other than main can supply
     * their own; after any failure call run returns.
     */
    static void run(final String[] args, final CaptureSource source, final Failure failure) {
        String output = null;
        long durationMs = 5_000L;
        int bitRate = RECORD_BIT_RATE;
        boolean bitRateSet = false;
        float maxFps = RECORD_MAX_FPS;
        boolean maxFpsSet = false;
        int maxSize = DEFAULT_MAX_SIZE;
        boolean probe = false;
        String profile = PROFILE_RECORD;
        String server = null;
        String sessionId = null;
        String deviceId = null;
        String token = null;
        String leaseAction = null;
        long leaseGeneration = 0L;
        String runToken = null;
        // Unknown arguments are skipped, a flag with no value after it is ignored, and a repeated
        // flag keeps its last value; number parsing happens here, outside the try block.
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--output":
                    if (index + 1 < args.length) output = args[++index];
                    break;
                case "--duration-ms":
                    if (index + 1 < args.length) durationMs = Long.parseLong(args[++index]);
                    break;
                case "--bit-rate":
                    if (index + 1 < args.length) {
                        bitRate = Integer.parseInt(args[++index]);
                        bitRateSet = true;
                    }
                    break;
                case "--max-fps":
                    if (index + 1 < args.length) {
                        maxFps = Float.parseFloat(args[++index]);
                        maxFpsSet = true;
                    }
                    break;
                case "--max-size":
                    if (index + 1 < args.length) maxSize = Integer.parseInt(args[++index]);
                    break;
                case "--server":
                    if (index + 1 < args.length) server = args[++index];
                    break;
                case "--session-id":
                    if (index + 1 < args.length) sessionId = args[++index];
                    break;
                case "--device-id":
                    if (index + 1 < args.length) deviceId = args[++index];
                    break;
                case "--token":
                    if (index + 1 < args.length) token = args[++index];
                    break;
                case "--lease-action":
                    if (index + 1 < args.length) leaseAction = args[++index];
                    break;
                case "--lease-generation":
                    if (index + 1 < args.length) {
                        leaseGeneration = Long.parseLong(args[++index]);
                    }
                    break;
                case "--run-token":
                    if (index + 1 < args.length) {
                        runToken = args[++index];
                    }
                    break;
                case "--profile":
                    if (index + 1 < args.length) {
                        profile = args[++index];
                    }
                    break;
                case "--probe":
                    probe = true;
                    break;
                default:
                    break;
            }
        }
        // Lease-control mode performs only the lease action, prints the result line and returns
        // without capturing.
        if (leaseAction != null) {
            try {
                VideoLease.control(
                    source.leaseDirectory(), source.leaseIdentity(), leaseAction, leaseGeneration, runToken);
                System.out.println("BELLATRO_VIDEO_LEASE=" + leaseAction + ":" + leaseGeneration + ":" + runToken);
            } catch (final Throwable error) {
                failure.fail("lease control failed", error);
            }
            return;
        }
        // Runs before the encoder list is logged and before any capture work.
        source.prepare();

        log("AVC encoders=" + avcEncoders());
        if (probe) {
            // Probe mode only lists the encoders.
            return;
        }
        // When both are given, --server wins and --output is ignored.
        final boolean streaming = server != null && !server.isEmpty();
        if (!streaming && (output == null || output.isEmpty())) {
            failure.fail("--output or --server is required outside --probe mode", null);
            return;
        }
        if (streaming && (empty(sessionId) || empty(deviceId) || empty(token))) {
            failure.fail("--server requires --session-id, --device-id, and --token", null);
            return;
        }
        final boolean liveProfile = PROFILE_LIVE.equals(profile);
        if (!liveProfile && !PROFILE_RECORD.equals(profile)) {
            failure.fail("--profile must be record or live", null);
            return;
        }
        // Unset bit-rate and max-fps take the profile defaults.
        if (!bitRateSet) {
            // Explicit values always win; for example, --profile live without --bit-rate gives
            // 3,000,000 bps and 30 fps.
            bitRate = liveProfile ? LIVE_BIT_RATE : RECORD_BIT_RATE;
        }
        if (!maxFpsSet) {
            maxFps = liveProfile ? LIVE_MAX_FPS : RECORD_MAX_FPS;
        }
        // Checked after the defaults, so only explicit values can fail it.
        if (durationMs <= 0L || bitRate <= 0 || maxFps <= 0f || maxSize <= 0) {
            failure.fail("duration, bit-rate, max-fps, and max-size must be positive", null);
            return;
        }
        if (liveProfile && (bitRate < LIVE_MIN_BIT_RATE || bitRate > LIVE_MAX_BIT_RATE)) {
            // Live bit-rate is clamped into its band.
            final int clamped = Math.min(LIVE_MAX_BIT_RATE,
                Math.max(LIVE_MIN_BIT_RATE, bitRate));
            // Example: 10,000,000 becomes 6,000,000 and 500,000 becomes 1,500,000; the record
            // profile is never clamped.
            log("bit-rate " + bitRate + " is outside the live band ["
                + LIVE_MIN_BIT_RATE + "," + LIVE_MAX_BIT_RATE + "]; using " + clamped);
            bitRate = clamped;
        }
        log("profile=" + (liveProfile ? PROFILE_LIVE : PROFILE_RECORD)
            + " bit_rate=" + bitRate + " max_fps=" + maxFps + " max_size=" + maxSize);

        // Shared with WsPacketSink and the capture loops; a server stop or a dead transport clears
        // it and capture ends at its next check.
        final AtomicBoolean running = new AtomicBoolean(true);
        PacketSink sink = null;
        VideoLease lease = null;
        try {
            DisplayInfo announced = null;
            if (streaming) {
                // Read before the sink is built because video_start announces the encoder and
                // display sizes.
                final DisplayInfo displayInfo = source.read();
                final Size finalSize = constrain(
                    displayInfo.width, displayInfo.height, maxSize);
                final WsPacketSink primary = new WsPacketSink(
                    server, sessionId, deviceId, token, finalSize.width, finalSize.height,
                    displayInfo.width, displayInfo.height, displayInfo.rotation,
                    bitRate, maxFps, running);
                sink = primary;
                final byte[] format = formatPayload(
                    finalSize.width, finalSize.height, displayInfo.width, displayInfo.height,
                    displayInfo.rotation);
                // The tee starts with the initial format as a control record.
                final LocalTee tee = new LocalTee(deviceId, controlRecord(format));
                tee.start();
                localTee = tee;
                sink = new TeeSink(primary, tee);
                // capture skips the first segment's format announcement when the display still
                // matches this snapshot.
                announced = displayInfo;
            } else {
                sink = new FilePacketSink(output);
            }
            if (streaming) {
                // The lease is taken only after the server accepted video_start.
                lease = VideoLease.capture(source.leaseDirectory(), source.leaseIdentity(),
                    leaseGeneration, runToken);
                source.authorized();
            }
            final CaptureStats stats = capture(
                source, sink, durationMs, bitRate, maxFps, maxSize, liveProfile, running, announced);
            if (lease != null) {
                // Released before encoderStopped, which can wait up to 16 s for a resume.
                lease.close();
                lease = null;
            }
            // Announce the stop only after the encoder has drained.
            final PacketSink root = sink instanceof TeeSink ? ((TeeSink) sink).primary : sink;
            // encoderStopped is reached through the tee wrapper, so video_stopped follows all
            // drained packets.
            if (root instanceof WsPacketSink) {
                ((WsPacketSink) root).encoderStopped();
            }
            log("complete encoder=" + stats.encoder + " size=" + stats.width + "x" + stats.height
                + " packets=" + stats.packets + " bytes=" + stats.payloadBytes
                + " first_pts_us=" + stats.firstPtsUs + " last_pts_us=" + stats.lastPtsUs);
        } catch (final Throwable error) {
            failure.fail("capture failed", error);
        } finally {
            // The sink closes before the lease; the lease is still held here only when capture
            // failed before releasing it.
            if (sink != null) {
                try {
                    sink.close();
                } catch (final Throwable ignored) {
                    // Preserve the primary capture failure.
                }
            }
            if (lease != null) {
                try {
                    lease.close();
                } catch (final Throwable ignored) {
                    // Preserve the primary capture failure.
                }
            }
        }
    }

    /**
     * Runs segments until the deadline passes, running is cleared, or a segment ends without a
     * display change; stats accumulate across segments.
     */
    private static CaptureStats capture(
        final CaptureSource source,
        final PacketSink sink,
        final long durationMs,
        final int initialBitRate,
        final float maxFps,
        final int maxSize,
        final boolean liveProfile,
        final AtomicBoolean running,
        final DisplayInfo alreadyAnnounced
    ) throws Exception {
        final long deadline = SystemClock.elapsedRealtime() + durationMs;
        final CaptureStats stats = new CaptureStats("unknown", 0, 0);
        DisplayInfo preannounced = alreadyAnnounced;
        boolean first = true;
        while (running.get() && SystemClock.elapsedRealtime() < deadline) {
            final DisplayInfo displayInfo = source.read();
            final Size finalSize = constrain(
                displayInfo.width, displayInfo.height, maxSize);
            // Compare only geometry, not the layer stack.
            final boolean preannouncedChanged = first && preannounced != null
                && !preannounced.sameGeometryAs(displayInfo);
            // Every segment after the first announces its format. The first one does so only when
            // the display changed since the preannouncement, so in file mode, where nothing is
            // preannounced, the first segment has no format record.
            if (!first || preannouncedChanged) {
                sink.formatChanged(
                    finalSize.width, finalSize.height, displayInfo.width, displayInfo.height,
                    displayInfo.rotation);
            }
            if (preannouncedChanged) {
                log("display changed before the first segment; announced "
                    + preannounced.width + "x" + preannounced.height + "/" + preannounced.rotation
                    + " now " + displayInfo.width + "x" + displayInfo.height + "/"
                    + displayInfo.rotation);
            }
            first = false;
            // A false return means the capture ends; true means the display changed and another
            // segment starts.
            if (!captureSegment(
                source, sink, deadline, initialBitRate, maxFps, liveProfile, running, displayInfo,
                finalSize, stats)) {
                break;
            }
            // The preannouncement applies to the first segment only.
            preannounced = null;
            log("display changed; restarting encoder for dynamic SPS");
        }
        // Flushed once, after the last segment.
        sink.flush();
        return stats;
    }

    /** Encodes one display configuration; true when the display changed and capture continues. */
    private static boolean captureSegment(
        final CaptureSource source,
        final PacketSink sink,
        final long deadline,
        final int bitRate,
        final float maxFps,
        final boolean liveProfile,
        final AtomicBoolean running,
        final DisplayInfo displayInfo,
        final Size finalSize,
        final CaptureStats stats
    ) throws Exception {
        // Returns true only when the display changed while the capture still runs and its deadline
        // has not passed; every other exit ends the capture.
        final MediaFormat format = MediaFormat.createVideoFormat(MIME, finalSize.width, finalSize.height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // Live signals its capped rate; record signals 60.
        format.setInteger(
            MediaFormat.KEY_FRAME_RATE,
            liveProfile ? Math.max(1, Math.round(maxFps)) : 60);
        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, maxFps);
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // A key frame about once per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Repeat the previous frame when the screen is idle.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, KEEP_ALIVE_FRAME_DELAY_US);
        // priority 0 asks the codec for realtime operation.
        format.setInteger("priority", 0);
        // Latency 1 asks the encoder to hold at most one frame before output.
        format.setInteger(MediaFormat.KEY_LATENCY, 1);

        final MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        // The bitrate mode must be set before configure().
        if (liveProfile) {
            // The bitrate mode is written into format before configure() reads it.
            applyBitrateMode(codec, format, bitRate);
        }
        stats.encoder = codec.getName();
        stats.width = finalSize.width;
        stats.height = finalSize.height;
        // Reset so the final drain waits for this codec's end of stream, not the previous
        // segment's.
        stats.eos = false;
        Surface inputSurface = null;
        Object virtualDisplay = null;
        boolean started = false;
        try {
            // The input surface must be created after configure and before start, and the display
            // must target it before encoding begins.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            virtualDisplay = source.attach(inputSurface, displayInfo, finalSize);
            codec.start();
            started = true;
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The record profile never requests periodic key frames.
            long nextPeriodicKeyMs = liveProfile
                ? SystemClock.elapsedRealtime() + SYNC_FRAME_INTERVAL_MS
                : Long.MAX_VALUE;
            final Bundle syncFrame = new Bundle();
            // One reusable bundle asking for a sync frame; the value is ignored.
            syncFrame.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            // Display geometry is polled every 250 ms rather than on every drain.
            long nextGeometryCheckMs = SystemClock.elapsedRealtime() + 250L;
            boolean sourceChanged = false;
            while (running.get() && SystemClock.elapsedRealtime() < deadline) {
                // A local tee or a transport resume asks for a fresh sync frame.
                final LocalTee tee = localTee;
                // Read and cleared on every pass, so a resume request is consumed once even when
                // the tee also asks; && binds before ||, so takeSyncRequest runs only when a tee
                // exists.
                final boolean resyncRequested = RESYNC_REQUESTED.getAndSet(false);
                if (tee != null && tee.takeSyncRequest() || resyncRequested) {
                    requestSyncFrame(codec, syncFrame);
                }
                if (liveProfile) {
                    final long nowMs = SystemClock.elapsedRealtime();
                    if (nowMs >= nextPeriodicKeyMs) {
                        requestSyncFrame(codec, syncFrame);
                        nextPeriodicKeyMs = nowMs + SYNC_FRAME_INTERVAL_MS;
                    }
                }
                // A 100 ms dequeue timeout bounds each pass, so stop, deadline and sync requests
                // are noticed within about that time.
                drainOne(codec, bufferInfo, sink, stats, 100_000L);
                final long nowMs = SystemClock.elapsedRealtime();
                if (nowMs >= nextGeometryCheckMs) {
                    nextGeometryCheckMs = nowMs + 250L;
                    // A lost source ends the capture without marking a change.
                    if (source.lost()) {
                        log("capture source lost; capture ends");
                        break;
                    }
                    try {
                        // A different size, rotation or layer stack ends the segment so the caller
                        // starts a new encoder.
                        if (!displayInfo.sameAs(source.read())) {
                            sourceChanged = true;
                            break;
                        }
                    } catch (final Throwable poll) {
                        // Transient read failure: keep streaming.
                    }
                }
            }
            // After the loop no more frames are encoded; draining continues for up to 2 s until
            // the end-of-stream buffer appears.
            codec.signalEndOfInputStream();
            final long drainDeadline = SystemClock.elapsedRealtime() + 2_000L;
            while (!stats.eos && SystemClock.elapsedRealtime() < drainDeadline) {
                drainOne(codec, bufferInfo, sink, stats, 100_000L);
            }
            return sourceChanged && running.get() && SystemClock.elapsedRealtime() < deadline;
        } finally {
            // stop only runs if start succeeded; release always runs, then the display is detached
            // and the surface released.
            if (started) {
                try {
                    codec.stop();
                } catch (final Throwable ignored) {
                    // The first terminal exception is more useful than a cleanup failure.
                }
            }
            codec.release();
            if (virtualDisplay != null) {
                source.detach(virtualDisplay);
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }

    /**
     * Handles at most one output buffer per call, waiting up to initialTimeoutUs for it.
     */
    private static void drainOne(
        final MediaCodec codec,
        final MediaCodec.BufferInfo bufferInfo,
        final PacketSink sink,
        final CaptureStats stats,
        final long initialTimeoutUs
    ) throws IOException {
        final int status = codec.dequeueOutputBuffer(bufferInfo, initialTimeoutUs);
        // Format-change and try-again results carry no data; other negative status codes are also
        // skipped.
        if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
            || status == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return;
        }
        if (status < 0) {
            return;
        }
        try {
            // End of stream is noted even on an empty buffer, which ends the drain loop.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                stats.eos = true;
            }
            if (bufferInfo.size <= 0) {
                return;
            }
            final ByteBuffer output = codec.getOutputBuffer(status);
            if (output == null) {
                throw new IOException("encoder returned null output buffer");
            }
            // Only the region [offset, offset + size) of the codec buffer is copied.
            output.position(bufferInfo.offset);
            output.limit(bufferInfo.offset + bufferInfo.size);
            final byte[] payload = new byte[bufferInfo.size];
            output.get(payload);

            // 12-byte header: flags and PTS in one big-endian long, then the payload size.
            long pts = bufferInfo.presentationTimeUs & 0x3fffffffffffffffL;
            // Example: a key frame at 33,333 µs gets the word 0x4000000000008235, written as bytes
            // 40 00 00 00 00 00 82 35, followed by the 4-byte size.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                pts |= PACKET_FLAG_CONFIG;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                pts |= PACKET_FLAG_KEY_FRAME;
            }
            final byte[] header = ByteBuffer.allocate(12)
                .order(ByteOrder.BIG_ENDIAN)
                .putLong(pts)
                .putInt(bufferInfo.size)
                .array();
            // If the sink throws, the finally block still returns the buffer to the codec.
            sink.writePacket(header, payload);
            stats.packets++;
            stats.payloadBytes += bufferInfo.size;
            // Config records count as packets and bytes but do not move the PTS bounds.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                if (stats.firstPtsUs < 0) {
                    stats.firstPtsUs = bufferInfo.presentationTimeUs;
                }
                stats.lastPtsUs = bufferInfo.presentationTimeUs;
            }
        } finally {
            codec.releaseOutputBuffer(status, false);
        }
    }

    /**
     * Builds the same JSON as WsPacketSink.formatChanged, used for the tee and the file sink.
     */
    private static byte[] formatPayload(
        final int width,
        final int height,
        final int displayWidth,
        final int displayHeight,
        final int rotation
    ) {
        return ("{\"action\":\"video_format\",\"width\":" + width
            + ",\"height\":" + height
            + ",\"display_width\":" + displayWidth
            + ",\"display_height\":" + displayHeight
            + ",\"rotation\":" + rotation + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] controlRecord(final byte[] payload) {
        // A record carrying only the control flag and PTS 0, then the length and payload; a
        // 90-byte payload gives a 102-byte record.
        return ByteBuffer.allocate(12 + payload.length)
            .order(ByteOrder.BIG_ENDIAN)
            .putLong(PACKET_FLAG_CONTROL)
            .putInt(payload.length)
            .put(payload)
            .array();
    }

    private static boolean empty(final String value) {
        return value == null || value.isEmpty();
    }

    private static String json(final String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; other control characters pass through unchanged.
        return value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }

    private static void requestSyncFrame(final MediaCodec codec, final Bundle syncFrame) {
        // A failed request is logged and never thrown, so a sync-frame problem cannot end the
        // capture.
        try {
            codec.setParameters(syncFrame);
        } catch (final Throwable error) {
            log("sync-frame request failed: " + error);
        }
    }

    /**
     * Prefer CBR where the encoder advertises it; otherwise the configured VBR stays.
     * An absent CBR is never treated as an error.
     */
    private static void applyBitrateMode(
        final MediaCodec codec, final MediaFormat format, final int bitRate) {
        // Called only for the live profile; any query failure leaves the format unchanged.
        try {
            final MediaCodecInfo.EncoderCapabilities capabilities = codec.getCodecInfo()
                .getCapabilitiesForType(MIME).getEncoderCapabilities();
            if (capabilities.isBitrateModeSupported(
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                return;
            }
            log("encoder " + codec.getName() + " does not advertise CBR; keeping VBR at "
                + bitRate + "bps");
        } catch (final Throwable error) {
            log("bitrate-mode query failed (" + error + "); keeping VBR at " + bitRate + "bps");
        }
    }

    private static List<String> avcEncoders() {
        // Lists every encoder whose supported types include AVC, each at most once; used only for
        // the log line.
        final List<String> encoders = new ArrayList<>();
        for (final MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (final String type : info.getSupportedTypes()) {
                if (MIME.equalsIgnoreCase(type)) {
                    encoders.add(info.getName());
                    break;
                }
            }
        }
        return encoders;
    }

    private static Size constrain(int width, int height, final int limit) {
        // Scales only when both sides exceed the limit, so the shorter side becomes the limit:
        // 1440x3200 with limit 720 gives scale 0.5 and 720x1600.
        if (Math.max(width, height) > limit && Math.min(width, height) > limit) {
            final double scale = (double) limit / Math.min(width, height);
            width = (int) Math.floor(width * scale);
            height = (int) Math.floor(height * scale);
        }
        // Align both sides down to a multiple of 8, never below 8.
        width = Math.max(8, width & ~7);
        // Example: 1000x700 with limit 720 is not scaled, and alignment gives 1000x696.
        height = Math.max(8, height & ~7);
        return new Size(width, height);
    }

    private static void fail(final String message, final Throwable error) {
        // Prints the message and any stack trace to stderr, then exits with status 1.
        if (error == null) {
            System.err.println("[video-server] " + message);
        } else {
            System.err.println("[video-server] " + message + ": " + error);
            error.printStackTrace(System.err);
        }
        System.exit(1);
    }

    private static void log(final String message) {
        System.err.println("[video-server] " + message);
    }

    /**
     * Seam between run and the device: ShellSource reads the real display, while other
     * implementations can stand in for it.
     */
    interface CaptureSource {
        /** One-time process setup before capture. */
        void prepare();

        DisplayInfo read() throws Exception;

        /**
         * Polled every 250 ms by captureSegment; true ends the capture.
         */
        boolean lost();

        /**
         * Returns an opaque handle that is given back to detach when the segment ends.
         */
        Object attach(Surface surface, DisplayInfo display, Size target) throws Exception;

        void detach(Object virtualDisplay);

        /** Called in server mode once the lease is held, before capture starts. */
        void authorized();

        String leaseDirectory();

        String leaseIdentity();
    }

    /**
     * Real display source used by main.
     */
    private static final class ShellSource implements CaptureSource {
        static final ShellSource INSTANCE = new ShellSource();

        @Override public void prepare() {
            try {
                // Prepared once for the process; a second prepare throws, which is ignored.
                Looper.prepareMainLooper();
            } catch (final Throwable ignored) {
                // The main looper may already be prepared.
            }
        }
        @Override public DisplayInfo read() throws Exception { return DisplayInfo.readDefault(); }
        /**
         * The real display is never reported lost.
         */
        @Override public boolean lost() { return false; }

        @Override public Object attach(final Surface surface, final DisplayInfo display,
            final Size target) throws Exception {
            // Projects the full logical display onto the encoder target size.
            return SurfaceControlCompat.createDisplay(
                "bellatro-video", surface, display.rotation,
                new Rect(0, 0, display.width, display.height),
                new Rect(0, 0, target.width, target.height), display.layerStack);
        }

        @Override public void detach(final Object virtualDisplay) {
            SurfaceControlCompat.destroyDisplay((SurfaceControlCompat.DisplayHandle) virtualDisplay);
        }
        @Override public void authorized() {}
        /**
         * Lease files for both capture and lease-control mode live here.
         */
        @Override public String leaseDirectory() { return "/data/local/tmp"; }
        @Override public String leaseIdentity() { return VideoLease.identity(); }
    }

    /**
     * capture calls formatChanged and writePacket, flush once at the end; run calls close in its
     * finally block.
     */
    private interface PacketSink {
        void formatChanged(int width, int height, int displayWidth, int displayHeight, int rotation)
            throws IOException;
        void writePacket(byte[] header, byte[] payload) throws IOException;
        void flush() throws IOException;
        void close() throws IOException;
    }

    /**
     * Writes records back to back: media records as header and payload, format changes as control
     * records.
     */
    private static final class FilePacketSink implements PacketSink {
        private final OutputStream out;

        FilePacketSink(final String output) throws IOException {
            this.out = new BufferedOutputStream(new FileOutputStream(output));
        }

        @Override
        public void formatChanged(
            final int width, final int height, final int displayWidth, final int displayHeight,
            final int rotation
        ) throws IOException {
            // The file gets the same control record the tee gets.
            out.write(controlRecord(formatPayload(width, height, displayWidth, displayHeight, rotation)));
        }

        @Override
        public void writePacket(final byte[] header, final byte[] payload) throws IOException {
            // 0x20 is PACKET_FLAG_CONTROL's bit in the header's first byte.
            if ((header[0] & 0x20) != 0) {
                // Rejects a media record whose header has the control bit, so control and media
                // records stay distinct in the file.
                throw new IOException("media record carries PACKET_FLAG_CONTROL");
            }
            out.write(header);
            out.write(payload);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the buffered stream flushes any data still buffered.
            out.close();
        }
    }
}
