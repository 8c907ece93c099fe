// Stand-in for the device's screen as the accessibility service sees it: a plain activity of real
// views (a label, an input field with a hint, a button and a short list), read as a node tree,
// whose own accessibility events go to the connected listener.
package com.bellatro.stub;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;

import static org.robolectric.Shadows.shadowOf;

public final class StandInScreen {
    static final int WINDOW_ID = 1;
    private static volatile View root;
    /** Where the screen's accessibility events go: the connected UiAutomation's listener. */
    static volatile android.app.UiAutomation.OnAccessibilityEventListener listener;

    private StandInScreen() {
    }

    /** Shows the screen; the accessibility stand-in reads it from then on. */
    public static void show() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(activity);
        label.setText("Stand-in screen");
        EditText field = new EditText(activity);
        field.setHint("Type a message");
        Button button = new Button(activity);
        button.setText("Send");
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"First row", "Second row", "Third row"}));
        layout.addView(label);
        layout.addView(field);
        layout.addView(button);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // With accessibility on, the views send their own events; the root hands them on.
        shadowOf(android.view.accessibility.AccessibilityManager.getInstance(activity)).setEnabled(true);
        layout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
                    android.view.accessibility.AccessibilityEvent event) {
                android.app.UiAutomation.OnAccessibilityEventListener to = listener;
                if (to != null) to.onAccessibilityEvent(android.view.accessibility.AccessibilityEvent.obtain(event));
                return false;
            }
        });
        activity.setContentView(layout);
        controller.start().resume().visible();
        field.requestFocus();
        // Layout runs on the main looper as frames fall due.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.os.SystemClock.sleep(20);
        }
        root = layout;
    }

    /** A fresh node tree of the screen, or null when none is shown. */
    static AccessibilityNodeInfo tree() {
        View view = root;
        return view == null ? null : node(view);
    }

    static List<AccessibilityWindowInfo> windows() {
        List<AccessibilityWindowInfo> windows = new ArrayList<>();
        View view = root;
        if (view == null) return windows;
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ShadowAccessibilityWindowInfo shadow = Shadow.extract(window);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        shadow.setId(WINDOW_ID);
        shadow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadow.setLayer(0);
        shadow.setActive(true);
        shadow.setFocused(true);
        shadow.setBoundsInScreen(new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        shadow.setRoot(node(view));
        windows.add(window);
        return windows;
    }

    private static AccessibilityNodeInfo node(View view) {
        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        // The window is on show here, so what is shown and on screen is visible to the user.
        info.setVisibleToUser(view.isShown() && view.getGlobalVisibleRect(new Rect()));
        ShadowAccessibilityNodeInfo shadow = Shadow.extract(info);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) shadow.addChild(node(child));
            }
        }
        return info;
    }
}
