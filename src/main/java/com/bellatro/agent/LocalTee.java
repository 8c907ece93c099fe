package com.bellatro.agent;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local copy of the record stream (12-byte header, then payload, as the file sink writes it) on
 * the abstract socket {@code bellatro.dex.video.<deviceId>}. A new consumer gets the current
 * format and codec config, raises a sync request, and receives media from the next key frame.
 * A slow or broken consumer is dropped; the capture never waits on one.
 */
final class LocalTee {
    static final String SOCKET_PREFIX = "bellatro.dex.video.";
    /** Records a consumer may fall behind before it is dropped. */
    private static final int QUEUE_RECORDS = 256;

    private final String name;
    private final List<Consumer> consumers = new CopyOnWriteArrayList<>();
    private final AtomicBoolean syncRequested = new AtomicBoolean();
    private volatile byte[] formatRecord;
    private volatile byte[] configRecord;
    private volatile LocalServerSocket server;
    private volatile boolean closed;

    LocalTee(String deviceId, byte[] formatRecord) {
        this.name = SOCKET_PREFIX + deviceId;
        this.formatRecord = formatRecord;
    }

    void start() throws IOException {
        server = new LocalServerSocket(name);
        Thread acceptor = new Thread(this::acceptLoop, "bellatro-video-tee");
        acceptor.setDaemon(true);
        acceptor.start();
        log("local tee on " + name);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                LocalSocket socket = server.accept();
                Consumer consumer = new Consumer(socket);
                // Format and config go first, so the consumer can decode from the next key frame.
                consumer.queue.offer(formatRecord);
                byte[] config = configRecord;
                if (config != null) consumer.queue.offer(config);
                consumers.add(consumer);
                syncRequested.set(true);
                consumer.start();
            } catch (IOException e) {
                if (!closed) log("tee accept failed: " + e);
                return;
            }
        }
    }

    /** One record from the capture: header flags in the first byte (0x80 config, 0x40 key, 0x20 control). */
    void offer(byte[] header, byte[] payload) {
        byte[] record = new byte[header.length + payload.length];
        System.arraycopy(header, 0, record, 0, header.length);
        System.arraycopy(payload, 0, record, header.length, payload.length);
        boolean config = (header[0] & 0x80) != 0;
        boolean key = (header[0] & 0x40) != 0;
        boolean control = (header[0] & 0x20) != 0;
        if (control) formatRecord = record;
        if (config) configRecord = record;
        for (Consumer consumer : consumers) {
            if (!control && !config) {
                if (!consumer.live && !key) continue;
                consumer.live = true;
            }
            if (!consumer.queue.offer(record)) drop(consumer, "fell behind");
        }
    }

    /** True once after a consumer joined: the encoder should emit a key frame. */
    boolean takeSyncRequest() {
        return syncRequested.getAndSet(false);
    }

    void close() {
        closed = true;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        for (Consumer consumer : consumers) drop(consumer, "tee closed");
    }

    private void drop(Consumer consumer, String why) {
        if (consumers.remove(consumer)) log("tee consumer dropped: " + why);
        consumer.thread.interrupt();
        try {
            consumer.socket.close();
        } catch (IOException ignored) {
            // Already gone.
        }
    }

    private final class Consumer {
        final LocalSocket socket;
        final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUE_RECORDS);
        final Thread thread = new Thread(this::writeLoop, "bellatro-video-tee-out");
        /** Media flows once a key frame has gone out. */
        volatile boolean live;

        Consumer(LocalSocket socket) {
            this.socket = socket;
            thread.setDaemon(true);
        }

        void start() {
            thread.start();
        }

        private void writeLoop() {
            try {
                OutputStream out = socket.getOutputStream();
                while (true) {
                    out.write(queue.take());
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                drop(this, String.valueOf(e));
            }
        }
    }

    private static void log(String message) {
        System.err.println("[video-server] " + message);
    }
}
