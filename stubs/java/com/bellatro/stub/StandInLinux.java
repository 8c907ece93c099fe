// Stand-in for opening a directory (Os.open with O_RDONLY, used to fsync it), which Robolectric's
// libcore shadow refuses: the descriptor it returns is one the later fsync and close accept.
package com.bellatro.stub;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class StandInLinux extends ShadowLinux {

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (new File(path).isDirectory()) return new FileDescriptor();
        return super.open(path, flags, mode);
    }
}
