package com.bellatro.agent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Bounded ring of recent frames, kept so they can be replayed after a drop.
 * Bounded by both total bytes and age; entries are held in seq order, so eviction
 * always takes the oldest from the front. */
final class ResumeRing {
    static final class Entry {
        final long seq;
        final boolean text;
        final byte[] data;
        final long atMs;
        Entry(long seq, boolean text, byte[] data, long atMs) {
            // data is stored as given, not copied, so later changes by the caller show up in
            // replay.
            this.seq = seq; this.text = text; this.data = data; this.atMs = atMs;
        }
    }

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private final long maxBytes;
    private final long maxAgeMs;
    private long bytes;
    private long nextSeq;

    ResumeRing(long maxBytes, long maxAgeMs) {
        this.maxBytes = maxBytes; this.maxAgeMs = maxAgeMs;
    }

    /** Assign the next sequence number to a single frame and record it. */
    long add(boolean text, byte[] data, long nowMs) {
        long seq = nextSeq++;
        if (data.length > maxBytes) {
            // A frame larger than the whole ring can never be kept. Clearing the ring
            // makes oldestSeq() read nextSeq(), so every earlier seq reports as missing.
            entries.clear();
            bytes = 0;
            // The dropped frame's own seq is also below nextSeq(), so it reports as missing too.
            return seq;
        }
        entries.addLast(new Entry(seq, text, data, nowMs));
        bytes += data.length;
        // While maxAgeMs is not negative, the frame just added survives this pass: it is at most
        // maxBytes and its age is zero.
        evict(nowMs);
        return seq;
    }

    /** Drop entries from the front while the oldest is older than maxAgeMs or the
     * ring holds more than maxBytes. */
    void evict(long nowMs) {
        while (!entries.isEmpty()) {
            Entry first = entries.peekFirst();
            // An age exactly equal to maxAgeMs is kept: with maxAgeMs 5000, an entry stamped 1000
            // survives at 6000 and goes at 6001.
            boolean tooOld = nowMs - first.atMs > maxAgeMs;
            boolean tooBig = bytes > maxBytes;
            if (!tooOld && !tooBig) break;
            entries.pollFirst();
            bytes -= first.data.length;
        }
    }

    /** Sequence number the next added frame will get. */
    long nextSeq() { return nextSeq; }

    /** Smallest sequence number still in the ring; == nextSeq() when empty. */
    long oldestSeq() {
        Entry e = entries.peekFirst();
        return e == null ? nextSeq : e.seq;
    }

    long bytes() { return bytes; }

    /** How many sequence numbers in [fromSeq, oldestSeq()) no longer exist in the ring. */
    long missingFrom(long fromSeq) {
        // With oldestSeq() at 10, fromSeq 7 gives 3; a fromSeq at or past the oldest gives 0.
        return Math.max(0, oldestSeq() - fromSeq);
    }

    /** Resume point at or after fromSeq: the last binary entry whose first byte has the
     * 0x40 flag, provided no text entry or 0x80-flagged binary entry comes at or after
     * it. Falls back to nextSeq() when there is no such entry. */
    long restartPoint(long fromSeq) {
        long lastStart = -1L;
        long brokenBefore = -1L;
        for (Entry e : entries) {
            if (e.seq < fromSeq) continue;
            // 0x80 is tested first, so a first byte with both flags counts as a continuation;
            // empty binary frames neither start nor break a run.
            boolean continuation = !e.text && e.data.length > 0 && (e.data[0] & 0x80) != 0;
            boolean independentBinary = !e.text && e.data.length > 0 && (e.data[0] & 0x40) != 0;
            if (e.text || continuation) brokenBefore = e.seq;
            else if (independentBinary) lastStart = e.seq;
        }
        return lastStart < 0 || brokenBefore >= lastStart ? nextSeq : lastStart;
    }

    /** Frames with seq >= fromSeq still in the ring, oldest-first. */
    List<Entry> since(long fromSeq) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (e.seq >= fromSeq) out.add(e);
        return out;
    }
}
