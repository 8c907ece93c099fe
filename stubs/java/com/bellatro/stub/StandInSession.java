// Stand-in for one package-installer session: writes go to the session's directory; a commit
// checks that every file is an APK (a zip holding AndroidManifest.xml), records the package as
// installed under /data/app paths, and answers through the IntentSender it was given.
package com.bellatro.stub;

import android.content.IntentSender;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * Works on the directory of the id that openSession sets; a commit installs at once on the calling
 * thread, only the answer goes out on a new thread, and no signature or version is checked as on
 * the device.
 */
@Implements(PackageInstaller.Session.class)
public class StandInSession {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([A-Za-z0-9_.]+)\"");
    int id;

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        if (name.contains("/") || name.startsWith(".")) throw new IllegalArgumentException("Invalid name: " + name);
        return new FileOutputStream(new File(dir(), "apk/" + name));
    }

    @Implementation
    protected void fsync(OutputStream out) throws IOException {
        ((FileOutputStream) out).getFD().sync();
    }

    @Implementation
    protected void abandon() {
        StandInPackageInstaller.delete(StandInPackageInstaller.session(id));
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void commit(IntentSender sender) {
        Intent result = install();
        StandInPackageInstaller.delete(StandInPackageInstaller.session(id));
        result.putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
        Thread answer = new Thread(() -> {
            try {
                sender.getTarget().send(0, result, null, null, null, null, null);
            } catch (Exception e) {
                System.err.println("[device] install result not delivered: " + e);
            }
        }, "package-installer-result");
        answer.setDaemon(true);
        answer.start();
    }

    private Intent install() {
        try {
            File[] apks = new File(dir(), "apk").listFiles();
            if (apks == null || apks.length == 0) return failure("INSTALL_FAILED_INVALID_APK: no APKs written");
            Arrays.sort(apks);
            String packageName = StandInPackageInstaller.meta(dir()).optString("package", "");
            List<String> splits = new ArrayList<>();
            String base = null;
            for (File apk : apks) {
                String manifest = manifest(apk);
                if (manifest == null) return failure("INSTALL_FAILED_INVALID_APK: " + apk.getName() + " is not an APK");
                Matcher m = PACKAGE.matcher(manifest);
                if (packageName.isEmpty() && m.find()) packageName = m.group(1);
                if (apk.getName().equals("base.apk")) base = apk.getName();
                else splits.add(apk.getName());
            }
            if (packageName.isEmpty()) return failure("INSTALL_FAILED_INVALID_APK: no package name");
            // The base APK is the one named base.apk, or else the first file in name order, while
            // the device goes by each APK's manifest and fails a set with no base.
            if (base == null) base = splits.remove(0);
            String codeDir = "/data/app/" + packageName + "-1/";
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.sourceDir = codeDir + base;
            info.applicationInfo.publicSourceDir = codeDir + base;
            if (!splits.isEmpty()) {
                info.applicationInfo.splitSourceDirs = new String[splits.size()];
                for (int i = 0; i < splits.size(); i++) info.applicationInfo.splitSourceDirs[i] = codeDir + splits.get(i);
            }
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            Intent ok = new Intent();
            ok.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            ok.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED");
            ok.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
            return ok;
        } catch (Exception e) {
            return failure("INSTALL_FAILED_INTERNAL_ERROR: " + e);
        }
    }

    /** The manifest entry as text, or null when the file is not a zip holding one. */
    private static String manifest(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        } catch (IOException notZip) {
            return null;
        }
    }

    private static Intent failure(String message) {
        Intent failed = new Intent();
        failed.putExtra(PackageInstaller.EXTRA_STATUS, message.contains("INVALID_APK")
                ? PackageInstaller.STATUS_FAILURE_INVALID : PackageInstaller.STATUS_FAILURE);
        failed.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        return failed;
    }

    private File dir() {
        return StandInPackageInstaller.session(id);
    }
}
