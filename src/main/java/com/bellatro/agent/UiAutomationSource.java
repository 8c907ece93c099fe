package com.bellatro.agent;

import android.app.UiAutomation;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Owns this process's {@link UiAutomation}: constructed reflectively
 * via {@code android.app.UiAutomation(Looper, IUiAutomationConnection)} on a
 * dedicated {@link HandlerThread}, then {@code connect(FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES)}
 * with a fallback to {@code connect()} where {@code UiAutomation} lacks
 * the int-flag overload.
 *
 * <p>{@link #disconnect()} reflectively calls {@code disconnect()} on the
 * instance and then quits the owner thread. The {@link #current} Bridge is a
 * thin facade over the connected {@link UiAutomation}: it delegates
 * {@code getRootInActiveWindow}/{@code getWindows} and the cache clear.
 *
 * <p>Hidden API reached: {@code android.app.UiAutomation} ctor /
 * {@code connect(int)} / {@code connect()} / {@code disconnect()},
 * {@code android.app.UiAutomationConnection} ctor, and
 * {@code android.view.accessibility.AccessibilityInteractionClient}
 * cache clear (API &lt; 34); API 34+ uses the public {@code clearCache()}.
 */
final class UiAutomationSource implements TreeSource {

    private HandlerThread uiThread;
    private UiAutomation ui;
    private Bridge bridge;

    /**
     * Connects at most once while ui is set: a later call returns at once. Synchronized, so two
     * concurrent callers can't each build a UiAutomation and its thread.
     */
    @Override public synchronized void ensureConnected() throws Exception {
        if (ui != null) return;
        HandlerThread t = null;
        try {
            t = new HandlerThread("uisrv-ui-auto");
            // The thread must be started before getLooper(); an unstarted HandlerThread has no
            // looper to hand to the UiAutomation.
            t.start();
            Class<?> automationCls = Class.forName("android.app.UiAutomation");
            Class<?> looperCls = Class.forName("android.os.Looper");
            Class<?> connIfaceCls = Class.forName("android.app.IUiAutomationConnection");
            Constructor<?> ctor =
                    automationCls.getDeclaredConstructor(looperCls, connIfaceCls);
            ctor.setAccessible(true);
            Object connection = Class.forName("android.app.UiAutomationConnection")
                    .getDeclaredConstructor().newInstance();
            UiAutomation a = (UiAutomation) ctor.newInstance(t.getLooper(), connection);
            String mode;
            try {
                Method connectInt = automationCls.getDeclaredMethod(
                        "connect", int.class);
                connectInt.setAccessible(true);
                // FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES keeps other enabled accessibility
                // services running while this connection is up.
                connectInt.invoke(a, UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES);
                mode = "dont_suppress_a11y";
            } catch (NoSuchMethodException e) {
                // Only a missing connect(int) reaches this fallback. If connect(int) exists but
                // throws, the error goes to the outer catch and connect() is not tried.
                Method connect = automationCls.getDeclaredMethod("connect");
                connect.setAccessible(true);
                connect.invoke(a);
                mode = "default (connect(int) absent)";
            }
            // Fields are assigned only after connect succeeded. A failure leaves ui null, so the
            // next call starts over with a fresh thread.
            this.uiThread = t;
            this.ui = a;
            this.bridge = new Bridge(a);
            this.connectedAt = SystemClock.uptimeMillis();
            log("UiAutomation connected mode=" + mode);
        } catch (Throwable th) {
            // Nothing else holds `t`. Quit it so a failed connect can't leak a
            // live owner HandlerThread (disconnect() only knows this.uiThread).
            if (t != null) { try { t.quitSafely(); } catch (Throwable ig) { /* */ } }
            throw th;
        }
    }

    /**
     * Reflectively disconnect {@link #ui}, then quit the owner
     * {@link HandlerThread}. Best-effort: a failed disconnect must not block
     * the quit, so errors are swallowed and the thread is quit regardless.
     */
    @Override public synchronized void disconnect() {
        if (ui != null) {
            try {
                Method disconnect = ui.getClass().getDeclaredMethod("disconnect");
                disconnect.setAccessible(true);
                disconnect.invoke(ui);
            } catch (Throwable t) {
                /* best-effort; still quit the thread */
            }
        }
        // Runs whether or not the disconnect above succeeded.
        if (uiThread != null) { try { uiThread.quitSafely(); } catch (Throwable ig) { /* */ } }
        // Clearing ui lets a later ensureConnected() build a new connection instead of returning
        // early.
        uiThread = null;
        ui = null;
        bridge = null;
    }

    /** The connected UiAutomation; null before {@link #ensureConnected()}
     *  and after {@link #disconnect()}. */
    synchronized UiAutomation automationOrNull() {
        return ui;
    }

    /**
     * Not synchronized and returns null before connect and after disconnect, so callers must
     * handle null.
     */
    @Override public TreeSource.Bridge current() {
        return bridge;
    }

    /**
     * Facade over the connected {@link UiAutomation} — delegates
     * {@code getRootInActiveWindow}/{@code getWindows} to that instance.
     */
    private final class Bridge implements TreeSource.Bridge {
        private final UiAutomation automation;

        Bridge(UiAutomation automation) {
            this.automation = automation;
        }

        @Override public AccessibilityNodeInfo getRootInActiveWindow() {
            return automation.getRootInActiveWindow();
        }

        @Override public List<AccessibilityWindowInfo> getWindows() {
            return automation.getWindows();
        }

        @Override public void clearCache() {
            UiAutomationSource.this.clearCache(automation);
        }
    }

    private long connectedAt; // uptime of the last successful connect

    // --- a11y-cache clearing --------------------------------------------
    // Used by Bridge.clearCache(). Sources, newest first:
    //   * UiAutomation instance method clearCache() — API 34+.
    //   * AccessibilityInteractionClient singleton clearCache() when present,
    //     else the per-connection overload keyed by the reflected
    //     mConnectionId.
    private boolean cacheClearUnavailableLogged;
    private String cacheClearPathLogged;

    private void clearCache(UiAutomation a) {
        // API 34+ offers a public clearCache(), so no reflection is needed there.
        if (Build.VERSION.SDK_INT >= 34) {
            a.clearCache();
            logCacheClearPath("UiAutomation.clearCache()");
            return;
        }
        try {
            Class<?> clientCls =
                    Class.forName("android.view.accessibility.AccessibilityInteractionClient");
            // getInstance is static, hence the null receiver.
            Object client = clientCls.getMethod("getInstance").invoke(null);
            Method singleton = null;
            try {
                singleton = clientCls.getMethod("clearCache");
            } catch (NoSuchMethodException ignored) {
                // absent on some releases; fall through to the
                // per-connection overload below
            }
            if (singleton != null) {
                singleton.invoke(client);
                logCacheClearPath("AccessibilityInteractionClient.clearCache()");
            } else {
                // per-connection overload, resolved by the reflected
                // mConnectionId field
                Field cid = UiAutomation.class.getDeclaredField("mConnectionId");
                cid.setAccessible(true);
                int connectionId = cid.getInt(a);
                clientCls.getMethod("clearCache", int.class).invoke(client, connectionId);
                logCacheClearPath("AccessibilityInteractionClient.clearCache(connectionId)");
            }
        } catch (Throwable t) {
            // Latched for the life of this source: only the first failure is logged, even across
            // reconnects.
            if (!cacheClearUnavailableLogged) {
                cacheClearUnavailableLogged = true;
                log("accessibility cache clear unavailable (" + t
                        + ") — captures may read cached nodes");
            }
            // best-effort: a failed cache clear is logged once and swallowed.
        }
    }

    private void logCacheClearPath(String path) {
        // Logs only when the path differs from the last one logged. Steady clears stay quiet, and
        // a change of path shows once.
        if (!path.equals(cacheClearPathLogged)) {
            cacheClearPathLogged = path;
            log("accessibility cache clear via " + path);
        }
    }

    private static void log(String s) { System.err.println("[dex-agent] " + s); }
}
