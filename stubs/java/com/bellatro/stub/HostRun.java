// Stand-in for the device's process start: the Robolectric environment a program runs in, with the
// device stand-ins of stubs/ registered as shadows (robolectric.properties lists them). Not a
// test: AppProcessHost runs it.
package com.bellatro.stub;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        if (main.endsWith(".UiServerMain")) StandInScreen.show();
        try {
            Class.forName(main).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
