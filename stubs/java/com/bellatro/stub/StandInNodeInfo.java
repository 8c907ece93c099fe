// Stand-in for the input-focus search of an accessibility node (findFocus), which otherwise asks a
// live accessibility connection: it searches the node's own subtree.
package com.bellatro.stub;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

@Implements(AccessibilityNodeInfo.class)
public class StandInNodeInfo extends ShadowAccessibilityNodeInfo {
    @RealObject
    private AccessibilityNodeInfo real;

    @Implementation
    protected AccessibilityNodeInfo findFocus(int focus) {
        return find(real, focus);
    }

    private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, int focus) {
        boolean focused = focus == AccessibilityNodeInfo.FOCUS_INPUT ? node.isFocused() : node.isAccessibilityFocused();
        if (focused) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = find(node.getChild(i), focus);
            if (found != null) return found;
        }
        return null;
    }
}
