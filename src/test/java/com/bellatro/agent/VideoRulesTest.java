/*
 * Unit tests fix the arithmetic and choices behind resumable streaming: how the resume ring evicts
 * and picks a restart point, how a ticket reply is parsed and turned into a next step, how the
 * resume budget is measured from the loss, and how connect retries spend a startup budget. All
 * time is passed in as numbers or through a long[] clock, so each expected value can be worked out
 * by hand.
 */
package com.bellatro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the streaming and resume jobs rest on. */
public class VideoRulesTest {

    @Test
    public void ringEvictsByBytesAndAgeAndReportsWhatIsMissing() {
        // The ring holds at most 10 bytes and 1_000 ms of age.
        ResumeRing ring = new ResumeRing(10, 1_000);
        ring.add(false, new byte[]{0x40, 1, 2, 3}, 0);
        ring.add(false, new byte[]{0, 1, 2, 3}, 0);
        ring.add(false, new byte[]{0, 1, 2, 3}, 0);
        // Three 4-byte frames make 12 bytes, over 10, so seq 0 is evicted and seq 1 is the oldest.
        assertEquals("the oldest goes when the bytes overflow", 1, ring.oldestSeq());
        assertEquals(1, ring.missingFrom(0));
        // At 2_000 every frame stamped 0 is older than 1_000 ms, so the ring empties.
        ring.evict(2_000);
        assertEquals(ring.nextSeq(), ring.oldestSeq());
        ring.add(false, new byte[11], 2_000);
        // The 11-byte frame cannot fit the 10-byte ring, so seqs 0 through 3 are all missing.
        assertEquals("a frame larger than the ring is lost too", 4, ring.missingFrom(0));
    }

    @Test
    public void restartPointIsTheLastKeyFrameNotBrokenAfterIt() {
        // Limits this large evict nothing.
        ResumeRing ring = new ResumeRing(1_000, 10_000);
        ring.add(false, new byte[]{0x40}, 0);
        ring.add(false, new byte[]{0}, 0);
        ring.add(false, new byte[]{0x40}, 0);
        ring.add(false, new byte[]{0}, 0);
        // Frames starting with 0x40 are key frames; the last of them is seq 2.
        assertEquals(2, ring.restartPoint(0));
        ring.add(true, "{}".getBytes(), 0);
        // The text record at seq 4 follows key frame 2, so there is no restart point and nextSeq
        // comes back.
        assertEquals("a text record after the key frame breaks the run", ring.nextSeq(), ring.restartPoint(0));
        // since(2) returns seqs 2, 3 and 4.
        assertEquals(3, ring.since(2).size());
    }

    @Test
    public void ticketParsingAndSteps() {
        assertEquals("t-1_A", ResumeTicket.parseTicket("{\"ok\":true,\"ticket\":\"t-1_A\"}"));
        // A ticket with a space, or a reply with ok false, yields null.
        assertNull(ResumeTicket.parseTicket("{\"ok\":true,\"ticket\":\"bad ticket\"}"));
        assertNull(ResumeTicket.parseTicket("{\"ok\":false,\"ticket\":\"t\"}"));
        // The quote is escaped, the trailing newline is dropped, and the line ends with its own
        // newline.
        assertEquals("{\"op\":\"ticket\",\"session_id\":\"a\\\"b\"}\n", ResumeTicket.requestLine("a\"b\n"));
        assertSame(ResumeTicket.Step.USE, ResumeTicket.next(true, true, "{\"ok\":true,\"ticket\":\"t\"}", 5));
        assertSame(ResumeTicket.Step.ABANDON, ResumeTicket.next(true, true, "{\"ok\":false}", 5));
        assertSame(ResumeTicket.Step.RETRY, ResumeTicket.next(true, true, null, 5));
        // A false first flag abandons even with a good reply; with 0 as the last number a missing
        // reply abandons instead of retrying.
        assertSame(ResumeTicket.Step.ABANDON, ResumeTicket.next(false, true, "{\"ok\":true,\"ticket\":\"t\"}", 5));
        assertSame(ResumeTicket.Step.ABANDON, ResumeTicket.next(true, true, null, 0));
    }

    @Test
    public void resumeBudgetCountsFromTheLoss() {
        // Loss at 1_000 and now 12_000: 11_000 of 15_000 spent leaves 4_000.
        assertEquals(4_000, ResumeBudget.remainingMs(1_000, 12_000, 15_000));
        assertEquals(0, ResumeBudget.remainingMs(1_000, 17_000, 15_000));
        assertEquals("a clock before the loss spends nothing", 15_000, ResumeBudget.remainingMs(1_000, 500, 15_000));
        // At 16_000, exactly 15_000 after the loss, the budget is closed; one ms earlier it is
        // open.
        assertFalse(ResumeBudget.open(1_000, 16_000, 15_000));
        assertTrue(ResumeBudget.open(1_000, 15_999, 15_000));
    }

    @Test
    public void connectRetryHandsOnWhatIsLeftAndStopsAtAuthRefusal() throws Exception {
        long[] now = {0};
        List<Integer> given = new ArrayList<>();
        // The attempt fails twice and succeeds on the third try.
        ConnectRetry.run(remaining -> {
            given.add(remaining);
            if (given.size() < 3) throw new IOException("connection refused");
        }, () -> now[0], ms -> now[0] += ms, message -> { });
        assertEquals(3, given.size());
        // The first try gets the whole STARTUP_BUDGET_MS.
        assertEquals((int) ConnectRetry.STARTUP_BUDGET_MS, (int) given.get(0));
        assertTrue("each try gets what is left", given.get(2) < given.get(1));

        int[] tries = {0};
        try {
            ConnectRetry.run(remaining -> {
                tries[0]++;
                // A 401 in the message ends retrying after one try.
                throw new IOException("websocket connect not authorized: 1002 Invalid status code received: 401");
            }, () -> now[0], ms -> now[0] += ms, message -> { });
            fail();
        } catch (IOException refused) {
            assertEquals("401 is final", 1, tries[0]);
        }

        // Every try fails; only the sleep callback moves the clock, so the last message records
        // where the budget ran out.
        now[0] = 0;
        try {
            ConnectRetry.run(remaining -> {
                throw new IOException("down at " + now[0]);
            }, () -> now[0], ms -> now[0] += ms, message -> { });
            fail();
        } catch (IOException last) {
            assertEquals("the budget is spent and the last error stands",
                    "down at " + ConnectRetry.STARTUP_BUDGET_MS, last.getMessage());
        }
    }
}
