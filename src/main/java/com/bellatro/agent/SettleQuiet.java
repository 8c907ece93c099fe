package com.bellatro.agent;

/** The event stream of one settle window; UiEvents reads and writes it under its lock. */
final class SettleQuiet {
    /** Latest event time seen; MIN_VALUE while none counts since the arm. */
    long lastEventTime = Long.MIN_VALUE;
    /** Uptime the latest event was delivered at. */
    long lastDeliveredAt;
    /** Uptime of the latest windows-changed event. */
    long lastWindowsChangedAt;
    /** A window came, went or changed state since the arm. */
    boolean windowChanged;
    int eventCount;

    void reset() {
        lastEventTime = Long.MIN_VALUE;
        lastDeliveredAt = 0;
        lastWindowsChangedAt = 0;
        windowChanged = false;
        eventCount = 0;
    }

    void onEvent(boolean windowsChanged, boolean windowStateChanged, long eventTime,
                 long receivedAt) {
        lastEventTime = Math.max(lastEventTime, eventTime);
        lastDeliveredAt = receivedAt;
        eventCount++;
        if (windowsChanged) lastWindowsChangedAt = receivedAt;
        if (windowsChanged || windowStateChanged) windowChanged = true;
    }
}
