// Stand-in for DisplayManager.createVirtualDisplay(name, width, height, displayIdToMirror, surface),
// which Robolectric cannot serve: a virtual display object on the default display that releases.
package com.bellatro.stub;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(DisplayManager.class)
public class StandInDisplayManager extends ShadowDisplayManager {

    @Implementation
    protected static VirtualDisplay createVirtualDisplay(String name, int width, int height,
                                                         int displayIdToMirror, Surface surface) {
        // Width, height and displayIdToMirror are only logged: the result wraps the default
        // display, unlike Android, which creates a new display of that size.
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        Display display = global.getRealDisplay(Display.DEFAULT_DISPLAY);
        System.err.println("[device] virtual display " + name + " " + width + "x" + height);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, global),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
    }
}
