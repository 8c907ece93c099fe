package com.bellatro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.bellatro.stub.Device;
import com.bellatro.stub.ServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Probe, recording, streaming, resume, local tee and lease through VideoServerMain and its sinks. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * Each test gets a fresh folder for output files, server state and the lease directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> failures = new ArrayList<>();
    /**
     * Appends message and error so a test can compare the whole list at once.
     */
    private final VideoServerMain.Failure failure = (message, error) -> failures.add(message + ": " + error);

    /** The stand-in display; the lease lives in a temporary folder. */
    private final class Source implements VideoServerMain.CaptureSource {
        @Override public void prepare() { }
        /**
         * Reads the default display info on every call.
         */
        @Override public VideoServerMain.DisplayInfo read() throws Exception { return VideoServerMain.DisplayInfo.readDefault(); }
        @Override public boolean lost() { return false; }
        @Override public Object attach(android.view.Surface surface, VideoServerMain.DisplayInfo display, VideoServerMain.Size target) {
            // Backs the encoder's input surface with a virtual display at the requested target
            // size.
            return DisplayManager.createVirtualDisplay("test", target.width, target.height, 0, surface);
        }
        /**
         * Expects the object that attach returned.
         */
        @Override public void detach(Object virtualDisplay) { ((VirtualDisplay) virtualDisplay).release(); }
        @Override public void authorized() { }
        /**
         * Pointing the lease at the temporary folder keeps tests from sharing lease state.
         */
        @Override public String leaseDirectory() { return tmp.getRoot().getPath(); }
        @Override public String leaseIdentity() { return VideoLease.identity(); }
    }

    @Before
    public void encoder() {
        // Registered before every test so the shadow codec list holds the AVC encoder when probe
        // or capture looks for one.
        Device.addEncoder();
    }

    /**
     * Swaps System.err for a buffer while body runs and restores it in finally, even if body
     * throws.
     */
    private static String stderrOf(Runnable body) {
        PrintStream old = System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setErr(new PrintStream(text, true));
        try {
            body.run();
        } finally {
            System.setErr(old);
        }
        return text.toString();
    }

    /**
     * Builds the arguments for streaming one session to the server's /video endpoint on loopback.
     */
    private String[] stream(int port, String session, String device, String token, long durationMs) {
        return new String[]{"--server", "ws://127.0.0.1:" + port + "/video", "--session-id", session,
                "--device-id", device, "--token", token, "--duration-ms", String.valueOf(durationMs)};
    }

    @Test
    public void probeListsTheEncoder() {
        // The probe writes its encoder list to stderr, and the name must match the one Device
        // registers.
        assertTrue(stderrOf(() -> VideoServerMain.main(new String[]{"--probe"}))
                .contains("AVC encoders=[" + "c2.stub.avc.encoder" + "]"));
    }

    @Test
    public void recordWritesConfigKeyFramesAndRisingPts() throws Exception {
        File out = tmp.newFile("capture.bin");
        VideoServerMain.main(new String[]{"--output", out.getPath(), "--duration-ms", "1200"});
        List<long[]> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new java.io.FileInputStream(out))) {
            // Each record is an 8-byte word, a 4-byte length and that many payload bytes; the top
            // byte holds flags and the low 62 bits the timestamp.
            while (in.available() > 0) {
                long word = in.readLong();
                in.skipBytes(in.readInt());
                records.add(new long[]{word >>> 56, word & 0x3fffffffffffffffL});
            }
        }
        assertTrue(records.size() > 5);
        // 0x80 marks the codec config, which must come first, and 0x40 the key frame right after
        // it.
        assertEquals("config first", 0x80, records.get(0)[0]);
        assertEquals("then a key frame", 0x40, records.get(1)[0]);
        // From the key frame on, timestamps must rise strictly.
        for (int i = 2; i < records.size(); i++) assertTrue(records.get(i)[1] > records.get(i - 1)[1]);

        // With no arguments run reports one failure instead of capturing; its error part prints as
        // null.
        VideoServerMain.run(new String[0], new Source(), failure);
        assertEquals(List.of("--output or --server is required outside --probe mode: null"), failures);
    }

    @Test
    public void streamStartsStopsOnRequestAndRefusesAWrongToken() throws Exception {
        ServerStandIn server = new ServerStandIn(0, "tok", tmp.getRoot());
        // Sends stop 800 ms into session s3, long before the 20_000 ms duration would end it.
        onceStreaming(server, "s3", 800, "stop");
        long t0 = System.nanoTime();
        VideoServerMain.run(stream(server.port(), "s3", "dev3", "tok", 20_000), new Source(), failure);
        // Ten seconds in nanoseconds, far under the requested duration, shows stop ended the
        // capture.
        assertTrue("the server's stop ends the capture", System.nanoTime() - t0 < 10_000_000_000L);
        assertEquals(List.of(), failures);
        ServerStandIn.Video video = server.videos.get("s3");
        // stopped is set on a server thread, hence the polling.
        assertTrue(eventually(() -> video.stopped));
        assertTrue(video.received > 0);

        // A wrong token yields exactly one failure that mentions not authorized.
        VideoServerMain.run(stream(server.port(), "s4", "dev4", "wrong", 1_000), new Source(), failure);
        assertEquals(1, failures.size());
        assertTrue(failures.get(0), failures.get(0).contains("not authorized"));
    }

    @Test
    public void droppedLinkResumesThroughTheDaemonTicket() throws Exception {
        ServerStandIn server = new ServerStandIn(0, "tok", tmp.getRoot());
        Daemon daemon = new Daemon("dev5", new AppStaging(), new FileFetch(), new UiChild("v5"));
        // The ticket bridge is served before the link starts so a resume ticket can be asked for.
        daemon.serveTicketBridge();
        // connect blocks for the life of the link, so it runs on a daemon thread that will not
        // keep the JVM alive.
        Thread link = new Thread(() -> {
            try {
                daemon.connect("ws://127.0.0.1:" + server.port() + "/agent", "tok");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        link.setDaemon(true);
        link.start();
        while (server.daemon == null) Thread.onSpinWait();
        // Drops the stream link one second into the 4_000 ms capture.
        onceStreaming(server, "s5", 1_000, "drop");
        String log = stderrOf(() -> VideoServerMain.run(stream(server.port(), "s5", "dev5", "tok", 4_000), new Source(), failure));
        assertEquals(List.of(), failures);
        // The logged line shows the stream resumed rather than failed.
        assertTrue(log, log.contains("video resumed after"));
        assertTrue("video_stopped comes over the resumed link", eventually(() -> server.videos.get("s5").stopped));
        // The server's ticket store is empty afterwards, so the one ticket was consumed.
        assertTrue("the ticket is used once", server.tickets.isEmpty());
    }

    @Test
    public void localTeeSendsFormatConfigThenKeyFrame() throws Exception {
        ServerStandIn server = new ServerStandIn(0, "tok", tmp.getRoot());
        List<Integer> flags = new ArrayList<>();
        // The consumer gives the tee a second to open its socket, then reads the flag byte of four
        // records; an I/O error adds -1 instead.
        Thread consumer = new Thread(() -> {
            android.os.SystemClock.sleep(1_000);
            try (LocalSocket socket = new LocalSocket()) {
                // The socket name is the prefix followed by the device id.
                socket.connect(new LocalSocketAddress(LocalTee.SOCKET_PREFIX + "dev6"));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (int i = 0; i < 4; i++) {
                    flags.add((int) (in.readLong() >>> 56));
                    in.skipBytes(in.readInt());
                }
            } catch (IOException e) {
                flags.add(-1);
            }
        });
        consumer.start();
        VideoServerMain.run(stream(server.port(), "s6", "dev6", "tok", 2_500), new Source(), failure);
        consumer.join();
        assertEquals(List.of(), failures);
        // Only the first three flags are checked: 0x20 format, then 0x80 config, then 0x40 key
        // frame.
        assertEquals(List.of(0x20, 0x80, 0x40), flags.subList(0, 3));
    }

    @Test
    public void leaseActionPrintsItsLineAndTheLeaseIsOneHolderAtATime() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out so the line printed by --lease-action can be compared.
        System.setOut(new PrintStream(printed, true));
        try {
            VideoServerMain.run(new String[]{"--lease-action", "acquire", "--lease-generation", "5", "--run-token", "r5"},
                    new Source(), failure);
        } finally {
            System.setOut(old);
        }
        // The line joins action, generation and run token with colons.
        assertEquals("BELLATRO_VIDEO_LEASE=acquire:5:r5", printed.toString().trim());
        String dir = tmp.getRoot().getPath();
        // Holder a takes generation 5 with run r5; while it is held, any other capture is refused.
        VideoLease held = VideoLease.capture(dir, "a", 5, "r5");
        refused(() -> VideoLease.capture(dir, "b", 0, null), "held by another capture");
        held.close();
        // After close, generation 4 is refused as older, and generation 5 with another run token
        // is refused too.
        refused(() -> VideoLease.capture(dir, "b", 4, null), "older");
        refused(() -> VideoLease.capture(dir, "b", 5, "other"), "another run");
        // release must name the same generation and run token as the lease.
        refused(() -> VideoLease.control(dir, "b", "release", 5, "other"), "does not match");
        VideoLease.control(dir, "b", "release", 5, "r5");
        // Even after release, capturing 5 with r5 is still refused as another run.
        refused(() -> VideoLease.capture(dir, "b", 5, "r5"), "another run");
        // A newer generation 6 is accepted; generation 0 without a token is accepted after it, yet
        // the file still starts with 6 and r6.
        VideoLease.capture(dir, "b", 6, "r6").close();
        VideoLease.capture(dir, "b", 0, null).close();
        assertTrue(Files.readString(new File(dir, VideoLease.LEASE_FILE).toPath()).startsWith("6\nr6\n"));
        assertEquals(List.of(), failures);
    }

    /** Types {@code command} on the server console {@code afterMs} into the session's stream. */
    private static void onceStreaming(ServerStandIn server, String session, long afterMs, String command) {
        // Waits until the session appears, sleeps afterMs, then types the command; a failure is
        // rethrown on this thread only.
        Thread console = new Thread(() -> {
            while (!server.videos.containsKey(session)) Thread.onSpinWait();
            android.os.SystemClock.sleep(afterMs);
            try {
                server.command(command);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so a session that never appears cannot keep the JVM alive.
        console.setDaemon(true);
        console.start();
    }

    /** The server takes messages on its own threads. */
    private static boolean eventually(java.util.function.BooleanSupplier condition) {
        // Polls for up to five seconds and returns false on timeout rather than failing itself.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            Thread.onSpinWait();
        }
        return true;
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * The call must throw an exception whose message contains why; fail throws an AssertionError,
     * which is not an Exception, so it escapes the catch.
     */
    private static void refused(Call call, String why) {
        try {
            call.run();
            fail("not refused: " + why);
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(why));
        }
    }
}
