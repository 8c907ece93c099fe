package com.bellatro.agent;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;

/** Picks the input-method windows a capture reports. */
final class ImeWindows {

    private ImeWindows() {
    }

    /**
     * Indexes of the input-method windows, in list order. A window without bounds is never
     * picked; with {@code skipEmpty} one whose bounds hold no area is left out too.
     */
    static int[] select(int[] types, int[][] bounds, boolean skipEmpty) {
        int[] picked = new int[types.length];
        int count = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] != AccessibilityWindowInfo.TYPE_INPUT_METHOD || i >= bounds.length) continue;
            int[] b = bounds[i];
            if (b == null || b.length != 4) continue;
            if (skipEmpty && (b[2] <= b[0] || b[3] <= b[1])) continue;
            picked[count++] = i;
        }
        return Arrays.copyOf(picked, count);
    }
}
