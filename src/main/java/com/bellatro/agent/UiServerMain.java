package com.bellatro.agent;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * app_process entry point of the UI-tree child: {@code UiServerMain <socketName>}. Serves
 * UiChild's length-framed JSON requests on the abstract local socket of that name, one link at
 * a time.
 */
public final class UiServerMain {
    private final UiCapture ui;
    private final UiEvents events;

    UiServerMain(UiCapture ui, UiEvents events) {
        this.ui = ui;
        this.events = events;
    }

    public static void main(String[] args) {
        UiChild.redirectChildLog();
        if (args.length < 1) {
            log("usage: UiServerMain <socketName>");
            System.exit(2);
        }
        try {
            start().serve(new LocalServerSocket(args[0]));
        } catch (IOException e) {
            log("ui server cannot serve " + args[0] + ": " + e);
            System.exit(1);
        }
    }

    /** Connects the capture, wires the event listener into it and starts the listener. */
    static UiServerMain start() {
        Set<String> blocklist = parseBlocklist(System.getenv("DEX_GUARD_BLOCKLIST"));
        UiCapture ui = new UiCapture(new UiAutomationSource());
        UiEvents events = new UiEvents(ui, !blocklist.isEmpty());
        ui.setWindowEventGate(events::takeWindowEvent);
        ui.setBeforeWindowsRead(events::syncInteractiveWindows);
        try {
            // Connected up front, so the event listener is attached before the first arm.
            ui.ensureConnected();
        } catch (Throwable t) {
            log("UiAutomation connect failed at start (" + t + "); retried on the first request");
        }
        events.start();
        return new UiServerMain(ui, events);
    }

    /** Accepts links one after another; a broken link ends only itself. */
    void serve(LocalServerSocket server) throws IOException {
        log("ui server listening on " + server.getLocalSocketAddress().getName()
                + " pid " + android.os.Process.myPid());
        while (true) {
            try (LocalSocket link = server.accept()) {
                InputStream in = link.getInputStream();
                OutputStream out = link.getOutputStream();
                while (true) {
                    JSONObject req = UiLink.readFrame(in);
                    if ("shutdown".equals(req.optString("op"))) {
                        log("shutdown requested");
                        System.exit(0);
                    }
                    UiLink.writeFrame(out, answer(req));
                }
            } catch (IOException e) {
                log("ui link ended: " + e.getMessage());
            }
        }
    }

    /** One op's reply; a failing op answers ok:false and the link stays. */
    JSONObject answer(JSONObject req) {
        JSONObject resp = new JSONObject();
        try {
            switch (req.optString("op")) {
                case "ping":
                    return resp.put("ok", true).put("pid", android.os.Process.myPid());
                case "capture": {
                    UiCapture.Opts opts = UiCapture.Opts.fromJson(req.optJSONObject("opts"));
                    opts.gestureAtMs = req.optLong("gesture_at_ms", 0L);
                    return resp.put("ok", true).put("capture", ui.capture(opts));
                }
                case "focused_text": {
                    String text = ui.focusedFieldText();
                    return resp.put("ok", true).put("text", text == null ? JSONObject.NULL : text);
                }
                case "focused_field": {
                    int[] b = ui.focusedFieldBounds();
                    resp.put("ok", true);
                    if (b != null) resp.put("bounds", new JSONArray().put(b[0]).put(b[1]).put(b[2]).put(b[3]));
                    return resp;
                }
                case "settle_arm":
                    return resp.put("ok", events.arm());
                case "settle": {
                    long t0 = SystemClock.uptimeMillis();
                    Boolean settled = events.awaitSettle(
                            req.optLong("quiet_ms", UiEvents.QUIET_MS),
                            req.optLong("max_ms", UiEvents.MAX_MS), req.optString("verb", ""));
                    return resp.put("ok", true).put("settled", Boolean.TRUE.equals(settled))
                            .put("child_ms", SystemClock.uptimeMillis() - t0);
                }
                default:
                    return resp.put("ok", false).put("error", "unknown op: " + req.optString("op"));
            }
        } catch (Throwable t) {
            try {
                return new JSONObject().put("ok", false).put("error", String.valueOf(t));
            } catch (Exception impossible) {
                return new JSONObject();
            }
        }
    }

    /** Package names in DEX_GUARD_BLOCKLIST, split on commas and white space; none for null. */
    static Set<String> parseBlocklist(String value) {
        if (value == null || value.trim().isEmpty()) return Collections.emptySet();
        Set<String> names = new LinkedHashSet<>();
        for (String part : value.split("[,\\s]+")) {
            if (!part.isEmpty()) names.add(part);
        }
        return names;
    }

    private static void log(String s) {
        System.err.println("[dex-ui] " + s);
    }
}
