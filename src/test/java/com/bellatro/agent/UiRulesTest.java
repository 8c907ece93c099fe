/*
 * Unit tests pin down the small rules behind the UI-tree jobs by driving each helper with a fake
 * clock, lambdas or fixed inputs instead of a device. Time lives in a one-element long array that
 * a supplier reads and that read or sleep callbacks advance, so deadlines, quiet periods and
 * expiries are checked as exact numbers. Each test stands alone; only the BoundedRead test uses a
 * real thread and real sleeps, and it waits on busy() before relying on the late result being
 * handed over.
 */
package com.bellatro.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the UI-tree jobs rest on. */
public class UiRulesTest {

    @Test
    public void frameDeadlineKeepsUiLinkFramingWithinOneDeadline() throws Exception {
        // A one-element array lets the lambdas below both read and move the fake clock.
        long[] now = {1_000};
        List<Integer> timeouts = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the clock fixed at 1_000 and the deadline at 1_500, the write is expected to set
        // exactly one 500 ms timeout, and UiLink.readFrame must decode the bytes, so both sides
        // share one framing.
        new FrameDeadline(null, out, timeouts::add, () -> now[0], 1_500).writeFrame("{\"a\":1}".getBytes());
        assertEquals(1, UiLink.readFrame(new ByteArrayInputStream(out.toByteArray())).getInt("a"));
        assertEquals(List.of(500), timeouts);

        // Each blocking read gets what is left; the clock moves 100 ms a read.
        InputStream slow = new ByteArrayInputStream(out.toByteArray()) {
            @Override
            public synchronized int read() {
                // The clock moves before delegating, so the next timeout already reflects the time
                // this byte took.
                now[0] += 100;
                return super.read();
            }
        };
        timeouts.clear();
        now[0] = 1_000;
        FrameDeadline fd = new FrameDeadline(slow, null, timeouts::add, () -> now[0], 1_350);
        try {
            // The argument caps the accepted frame length; here 1 << 20 leaves room for the small
            // frame.
            fd.readFrame(1 << 20);
            fail();
        } catch (SocketTimeoutException expected) {
            // Deadline 1_350 from 1_000: reads start at 1_000, 1_100, 1_200 and 1_300, leaving
            // 350, 250, 150 and 50 ms; at 1_400 nothing is left, so the frame's eleven bytes are
            // never all read and a timeout is thrown.
            assertEquals(List.of(350, 250, 150, 50), timeouts);
        }
        try {
            // A zero length prefix must come out as a plain IOException; SocketTimeoutException is
            // a subclass of IOException, so its catch must come first to tell a timeout from a bad
            // length.
            new FrameDeadline(new ByteArrayInputStream(new byte[]{0, 0, 0, 0}), null, ms -> { }, () -> 0, 10).readFrame(10);
            fail();
        } catch (SocketTimeoutException wrong) {
            fail("time was left");
        } catch (IOException expected) {
            assertEquals("bad frame length: 0", expected.getMessage());
        }
        try {
            // Length 9 followed by a single payload byte ends the stream mid-frame, which must be
            // an EOFException with its own message.
            new FrameDeadline(new ByteArrayInputStream(new byte[]{0, 0, 0, 9, 1}), null, ms -> { }, () -> 0, 10).readFrame(10);
            fail();
        } catch (EOFException expected) {
            assertEquals("ui-link closed mid-frame", expected.getMessage());
        }
    }

    @Test
    public void settleGateAsksOnlyAfterALiveArm() {
        long[] now = {0};
        // The gate reads time only through the supplier, so an arm's lifetime is tested by moving
        // now[0].
        SettleGate gate = new SettleGate(() -> now[0]);
        List<Long> caps = new ArrayList<>();
        // Records the cap each attempt is given and always succeeds.
        SettleGate.Attempt yes = cap -> {
            caps.add(cap);
            return true;
        };
        assertFalse("no arm, no settle", gate.settle(yes, 1_000));
        // An attempt returning null counts as not ready, so arm reports false and arms nothing.
        assertFalse("not ready reads as false", gate.arm(cap -> null));
        assertTrue(gate.arm(yes));
        assertTrue(gate.settle(yes, 1_000));
        // The arm passes ARM_CAP_MS, while settle passes the caller's 1_000 plus LINK_SLACK_MS, so
        // the recorded caps show which call made each attempt.
        assertEquals(List.of(SettleGate.ARM_CAP_MS, 1_000 + SettleGate.LINK_SLACK_MS), caps);
        assertFalse("one arm serves one settle", gate.settle(yes, 1_000));
        assertTrue(gate.arm(yes));
        // One ms past ARM_TTL_MS expires the arm before any settle has used it.
        now[0] += SettleGate.ARM_TTL_MS + 1;
        assertFalse("an expired arm is gone", gate.settle(yes, 1_000));
        assertTrue(gate.arm(yes));
        // An exception from the attempt is caught inside settle and turned into false.
        assertFalse("a failing attempt reads as false", gate.settle(cap -> {
            throw new IOException("link lost");
        }, 1_000));
    }

    /**
     * Reads the flat array four values at a time as id, type, width and height; a length that is
     * not a multiple of four throws.
     */
    private static List<SettleConfirmPolicy.Win> wins(int... idTypeWH) {
        List<SettleConfirmPolicy.Win> out = new ArrayList<>();
        for (int i = 0; i < idTypeWH.length; i += 4) {
            out.add(new SettleConfirmPolicy.Win(idTypeWH[i], idTypeWH[i + 1], idTypeWH[i + 2], idTypeWH[i + 3]));
        }
        return out;
    }

    @Test
    public void settleClassification() {
        // The first case's current windows equal the base, so with no flag, no loading and the
        // event time 10 it settles; each later case changes one input.
        List<SettleConfirmPolicy.Win> base = wins(1, 1, 100, 200);
        assertSame(SettleConfirmPolicy.Outcome.SETTLED, SettleConfirmPolicy.resolve(true, base, wins(1, 1, 100, 200),
                false, false, 10, 10, 0, 50, 60, 1_000));
        assertSame("a new window is confirmed", SettleConfirmPolicy.Outcome.CONFIRM,
                SettleConfirmPolicy.resolve(true, base, wins(1, 1, 100, 200, 2, 2, 100, 50), false, false, 10, 10, 0, 50, 60, 1_000));
        assertSame("loading is confirmed", SettleConfirmPolicy.Outcome.CONFIRM,
                SettleConfirmPolicy.resolve(true, base, base, false, true, 10, 10, 0, 50, 60, 1_000));
        assertSame("flag 0x10 always confirms", SettleConfirmPolicy.Outcome.CONFIRM,
                SettleConfirmPolicy.resolve(true, base, base, true, false, 10, 10, 0, 50, 60, 1_000));
        // Only the first number changes, from 10 to 55, inside the 50..60 span, and the outcome
        // turns from SETTLED to RETRY.
        assertSame("an event during the read retries", SettleConfirmPolicy.Outcome.RETRY,
                SettleConfirmPolicy.resolve(true, base, base, false, false, 55, 10, 0, 50, 60, 1_000));
        // With both times at 55 inside 50..60, the retry counts as window-only.
        assertTrue(SettleConfirmPolicy.windowOnlyRetry(false, 55, 55, 50, 60, 1_000));
        // The same inputs with the retry count at MAX_WINDOW_RETRIES settle instead of retrying
        // again.
        assertSame("window-only retries are capped", SettleConfirmPolicy.Outcome.SETTLED,
                SettleConfirmPolicy.resolve(true, base, base, false, false, 55, 55,
                        SettleConfirmPolicy.MAX_WINDOW_RETRIES, 50, 60, 1_000));
        // With false the confirm deadline from 1_000 and 50 is expected to be 450; with true it
        // stays at 1_000.
        assertEquals(450, SettleConfirmPolicy.confirmDeadline(false, 1_000, 50));
        assertEquals(1_000, SettleConfirmPolicy.confirmDeadline(true, 1_000, 50));
        // No change describes as an empty string; changing the id from 1 to 2 counts as one window
        // added and one removed, with none changed.
        assertEquals("", SettleConfirmPolicy.describe(true, base, wins(1, 1, 100, 200)));
        assertEquals("windows=+1/-1 changed=0", SettleConfirmPolicy.describe(true, base, wins(2, 1, 100, 200)));
    }

    @Test
    public void stableConfirmNeedsTheSameSignatureTwiceInQuiet() {
        long[] now = {0};
        // Math.min keeps later reads on the last entry, so the signatures go a, b, b, b.
        String[] reads = {"a", "b", "b"};
        int[] at = {0};
        StableConfirm.Gate quiet = gate(false, -1_000);
        // Signature a then b differ, b then b match; the sleep callback is the only thing moving
        // the clock, and it ends at 200, two steps of 100.
        assertTrue(StableConfirm.confirm(() -> now[0], 1_000, 100, 150,
                budget -> reads[Math.min(at[0]++, 2)], quiet, ms -> now[0] += ms));
        assertEquals(200, now[0]);
        now[0] = 0;
        // Identical reads still fail while the gate reports loading.
        assertFalse("loading never confirms", StableConfirm.confirm(() -> now[0], 1_000, 100, 150,
                budget -> "same", gate(true, -1_000), ms -> now[0] += ms));
        now[0] = 0;
        // An event at 450, close to the 500 budget, keeps identical reads from confirming.
        assertFalse("a recent event never confirms", StableConfirm.confirm(() -> now[0], 500, 100, 150,
                budget -> "same", gate(false, 450), ms -> now[0] += ms));
    }

    /**
     * Fake gate that reports one time as both the last event and the last window change.
     */
    private static StableConfirm.Gate gate(boolean loading, long lastEventAt) {
        return new StableConfirm.Gate() {
            public boolean loading() { return loading; }
            public long lastEventAt() { return lastEventAt; }
            public long lastWindowsChangedAt() { return lastEventAt; }
        };
    }

    @Test
    public void settleQuietCountsOnlyEventsAfterReset() {
        SettleQuiet quiet = new SettleQuiet();
        quiet.onEvent(false, false, 500, 510);
        // reset drops the earlier event, so its 500 and 510 are not kept.
        quiet.reset();
        assertTrue(quiet.lastEventTime < 1);
        quiet.onEvent(true, false, 900, 905);
        // The older event time 800 does not lower lastEventTime from 900, yet its delivery time
        // 920 becomes lastDeliveredAt; only the first call, with true, sets the window time 905.
        quiet.onEvent(false, false, 800, 920);
        assertEquals(900, quiet.lastEventTime);
        assertEquals(920, quiet.lastDeliveredAt);
        assertEquals(905, quiet.lastWindowsChangedAt);
        assertTrue(quiet.windowChanged);
        assertEquals(2, quiet.eventCount);
    }

    @Test
    public void offscreenRowsNumberListRowsAndKeepWebRowsOffscreen() {
        // true enables keeping offscreen rows; the last assertion checks the disabled case.
        OffscreenRows rows = new OffscreenRows(true);
        OffscreenRows.Facts list = new OffscreenRows.Facts();
        list.passesStandard = true;
        list.collRows = 3;
        // A list with collRows 3 opens a container, and listEmitted names it so later rows report
        // that list.
        OffscreenRows.Decision d = rows.enter(list);
        assertTrue(d.container);
        rows.listEmitted("node_004");
        // Two rows sharing top 0 share index 0; the next distinct top, 50, gets index 1.
        int[] tops = {0, 0, 50};
        int[] expected = {0, 0, 1};
        for (int i = 0; i < 3; i++) {
            OffscreenRows.Facts row = new OffscreenRows.Facts();
            row.passesStandard = true;
            row.top = tops[i];
            OffscreenRows.Decision r = rows.enter(row);
            assertTrue(r.hasRow);
            assertEquals("rows follow the tops", expected[i], r.rowIndex);
            assertEquals(3, r.rowCount);
            assertEquals("node_004", r.list);
            assertFalse(r.keepOffscreen);
            // Each row is left before the next sibling enters, so all three stay children of the
            // list.
            rows.exit();
        }
        // A web row far below the list, flagged offscreen and carrying text, stays offscreen and
        // takes its index from itemRow 7.
        OffscreenRows.Facts web = new OffscreenRows.Facts();
        web.top = 5_000;
        web.web = true;
        web.offscreenFlag = true;
        web.unclippedBottom = 5_100;
        web.hasText = true;
        web.itemRow = 7;
        OffscreenRows.Decision kept = rows.enter(web);
        assertTrue(kept.keepOffscreen);
        assertEquals(7, kept.rowIndex);
        rows.exit();
        web.hasText = false;
        assertFalse("an offscreen row without text is not kept", rows.enter(web).keepOffscreen);
        // Two exits leave the web row and then the list, so the next enter is outside any list.
        rows.exit();
        rows.exit();
        web.hasText = true;
        assertFalse("outside a list nothing is kept", rows.enter(web).keepOffscreen);
        assertFalse("disabled keeps nothing", new OffscreenRows(false).enter(web).keepOffscreen);
    }

    @Test
    public void hintTextIsNoValue() {
        // When the flag is true the text is only a hint: value gives null and hint gives the text;
        // false is the reverse.
        assertNull(HintText.value("Search", true));
        assertEquals("Search", HintText.hint("Search", true));
        assertEquals("typed", HintText.value("typed", false));
        assertNull(HintText.hint("typed", false));
        assertNull(HintText.value(null, false));
    }

    @Test
    public void scrollActionsAndAxis() {
        int down = android.R.id.accessibilityActionScrollDown;
        // 0x1000 is the standard scroll-forward action, so only forward is set.
        ScrollActions a = ScrollActions.of(new int[]{0x1000});
        assertTrue(a.forward && !a.backward);
        assertNull(ScrollActions.of(null));
        // The scroll-down action id alone marks the axis vertical.
        assertEquals("vertical", new ScrollAxis().actions(new int[]{down}).axis());
        ScrollAxis overflow = new ScrollAxis().actions(new int[]{0x1000});
        // One child lying to the right of the parent's 0..100 width makes the axis horizontal.
        overflow.child(0, 0, 100, 100, 100, 0, 200, 50, false);
        assertEquals("horizontal", overflow.axis());
        ScrollAxis stacked = new ScrollAxis();
        // Children stacked with tops 0 and 50 make it vertical.
        stacked.child(0, 0, 100, 300, 0, 0, 100, 50, true);
        stacked.child(0, 0, 100, 300, 0, 50, 100, 100, true);
        assertEquals("vertical", stacked.axis());
        assertNull("no evidence, no axis", new ScrollAxis().axis());
    }

    @Test
    public void itemCountsMatchOneScrollerAndDropStaleRanges() {
        ItemCounts counts = new ItemCounts();
        // One stored count for id 1 of class ListView: 40 items, range 5..9, stamped 1_000.
        counts.put(1, "android.widget.ListView", 40, 5, 9, 1_000);
        // Only the first node matches id, class and scroller flag; the TextView and the id-2
        // ListView get 0 with a -1 range.
        int[][] got = counts.entries(new int[]{1, 1, 2}, new String[]{"android.widget.ListView", "android.widget.TextView",
                "android.widget.ListView"}, new boolean[]{true, false, true}, 900);
        assertArrayEquals(new int[]{40, 5, 9}, got[0]);
        assertArrayEquals(new int[]{0, -1, -1}, got[1]);
        assertArrayEquals(new int[]{0, -1, -1}, got[2]);
        // A gesture at 2_000 postdates the 1_000 stamp, so the count 40 stays but the range is
        // dropped.
        assertArrayEquals("a range from before the gesture is stale", new int[]{40, -1, -1},
                counts.entries(new int[]{1}, new String[]{"android.widget.ListView"}, new boolean[]{true}, 2_000)[0]);
        // Two matching scrollers of one class make the match ambiguous, so the count falls to 0.
        assertEquals("two scrollers of one class are ambiguous", 0, counts.entries(new int[]{1, 1},
                new String[]{"android.widget.ListView", "android.widget.ListView"}, new boolean[]{true, true}, 0)[0][0]);
        counts.clear();
        assertEquals(0, counts.entries(new int[]{1}, new String[]{"android.widget.ListView"}, new boolean[]{true}, 0)[0][0]);
    }

    @Test
    public void imeWindowsNeedBounds() {
        int ime = android.view.accessibility.AccessibilityWindowInfo.TYPE_INPUT_METHOD;
        // Index 0 is not an input method; index 1 has bounds, index 2 empty bounds, index 3 none.
        int[][] bounds = {null, {0, 0, 10, 10}, {0, 0, 0, 0}, null};
        // With true only the window with non-empty bounds is chosen; with false the empty one
        // counts too, while the one without bounds is skipped either way.
        assertEquals("[1]", Arrays.toString(ImeWindows.select(new int[]{1, ime, ime, ime}, bounds, true)));
        assertEquals("[1, 2]", Arrays.toString(ImeWindows.select(new int[]{1, ime, ime, ime}, bounds, false)));
        // The blocklist splits on commas and trims each name.
        assertEquals(java.util.Set.of("a.b", "c.d"), UiServerMain.parseBlocklist(" a.b, c.d "));
        assertTrue(UiServerMain.parseBlocklist(null).isEmpty());
    }

    @Test
    public void windowsReadThatOutlivedItsDeadlineGoesToTheNextSharedCall() throws Exception {
        // The first read outlasts its 20 ms limit and returns null while its work keeps running.
        BoundedRead read = new BoundedRead();
        assertNull(read.shared(20, () -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            return "late";
        }));
        while (read.busy()) Thread.sleep(10);
        // The next shared call returns the stored late value; the call after it gets a fresh one.
        assertEquals("late", read.shared(1_000, () -> "fresh"));
        assertEquals("fresh", read.shared(1_000, () -> "fresh"));
    }
}
