package com.bellatro.agent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;

/**
 * The capture lease: the file {@value #LEASE_FILE} in the lease directory, locked by the one
 * capture that holds it, recording the generation, the run token it belongs to and the holder.
 * A generation never goes backwards. Generation 0 is a capture outside any leased run: it takes
 * the lock and leaves the record alone. Actions: acquire (reserve a generation for a run) and
 * release (end that run's generation; it takes no capture after).
 */
final class VideoLease implements AutoCloseable {
    static final String LEASE_FILE = "bellatro-video.lease";
    private static final String RELEASED = "-released";

    private final RandomAccessFile file;
    private final FileLock lock;

    private VideoLease(RandomAccessFile file, FileLock lock) {
        this.file = file;
        this.lock = lock;
    }

    /** This process as a lease holder. */
    static String identity() {
        return "uid" + android.os.Process.myUid() + "-pid" + android.os.Process.myPid();
    }

    static VideoLease capture(String dir, String identity, long generation, String runToken)
            throws IOException {
        VideoLease lease = take(dir);
        try {
            if (generation > 0L) {
                String[] record = lease.read();
                long held = Long.parseLong(record[0]);
                if (generation < held) {
                    throw new IOException("video lease generation " + generation + " is older than " + held);
                }
                if (generation == held && !record[1].equals(token(runToken))) {
                    throw new IOException("video lease generation " + generation + " belongs to another run");
                }
                lease.write(generation, runToken, identity);
            }
            return lease;
        } catch (IOException | RuntimeException error) {
            lease.close();
            throw error;
        }
    }

    static void control(String dir, String identity, String action, long generation, String runToken)
            throws IOException {
        try (VideoLease lease = take(dir)) {
            String[] record = lease.read();
            long held = Long.parseLong(record[0]);
            switch (action) {
                case "acquire":
                    if (generation <= 0L || generation < held
                            || generation == held && !record[1].equals(token(runToken))) {
                        throw new IOException("video lease generation " + generation + " refused (held " + held + ")");
                    }
                    lease.write(generation, runToken, identity);
                    break;
                case "release":
                    if (generation != held || !record[1].equals(token(runToken))) {
                        throw new IOException("video lease release does not match the run holding generation " + held);
                    }
                    lease.write(generation, RELEASED, identity);
                    break;
                default:
                    throw new IllegalArgumentException("unknown lease action: " + action);
            }
        }
    }

    @Override
    public void close() {
        try {
            lock.release();
        } catch (IOException ignored) {
            // The channel closes below either way.
        }
        try {
            file.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private static VideoLease take(String dir) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File(dir, LEASE_FILE), "rw");
        FileLock lock = null;
        try {
            lock = file.getChannel().tryLock();
        } catch (OverlappingFileLockException held) {
            // Held by another capture in this process.
        }
        if (lock == null) {
            file.close();
            throw new IOException("video lease is held by another capture");
        }
        return new VideoLease(file, lock);
    }

    /** {generation, token, holder}; generation 0 and token "-" when nothing was recorded. */
    private String[] read() throws IOException {
        byte[] raw = new byte[(int) Math.min(4096, file.length())];
        file.seek(0);
        file.readFully(raw);
        String[] lines = new String(raw, StandardCharsets.UTF_8).split("\n", -1);
        if (lines.length < 3 || !lines[0].matches("\\d{1,18}")) return new String[]{"0", "-", ""};
        return lines;
    }

    private void write(long generation, String runToken, String identity) throws IOException {
        byte[] raw = (generation + "\n" + token(runToken) + "\n" + identity + "\n")
                .getBytes(StandardCharsets.UTF_8);
        file.setLength(0);
        file.seek(0);
        file.write(raw);
        file.getFD().sync();
    }

    private static String token(String runToken) {
        return runToken == null || runToken.isEmpty() ? "-" : runToken;
    }
}
