package com.bellatro.agent;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/** Where UiCapture reads the accessibility tree from. */
interface TreeSource {

    /** Connects when not connected yet; a later call returns at once. */
    void ensureConnected() throws Exception;

    void disconnect();

    /** The connected bridge, or null before connect and after disconnect. */
    Bridge current();

    /** The reads a capture makes on the live connection. */
    interface Bridge {
        AccessibilityNodeInfo getRootInActiveWindow();

        List<AccessibilityWindowInfo> getWindows();

        void clearCache();
    }
}
