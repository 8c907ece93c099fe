// Stand-in for android.os.Process.killProcess: ends the OS process with that pid, as the device does.
package com.bellatro.stub;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class StandInProcess extends ShadowProcess {

    @Implementation
    protected static void killProcess(int pid) {
        if (pid == ProcessHandle.current().pid()) Runtime.getRuntime().halt(137);
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }
}
