// Stand-in for the device state every process starts with: the shell user (uid 2000), this JVM's
// pid, and the one AVC encoder the device lists.
package com.bellatro.stub;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowProcess;

public final class Device {
    static final String ENCODER = "c2.stub.avc.encoder";

    private Device() {
    }

    static void boot() {
        ShadowProcess.setUid(2000);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        addEncoder();
    }

    /** Lists the stand-in AVC encoder. */
    public static void addEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** Where the stand-ins keep what outlives one process; shared by the processes of this machine. */
    static java.io.File root(String part) {
        java.io.File dir = new java.io.File(System.getProperty("java.io.tmpdir") + "/bellatro-device", part);
        dir.mkdirs();
        return dir;
    }
}
