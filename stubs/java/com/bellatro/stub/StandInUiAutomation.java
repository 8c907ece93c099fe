// Stand-in for the shell's UiAutomation connection, which cannot register under Robolectric: it
// connects at once and serves the accessibility tree, window and events of the stand-in screen,
// keeping the service info it is given.
package com.bellatro.stub;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.UiAutomation;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Connects without the system, ignoring connect's flags; the service info it returns is only what
 * was last set, which changes nothing about the tree or events served.
 */
@Implements(UiAutomation.class)
public class StandInUiAutomation {
    private volatile boolean connected;
    private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    @Implementation
    protected void __constructor__(Looper looper, android.app.IUiAutomationConnection connection) {
    }

    @Implementation
    protected void connect(int flags) {
        connected = true;
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected AccessibilityNodeInfo getRootInActiveWindow() {
        check();
        return StandInScreen.tree();
    }

    @Implementation
    protected List<AccessibilityWindowInfo> getWindows() {
        check();
        return StandInScreen.windows();
    }

    @Implementation
    protected void clearCache() {
    }

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return info;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo serviceInfo) {
        info = serviceInfo;
    }

    @Implementation
    protected void setOnAccessibilityEventListener(UiAutomation.OnAccessibilityEventListener listener) {
        StandInScreen.listener = listener;
    }

    private void check() {
        if (!connected) throw new IllegalStateException("UiAutomation not connected");
    }
}
