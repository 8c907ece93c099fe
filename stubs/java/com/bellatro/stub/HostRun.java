// Stand-in for the device's process start: the Robolectric environment a program runs in, with the
// device stand-ins of stubs/ registered as shadows (robolectric.properties lists them). Not a
// test: AppProcessHost runs it.
package com.bellatro.stub;

import android.os.Looper;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HostRun {

    @Test
    public void run() throws Throwable {
        String main = System.getProperty(AppProcessHost.MAIN);
        String joined = System.getProperty(AppProcessHost.ARGS, "");
        String[] args = joined.isEmpty() ? new String[0]
                : joined.split(String.valueOf(AppProcessHost.SEPARATOR), -1);
        Device.boot();
        if (!main.endsWith(".UiServerMain")) {
            runMain(main, args);
            return;
        }
        // The child shows the screen, and its UI thread keeps running as on a device: the
        // program runs beside it.
        StandInScreen.show();
        Throwable[] failed = new Throwable[1];
        Thread program = new Thread(() -> {
            try {
                runMain(main, args);
            } catch (Throwable t) {
                failed[0] = t;
            }
        }, "main-program");
        program.start();
        while (program.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            program.join(10);
        }
        if (failed[0] != null) throw failed[0];
    }

    private static void runMain(String main, String[] args) throws Throwable {
        try {
            Class.forName(main).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
