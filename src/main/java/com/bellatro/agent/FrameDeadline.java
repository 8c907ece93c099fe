/*
 * Sends and receives length-prefixed frames over a stream pair, with every blocking step limited
 * by the time left until one fixed deadline. Before the write and before each read call, arm()
 * recomputes the time left from the clock and passes it to the TimeoutSetter, so many short waits
 * together cannot go past the deadline.
 */
package com.bellatro.agent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.function.LongSupplier;

/**
 * UiLink's framing (4-byte big-endian length, then the body) with every blocking call bounded
 * by what is left of one absolute deadline. No time left reads as a SocketTimeoutException.
 */
final class FrameDeadline {

    /**
     * Applies a read timeout in milliseconds; arm() only ever passes values from 1 to
     * Integer.MAX_VALUE.
     */
    interface TimeoutSetter {
        void set(int ms) throws IOException;
    }

    private final InputStream in;
    private final OutputStream out;
    private final TimeoutSetter timeout;
    private final LongSupplier clock;
    /**
     * An absolute time on the same scale as clock, shared by every call on this instance rather
     * than reset per call.
     */
    private final long deadline;

    FrameDeadline(InputStream in, OutputStream out, TimeoutSetter timeout, LongSupplier clock,
                  long deadline) {
        this.in = in;
        this.out = out;
        this.timeout = timeout;
        this.clock = clock;
        this.deadline = deadline;
    }

    void writeFrame(byte[] body) throws IOException {
        arm();
        byte[] frame = new byte[4 + body.length];
        // Big-endian length, e.g. a 300-byte body gives header bytes 00 00 01 2C.
        frame[0] = (byte) (body.length >>> 24);
        frame[1] = (byte) (body.length >>> 16);
        frame[2] = (byte) (body.length >>> 8);
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        out.write(frame);
        out.flush();
    }

    byte[] readFrame(int maxFrame) throws IOException {
        long n = 0;
        // Each header byte is armed on its own, so time spent waiting for earlier bytes shortens
        // the timeout for later ones.
        for (int i = 0; i < 4; i++) {
            arm();
            int b = in.read();
            if (b < 0) throw new EOFException("ui-link closed");
            n = n << 8 | b;
        }
        // The long accumulator keeps a header up to 0xFFFFFFFF non-negative; zero and anything
        // above maxFrame are rejected before any buffer is allocated.
        if (n <= 0 || n > maxFrame) throw new IOException("bad frame length: " + n);
        byte[] buf = new byte[(int) n];
        int got = 0;
        while (got < buf.length) {
            arm();
            int r = in.read(buf, got, buf.length - got);
            if (r < 0) throw new EOFException("ui-link closed mid-frame");
            got += r;
        }
        return buf;
    }

    /** Sets the socket timeout to the time left; none left is a timeout at once. */
    private void arm() throws IOException {
        long left = deadline - clock.getAsLong();
        if (left <= 0) throw new SocketTimeoutException("frame deadline passed");
        // Clamped so a very distant deadline still fits the int timeout.
        timeout.set((int) Math.min(Integer.MAX_VALUE, left));
    }
}
