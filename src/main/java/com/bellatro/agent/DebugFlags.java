package com.bellatro.agent;

import java.lang.reflect.Method;

/**
 * Debug bits read from the system property {@value #PROPERTY} on every call, so they change at
 * run time: 1 skips overlay windows, 2 settles at the first quiet pass, 4 skips the arm-time
 * window snapshot, 8 gates window reads on window events, 0x10 always confirms a settle, 0x20
 * confirms until the settle cap, 0x40 retrieves interactive windows.
 */
final class DebugFlags {
    static final String PROPERTY = "debug.bellatro.ui_flags";
    static final int INTERACTIVE_WINDOWS = 0x40;

    private DebugFlags() {
    }

    /** The flags in force; 0 when the property is unset or unreadable. */
    static int current() {
        try {
            // android.os.SystemProperties is hidden, so it is reached by reflection.
            Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class);
            String value = ((String) get.invoke(null, PROPERTY, "0")).trim();
            return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16)
                    : Integer.parseInt(value);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    static boolean interactiveWindows(int flags) {
        return (flags & INTERACTIVE_WINDOWS) != 0;
    }
}
