// Stand-in for the device's package installer service as the install driver and the session probe
// reach it: sessions live in a directory, so they outlive the process that made them and other
// processes see them. Not a package manager: see StandInSession for what a commit checks.
package com.bellatro.stub;

import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Keeps sessions as numbered directories whose ids count up from 1 in a shared counter file, where
 * the device hands out random ids; of the creation params only the package name and originating
 * URI are kept, and the rest are ignored.
 */
@Implements(PackageInstaller.class)
public class StandInPackageInstaller {

    static File sessions() {
        return Device.root("package-installer/sessions");
    }

    static File session(int id) {
        return new File(sessions(), String.valueOf(id));
    }

    @Implementation
    protected int createSession(PackageInstaller.SessionParams params) throws IOException {
        synchronized (StandInPackageInstaller.class) {
            int id = 1;
            File counter = new File(sessions().getParentFile(), "next-session");
            if (counter.exists()) id = Integer.parseInt(new String(Files.readAllBytes(counter.toPath()), StandardCharsets.UTF_8).trim());
            Files.write(counter.toPath(), String.valueOf(id + 1).getBytes(StandardCharsets.UTF_8));
            File dir = session(id);
            if (!new File(dir, "apk").mkdirs()) throw new IOException("cannot create session " + id);
            JSONObject meta = new JSONObject();
            try {
                meta.put("package", params.appPackageName == null ? "" : params.appPackageName);
                meta.put("origin", params.originatingUri == null ? "" : params.originatingUri.toString());
            } catch (Exception impossible) {
                throw new IOException(impossible);
            }
            Files.write(new File(dir, "session.json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
            return id;
        }
    }

    @Implementation
    protected PackageInstaller.Session openSession(int sessionId) throws IOException {
        if (!session(sessionId).isDirectory()) throw new SecurityException("Caller has no access to session " + sessionId);
        PackageInstaller.Session session = new PackageInstaller.Session(null);
        StandInSession shadow = Shadow.extract(session);
        shadow.id = sessionId;
        return session;
    }

    @Implementation
    protected List<PackageInstaller.SessionInfo> getAllSessions() {
        List<PackageInstaller.SessionInfo> all = new ArrayList<>();
        File[] dirs = sessions().listFiles(File::isDirectory);
        if (dirs == null) return all;
        for (File dir : dirs) {
            try {
                JSONObject meta = meta(dir);
                PackageInstaller.SessionInfo info = new PackageInstaller.SessionInfo();
                info.sessionId = Integer.parseInt(dir.getName());
                info.appPackageName = meta.optString("package", null);
                String origin = meta.optString("origin", "");
                info.originatingUri = origin.isEmpty() ? null : Uri.parse(origin);
                all.add(info);
            } catch (Exception unreadable) {
                // A session being created or removed right now.
            }
        }
        return all;
    }

    @Implementation
    protected void abandonSession(int sessionId) {
        delete(session(sessionId));
    }

    static JSONObject meta(File dir) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "session.json").toPath()), StandardCharsets.UTF_8));
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
