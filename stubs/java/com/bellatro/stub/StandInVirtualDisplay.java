// Stand-in for releasing a virtual display the stand-in display manager made.
package com.bellatro.stub;

import android.hardware.display.VirtualDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualDisplay.class)
public class StandInVirtualDisplay {

    @Implementation
    protected void release() {
        System.err.println("[device] virtual display released");
    }
}
