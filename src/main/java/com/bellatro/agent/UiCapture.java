/*
 * Turns the active window's accessibility tree into a JSON snapshot with the screen size and a
 * flat "nodes" array. It also includes same-package application windows layered above the focused
 * window, and the chosen IME windows. UiCapture owns one TreeSource connection and runs one
 * capture at a time on captureLock, recording per-phase timings in a Phase that is logged when
 * each capture ends. A capture polls for the active root and may read the window list, capped at
 * 800 ms, to find overlay and IME windows. A Walker then emits the main tree, the overlay trees
 * and the IME nodes in that order, and ItemCounts annotations are attached last. Smaller helpers
 * report window geometry, whether the active tree is readable, and the focused input field's text
 * and bounds.
 */
package com.bellatro.agent;

import android.app.UiAutomation;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two monitors are used: the connection methods and focused-field reads synchronize on this
 * instance, while capture serializes on captureLock, so a focused-field read can run while a
 * capture waits or walks.
 */
final class UiCapture {
    private final Object captureLock = new Object();
    private final TreeSource source;
    /**
     * Counts only captures under 500 ms; the slow check short-circuits before the increment, and
     * every 50th fast capture is logged.
     */
    private int captures;

    UiCapture() {
        this(new UiAutomationSource());
    }

    /**
     * Any TreeSource can be supplied, so the capture logic can run against a source other than
     * UiAutomation.
     */
    UiCapture(TreeSource source) {
        this.source = source;
    }

    /**
     * Holding this instance's monitor means connect and disconnect never overlap each other or the
     * focused-field reads.
     */
    synchronized void ensureConnected() throws Exception {
        source.ensureConnected();
    }

    synchronized void disconnect() { source.disconnect(); }

    /** The live UiAutomation, or null when the source is not UiAutomation-based. */
    synchronized UiAutomation automationOrNull() {
        return source instanceof UiAutomationSource
                ? ((UiAutomationSource) source).automationOrNull() : null;
    }

    /** Walks the active window and returns a JSON snapshot. */
    JSONObject capture(Opts opts) throws Exception {
        // The start time is taken before the lock, so lock_ms measures the wait behind other
        // captures and total_ms includes it.
        long total0 = SystemClock.uptimeMillis();
        // One capture at a time; concurrent callers queue on captureLock.
        Phase phase = new Phase();
        synchronized (captureLock) {
            phase.lockMs = SystemClock.uptimeMillis() - total0;
            try {
                // The finally logs timings even when the capture throws; a capture that never
                // finds a root logs tree_ms of about 5000.
                return captureLocked(opts, phase);
            } finally {
                log("capture total_ms=" + (SystemClock.uptimeMillis() - total0)
                        + " lock_ms=" + phase.lockMs + " tree_ms=" + phase.treeMs
                        + " windows_ms=" + phase.windowsMs + " overlay_ms=" + phase.overlayMs
                        + " overlays=" + phase.overlays + " windows=" + phase.mode
                        + " win_n=" + phase.windowCount + " types=" + phase.windowTypes);
            }
        }
    }

    /** Hook run just before each capture's getWindows() read. */
    private volatile Runnable beforeWindowsRead;

    /**
     * The hook runs on the capture thread inside captureLock, right before the windows read;
     * overlayRoots reads it once into a local, so a concurrent setter cannot swap it mid-call.
     */
    void setBeforeWindowsRead(Runnable beforeWindowsRead) { this.beforeWindowsRead = beforeWindowsRead; }

    /** Whether the last capture that read windows found overlay or IME windows. */
    private boolean lastHadOverlays;

    /** With debug flag 8 set, a gate reporting false skips the windows read unless the last
     *  capture had overlays. */
    private volatile BooleanSupplier windowEventGate;

    /**
     * Only consulted while debug flag 8 is set; a null gate never skips the read.
     */
    void setWindowEventGate(BooleanSupplier gate) { windowEventGate = gate; }

    /**
     * Runs with captureLock held: it reconnects if needed, waits for a root, collects overlay and
     * IME windows, walks everything, then attaches item counts, recycling each root it obtains.
     */
    private JSONObject captureLocked(Opts opts, Phase phase) throws Exception {
        ensureConnected();
        long tree0 = SystemClock.uptimeMillis();
        AccessibilityNodeInfo root = null;
        try {
            // Poll up to 5s for an interactive root, reconnecting when the read throws.
            long deadline = tree0 + 5000L;
            // The deadline is 5 s past tree0, so at least one attempt runs; a null root sleeps 50
            // ms and retries, allowing at most about 100 attempts.
            while (SystemClock.uptimeMillis() < deadline) {
                try {
                    TreeSource.Bridge bridge = source.current();
                    bridge.clearCache();
                    root = bridge.getRootInActiveWindow();
                } catch (Throwable t) {
                    // A throwing read is treated as a broken connection: the source is torn down
                    // and rebuilt, and an exception from that reconnect ends the capture.
                    log("getRootInActiveWindow threw: " + t + " \u2014 reconnecting");
                    disconnect();
                    ensureConnected();
                }
                if (root != null) break;
                SystemClock.sleep(50L);
            }
        } finally {
            // In a finally so tree_ms is recorded even when a reconnect throws out of the loop.
            phase.treeMs = SystemClock.uptimeMillis() - tree0;
        }
        if (root == null) {
            // Reached only when the 5 s poll expires without a root; capture still logs its timing
            // line.
            throw new IllegalStateException("null root (no interactive window)");
        }
        long overlay0 = SystemClock.uptimeMillis();
        List<ImeWindow> imes = new ArrayList<>();
        // Overlays are collected while root is still unrecycled, because overlayRoots reads the
        // root's window id and package name.
        List<AccessibilityNodeInfo> overlays = overlayRoots(root, phase, opts.imeWindow, imes);
        long overlayScanMs = SystemClock.uptimeMillis() - overlay0;
        phase.overlays = overlays.size();
        // Only updated when overlayRoots took none of its skip or off paths, so a skipped read
        // keeps the previous answer for the flag-8 gate; a read that blocked or returned nothing
        // sets it false.
        if ("on".equals(phase.mode)) {
            lastHadOverlays = !overlays.isEmpty() || !imes.isEmpty();
        }
        Walker walker = new Walker(opts);
        try {
            // The main tree is walked first, so its nodes get the lowest stable ids and set the
            // screen size that overlay and IME visibility is clipped against.
            walker.walk(root);
        } finally {
            // Recycled in finally so a throwing walk does not leak the root.
            try { root.recycle(); } catch (Throwable ignored) {}
        }
        long walk0 = SystemClock.uptimeMillis();
        // Overlay roots share the walker's visited set and id counter, so a node whose hash was
        // already seen is skipped and ids keep increasing.
        for (AccessibilityNodeInfo overlay : overlays) {
            try {
                walker.visitRoot(overlay);
            } finally {
                try { overlay.recycle(); } catch (Throwable ignored) {}
            }
        }
        // IME nodes come last, have no children and use the bounds captured from the window list.
        for (ImeWindow iw : imes) {
            walker.emitIme(iw);
        }
        // overlay_ms is the overlay work outside getWindows: the scan time minus windows_ms (an
        // unread -1 counts as 0), plus the overlay and IME walk. Example: a 120 ms scan with
        // windows_ms 100 and a 15 ms walk gives 20 + 15 = 35.
        phase.overlayMs = Math.max(0L, overlayScanMs - Math.max(0L, phase.windowsMs))
                + (SystemClock.uptimeMillis() - walk0);
        JSONObject out = new JSONObject();
        JSONObject screen = new JSONObject();
        screen.put("width", walker.screenWidth);
        screen.put("height", walker.screenHeight);
        out.put("screen_dimensions", screen);
        // nodesJson and windowIds are parallel, one window id per emitted node, so ItemCounts can
        // match node i to its window.
        attachItemCounts(walker.nodesJson(), walker.windowIds(), opts.gestureAtMs);
        out.put("nodes", walker.nodesJson());
        long took = SystemClock.uptimeMillis() - tree0;
        // Slow captures (500 ms or more) always log; otherwise only every 50th fast capture logs,
        // such as the 50th and the 100th.
        if (took >= 500L || ++captures % 50 == 0) {
            log("capture took " + took + "ms");
        }
        return out;
    }

    /** Id, type and size of each window, read within the budget; null when windows cannot be read. */
    List<SettleConfirmPolicy.Win> windowSnapshot(long budgetMs) {
        // A read that blocked earlier, a missing bridge or a non-positive budget each return null
        // without calling getWindows.
        if (windowsUnavailable || source.current() == null || budgetMs <= 0) return null;
        List<AccessibilityWindowInfo> windows =
                fetchWindows(Math.min(budgetMs, WINDOWS_TIMEOUT_MS), new boolean[1]);
        if (windows == null) return null;
        List<SettleConfirmPolicy.Win> out = new ArrayList<>();
        Rect rect = new Rect();
        // A window whose id, type or bounds read throws is left out but still recycled, so the
        // result can be shorter than the window list.
        for (AccessibilityWindowInfo w : windows) {
            try {
                w.getBoundsInScreen(rect);
                out.add(new SettleConfirmPolicy.Win(w.getId(), w.getType(),
                        rect.width(), rect.height()));
            } catch (Throwable ignored) {
            } finally {
                try { w.recycle(); } catch (Throwable ignored) {}
            }
        }
        return out;
    }

    /** True when the active window's root can be read and has children; any failure reads as false. */
    boolean activeTreeReadable() {
        TreeSource.Bridge a = source.current();
        if (a == null) return false;
        AccessibilityNodeInfo root = null;
        try {
            root = a.getRootInActiveWindow();
            // A root with zero children reports false, the same as an unreadable one.
            return root != null && root.getChildCount() > 0;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (root != null) {
                try { root.recycle(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Packages whose windows are never scanned for overlays; DEX_GUARD_BLOCKLIST extends it. */
    private static final Set<String> OVERLAY_DENY = new HashSet<>();
    static {
        // Filled once at class load, so the environment variable is read only then; entries come
        // from UiServerMain.parseBlocklist.
        OVERLAY_DENY.add("com.cloud.rtcgesture");
        OVERLAY_DENY.add("com.android.expansiontools");
        OVERLAY_DENY.addAll(UiServerMain.parseBlocklist(
                System.getenv("DEX_GUARD_BLOCKLIST")));
    }

    /** Cap on a single getWindows() read. */
    private static final long WINDOWS_TIMEOUT_MS = 800;
    /**
     * One BoundedRead serves every getWindows() call made by this instance.
     */
    private final BoundedRead windowsRead = new BoundedRead();
    /** Set once a getWindows() read blocks past the cap; popup windows are not read afterwards. */
    private volatile boolean windowsUnavailable;

    /** Bounded getWindows() read; returns the window list or null, and sets ran[0] when the read
     *  is still blocked after the timeout. */
    private List<AccessibilityWindowInfo> fetchWindows(long timeoutMs, boolean[] ran) {
        TreeSource.Bridge a = source.current();
        if (a == null) return null;
        List<AccessibilityWindowInfo> wins =
                windowsRead.shared(Math.max(1, timeoutMs), a::getWindows);
        // ran[0] is set only when no list came back and windowsRead still reports busy, which
        // separates a blocked read from one that returned null.
        if (wins == null && windowsRead.busy()) ran[0] = true;
        return wins;
    }

    /** Collects the IME windows chosen by ImeWindows.select, with their bounds and root class name. */
    private static void imeWindows(List<AccessibilityWindowInfo> wins,
                                   List<ImeWindow> into) {
        // Any throw outside the per-window reads stops collection; IME windows already added stay
        // in into.
        try {
            int n = wins.size();
            // types and bounds are parallel to wins; bounds stays null except for input-method
            // windows, and a window whose reads throw gets type -1.
            int[] types = new int[n];
            int[][] bounds = new int[n][];
            for (int i = 0; i < n; i++) {
                try {
                    AccessibilityWindowInfo w = wins.get(i);
                    types[i] = w.getType();
                    if (types[i] == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                        Rect r = new Rect();
                        w.getBoundsInScreen(r);
                        bounds[i] = new int[]{r.left, r.top, r.right, r.bottom};
                    }
                } catch (Throwable ignored) { types[i] = -1; }
            }
            // Indexes returned by ImeWindows.select refer to wins; each picked window's root is
            // read only for its class name and is recycled at once.
            for (int idx : ImeWindows.select(types, bounds, true)) {
                AccessibilityWindowInfo w = wins.get(idx);
                String cls = null;
                AccessibilityNodeInfo r = null;
                try {
                    r = w.getRoot();
                    if (r != null) {
                        CharSequence className = r.getClassName();
                        if (className != null) cls = className.toString();
                    }
                } catch (Throwable ignored) {
                } finally {
                    try { if (r != null) r.recycle(); } catch (Throwable ignored) {}
                }
                // Bounds come from the first pass, not from a second read of the window.
                int[] b = bounds[idx];
                into.add(new ImeWindow(w.getId(),
                        new Rect(b[0], b[1], b[2], b[3]), cls));
            }
        } catch (Throwable ignored) {
            // Caller still recycles the window list it owns.
        }
    }

    /** Roots of TYPE_APPLICATION windows of the foreground package layered above the focused
     *  window, plus IME windows into imeSink when imeOn. */
    private List<AccessibilityNodeInfo> overlayRoots(
            AccessibilityNodeInfo fgRoot, Phase phase,
            boolean imeOn, List<ImeWindow> imeSink) {
        List<AccessibilityNodeInfo> roots = new ArrayList<>();
        // Once a windows read has blocked, every later capture on this instance reports mode off
        // and reads no windows.
        if (windowsUnavailable) { phase.mode = "off"; return roots; }
        int flags = DebugFlags.current();
        // Flag 1: overlay windows are never read.
        if ((flags & 1) != 0) { phase.mode = "skip_flag"; return roots; }
        // Flag 8: skip the read when the event gate reports nothing new and the last capture had no overlays.
        if ((flags & 8) != 0) {
            BooleanSupplier gate = windowEventGate;
            // A true gate or an overlay in the last capture forces the read, so an overlay that
            // was present is checked again.
            if (gate != null && !gate.getAsBoolean() && !lastHadOverlays) {
                phase.mode = "skip_event";
                return roots;
            }
        }
        Runnable seam = beforeWindowsRead;
        // The hook runs before w0 is taken, so its time is not counted in windows_ms.
        if (seam != null) seam.run();
        boolean[] ran = new boolean[1];
        long w0 = SystemClock.uptimeMillis();
        List<AccessibilityWindowInfo> wins = fetchWindows(WINDOWS_TIMEOUT_MS, ran);
        phase.windowsMs = SystemClock.uptimeMillis() - w0;
        // A blocked read turns window reads off for this instance's lifetime; this capture returns
        // no overlays or IMEs.
        if (ran[0]) {
            windowsUnavailable = true;
            log("getWindows() blocked > " + WINDOWS_TIMEOUT_MS + "ms — popup windows will not be read");
            return roots;
        }
        if (wins != null) {
            // Window count and the sorted distinct types only feed the timing log; types 3, 1 and
            // 1 become "1,3".
            phase.windowCount = wins.size();
            TreeSet<Integer> types = new TreeSet<>();
            for (AccessibilityWindowInfo w : wins) {
                try { types.add(w.getType()); } catch (Throwable ignored) {}
            }
            StringBuilder sb = new StringBuilder();
            for (int t : types) sb.append(sb.length() == 0 ? "" : ",").append(t);
            if (sb.length() > 0) phase.windowTypes = sb.toString();
        }
        // With a null or empty list there is no IME or overlay scan, and mode stays on.
        if (wins == null || wins.isEmpty()) return roots;
        try {
            // IME windows are collected before the package deny check, so a denied or package-less
            // foreground still gets its IME windows reported.
            if (imeOn) imeWindows(wins, imeSink);
            int fgWin = fgRoot.getWindowId();
            CharSequence fgPkgName = fgRoot.getPackageName();
            String fgPkg = fgPkgName == null ? null : fgPkgName.toString();
            // A foreground root without a package, or with a denied package, yields no overlays.
            if (fgPkg == null || OVERLAY_DENY.contains(fgPkg)) return roots;
            int fgLayer = Integer.MIN_VALUE;
            boolean fgLayerKnown = false;
            // The focused window's layer is found in the list by id; if it is absent, no window
            // can be judged above it and no overlays are returned.
            for (AccessibilityWindowInfo w : wins) {
                if (w.getId() == fgWin) { fgLayer = w.getLayer(); fgLayerKnown = true; }
            }
            if (!fgLayerKnown) return roots;
            // Iterates from the end of the list, so overlay roots are collected and later walked
            // in reverse list order.
            for (int i = wins.size() - 1; i >= 0; i--) {
                AccessibilityWindowInfo w = wins.get(i);
                if (w.getId() == fgWin) continue;    // that tree is walked from fgRoot itself
                if (w.getLayer() <= fgLayer) continue;   // not above the focused window
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                    continue;
                }
                try {
                    AccessibilityNodeInfo r = w.getRoot();
                    if (r == null) continue;
                    CharSequence rp = r.getPackageName();
                    if (rp != null && fgPkg.contentEquals(rp) && !OVERLAY_DENY.contains(fgPkg)) {
                        roots.add(r);   // recycled by the caller after the walk
                    } else {
                        try { r.recycle(); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            // Keep whatever roots were collected before the failure.
        } finally {
            // Every window in the list is recycled here, including those whose roots were kept;
            // the kept roots are recycled by captureLocked after walking.
            for (AccessibilityWindowInfo w : wins) {
                try { w.recycle(); } catch (Throwable ignored) {}
            }
        }
        return roots;
    }

    /**
     * Holds per-capture timings and window facts, written by captureLocked and overlayRoots and
     * printed by capture. windowsMs and windowCount stay -1 and windowTypes stays "-" when no
     * windows were read, and mode names the path overlayRoots took: on, off, skip_flag or
     * skip_event.
     */
    private static final class Phase {
        long lockMs, treeMs, windowsMs = -1L, overlayMs;
        int overlays, windowCount = -1;
        String windowTypes = "-";   // distinct window.getType() values seen
        String mode = "on";
    }

    /** Capture options read from a request. */
    static final class Opts {
        /**
         * These defaults apply when a request is null or omits a key; a minSizePx of 0 turns the
         * minimum-size filter off.
         */
        int minSizePx = 0;
        boolean includeInvisible = false;
        boolean includeOffscreen = false;
        /** Keep offscreen list rows, annotated offscreen:true (see OffscreenRows). */
        boolean offscreenRows = true;
        boolean imeWindow = true;
        boolean includeKeyboard = true;
        /**
         * null means no depth limit; 0 emits only each root node.
         */
        Integer maxDepth = null;
        /**
         * Not read from or written to JSON here; it is passed to ItemCounts with the snapshot.
         */
        long gestureAtMs = 0L;

        static Opts fromJson(JSONObject req) {
            Opts o = new Opts();
            if (req == null) return o;
            // Negative sizes clamp to 0, so -5 turns the filter off.
            o.minSizePx = Math.max(0, req.optInt("min_size_px", 0));
            o.includeInvisible = req.optBoolean("include_invisible", false);
            o.includeOffscreen = req.optBoolean("include_offscreen", false);
            o.offscreenRows = req.optBoolean("offscreen_rows", true);
            o.imeWindow = req.optBoolean("ime_window", true);
            o.includeKeyboard = req.optBoolean("include_keyboard", true);
            // An explicit JSON null leaves maxDepth unlimited; a negative value clamps to 0, and a
            // value optInt cannot read as a number becomes 0.
            if (req.has("max_depth") && !req.isNull("max_depth")) {
                o.maxDepth = Math.max(0, req.optInt("max_depth"));
            }
            return o;
        }

        /** Capture settings in the request vocabulary. */
        JSONObject toJson() {
            // maxDepth is omitted when null, so fromJson reads it back as unlimited; gestureAtMs
            // is not written, and a failing put leaves a partly filled object.
            JSONObject o = new JSONObject();
            try {
                o.put("min_size_px", minSizePx);
                o.put("include_invisible", includeInvisible);
                o.put("include_offscreen", includeOffscreen);
                o.put("offscreen_rows", offscreenRows);
                o.put("ime_window", imeWindow);
                o.put("include_keyboard", includeKeyboard);
                if (maxDepth != null) o.put("max_depth", maxDepth);
            } catch (Exception ignored) {}
            return o;
        }
    }

    /** Advisory enrichment: item_count and visible index range per node from ItemCounts; failures
     *  leave the snapshot unannotated. */
    private static void attachItemCounts(JSONArray nodes, int[] windowIds, long gestureAtMs) {
        try {
            int n = nodes.length();
            String[] classNames = new String[n];
            boolean[] scrollable = new boolean[n];
            for (int i = 0; i < n; i++) {
                JSONObject node = nodes.getJSONObject(i);
                // Class name and scrollable flag per node, in node order, are the inputs
                // ItemCounts matches against.
                classNames[i] = node.optString("class_name", null);
                JSONObject flags = node.optJSONObject("flags");
                scrollable[i] = flags != null && flags.optBoolean("scrollable", false);
            }
            // Each row is {item_count, from_index, to_index}. A count of 0 or less adds nothing,
            // and a negative from_index adds the count without a range. Example: {12, 3, 7} writes
            // item_count 12, from_index 3 and to_index 7, while {12, -1, 0} writes only item_count
            // 12.
            int[][] counts = ItemCounts.SHARED.entries(windowIds, classNames, scrollable, gestureAtMs);
            for (int i = 0; i < n; i++) {
                if (counts[i][0] > 0) {
                    JSONObject node = nodes.getJSONObject(i);
                    node.put("item_count", counts[i][0]);
                    int fromIndex = counts[i][1];
                    if (fromIndex >= 0) {
                        node.put("from_index", fromIndex);
                        node.put("to_index", counts[i][2]);
                    }
                }
            }
        } catch (Throwable t) {
            // Nodes annotated before the failure keep their added fields.
            log("item count attach failed: " + t);
        }
    }

    /** Text of the focused input field (hint text excluded), or null when unreadable. */
    synchronized String focusedFieldText() {
        // Any failure to connect or read returns null instead of throwing, unlike
        // focusedFieldBounds.
        AccessibilityNodeInfo root;
        try {
            ensureConnected();
            TreeSource.Bridge a = source.current(); a.clearCache();
            root = a.getRootInActiveWindow();
        } catch (Throwable ignored) {
            return null;
        }
        if (root == null) return null;
        try {
            // Searches from the active root for the input-focused node; the hint flag lets
            // HintText.value keep a showing hint out of the returned text.
            AccessibilityNodeInfo focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (focus == null) return null;
            try {
                CharSequence text = focus.getText();
                boolean hinted = false;
                if (text != null) {
                    try { hinted = focus.isShowingHintText(); } catch (Throwable ignored) {}
                }
                return HintText.value(text, hinted);
            } finally {
                try { focus.recycle(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            try { root.recycle(); } catch (Throwable ignored) {}
        }
    }

    /** `{left, top, right, bottom}` screen bounds of the focused input field, or null. */
    synchronized int[] focusedFieldBounds() throws Exception {
        // Connection and root-read failures propagate to the caller; only a missing root or focus
        // returns null.
        ensureConnected();
        TreeSource.Bridge a = source.current(); a.clearCache();
        AccessibilityNodeInfo root = a.getRootInActiveWindow();
        if (root == null) return null;
        try {
            AccessibilityNodeInfo focus = root.findFocus(
                    AccessibilityNodeInfo.FOCUS_INPUT);
            if (focus == null) return null;
            try {
                Rect bounds = new Rect();
                focus.getBoundsInScreen(bounds);
                return new int[]{bounds.left, bounds.top, bounds.right, bounds.bottom};
            } finally {
                try { focus.recycle(); } catch (Throwable ignored) {}
            }
        } finally {
            try { root.recycle(); } catch (Throwable ignored) {}
        }
    }

    /** An IME window's id, screen bounds and root class name. */
    private static final class ImeWindow {
        final int windowId; final Rect bounds; final String className;
        ImeWindow(int windowId, Rect bounds, String className) {
            this.windowId = windowId; this.bounds = bounds; this.className = className;
        }
    }

    /**
     * All diagnostics go to stderr with a fixed prefix.
     */
    private static void log(String msg) { System.err.println("[dex-agent] " + msg); }

    /** Walks accessibility trees into a flat JSON node list. */
    private static final class Walker {
        final Opts opts;
        private final OffscreenRows rows;
        final JSONArray nodes = new JSONArray();
        /**
         * Hash codes of the nodes visited across all roots of one capture; a node whose hash
         * repeats is skipped along with its subtree.
         */
        final HashSet<Integer> visited = new HashSet<>();
        /**
         * Incremented before each emit, so the first node is node_001; past 999 the id widens, as
         * in node_1000.
         */
        int nextId = 0;
        /**
         * Set by walk from the main root; overlay and IME visibility is computed against it.
         */
        int screenWidth = 0;
        int screenHeight = 0;
        // Window id of each emitted node, parallel to nodes.
        final ArrayList<Integer> windowIdList = new ArrayList<>();

        /**
         * OffscreenRows is built from the offscreen_rows option and is driven through the enter
         * and exit calls paired in visit.
         */
        Walker(Opts opts) { this.opts = opts; this.rows = new OffscreenRows(opts.offscreenRows); }

        void walk(AccessibilityNodeInfo root) {
            // Screen size comes from the root's bounds, falling back to 1080x2400.
            Rect rootBounds = new Rect();
            // A throwing bounds read leaves an empty rect, which falls through to the defaults:
            // root bounds (0,0,1080,2340) give 1080x2340, while (0,0,0,0) gives 1080x2400.
            try { root.getBoundsInScreen(rootBounds); } catch (Throwable ignored) {}
            if (rootBounds.right > 0) screenWidth = rootBounds.right;
            if (rootBounds.bottom > 0) screenHeight = rootBounds.bottom;
            if (screenWidth <= 0) screenWidth = 1080;
            if (screenHeight <= 0) screenHeight = 2400;
            visit(root, 0, false);
        }

        JSONArray nodesJson() { return nodes; }

        int[] windowIds() {
            int[] a = new int[windowIdList.size()];
            // Unboxes in order, so index i matches node i in nodes.
            for (int i = 0; i < a.length; i++) a[i] = windowIdList.get(i);
            return a;
        }

        /** Emits an IME window as a single node with all flags false and input_method:true.
         *  A malformed window is logged and skipped. */
        void emitIme(ImeWindow iw) {
            try {
                Rect bounds = iw.bounds;
                // Shares nextId with visit, so IME ids continue after the tree and overlay nodes.
                nextId++;
                JSONObject node = new JSONObject();
                node.put("stable_id", String.format("node_%03d", nextId));
                node.put("class_name", (iw.className != null && !iw.className.isEmpty()) ? iw.className : "unknown");
                node.put("resource_id", JSONObject.NULL);
                node.put("text", JSONObject.NULL);
                node.put("content_desc", JSONObject.NULL);
                JSONObject boundsJson = new JSONObject();
                boundsJson.put("left", bounds.left);
                boundsJson.put("top", bounds.top);
                boundsJson.put("right", bounds.right);
                boundsJson.put("bottom", bounds.bottom);
                node.put("bounds", boundsJson);
                node.put("depth", 0);
                // Visibility is clipped to the screen size from walk: a keyboard at
                // (0,1500,1080,2600) on 1080x2400 gives 1080*900*100/(1080*1100) = 81.
                node.put("visibility_pct", computeVisibilityPct(bounds, bounds.width(), bounds.height()));
                JSONObject flags = new JSONObject();
                for (String k : new String[]{"clickable","focusable","checkable","scrollable","long_clickable","focused","enabled","checked","selected"}) flags.put(k, false);
                node.put("flags", flags);
                node.put("input_method", true);
                nodes.put(node);
                // Added right after the node, so nodes and windowIdList stay the same length.
                windowIdList.add(iw.windowId);
            } catch (Throwable t) {
                log("ime node failed: " + t.getMessage());
            }
        }

        /** Walks an overlay window root from depth 0. */
        void visitRoot(AccessibilityNodeInfo root) {
            visit(root, 0, false);
        }

        private void visit(AccessibilityNodeInfo node, int depth,
                           boolean parentEmitted) {
            if (node == null) return;
            int hash = node.hashCode();
            // The hash is recorded before the depth check, so a node past max_depth is still
            // marked as visited.
            if (!visited.add(hash)) return;
            if (opts.maxDepth != null && depth > opts.maxDepth) return;
            // Protected emit: a node whose getters or JSON writes throw is logged and the rest of
            // its subtree skipped, instead of aborting the entire capture.
            boolean rowsEntered = false;
            try {
                Rect bounds = new Rect();
                try {
                    node.getBoundsInScreen(bounds);
                } catch (Throwable ignored) {}
                int width = bounds.right - bounds.left;
                int height = bounds.bottom - bounds.top;
                // Visibility is computed before filtering because the on-screen filter rejects a
                // node at 0%.
                int visibilityPct = computeVisibilityPct(bounds, width, height);
                boolean accepted = passesDataFilters(node, width, height, visibilityPct);

                // Offscreen list rows may be emitted even though they fail the filters.
                OffscreenRows.Decision rd = rows.enter(rowFacts(node, bounds, accepted));
                rowsEntered = true;

                boolean emitted = false;
                ScrollAxis axis = null;
                JSONObject scrollNode = null;
                // A node that fails the filters is emitted only when OffscreenRows asks to keep it
                // as an offscreen row.
                if (accepted || rd.keepOffscreen) {
                nextId++;
                JSONObject nodeJson = new JSONObject();
                nodeJson.put("stable_id", String.format("node_%03d", nextId));

                String className = safeString(node.getClassName());
                nodeJson.put("class_name", (className != null && !className.isEmpty()) ? className : "unknown");

                String resourceId = safeString(node.getViewIdResourceName());
                nodeJson.put("resource_id", (resourceId == null || resourceId.isEmpty()) ? JSONObject.NULL : resourceId);

                CharSequence text = node.getText();
                // The hint is reported separately from the text value.
                boolean hinted = false;
                if (text != null) {
                    try { hinted = node.isShowingHintText(); } catch (Throwable ignored) {}
                }
                // HintText splits the raw text into the value and the hint using the hint flag.
                String value = HintText.value(text, hinted);
                nodeJson.put("text", value == null ? JSONObject.NULL : value);
                String hint = HintText.hint(text, hinted);
                if (hint != null) nodeJson.put("hint", hint);

                CharSequence contentDesc = node.getContentDescription();
                nodeJson.put("content_desc", contentDesc == null ? JSONObject.NULL : contentDesc.toString());

                JSONObject boundsJson = new JSONObject();
                boundsJson.put("left", bounds.left);
                boundsJson.put("top", bounds.top);
                boundsJson.put("right", bounds.right);
                boundsJson.put("bottom", bounds.bottom);
                // An offscreen row reports its unclipped bottom and is marked offscreen.
                if (!accepted) {
                    // An offscreen row's bottom is replaced with its unclippedBottom extra, and
                    // its visibility_pct is written as 0 below.
                    boundsJson.put("bottom", unclippedBottomOf(node));
                    nodeJson.put("offscreen", true);
                }
                nodeJson.put("bounds", boundsJson);
                nodeJson.put("depth", depth);
                nodeJson.put("visibility_pct", accepted ? visibilityPct : 0);

                // Interaction flags only for nodes that passed the filters; state flags always.
                JSONObject flags = new JSONObject();
                // On offscreen rows the six interaction flags are written false regardless of the
                // node, while enabled, checked and selected are read for every emitted node.
                flags.put("clickable", accepted && safeFlag(node, "clickable"));
                flags.put("focusable", accepted && safeFlag(node, "focusable"));
                flags.put("checkable", accepted && safeFlag(node, "checkable"));
                flags.put("scrollable", accepted && safeFlag(node, "scrollable"));
                flags.put("long_clickable", accepted && safeFlag(node, "longClickable"));
                flags.put("focused", accepted && safeFlag(node, "focused"));
                flags.put("enabled", safeFlag(node, "enabled"));
                flags.put("checked", safeFlag(node, "checked"));
                flags.put("selected", safeFlag(node, "selected"));
                nodeJson.put("flags", flags);

                // Only accepted scrollable nodes get scroll actions and an axis; scrollNode keeps
                // their JSON so scroll_axis can be added after the children are measured.
                if (accepted && flags.optBoolean("scrollable", false)) {
                    int[] actionIds = actionIdsOf(node);
                    ScrollActions actions = ScrollActions.of(actionIds);
                    if (actions != null) {
                        nodeJson.put("can_scroll_forward", actions.forward);
                        nodeJson.put("can_scroll_backward", actions.backward);
                    }
                    axis = new ScrollAxis().actions(actionIds);
                    scrollNode = nodeJson;
                }

                Integer order = null;
                try {
                    // DrawingOrder.of gets the raw order plus whether the parent node was emitted;
                    // a null result leaves drawing_order out.
                    order = DrawingOrder.of(node.getDrawingOrder(), parentEmitted);
                } catch (Throwable ignored) {
                    // Unreported or unreadable — leave drawing_order unset.
                }
                if (order != null) nodeJson.put("drawing_order", order.intValue());

                JSONObject rangeJson = rangeOf(node);
                if (rangeJson != null) nodeJson.put("range", rangeJson);

                if (rd.hasRow) {
                    JSONObject row = new JSONObject();
                    row.put("index", rd.rowIndex);
                    row.put("count", rd.rowCount);
                    row.put("list", rd.list);
                    nodeJson.put("row", row);
                }

                nodes.put(nodeJson);
                int win = -1;
                try { win = node.getWindowId(); } catch (Throwable ignored) {}
                windowIdList.add(win);
                // A container node passes its stable id to the row tracker once it has been
                // appended.
                if (rd.container) rows.listEmitted(nodeJson.getString("stable_id"));
                emitted = true;
                }

                // Recurse even when this node was filtered out: its children carry their own bounds.
                if (opts.maxDepth == null || depth < opts.maxDepth) {
                    int childCount = 0;
                    try {
                        childCount = node.getChildCount();
                    } catch (Throwable ignored) {}
                    for (int index = 0; index < childCount; index++) {
                        AccessibilityNodeInfo child = null;
                        try {
                            child = node.getChild(index);
                        } catch (Throwable ignored) {}
                        // Child geometry relative to this scroller feeds its scroll axis.
                        if (axis != null && child != null) {
                            try {
                                Rect ca = new Rect();
                                child.getBoundsInScreen(ca);
                                // Each child's bounds go to the axis together with this scroller's
                                // bounds and the child's visibility, whether or not the child is
                                // later emitted.
                                axis.child(bounds.left, bounds.top, bounds.right, bounds.bottom,
                                        ca.left, ca.top, ca.right, ca.bottom, child.isVisibleToUser());
                            } catch (Throwable ignored) {}
                        }
                        try {
                            // emitted tells the child whether its parent made it into the output.
                            visit(child, depth + 1, emitted);
                        } finally {
                            if (child != null) {
                                // Each child is recycled after its whole subtree is visited; the
                                // node passed in is recycled by whoever obtained it.
                                try { child.recycle(); } catch (Throwable ignored) {}
                            }
                        }
                    }
                }
                if (axis != null) {
                    String scrollAxis = axis.axis();
                    // scrollNode is already in nodes, so adding scroll_axis here changes the
                    // emitted node.
                    if (scrollAxis != null) scrollNode.put("scroll_axis", scrollAxis);
                }
            } catch (Throwable t) {
                // A failure is logged and the rest of this node's work is skipped; nodes already
                // appended stay in the output.
                log("visit() failed at depth " + depth + ": " + t.getMessage());
            } finally {
                if (rowsEntered) rows.exit();
            }
        }

        /** Offscreen-row facts for a node: its top, web extras, own text and list membership.
         *  Only passesStandard and top are filled while offscreen rows are off. */
        private OffscreenRows.Facts rowFacts(AccessibilityNodeInfo node,
                                             Rect b, boolean visible) {
            OffscreenRows.Facts f = new OffscreenRows.Facts();
            f.passesStandard = visible;
            f.top = b.top;
            if (!opts.offscreenRows) return f;
            try {
                Bundle extras = node.getExtras();
                if (extras != null) {
                    // A node counts as web content when any of these three extras is present.
                    f.web = extras.containsKey("AccessibilityNodeInfo.chromeRole")
                            || extras.containsKey("AccessibilityNodeInfo.offscreen")
                            || extras.containsKey("AccessibilityNodeInfo.unclippedBottom");
                    f.offscreenFlag = extras.getBoolean("AccessibilityNodeInfo.offscreen", false);
                    Object u = extras.get("AccessibilityNodeInfo.unclippedBottom");
                    // unclippedBottom is kept only when it is stored as an Integer; any other type
                    // reads as null.
                    f.unclippedBottom = u instanceof Integer ? (Integer) u : null;
                }
                CharSequence nt = node.getText(), nc = node.getContentDescription();
                f.hasText = (nt != null && nt.length() > 0) || (nc != null && nc.length() > 0);
                AccessibilityNodeInfo.CollectionInfo ci = node.getCollectionInfo();
                if (ci != null) f.collRows = ci.getRowCount();
                AccessibilityNodeInfo.CollectionItemInfo ii = node.getCollectionItemInfo();
                if (ii != null) f.itemRow = ii.getRowIndex();
            } catch (Throwable ignored) {
                // On failure web, collRows and itemRow are reset to fixed values, while fields set
                // before the throw keep what they had.
                f.web = false;
                f.collRows = Integer.MIN_VALUE; f.itemRow = -1;
            }
            return f;
        }

        /** The node's unclippedBottom extra. */
        private static int unclippedBottomOf(AccessibilityNodeInfo node) {
            // Reads the same extra that rowFacts checks; an absent key gives Bundle's default of
            // 0.
            return node.getExtras().getInt("AccessibilityNodeInfo.unclippedBottom");
        }

        /** Current/min/max of a ranged widget, or null when absent, unreadable or not finite. */
        private static JSONObject rangeOf(AccessibilityNodeInfo node) {
            try {
                AccessibilityNodeInfo.RangeInfo r = node.getRangeInfo();
                if (r == null) return null;
                float cur = r.getCurrent(), min = r.getMin(), max = r.getMax();
                // org.json rejects NaN and infinite numbers, so such ranges are dropped instead of
                // making the node's emit fail.
                if (Float.isNaN(cur) || Float.isNaN(min) || Float.isNaN(max)
                        || Float.isInfinite(cur) || Float.isInfinite(min) || Float.isInfinite(max)) return null;
                JSONObject j = new JSONObject();
                j.put("current", cur); j.put("min", min); j.put("max", max);
                return j;
            } catch (Throwable t) { return null; }
        }

        /** Size, minimum size, visible-to-user and on-screen filters; include_* options bypass
         *  the matching check. */
        private boolean passesDataFilters(AccessibilityNodeInfo node,
                                          int w, int h, int visibilityPct) {
            // Empty or inverted bounds are rejected even when the include_* options are set.
            if (w <= 0 || h <= 0) return false;
            // For example, min_size_px 48 rejects a 100x40 node because its height is under 48.
            if (opts.minSizePx > 0 && (w < opts.minSizePx || h < opts.minSizePx)) return false;
            if (!opts.includeInvisible && !safeFlag(node, "visibleToUser")) return false;
            // include_offscreen keeps nodes that lie entirely off the screen.
            if (!opts.includeOffscreen && visibilityPct == 0) return false;
            return true;
        }

        private int computeVisibilityPct(Rect bounds, int w, int h) {
            // Clips the bounds to (0,0,screenWidth,screenHeight) and returns the visible share of
            // the area, rounded down, using long math so large areas cannot overflow. On
            // 1080x2400, (-100,0,500,200) has area 120000 and visible area 100000, giving 83.
            if (w <= 0 || h <= 0) return 0;
            long totalArea = (long) w * h;
            if (totalArea <= 0) return 0;
            int li = Math.max(bounds.left, 0);
            int ti = Math.max(bounds.top, 0);
            int ri = Math.min(bounds.right, screenWidth);
            int bi = Math.min(bounds.bottom, screenHeight);
            if (ri <= li || bi <= ti) return 0;
            long visibleArea = (long) (ri - li) * (bi - ti);
            return Math.max(0, Math.min(100, (int) (visibleArea * 100L / totalArea)));
        }

        /** The AccessibilityAction ids a node advertises, null when unreadable. */
        private static int[] actionIdsOf(AccessibilityNodeInfo node) {
            try {
                List<AccessibilityNodeInfo.AccessibilityAction> list =
                        node.getActionList();
                if (list == null) return null;
                int[] ids = new int[list.size()];
                for (int i = 0; i < ids.length; i++) ids[i] = list.get(i).getId();
                return ids;
            } catch (Throwable t) {
                return null;
            }
        }

        private static String safeString(CharSequence s) {
            try {
                return s == null ? null : s.toString();
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Unknown names and any throwing getter read as false.
         */
        private static boolean safeFlag(AccessibilityNodeInfo node, String which) {
            try {
                switch (which) {
                    case "clickable": return node.isClickable();
                    case "focusable": return node.isFocusable();
                    case "checkable": return node.isCheckable();
                    case "scrollable": return node.isScrollable();
                    case "longClickable": return node.isLongClickable();
                    case "focused": return node.isFocused();
                    case "enabled": return node.isEnabled();
                    case "checked": return node.isChecked();
                    case "selected": return node.isSelected();
                    case "visibleToUser": return node.isVisibleToUser();
                    default: return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
