// Stand-in for the device's app_process: boots Robolectric (SDK 35) in this JVM and runs the named
// class's main(String[]) inside it as the shell user. Started by stubs/app_process.
package com.bellatro.stub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class AppProcessHost {
    static final String MAIN = "bellatro.host.main";
    static final String ARGS = "bellatro.host.args";
    static final char SEPARATOR = '\u001f';

    private AppProcessHost() {
    }

    /** args: the command directory (ignored, as app_process does), the class, its arguments. */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: app_process <dir> <class> [args...]");
            System.exit(2);
        }
        System.setProperty(MAIN, args[1]);
        StringBuilder joined = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (i > 2) joined.append(SEPARATOR);
            joined.append(args[i]);
        }
        System.setProperty(ARGS, joined.toString());
        Result result = new JUnitCore().run(Request.method(HostRun.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println("[app_process] " + args[1] + " failed: " + failure.getException());
            failure.getException().printStackTrace(System.err);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
