package com.bellatro.agent;

import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The install_app driver: installs a staged job through a package-installer session tagged for
 * the recovery ledger, or, without an operation_id, the legacy apk_paths, all within
 * AppStaging.INSTALL_MS.
 */
final class AppInstall {

    private AppInstall() {
    }

    /** The result of one session: the verb outcome, and whether the session is settled. */
    private static final class Result {
        Daemon.VerbOutcome outcome;
        boolean settled = true;
    }

    static Daemon.VerbOutcome install(AppStaging staging, JSONObject params) {
        final long deadline = SystemClock.elapsedRealtime() + AppStaging.INSTALL_MS;
        final AppStaging.Job job;
        try {
            job = staging.claimInstall(params);
        } catch (Exception refused) {
            return failure(refusalClass(refused.getMessage()), refused.getMessage());
        }
        if (job != null && job.result != null) return job.result;
        Result result = new Result();
        try {
            if (job == null) {
                JSONArray paths = params.getJSONArray("apk_paths");
                List<File> files = new ArrayList<>();
                for (int i = 0; i < paths.length(); i++) files.add(new File(paths.getString(i)));
                PackageInstaller installer = installer();
                result = commit(installer, installer.createSession(sessionParams(null, null)), files, null, null, deadline);
            } else {
                result = staged(staging, job, deadline);
            }
        } catch (Exception e) {
            result.outcome = failure("unknown", String.valueOf(e.getMessage()));
        } finally {
            staging.finishInstall(job, result.outcome, result.settled);
        }
        return result.outcome;
    }

    private static Result staged(AppStaging staging, AppStaging.Job job, long deadline) throws Exception {
        String tag = staging.recovery.prepare(job);
        // The markers go down before a session can exist: a crash from here on is recovered.
        AppStaging.writeSync(new File(job.dir, "install.pending"), tag);
        PackageInstaller installer = installer();
        AppStaging.writeSync(new File(job.dir, "session.create"), tag);
        int sessionId;
        try {
            sessionId = installer.createSession(sessionParams(job.packageName, tag));
        } catch (Exception noSession) {
            staging.recovery.notStarted(job);
            throw noSession;
        }
        List<File> files = new ArrayList<>();
        for (int i = 0; i < job.artifacts.length(); i++) {
            files.add(new File(job.dir, AppStaging.fileName(job.artifacts.getJSONObject(i).getString("name"))));
        }
        try {
            staging.recovery.writing(job, sessionId);
        } catch (Exception e) {
            abandon(installer, sessionId);
            throw e;
        }
        return commit(installer, sessionId, files, staging, job, deadline);
    }

    private static PackageInstaller.SessionParams sessionParams(String packageName, String tag) {
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (packageName != null) params.setAppPackageName(packageName);
        if (tag != null) params.setOriginatingUri(Uri.parse(tag));
        return params;
    }

    /** Writes the APKs, commits and waits for the installer's answer until the deadline. */
    private static Result commit(PackageInstaller installer, int sessionId, List<File> files,
                                 AppStaging staging, AppStaging.Job job, long deadline) throws Exception {
        Result result = new Result();
        Receiver receiver = new Receiver();
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try {
                for (File file : files) write(session, file, deadline);
                if (job != null) staging.recovery.committing(job);
            } catch (Exception e) {
                session.abandon();
                throw e;
            }
            session.commit(new IntentSender((IIntentSender) receiver));
        }
        Intent answer = receiver.results.poll(
                Math.max(0L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        if (answer == null) {
            // Committed but unanswered: the session may still complete, so it is not settled.
            result.settled = false;
            result.outcome = failure("unknown", "install did not finish in time");
            return result;
        }
        int status = answer.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = answer.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status != PackageInstaller.STATUS_SUCCESS) {
            result.outcome = failure(errorClass(status, message), String.valueOf(message));
            return result;
        }
        String packageName = job != null ? job.packageName
                : answer.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        JSONObject reply = new JSONObject().put("package", packageName).put("paths", paths(packageName))
                .put("error_class", "");
        result.outcome = new Daemon.VerbOutcome(true, reply);
        return result;
    }

    private static void write(PackageInstaller.Session session, File file, long deadline) throws Exception {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = session.openWrite(file.getName(), 0, file.length())) {
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (SystemClock.elapsedRealtime() >= deadline) throw new IOException("install deadline");
                out.write(buffer, 0, n);
            }
            session.fsync(out);
        }
    }

    private static void abandon(PackageInstaller installer, int sessionId) {
        try {
            installer.abandonSession(sessionId);
        } catch (Exception ignored) {
            // The recovery sweep finds it by its tag.
        }
    }

    /** Installed paths in the form `pm path` prints: package:/data/app/.../base.apk. */
    private static JSONArray paths(String packageName) throws Exception {
        ApplicationInfo info = context().getPackageManager().getApplicationInfo(packageName, 0);
        JSONArray paths = new JSONArray().put("package:" + info.sourceDir);
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) paths.put("package:" + split);
        }
        return paths;
    }

    /** A claim refusal names its recovery class, else it is app_stage_rejected. */
    static String refusalClass(String message) {
        String head = String.valueOf(message).split(":", 2)[0].trim();
        return head.startsWith("app_install_recovery_") ? head : "app_stage_rejected";
    }

    /** The reply's error_class for an installer failure. */
    static String errorClass(int status, String message) {
        String m = message == null ? "" : message.toUpperCase(Locale.ROOT);
        if (m.contains("ALREADY_EXISTS")) return "already_installed";
        if (m.contains("VERSION_DOWNGRADE")) return "downgrade";
        if (m.contains("UPDATE_INCOMPATIBLE") || m.contains("SIGNATURE")) return "signature_mismatch";
        if (m.contains("INSUFFICIENT_STORAGE") || status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            return "insufficient_storage";
        }
        if (m.contains("VERIFICATION")) return "verification_failed";
        if (m.contains("INVALID_APK") || m.contains("PARSE_FAILED")
                || status == PackageInstaller.STATUS_FAILURE_INVALID) {
            return "invalid_apk";
        }
        return "unknown";
    }

    private static Daemon.VerbOutcome failure(String errorClass, String message) {
        try {
            return new Daemon.VerbOutcome(false,
                    new JSONObject().put("error_class", errorClass).put("error", message));
        } catch (Exception impossible) {
            return new Daemon.VerbOutcome(false, new JSONObject());
        }
    }

    /** The device's package installer, reached through the system context (hidden API). */
    static PackageInstaller installer() throws Exception {
        return context().getPackageManager().getPackageInstaller();
    }

    private static Context context() throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
        if (thread == null) {
            try {
                // systemMain's ActivityThread makes its Handler on this thread, which needs a
                // looper: the main looper, prepared once per process.
                Looper.prepareMainLooper();
            } catch (final Throwable ignored) {
                // The main looper may already be prepared; this thread then has its own.
            }
            thread = activityThread.getMethod("systemMain").invoke(null);
        }
        return (Context) activityThread.getMethod("getSystemContext").invoke(thread);
    }

    /** Takes the installer's answer to a commit. */
    private static final class Receiver extends IIntentSender.Stub {
        final BlockingQueue<Intent> results = new ArrayBlockingQueue<>(1);

        @Override
        public void send(int code, Intent intent, String resolvedType, IBinder allowlistToken,
                         IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {
            results.offer(intent);
        }
    }
}
