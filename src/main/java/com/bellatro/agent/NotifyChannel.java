package com.bellatro.agent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mutually-authenticated, encrypted byte channel between a DEX (the listener) and the
 * launcher (the dialer). The link has to prove, symmetrically and without trusting the network,
 * that both ends hold the DEX's provisioned credential, and it never carries that credential
 * in clear.
 *
 * Authentication is a proof exchange keyed by that credential: each side contributes a fresh
 * nonce and proves it holds the secret over a transcript that binds BOTH contributions,
 * so neither nonce alone can be replayed for a session.
 *
 * Everything after the proofs is encrypted AND authenticated: two direction-specific subkeys
 * derived from the credential with an HKDF-style construction, and AES-256-GCM on each frame
 * with a monotonic counter as the nonce. A captured frame cannot be replayed, reordered or
 * modified, and one direction's key can never decrypt the other's.
 *
 * Framing is length-prefixed (4-byte big-endian) over whatever transport the caller supplies,
 * which keeps this testable against in-memory streams.
 */
final class NotifyChannel implements Closeable {

    /**
     * LABEL is the first field of every transcript, so changing it changes every proof and session
     * key, and peers that still use the old value will fail the handshake.
     */
    private static final String LABEL = "bellatro-notify-link-v2";
    static final int VERSION = 2;

    /** The cap on one plaintext message, and therefore on what a peer can make us buffer. */
    static final int MAX_MESSAGE = 64 * 1024;
    /** GCM tag: a frame that fails to authenticate is tampered/forged and tears the channel. */
    private static final int TAG_BITS = 128;

    private final Closeable transport;
    private final DataInputStream in;
    private final OutputStream out;
    /** Direction-specific keys, derived from the credential over the proof transcript. */
    private final SecretKeySpec sendKey;
    private final SecretKeySpec recvKey;
    /**
     * Each counter is the GCM nonce for its direction's next frame. It starts at 0 and must
     * advance exactly once per frame on both ends in lockstep, or the next frame fails
     * authentication.
     */
    private long sendCounter;
    private long recvCounter;

    /**
     * Both keys come from sessionKey, which returns a 32-byte HMAC-SHA256 output, so these are
     * AES-256 keys.
     */
    private NotifyChannel(Closeable transport, InputStream in, OutputStream out,
                          byte[] sendKey, byte[] recvKey) {
        this.transport = transport;
        this.in = new DataInputStream(in);
        this.out = out;
        this.sendKey = new SecretKeySpec(sendKey, "AES");
        this.recvKey = new SecretKeySpec(recvKey, "AES");
    }

    /** Raised when the peer fails the handshake or sends a bad frame. */
    static final class Refused extends IOException {
        Refused(String why) {
            super(why);
        }
    }

    /** The deadline for completing a handshake over a socket. */
    static final long HANDSHAKE_MS = 5000;
    /** Handshake lines are tiny JSON; a larger line is garbage from a confused or hostile peer. */
    static final int MAX_HANDSHAKE_LINE = 1024;
    /** One shared, bounded deadline thread for every pending handshake. */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(
            1, r -> {
                Thread t = new Thread(r, "notify-deadline");
                t.setDaemon(true);
                return t;
            });

    static {
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    /**
     * The listener's side, run over the inbound connection: announce ourselves, require the
     * dialer's proof, then prove ourselves. {@code deviceId} is this DEX's own id, so a
     * transport that did not authenticate identity (an IP:port dial) still cannot complete
     * against the wrong DEX — the transcript binds it.
     *
     * <p>The whole handshake is bounded by {@link #HANDSHAKE_MS}: the read deadline is a socket
     * hard limit, and the deadline closes the socket regardless if the peer trickles bytes just
     * fast enough to stay under the per-read timeout. On failure the socket is closed.
     */
    static NotifyChannel accept(Socket socket, String deviceId, byte[] key, SecureRandom rng)
            throws IOException {
        // The deadline is armed before the first read, so a peer that never sends anything is
        // still cut off.
        ScheduledFuture<?> deadline = deadline(socket);
        try {
            InputStream in = socket.getInputStream();
            NotifyChannel ch = acceptOn(socket, in, socket.getOutputStream(),
                    socket.getLocalPort(), deviceId, key, rng);
            // If cancel returns false, the deadline task has already run and closed the socket, so
            // a handshake that only just finished is still refused.
            if (!deadline.cancel(false)) {
                throw new Refused("handshake deadline");
            }
            // Clear the limit so legitimate long idle gaps on the channel are not mistaken
            // for a hang.
            socket.setSoTimeout(0);
            return ch;
        } catch (IOException | RuntimeException failure) {
            // A listener and a tracker thread must not die on someone else's garbage.
            deadline.cancel(false);
            closeQuietly(socket);
            throw failure instanceof IOException ? (IOException) failure
                    : new Refused("handshake failed");
        }
    }

    /** The dialer's side: prove ourselves, then require the listener's proof. Same bound. */
    static NotifyChannel dial(Socket socket, String deviceId, byte[] key, SecureRandom rng)
            throws IOException {
        ScheduledFuture<?> deadline = deadline(socket);
        try {
            InputStream in = socket.getInputStream();
            NotifyChannel ch = dialOn(socket, in, socket.getOutputStream(),
                    socket.getPort(), deviceId, key, rng);
            if (!deadline.cancel(false)) {
                throw new Refused("handshake deadline");
            }
            // Clear the limit so legitimate long idle gaps on the channel are not mistaken
            // for a hang.
            socket.setSoTimeout(0);
            return ch;
        } catch (IOException | RuntimeException failure) {
            // A listener and a tracker thread must not die on someone else's garbage.
            deadline.cancel(false);
            closeQuietly(socket);
            throw failure instanceof IOException ? (IOException) failure
                    : new Refused("handshake failed");
        }
    }

    private static ScheduledFuture<?> deadline(Socket socket) throws IOException {
        // The read timeout bounds each single read. The scheduled close bounds the whole
        // handshake.
        socket.setSoTimeout((int) HANDSHAKE_MS);
        return DEADLINES.schedule(() -> closeQuietly(socket), HANDSHAKE_MS, TimeUnit.MILLISECONDS);
    }

    private static JSONObject readHandshake(InputStream in, String expected) throws IOException {
        String line = readLine(in, MAX_HANDSHAKE_LINE);
        if (line == null) {
            throw new Refused("closed");
        }
        JSONObject m;
        try {
            m = new JSONObject(line);
        } catch (JSONException e) {
            throw new Refused("malformed");
        }
        // A missing "t" reads as "", so a message without a type is refused like any wrong type.
        if (!expected.equals(m.optString("t"))) {
            throw new Refused("unexpected " + m.optString("t"));
        }
        return m;
    }

    /*
     * Transport-agnostic handshake bodies, for callers that own their own byte streams; no
     * socket deadline applies here. The roles are fixed: acceptOn is the listener side,
     * dialOn the dialer side, over any stream pair.
     */

    /** The listener's side: hello, then require the dialer's proof, then answer with ours. */
    static NotifyChannel acceptOn(Closeable carrier, InputStream in, OutputStream out,
                                  int port, String deviceId, byte[] key, SecureRandom rng)
            throws IOException {
        // The listener's nonce goes out in the hello before anything is read from the dialer.
        String nonce = NotifyFrames.nonce(rng);
        writeLine(out, NotifyBridge.msg("hello", "v", VERSION, "device_id", deviceId,
                "port", port, "nonce", nonce));
        JSONObject auth = readHandshake(in, "auth");
        String peerNonce = auth.optString("nonce", "");
        // Only the length of the peer nonce is checked, not its content.
        if (peerNonce.length() != 32) {
            throw new Refused("bad nonce");
        }
        // The launcher nonce comes first and the DEX nonce second, the same order dialOn uses.
        // Swapping them makes every proof mismatch.
        String context = transcript(deviceId, port, peerNonce, nonce);
        if (!NotifyFrames.proofEquals(proof(key, "launcher", context),
                auth.optString("proof", ""))) {
            throw new Refused("no valid proof"); // wrong credential, or not our DEX: drop quietly
        }
        // The distinct "dex" and "launcher" role labels mean the dialer's own proof cannot be
        // reflected back to it as the listener's.
        writeLine(out, NotifyBridge.msg("ok", "proof", proof(key, "dex", context)));
        // The listener sends with the dex->launcher key and receives with launcher->dex. dialOn
        // mirrors this, and swapping either pair breaks every frame.
        return new NotifyChannel(carrier, in, out,
                sessionKey(key, peerNonce, nonce, "dex->launcher", context),
                sessionKey(key, peerNonce, nonce, "launcher->dex", context));
    }

    /** The dialer's side: read the hello, prove ours, then require the listener's proof. */
    static NotifyChannel dialOn(Closeable carrier, InputStream in, OutputStream out,
                                int port, String deviceId, byte[] key, SecureRandom rng)
            throws IOException {
        JSONObject hello = readHandshake(in, "hello");
        String peerNonce = hello.optString("nonce", "");
        // A hello without "v" reads as 0 and is refused.
        if (hello.optInt("v", 0) != VERSION || !deviceId.equals(hello.optString("device_id"))
                || peerNonce.length() != 32) {
            throw new Refused("not our DEX"); // not the peer we dialed, or another protocol
        }
        if (hello.optInt("port", -1) != port) {
            // A discovered-but-malformed record must not be able to redirect our bytes.
            throw new Refused("port mismatch");
        }
        String nonce = NotifyFrames.nonce(rng);
        String context = transcript(deviceId, port, nonce, peerNonce);
        writeLine(out, NotifyBridge.msg("auth", "nonce", nonce,
                "proof", proof(key, "launcher", context)));
        JSONObject ok = readHandshake(in, "ok");
        if (!NotifyFrames.proofEquals(proof(key, "dex", context),
                ok.optString("proof", ""))) {
            throw new Refused("the listener did not prove the credential");
        }
        return new NotifyChannel(carrier, in, out,
                sessionKey(key, nonce, peerNonce, "launcher->dex", context),
                sessionKey(key, nonce, peerNonce, "dex->launcher", context));
    }

    /**
     * The bytes both proofs bind. The roles and ports are in the clear anyway; the device id is
     * what makes a proof worthless against any other DEX.
     */
    static String transcript(String deviceId, int port, String launcherNonce, String dexNonce) {
        // For example, "bellatro-notify-link-v2|dev1|8443|<launcher nonce>|<dex nonce>".
        return LABEL + "|" + deviceId + "|" + port + "|" + launcherNonce + "|" + dexNonce;
    }

    /** The proof one side contributes: an HMAC over the transcript, labeled by role. */
    static String proof(byte[] key, String role, String transcript) {
        return NotifyFrames.hex(hmac(key, (
                "proof|" + role + "|" + transcript).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The key for one direction (HKDF-style, single-block expansion): the two contributed
     * nonces salt the credential into a pseudorandom key, and each direction expands a distinct
     * labeled subkey. A direction's key never encrypts the other's traffic.
     */
    static byte[] sessionKey(byte[] key, String launcherNonce, String dexNonce, String role,
                             String transcript) {
        // This is the extract step: the concatenated nonces, launcher first, act as the HMAC key
        // over the credential. Each session therefore gets a fresh pseudorandom key even though
        // the credential is fixed.
        byte[] prk = hmac((launcherNonce + dexNonce).getBytes(StandardCharsets.US_ASCII), key);
        byte[] info = ("key|" + role + "|" + transcript).getBytes(StandardCharsets.UTF_8);
        // This is the single expand block T(1) = HMAC(prk, info || 0x01). It yields 32 bytes,
        // exactly one AES-256 key.
        byte[] block = new byte[info.length + 1];
        System.arraycopy(info, 0, block, 0, info.length);
        block[info.length] = 0x01;
        return hmac(prk, block);
    }

    private static byte[] hmac(byte[] key, byte[] message) {
        try {
            // A new Mac is created per call, so no state is shared between threads.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Send one plaintext message as an authenticated, encrypted length-prefixed frame. */
    synchronized void send(JSONObject message) throws IOException {
        byte[] plain = message.toString().getBytes(StandardCharsets.UTF_8);
        // The cap applies to the plaintext. The sealed frame is 16 bytes longer because of the
        // tag.
        if (plain.length > MAX_MESSAGE) {
            throw new IOException("message too large");
        }
        final byte[] sealed;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sendKey,
                    new GCMParameterSpec(TAG_BITS, nonce(sendCounter)));
            sealed = cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IOException("seal failed");
        }
        // The counter advances only after a successful seal, so a seal failure does not skip a
        // nonce.
        sendCounter++;
        // For example, a 100-byte message seals to 116 bytes and goes out as 120 bytes with the
        // prefix 0x00000074.
        ByteBuffer frame = ByteBuffer.allocate(4 + sealed.length).putInt(sealed.length)
                .put(sealed);
        out.write(frame.array());
        out.flush();
    }

    /** Read one frame, or {@code null} on a clean end of stream. A bad frame throws. */
    JSONObject receive() throws IOException {
        final int len;
        try {
            len = in.readInt();
        } catch (EOFException e) {
            // Only EOF at a frame boundary counts as clean. EOF inside a body surfaces from
            // readFully as EOFException.
            return null; // the peer went away between frames
        }
        // A GCM frame is never shorter than its tag: anything below is a confused peer, not
        // something to feed the cipher.
        if (len < TAG_BITS / 8 || len > MAX_MESSAGE + TAG_BITS / 8) {
            throw new Refused("bad frame length");
        }
        byte[] sealed = new byte[len];
        in.readFully(sealed);
        final byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, recvKey,
                    new GCMParameterSpec(TAG_BITS, nonce(recvCounter)));
            plain = cipher.doFinal(sealed);
        } catch (GeneralSecurityException e) {
            // Tampered, replayed, or keyed for the other direction: the channel is gone.
            throw new Refused("frame failed authentication");
        }
        // The counter advances only for an authenticated frame, so a replayed or reordered frame
        // carries the wrong nonce and fails.
        recvCounter++;
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Refused("malformed message");
        }
    }

    private static byte[] nonce(long counter) {
        // The nonce is 4 zero bytes followed by the 8-byte big-endian counter; counter 1 gives
        // eleven zero bytes then 0x01. Because each direction has its own key, both counters can
        // start at 0 without reusing a key and nonce pair.
        return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    }

    @Override
    public void close() {
        closeQuietly(transport);
    }

    static void writeLine(OutputStream out, JSONObject message) throws IOException {
        // org.json escapes newlines inside strings, so the only raw newline is the terminator.
        out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Read one newline-terminated line, bounded at {@code maxBytes} (then fail), or null at clean EOF. */
    static String readLine(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // Reading one byte at a time consumes nothing past the newline. The same stream is then
        // wrapped for frames, and a buffered reader would swallow the start of the first frame.
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                return buf.toString("UTF-8");
            }
            // A line of exactly maxBytes is accepted, and one more byte before the newline is
            // refused.
            if (buf.size() >= maxBytes) {
                throw new Refused("line too long");
            }
            buf.write(b);
        }
        // A partial last line at EOF is returned. An empty stream gives null.
        return buf.size() > 0 ? buf.toString("UTF-8") : null;
    }

    /** Close quietly, swallowing the exception (best-effort shutdown paths). */
    static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
            // best-effort
        }
    }
}
