/*
 * Exercises the launcher link, NotifyChannel, over real loopback sockets, along with the
 * notification state behind it: NotifyDispatch, NotifyOutbox and the consent types in
 * NotifyFrames. The link helper runs the dex side's handshake on a background future while the
 * launcher side dials on the test thread, because each side waits for the other. The dex side
 * writes through a Tap, so a test can capture its next frame and write it, repeated or altered, to
 * the launcher socket itself. Dispatch and outbox tests pass times as plain seconds, so expiry is
 * checked without waiting.
 */
package com.bellatro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** The launcher link and the notification state behind it. */
public class NotifyTest {
    /**
     * Shared credential both ends use unless a test gives one side another; it is 32 bytes, like
     * the mismatched credential used in wrongCredentialIsRefused.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

    /** Bytes the dex end writes: passed on to the launcher until {@code capture} is set. */
    private static final class Tap extends java.io.OutputStream {
        final java.io.OutputStream to;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        /**
         * Volatile because the test thread flips it while other threads may be writing. Captured
         * bytes are not forwarded, so the launcher sees them only when the test writes them
         * itself.
         */
        volatile boolean capture;

        Tap(java.io.OutputStream to) {
            this.to = to;
        }

        @Override
        public void write(int b) throws IOException {
            if (capture) captured.write(b);
            else to.write(b);
        }

        /**
         * Only the downstream stream is flushed; captured bytes stay in the buffer.
         */
        @Override
        public void flush() throws IOException {
            to.flush();
        }
    }

    /**
     * The accepted socket's raw output, which bypasses the tap; tests write captured frames here.
     * Both fields are replaced on every link call.
     */
    private java.io.OutputStream toLauncher;
    private Tap tap;

    /** Both ends of a handshake on loopback sockets: {dex, launcher}; the dex end writes through {@link #tap}. */
    private NotifyChannel[] link(byte[] dexKey, byte[] launcherKey) throws Exception {
        // The listener accepts one connection on loopback and closes on return, but the dialed and
        // accepted sockets stay open for the returned channels.
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            java.net.Socket dial = new java.net.Socket(listener.getInetAddress(), listener.getLocalPort());
            java.net.Socket accepted = listener.accept();
            toLauncher = accepted.getOutputStream();
            tap = new Tap(toLauncher);
            // On a handshake failure the dex side closes its socket so the dialing side fails
            // rather than waiting, and the error is rethrown unchecked to fail the future.
            CompletableFuture<NotifyChannel> dex = CompletableFuture.supplyAsync(() -> {
                try {
                    return NotifyChannel.acceptOn(accepted, accepted.getInputStream(), tap, dial.getPort(), "dev1",
                            dexKey, new SecureRandom());
                } catch (IOException e) {
                    NotifyChannel.closeQuietly(accepted);
                    throw new RuntimeException(e);
                }
            });
            // The launcher handshake runs on the test thread, so any exception from it propagates
            // directly, not wrapped by the future.
            NotifyChannel launcher = NotifyChannel.dial(dial, "dev1", launcherKey, new SecureRandom());
            // The dex side gets at most 5 seconds to finish its half.
            return new NotifyChannel[]{dex.get(5, TimeUnit.SECONDS), launcher};
        }
    }

    @Test
    public void launcherLinkCarriesMessagesBothWays() throws Exception {
        NotifyChannel[] ends = link(KEY, KEY);
        ends[0].send(new JSONObject().put("title", "hi"));
        assertEquals("hi", ends[1].receive().getString("title"));
        ends[1].send(new JSONObject().put("ack", 1));
        assertEquals(1, ends[0].receive().getInt("ack"));
    }

    @Test
    public void wrongCredentialIsRefused() throws Exception {
        try {
            // A mismatched credential must make the launcher's dial throw Refused on the test
            // thread. A failure only on the dex side would arrive wrapped from dex.get and fail
            // the instanceof check.
            link(KEY, "another-credential-of-32-bytes!!".getBytes());
            fail();
        } catch (Exception refused) {
            assertTrue(String.valueOf(refused), refused instanceof NotifyChannel.Refused);
        }
    }

    @Test
    public void proofsAndKeysDifferByRoleAndDirection() {
        // The same transcript yields different proofs for the two roles and different session keys
        // for the two directions.
        String t = NotifyChannel.transcript("dev1", 1, "a", "b");
        assertFalse(NotifyChannel.proof(KEY, "dex", t).equals(NotifyChannel.proof(KEY, "launcher", t)));
        assertFalse(java.util.Arrays.equals(NotifyChannel.sessionKey(KEY, "a", "b", "dex->launcher", t),
                NotifyChannel.sessionKey(KEY, "a", "b", "launcher->dex", t)));
    }

    @Test
    public void tamperedOrReplayedFramesTearTheLink() throws Exception {
        NotifyChannel[] ends = link(KEY, KEY);
        // From here the dex end's next frame is held back instead of reaching the launcher.
        tap.capture = true;
        ends[0].send(new JSONObject().put("n", 1));
        byte[] frame = tap.captured.toByteArray();
        // Written once, the captured frame is accepted; written again, the identical bytes must be
        // refused as failing authentication.
        toLauncher.write(frame);
        assertEquals(1, ends[1].receive().getInt("n"));
        toLauncher.write(frame);
        try {
            ends[1].receive();
            fail("a replayed frame was accepted");
        } catch (NotifyChannel.Refused expected) {
            assertEquals("frame failed authentication", expected.getMessage());
        }

        ends = link(KEY, KEY);
        tap.capture = true;
        ends[0].send(new JSONObject().put("n", 2));
        byte[] tampered = tap.captured.toByteArray();
        // Flips the lowest bit of the frame's last byte, enough for authentication to fail.
        tampered[tampered.length - 1] ^= 1;
        toLauncher.write(tampered);
        try {
            ends[1].receive();
            fail("a tampered frame was accepted");
        } catch (NotifyChannel.Refused expected) {
            assertEquals("frame failed authentication", expected.getMessage());
        }
    }

    /** A message held while no launcher is linked arrives when one links; one outside the consent never does. */
    @Test
    public void dispatchHoldsFlushesAndKeepsToTheConsent() throws Exception {
        NotifyFrames.Scope scope = new NotifyFrames.Scope();
        // The identity is fixed at "dev1", so config or requests for any other device are treated
        // as foreign.
        NotifyDispatch dispatch = new NotifyDispatch(() -> "dev1", scope, () -> { });
        assertTrue(dispatch.applyConfig(new JSONObject("{\"consent\":{\"packages\":[\"com.chat\"]}}"), "dev1"));
        assertFalse("another identity's consent is discarded",
                dispatch.applyConfig(new JSONObject("{\"consent\":{\"packages\":[\"com.x\"]}}"), "dev2"));
        dispatch.deliver(new JSONObject().put("device_id", "dev1").put("package", "com.chat").put("id", 1), 100);
        // A message for a package outside the consent is never held, so the later flush sends only
        // id 1.
        dispatch.deliver(new JSONObject().put("device_id", "dev1").put("package", "com.other").put("id", 2), 100);
        List<JSONObject> got = new ArrayList<>();
        NotifyDispatch.Target launcher = new NotifyDispatch.Target("dev1", got::add);
        dispatch.link(launcher);
        assertEquals(1, dispatch.flush(launcher, 101));
        // With a launcher linked, delivery goes straight to it without a flush, so got holds ids 1
        // and 3 in order.
        dispatch.deliver(new JSONObject().put("device_id", "dev1").put("package", "com.chat").put("id", 3), 102);
        assertEquals(2, got.size());
        assertEquals(1, got.get(0).getInt("id"));
        assertEquals(3, got.get(1).getInt("id"));

        // The asked consent names com.chat and com.x, but the held consent has only com.chat, so
        // the handler's config allows com.chat alone.
        JSONObject answer = dispatch.request(new JSONObject("{\"consent\":{\"packages\":[\"com.chat\",\"com.x\"]}}"), "dev1",
                (params, config) -> new JSONObject(java.util.Map.of("chat", config.allows("com.chat"), "x", config.allows("com.x"))));
        assertTrue("the asked consent narrows the scope", answer.getBoolean("chat") && !answer.getBoolean("x"));
        try {
            // A request for another identity is refused before the handler runs.
            dispatch.request(new JSONObject(), "dev2", (params, config) -> null);
            fail();
        } catch (Notifications.Refused refused) {
            assertEquals("notification_unavailable", refused.getMessage());
        }
    }

    @Test
    public void outboxKeepsToItsHolderBoundsAndOrder() throws Exception {
        NotifyOutbox outbox = new NotifyOutbox();
        // identify returns false for the first identity and true when it switches to dev2, and the
        // switch drops the message held for dev1.
        assertFalse(outbox.identify("dev1"));
        JSONObject m = new JSONObject().put("device_id", "dev1");
        outbox.hold(m, 0);
        assertTrue(outbox.identify("dev2"));
        assertEquals("nothing held for dev1 reaches dev2", 0, outbox.flush(msg -> true, 1, "dev2", msg -> true));
        assertEquals(1, outbox.takeDropped());

        outbox.identify("dev1");
        outbox.hold(new JSONObject().put("device_id", "dev1").put("n", 1), 0);
        outbox.hold(new JSONObject().put("device_id", "dev1").put("n", 2), NotifyOutbox.MAX_AGE_SECONDS);
        // flush takes a sender that reports success, the current second, the identity and a
        // filter; a false from the sender leaves both messages held.
        assertEquals("a refused send keeps the message", 0, outbox.flush(msg -> false, NotifyOutbox.MAX_AGE_SECONDS, "dev1", msg -> true));
        List<Integer> sent = new ArrayList<>();
        // At MAX_AGE_SECONDS + 1, the message held at 0 is past the age limit and dropped, while
        // the one held at MAX_AGE_SECONDS is one second old and sent.
        assertEquals(1, outbox.flush(msg -> sent.add(msg.optInt("n")), NotifyOutbox.MAX_AGE_SECONDS + 1, "dev1", msg -> true));
        assertEquals("the expired one is dropped", List.of(2), sent);
        assertEquals(1, outbox.takeDropped());
        // The loop runs MAX_HELD + 1 times, one more than the bound, so exactly one message is
        // dropped.
        for (int i = 0; i <= NotifyOutbox.MAX_HELD; i++) outbox.hold(new JSONObject().put("device_id", "dev1"), 5_000);
        assertEquals(1, outbox.takeDropped());
        // A message for dev2 is not deliverable while the outbox belongs to dev1.
        assertFalse(outbox.deliverable(new JSONObject().put("device_id", "dev2"), "dev2"));
    }

    @Test
    public void consentParsesAndNarrows() throws Exception {
        NotifyFrames.Config asked = NotifyFrames.parseConfig(new JSONObject("{\"packages\":[\"a.b\",\"c.d\"]}"));
        NotifyFrames.Config held = NotifyFrames.parseConfig(new JSONObject("{\"packages\":[\"c.d\",\"e.f\"]}"));
        // Narrowing keeps only packages in both lists, here c.d.
        NotifyFrames.Config both = held.narrowedBy(asked);
        assertTrue(both.allows("c.d"));
        assertFalse(both.allows("a.b") || both.allows("e.f"));
        assertFalse(NotifyFrames.parseConfig(null).allows("a.b"));
        // A package name containing a path segment is never allowed, even when listed.
        assertFalse(NotifyFrames.parseConfig(new JSONObject("{\"packages\":[\"../x\"]}")).allows("../x"));
        NotifyFrames.Scope scope = new NotifyFrames.Scope();
        // A packages value that is a string rather than an array is refused, and the scope keeps
        // allowing nothing.
        assertFalse("malformed consent is refused", scope.apply("dev1", new JSONObject("{\"consent\":{\"packages\":\"a.b\"}}")));
        assertFalse(scope.current("dev1").allows("a.b"));
    }
}
