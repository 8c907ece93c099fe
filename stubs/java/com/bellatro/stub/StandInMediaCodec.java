// Stand-in for the device's AVC encoder behind a surface: after configure and start it produces a
// codec-config buffer, then frames at the configured rate (a key frame each second or when asked),
// and ends the stream after signalEndOfInputStream. The frame bytes are the stand-in's own.
package com.bellatro.stub;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaCodec.class)
public class StandInMediaCodec {
    private static final int SLOTS = 4;

    private final ByteBuffer[] slots = new ByteBuffer[SLOTS];
    private final boolean[] busy = new boolean[SLOTS];
    private float fps = 30f;
    private int frameBytes = 1024;
    private boolean started;
    private boolean configSent;
    private volatile boolean endOfInput;
    private boolean endSent;
    private volatile boolean syncRequested;
    private long startNs;
    private long frames;

    @Implementation
    protected String getName() {
        return Device.ENCODER;
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(Device.ENCODER)) return info;
        }
        throw new IllegalStateException("no codec info");
    }

    /**
     * Checks no mime type or size and ignores surface, crypto and flags, unlike Android, which
     * rejects a format it cannot encode.
     */
    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        if (format.containsKey(MediaFormat.KEY_MAX_FPS_TO_ENCODER)) {
            fps = Math.min(fps, format.getFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER));
        }
        fps = Math.max(1f, fps);
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            frameBytes = (int) Math.max(64, Math.min(64_000, format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / fps));
        }
    }

    /**
     * The surface is never read: frames come from the clock in dequeueOutputBuffer whatever is
     * drawn, unlike Android, where output follows what is rendered to it.
     */
    @Implementation
    protected Surface createInputSurface() {
        return new Surface();
    }

    @Implementation
    protected void start() {
        started = true;
        startNs = System.nanoTime();
    }

    @Implementation
    protected void setParameters(Bundle params) {
        if (params != null && params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        endOfInput = true;
    }

    /**
     * Never returns INFO_OUTPUT_FORMAT_CHANGED, unlike Android, which reports the output format
     * before the first output buffer.
     */
    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!started) throw new IllegalStateException("not started");
        int slot = freeSlot();
        if (slot < 0) return MediaCodec.INFO_TRY_AGAIN_LATER;
        long frameNs = (long) (1_000_000_000L / fps);
        if (!configSent) {
            configSent = true;
            return fill(slot, info, new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce},
                    0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        long dueNs = startNs + frames * frameNs;
        long waitNs = dueNs - System.nanoTime();
        if (endOfInput && !endSent) {
            endSent = true;
            return fill(slot, info, new byte[0], frames * frameNs / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        if (endSent) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (waitNs > 0) {
            long sleepNs = Math.min(waitNs, Math.max(0, timeoutUs) * 1000L);
            try {
                Thread.sleep(sleepNs / 1_000_000L, (int) (sleepNs % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (sleepNs < waitNs) return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        boolean key = syncRequested || frames % Math.max(1, Math.round(fps)) == 0;
        syncRequested = false;
        byte[] frame = new byte[frameBytes];
        frame[3] = 1;
        frame[4] = (byte) (key ? 0x65 : 0x41);
        for (int i = 5; i < frame.length; i++) frame[i] = (byte) (frames + i);
        long ptsUs = frames * frameNs / 1000;
        frames++;
        return fill(slot, info, frame, ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return slots[index];
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        busy[index] = false;
    }

    @Implementation
    protected void stop() {
        started = false;
    }

    @Implementation
    protected void release() {
        started = false;
    }

    private int freeSlot() {
        for (int i = 0; i < SLOTS; i++) if (!busy[i]) return i;
        return -1;
    }

    private int fill(int slot, MediaCodec.BufferInfo info, byte[] data, long ptsUs, int flags) {
        busy[slot] = true;
        slots[slot] = ByteBuffer.wrap(data);
        info.set(0, data.length, ptsUs, flags);
        return slot;
    }
}
