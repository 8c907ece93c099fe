/*
 * Runs UiServerMain on a LocalServerSocket named from UiChild.SOCKET_PREFIX and a random nonce,
 * and talks to it through a UiChild built with the same nonce, so every test gets its own socket.
 * StandInScreen.show puts up the screen being read: a focused EditText showing a hint, a SEND
 * button and a list whose rows are captured. The supervision test instead binds a bare socket that
 * answers only pings, so a capture request stalls and the child link must be dropped and reported
 * as retryable.
 */
package com.bellatro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.SystemClock;
import android.widget.EditText;

import com.bellatro.stub.StandInScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Capture, focus, settle and child supervision: the daemon's UiChild against the child server on the stand-in screen. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    /**
     * Rebuilt by every setup against a freshly started server.
     */
    private UiChild child;

    @Before
    public void childServing() throws Exception {
        StandInScreen.show();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        UiServerMain server = UiServerMain.start();
        LocalServerSocket socket = new LocalServerSocket(UiChild.SOCKET_PREFIX + "." + nonce);
        Thread serving = new Thread(() -> {
            try {
                server.serve(socket);
            } catch (IOException ignored) {
                // The socket closed with the test.
            }
        });
        // A daemon thread so its blocked accept never holds up JVM exit; the IOException on close
        // is ignored.
        serving.setDaemon(true);
        serving.start();
        child = new UiChild(nonce);
    }

    private static JSONObject node(JSONArray nodes, String className, int nth) throws Exception {
        for (int i = 0; i < nodes.length(); i++) {
            // nth is decremented only on a class match, so it counts matches; nth 2 returns the
            // third node of that class. An AssertionError is thrown when there are fewer.
            if (nodes.getJSONObject(i).getString("class_name").equals(className) && nth-- == 0) return nodes.getJSONObject(i);
        }
        throw new AssertionError("no " + className);
    }

    @Test
    public void captureReturnsTheScreenWithHintsAndListRows() throws Exception {
        JSONObject capture = child.capture(new UiCapture.Opts());
        JSONArray nodes = capture.getJSONArray("nodes");
        JSONObject field = node(nodes, "android.widget.EditText", 0);
        assertTrue(field.isNull("text"));
        assertEquals("Type a message", field.getString("hint"));
        assertTrue(field.getJSONObject("flags").getBoolean("focused"));
        assertEquals("SEND", node(nodes, "android.widget.Button", 0).getString("text"));
        JSONObject list = node(nodes, "android.widget.ListView", 0);
        // The third TextView is the list's second row: its row index is 1, and its list field
        // equals the ListView's stable_id.
        JSONObject secondRow = node(nodes, "android.widget.TextView", 2).getJSONObject("row");
        assertEquals("Second row", node(nodes, "android.widget.TextView", 2).getString("text"));
        assertEquals(1, secondRow.getInt("index"));
        assertEquals(list.getString("stable_id"), secondRow.getString("list"));
        assertTrue(capture.getJSONObject("screen_dimensions").getInt("width") > 0);
    }

    @Test
    public void focusedTextAndFieldAndWaitForFocus() throws Exception {
        assertNull("a field showing its hint has no text", child.focusedTextOrNull());
        int[] bounds = child.focusedFieldBounds();
        assertEquals(4, bounds.length);
        assertTrue(bounds[2] > bounds[0] && bounds[3] > bounds[1]);
        // A point one pixel inside the field's top-left corner matches its bounds, so the wait
        // ends FOCUSED within the 500 ms limit.
        FocusWait.Result waited = FocusWait.await(child::focusedFieldBounds, SystemClock::uptimeMillis, SystemClock::sleep,
                bounds, bounds[0] + 1, bounds[1] + 1, 500, 100);
        assertEquals(FocusWait.Outcome.FOCUSED, waited.outcome);
        // The point (-5, -5) lies in no field, so the wait runs its 200 ms and reports TIMEOUT.
        FocusWait.Result away = FocusWait.await(child::focusedFieldBounds, SystemClock::uptimeMillis, SystemClock::sleep,
                bounds, -5, -5, 200, 100);
        assertEquals(FocusWait.Outcome.TIMEOUT, away.outcome);

        ((EditText) focusedView()).setText("hello");
        assertEquals("hello", child.focusedTextOrNull());
    }

    /**
     * Reads StandInScreen's private static root view by reflection and returns the focused view
     * below it.
     */
    private static android.view.View focusedView() throws Exception {
        java.lang.reflect.Field root = StandInScreen.class.getDeclaredField("root");
        root.setAccessible(true);
        return ((android.view.View) root.get(null)).findFocus();
    }

    @Test
    public void settleArmedBeforeAChangeSettlesWhenItGoesQuiet() throws Exception {
        // Without an arm, settle sends nothing and returns false.
        assertFalse("a settle without an arm does not ask", child.settle(100, 500));
        // The first request links the child.
        child.focusedTextOrNull();
        assertTrue(child.settleArm());
        // The settle waits off the UI thread, which keeps running: some view events are posted to it.
        long[] timings = new long[3];
        java.util.concurrent.FutureTask<Boolean> settle =
                new java.util.concurrent.FutureTask<>(() -> child.settle(100, 1_000, "type", timings));
        new Thread(settle).start();
        ((EditText) focusedView()).setText("typed");
        while (!settle.isDone()) {
            // Idles Robolectric's main looper every 10 ms so the events the text change posted run
            // while the settle waits.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        assertTrue(settle.get());
        assertTrue("the child reports its own time", timings[1] >= 0 && timings[0] >= timings[1]);
    }

    @Test
    public void stalledChildIsKilledAndTheRequestIsRetryable() throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        LocalServerSocket stalled = new LocalServerSocket(UiChild.SOCKET_PREFIX + "." + nonce);
        List<LocalSocket> links = new ArrayList<>();
        Thread answerPingsOnly = new Thread(() -> {
            try {
                while (true) {
                    LocalSocket link = stalled.accept();
                    links.add(link);
                    // After one frame the thread goes back to accept, so anything the child sends
                    // next on this link, such as the capture request, is never read or answered.
                    JSONObject ping = UiLink.readFrame(link.getInputStream());
                    if ("ping".equals(ping.optString("op"))) UiLink.writeFrame(link.getOutputStream(), new JSONObject().put("ok", true));
                }
            } catch (Exception ended) {
                // The socket closed with the test.
            }
        });
        answerPingsOnly.setDaemon(true);
        answerPingsOnly.start();
        UiChild supervised = new UiChild(nonce);
        try {
            supervised.capture(new UiCapture.Opts());
            fail();
        } catch (UiChild.CaptureException stall) {
            assertTrue(stall.retryable);
            assertTrue(stall.getMessage(), stall.getMessage().contains("stalled"));
        }
        // A single link shows the child did not reconnect during the failed call.
        assertEquals(1, links.size());
        assertTrue("the stalled link was dropped", isClosedByPeer(links.get(0)));
        stalled.close();
    }

    /**
     * Returns true when reading ends, either with end of stream after draining or with an error.
     * It returns false when no end arrives within 1 s.
     */
    private static boolean isClosedByPeer(LocalSocket link) {
        try {
            link.setSoTimeout(1_000);
            // The unanswered capture request is still unread ahead of the end.
            while (link.getInputStream().read() != -1) {
                // Drained.
            }
            return true;
        } catch (java.net.SocketTimeoutException stillOpen) {
            return false;
        } catch (IOException reset) {
            return true;
        }
    }

    @Test
    public void optionsRoundTripAndClamp() throws Exception {
        // Negative min_size_px and max_depth clamp to 0, and offscreen_rows survives a round trip
        // through toJson.
        UiCapture.Opts opts = UiCapture.Opts.fromJson(new JSONObject("{\"min_size_px\":-3,\"max_depth\":-1,\"offscreen_rows\":false}"));
        assertEquals(0, opts.minSizePx);
        assertEquals(Integer.valueOf(0), opts.maxDepth);
        assertFalse(UiCapture.Opts.fromJson(opts.toJson()).offscreenRows);
        JSONArray roots = child.capture(opts).getJSONArray("nodes");
        assertEquals("max_depth 0 keeps the root only", 1, roots.length());
    }
}
