package scratch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    static void t(String what, java.util.concurrent.Callable<Object> c) {
        try { System.out.println("PROBE " + what + " -> " + c.call()); }
        catch (Throwable e) { System.out.println("PROBE " + what + " FAIL " + e); }
    }
    @Test public void probe() throws Exception {
        t("localserver", () -> new android.net.LocalServerSocket("x.y"));
        t("os.open", () -> android.system.Os.open("/tmp/probe.txt", android.system.OsConstants.O_WRONLY|android.system.OsConstants.O_CREAT, 0600));
        t("os.chmod", () -> { android.system.Os.chmod("/tmp/probe.txt", 0600); return "ok"; });
        t("os.fsync", () -> { java.io.FileDescriptor fd = android.system.Os.open("/tmp", android.system.OsConstants.O_RDONLY, 0); android.system.Os.fsync(fd); android.system.Os.close(fd); return "ok"; });
        t("uid", () -> android.os.Process.myUid() + " pid " + android.os.Process.myPid());
        t("sysctx", () -> { Class<?> at = Class.forName("android.app.ActivityThread"); Object th = at.getMethod("currentActivityThread").invoke(null); return th + " ctx=" + at.getMethod("getSystemContext").invoke(th); });
        t("codecs", () -> new android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS).getCodecInfos().length);
        t("dinfo", () -> { Class<?> g = Class.forName("android.hardware.display.DisplayManagerGlobal"); Object gi = g.getMethod("getInstance").invoke(null); Object i = g.getMethod("getDisplayInfo", int.class).invoke(gi, 0); return i.getClass().getField("logicalWidth").getInt(i) + "x" + i.getClass().getField("logicalHeight").getInt(i); });
        t("uia", () -> { Class<?> a = Class.forName("android.app.UiAutomation"); Class<?> ci = Class.forName("android.app.IUiAutomationConnection"); java.lang.reflect.Constructor<?> k = a.getDeclaredConstructor(android.os.Looper.class, ci); k.setAccessible(true); Object conn = Class.forName("android.app.UiAutomationConnection").getDeclaredConstructor().newInstance(); android.os.HandlerThread h = new android.os.HandlerThread("x"); h.start(); Object u = k.newInstance(h.getLooper(), conn); java.lang.reflect.Method m = a.getDeclaredMethod("connect", int.class); m.setAccessible(true); m.invoke(u, 1); return u; });
        t("vd", () -> android.hardware.display.DisplayManager.createVirtualDisplay("x", 100, 100, 0, null));
        t("sysprop", () -> { java.lang.reflect.Method g = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class); return g.invoke(null, "debug.bellatro.ui_flags", "0"); });
        t("encoder", () -> android.media.MediaCodec.createEncoderByType("video/avc"));
    }
}
