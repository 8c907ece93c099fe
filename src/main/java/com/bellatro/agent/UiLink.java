/*
 * Frames JSON messages for the server links. Writers emit a 4-byte big-endian length and then the
 * UTF-8 JSON bytes. Readers check that length against MAX_FRAME, fill the whole payload and parse
 * it, turning JSON errors into IOException.
 */
package com.bellatro.agent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Wire codec for the server links: a frame is a 4-byte big-endian length
 *  followed by one UTF-8 JSON object. */
final class UiLink {
    /** Largest accepted frame. */
    private static final int MAX_FRAME = 8 * 1024 * 1024;

    private UiLink() {}

    static void writeFrame(OutputStream out, JSONObject msg) throws IOException {
        byte[] buf = msg.toString().getBytes(StandardCharsets.UTF_8);
        // The length goes out high byte first, so a 300-byte body is sent as 00 00 01 2C, then the
        // body, then a flush.
        out.write(buf.length >>> 24 & 0xff);
        out.write(buf.length >>> 16 & 0xff);
        out.write(buf.length >>> 8 & 0xff);
        out.write(buf.length & 0xff);
        out.write(buf);
        out.flush();
    }

    /** Writes the request and reads the reply through the given FrameDeadline. */
    static JSONObject exchange(FrameDeadline fd, JSONObject msg) throws IOException {
        fd.writeFrame(msg.toString().getBytes(StandardCharsets.UTF_8));
        return parse(fd.readFrame(MAX_FRAME));
    }

    static JSONObject readFrame(InputStream in) throws IOException {
        long b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
        // read() returns -1 only at end of stream, so the OR is negative exactly when a length
        // byte is missing.
        if ((b0 | b1 | b2 | b3) < 0) throw new EOFException("ui-link closed");
        // Longs keep a high byte of 0x80 or above from wrapping negative; 00 00 01 00 gives 256.
        long n = b0 << 24 | b1 << 16 | b2 << 8 | b3;
        if (n <= 0 || n > MAX_FRAME) throw new IOException("bad frame length: " + n);
        byte[] buf = new byte[(int) n];
        int got = 0;
        // A single read may return fewer bytes than asked, so keep reading until the buffer is
        // full.
        while (got < buf.length) {
            int r = in.read(buf, got, buf.length - got);
            if (r < 0) throw new EOFException("ui-link closed mid-frame");
            got += r;
        }
        return parse(buf);
    }

    private static JSONObject parse(byte[] buf) throws IOException {
        try { return new JSONObject(new String(buf, StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IOException("bad frame json: " + e.getMessage()); }
    }
}
