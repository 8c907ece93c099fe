/*
 * Drives a Daemon through its answer method and checks the replies for app staging, install and
 * recovery, file upload, token redaction, UI verbs, notification consent and display size. Each
 * request is a verb envelope with a fresh command id and a fixed session id. A ServerStandIn,
 * started by the first setup over https with a certificate made by keytool, serves two generated
 * APK archives and takes uploads. The JVM's default HTTPS socket factory is replaced by one that
 * trusts that certificate. Each setup empties the staging root and builds a new Daemon, and
 * staging runs in the background, so tests poll its status until it leaves the staging state.
 */
package com.bellatro.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.bellatro.stub.ServerStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** App staging, install and recovery, file fetch, reply redaction and display size through the daemon's own verb dispatch. */
@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
    /**
     * Where staged operations land, one subdirectory per operation id; the install test reads
     * staged files back from here, so it must match where AppStaging writes them.
     */
    private static final File STAGING_ROOT = new File("/data/local/tmp/bellatro-app-install");
    /**
     * Static, so the first setup finds it null and starts the server, and later setups reuse the
     * server, its keys and the served APKs.
     */
    private static ServerStandIn server;
    /**
     * Directory the server hands files out of; it also holds the keystore, base.apk and split.apk.
     */
    private static File served;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Rebuilt by every setup; the UI test replaces it with one whose UiChild reaches a live child
     * socket.
     */
    private Daemon daemon;

    /** The server stand-in over https with its own certificate, which this JVM trusts as a device trusts its server. */
    @Before
    public void serverAndDaemon() throws Exception {
        ShadowProcess.setUid(2000);
        if (server == null) {
            served = Files.createTempDirectory("served").toFile();
            File keys = new File(served, "server.p12");
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "EC",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "testpass", "-keypass", "testpass").inheritIO().start();
            // A keytool failure stops setup here instead of surfacing later as TLS handshake
            // errors.
            assertEquals(0, keytool.waitFor());
            server = new ServerStandIn(0, "tok", served);
            server.serveHttps(0, keys.getPath(), "testpass");
            // The same PKCS12 file is loaded again as a trust store, so the certificate the server
            // presents is the one the client accepts.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                trusted.load(in, "testpass".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            // No key managers are given because only the client side is set up here; the server
            // uses the keystore itself.
            tls.init(null, tmf.getTrustManagers(), null);
            // Applies to every HttpsURLConnection opened afterwards in this JVM that keeps the
            // default factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Both archives name the same package; the split is staged under the artifact name
            // "en" and shows up installed as split_en.apk.
            apk(new File(served, "base.apk"), "com.example.app");
            apk(new File(served, "split.apk"), "com.example.app");
        }
        STAGING_ROOT.getParentFile().mkdirs();
        // Deletes operation directories left by an earlier test, so staging and cleanup checks
        // start from an empty root.
        AppStaging.remove(STAGING_ROOT);
        // The temporary folder is the FileFetch root, which is why fetch_file resolves "note.txt"
        // inside it and treats /etc/hostname as outside.
        daemon = new Daemon("devT", new AppStaging(), new FileFetch(tmp.getRoot().toPath(), true), new UiChild("t"));
        // Registers the string that repliesEchoTheIdsAndNeverShowTheToken then sends as a verb
        // name and expects never to see in a reply.
        daemon.redactor.add("sekret-token");
    }

    /**
     * The classes.dex entry holds a random UUID, so every call writes different bytes and a
     * different SHA-256, even for the same package.
     */
    private static void apk(File file, String packageName) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + packageName + "\"/>").getBytes());
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(UUID.randomUUID().toString().getBytes());
        }
    }

    /**
     * The command id is new on every call, while the session id stays fixed so tests can check it
     * comes back unchanged in the reply.
     */
    private JSONObject verb(String verb, JSONObject params) throws Exception {
        return daemon.answer(new JSONObject().put("action", "verb").put("verb", verb)
                .put("command_id", UUID.randomUUID().toString()).put("session_id", "0a0b0c0d-0000-1111-2222-333344445555")
                .put("params", params));
    }

    private static String sha256(File f) throws Exception {
        // Hex-encodes with FileFetch.hex, the same encoding the daemon reports, so the strings
        // compare directly.
        return FileFetch.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())));
    }

    /**
     * A null sha means the served file's real digest; any other value is sent as given, which is
     * how a test forces a digest mismatch.
     */
    private JSONObject artifact(String name, String file, String sha) throws Exception {
        File f = new File(served, file);
        return new JSONObject().put("name", name).put("url", "https://127.0.0.1:" + server.httpsPort() + "/" + file)
                .put("size", f.length()).put("sha256", sha == null ? sha256(f) : sha);
    }

    /**
     * Every staging request carries version_code 3 and two artifacts, base from base.apk and en
     * from split.apk.
     */
    private JSONObject stage(String op, String baseSha) throws Exception {
        return new JSONObject().put("operation_id", op).put("package", "com.example.app").put("version_code", 3)
                .put("artifacts", new JSONArray().put(artifact("base", "base.apk", baseSha)).put(artifact("en", "split.apk", null)));
    }

    /**
     * Polls every 100 ms for up to 20 s (20_000_000_000 ns on the monotonic clock) while the state
     * reads "staging". At the deadline it returns the last status anyway, so the caller's
     * assertion reports the state that was stuck.
     */
    private JSONObject settledStatus(String op) throws Exception {
        JSONObject status;
        long end = System.nanoTime() + 20_000_000_000L;
        do {
            Thread.sleep(100);
            status = verb("app_stage_status", new JSONObject().put("operation_id", op)).getJSONObject("app_status");
        } while ("staging".equals(status.getString("state")) && System.nanoTime() < end);
        return status;
    }

    @Test
    public void stageCheckCleanUpAndInstall() throws Exception {
        String bad = UUID.randomUUID().toString();
        // A well-formed 64-hex-digit digest that does not match base.apk, so the operation must
        // end as download_or_integrity_failed.
        JSONObject started = verb("stage_app", stage(bad, "0".repeat(64)));
        assertTrue(started.getBoolean("ok"));
        // stage_app answers at once with state "staging"; the outcome is only seen through
        // app_stage_status.
        assertEquals("staging", started.getJSONObject("app_status").getString("state"));
        JSONObject failed = settledStatus(bad);
        assertEquals("failed", failed.getString("state"));
        assertEquals("download_or_integrity_failed", failed.getString("error_class"));

        String kept = UUID.randomUUID().toString();
        verb("stage_app", stage(kept, null));
        assertEquals("staged", settledStatus(kept).getString("state"));
        // Cleanup of a staged operation reports both the state "cleaned" and a cleaned flag.
        JSONObject cleaned = verb("cleanup_app_stage", new JSONObject().put("operation_id", kept)).getJSONObject("app_status");
        assertEquals("cleaned", cleaned.getString("state"));
        assertTrue(cleaned.getBoolean("cleaned"));

        String op = UUID.randomUUID().toString();
        // Tells the server to cut the next transfer of base.apk. The staging must still reach
        // "staged", and its copy must hash the same as the served file.
        server.command("cut base.apk");
        verb("stage_app", stage(op, null));
        JSONObject staged = settledStatus(op);
        assertEquals("staged after a cut download resumed", "staged", staged.getString("state"));
        File dir = new File(STAGING_ROOT, op);
        assertEquals(sha256(new File(served, "base.apk")), sha256(new File(dir, "base.apk")));
        // Installs from the staged directory; the reply echoes the package and the envelope's
        // session id and lists the installed paths.
        JSONObject installed = verb("install_app", new JSONObject().put("operation_id", op).put("apk_dir", dir.getPath()));
        assertTrue(installed.toString(), installed.getBoolean("ok"));
        assertEquals("com.example.app", installed.getString("package"));
        assertEquals(new JSONArray().put("package:/data/app/com.example.app-1/base.apk")
                .put("package:/data/app/com.example.app-1/split_en.apk").toString(), installed.getJSONArray("paths").toString());
        assertEquals("0a0b0c0d-0000-1111-2222-333344445555", installed.getString("session_id"));
    }

    @Test
    public void legacyInstallFromPathsAndInvalidApk() throws Exception {
        File apk = new File(served, "base.apk");
        // The apk_paths form takes files directly, with no staging operation.
        JSONObject ok = verb("install_app", new JSONObject().put("apk_paths", new JSONArray().put(apk.getPath())));
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        assertEquals("com.example.app", ok.getString("package"));
        File notApk = tmp.newFile("notes.apk");
        Files.writeString(notApk.toPath(), "not a zip");
        // A file named .apk that is not a zip archive is refused as invalid_apk before install.
        JSONObject refused = verb("install_app", new JSONObject().put("apk_paths", new JSONArray().put(notApk.getPath())));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("invalid_apk", refused.getString("error_class"));
        // An operation id that was never staged, with no apk_dir, is refused as
        // app_stage_rejected.
        JSONObject missing = verb("install_app", new JSONObject().put("operation_id", UUID.randomUUID().toString()));
        assertEquals("app_stage_rejected", missing.getString("error_class"));
    }

    /** An install that died after its session was created is resolved by the sweep through the probe. */
    @Test
    public void recoverySweepAbandonsTheOrphanSessionAndClearsTheRecord() throws Exception {
        File root = tmp.newFolder("install-root");
        StringBuilder phaseOnDiskAtAbandon = new StringBuilder();
        // Wraps the real probe so that, on the abandoning call, it reads
        // recovery/<operation_id>.json and notes its phase. This shows what was on disk at the
        // moment the session was abandoned.
        AppInstallRecovery recovery = new AppInstallRecovery(root) {
            @Override
            protected JSONArray probe(JSONArray records, boolean abandon) throws Exception {
                if (abandon) {
                    // Only the first record in the batch is inspected.
                    File record = new File(root, "recovery/" + records.getJSONObject(0).getString("operation_id") + ".json");
                    phaseOnDiskAtAbandon.append(new JSONObject(Files.readString(record.toPath())).getString("phase"));
                }
                return AppSessionProbe.probe(AppInstall.installer(), records, abandon).getJSONArray("results");
            }
        };
        AppStaging.Job job = job(root);
        String tag = recovery.prepare(job);
        int session = session(tag, job.packageName);
        // Once the session id is recorded, a live record is enough for admission to report
        // app_install_recovery_pending.
        recovery.writing(job, session);
        assertEquals("app_install_recovery_pending", recovery.admissionError());

        AppStaging.Job other = job(root);
        String otherTag = recovery.prepare(other);
        // Keeps the tag up to its last '/' and replaces the final segment with 64 'f' characters,
        // giving a session for the other job whose fingerprint does not match. writing() is never
        // called for this job.
        session(otherTag.substring(0, otherTag.lastIndexOf('/') + 1) + "f".repeat(64), other.packageName);

        // The first run abandons the orphan session, but the record stays pending until a later
        // run confirms the session is gone.
        recovery.recover();
        assertEquals("the intent is saved before the session is abandoned", "abandoning", phaseOnDiskAtAbandon.toString());
        assertEquals("pending", recovery.state(job.id));
        // On the second run the session is absent, so the record is dropped and the job's
        // directory is deleted.
        recovery.recover();
        assertFalse("the next run finds the session absent and drops the record", recovery.managed(job.id));
        assertFalse(new File(root, job.id).exists());
        // No remaining session carries the recovered job's tag as its originating URI.
        for (PackageInstaller.SessionInfo info : AppInstall.installer().getAllSessions()) {
            assertFalse(String.valueOf(info.getOriginatingUri()).equals(tag));
        }
        assertEquals("a session with another fingerprint blocks", "blocked", recovery.state(other.id));
    }

    /**
     * The single artifact entry only gives the manifest content; no file is downloaded. mkdir must
     * succeed, so each job gets a fresh directory.
     */
    private static AppStaging.Job job(File root) throws Exception {
        AppStaging.Job job = new AppStaging.Job();
        job.id = UUID.randomUUID().toString();
        job.packageName = "com.example.app";
        job.version = 3;
        job.artifacts = new JSONArray().put(new JSONObject().put("name", "base").put("size", 10).put("sha256", "0".repeat(64)));
        job.dir = new File(root, job.id);
        assertTrue(job.dir.mkdir());
        AppStaging.writeSync(new File(job.dir, "manifest.json"), job.artifacts.toString());
        return job;
    }

    /**
     * The tag goes into the originating URI, the field the recovery test's final loop checks on
     * every session.
     */
    private static int session(String tag, String packageName) throws Exception {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        params.setOriginatingUri(Uri.parse(tag));
        return AppInstall.installer().createSession(params);
    }

    @Test
    public void fetchFileUploadsFromSharedStorageOnly() throws Exception {
        File note = tmp.newFile("note.txt");
        Files.writeString(note.toPath(), "hello");
        // The relative path resolves under the FileFetch root. "hello" is 5 bytes, which is within
        // max_bytes 100. The random suffix gives each run its own upload URL.
        JSONObject sent = verb("fetch_file", new JSONObject().put("path", "note.txt").put("max_bytes", 100)
                .put("url", "https://127.0.0.1:" + server.httpsPort() + "/upload/note-" + UUID.randomUUID()));
        assertTrue(sent.toString(), sent.getBoolean("ok"));
        assertEquals(5, sent.getLong("size"));
        assertEquals(sha256(note), sent.getString("sha256"));
        // An absolute path outside the root is refused with code file_outside_shared_storage and
        // exit code 2, before any upload.
        JSONObject outside = verb("fetch_file", new JSONObject().put("path", "/etc/hostname").put("max_bytes", 100)
                .put("url", "https://127.0.0.1:" + server.httpsPort() + "/upload/x"));
        assertFalse(outside.getBoolean("ok"));
        assertEquals("file_outside_shared_storage", outside.getString("code"));
        assertEquals(2, outside.getInt("exit_code"));
    }

    @Test
    public void repliesEchoTheIdsAndNeverShowTheToken() throws Exception {
        // Sending the redacted token as the verb name makes the daemon reject an unknown verb, and
        // the whole reply text, including any echo of the verb, must not contain it.
        JSONObject reply = verb("sekret-token", new JSONObject());
        assertEquals("verb_reply", reply.getString("action"));
        assertEquals("devT", reply.getString("device_id"));
        assertFalse(reply.getBoolean("ok"));
        assertFalse(reply.toString(), reply.toString().contains("sekret-token"));
        assertEquals("0a0b0c0d-0000-1111-2222-333344445555", reply.getString("session_id"));
    }

    @Test
    public void uiVerbsGoThroughTheSupervisedChild() throws Exception {
        com.bellatro.stub.StandInScreen.show();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        UiServerMain child = UiServerMain.start();
        // The socket name joins SOCKET_PREFIX and the nonce, and the UiChild built with the same
        // nonce below connects to this child.
        android.net.LocalServerSocket socket = new android.net.LocalServerSocket(UiChild.SOCKET_PREFIX + "." + nonce);
        Thread serving = new Thread(() -> {
            try {
                child.serve(socket);
            } catch (java.io.IOException ignored) {
                // Closed with the test.
            }
        });
        // A daemon thread, so a serve call blocked on the socket does not keep the JVM alive after
        // the test.
        serving.setDaemon(true);
        serving.start();
        daemon = new Daemon("devT", new AppStaging(), new FileFetch(), new UiChild(nonce));
        assertTrue(verb("capture", new JSONObject()).getJSONObject("capture").getJSONArray("nodes").length() > 5);
        // The focused field shows only its hint, so focused_text is null.
        assertTrue(verb("focused_text", new JSONObject()).isNull("text"));
        JSONArray bounds = verb("focused_field", new JSONObject()).getJSONArray("bounds");
        // The point is one pixel inside the top-left corner of the focused field's bounds, so the
        // wait ends as "focused" within 300 ms.
        JSONObject waited = verb("wait_focus", new JSONObject().put("x", bounds.getInt(0) + 1).put("y", bounds.getInt(1) + 1)
                .put("timeout_ms", 300));
        assertEquals("focused", waited.getString("outcome"));
        assertTrue(verb("settle_arm", new JSONObject()).getBoolean("armed"));
        // The settle verb is accepted only after settle_arm; child_ms is the time the child itself
        // reports.
        JSONObject settled = verb("settle", new JSONObject().put("quiet_ms", 50).put("max_ms", 200));
        assertTrue(settled.getBoolean("ok"));
        assertTrue("the child answered", settled.getLong("child_ms") >= 0);
    }

    @Test
    public void notifyVerbsApplyConsentAndDeliverWithinIt() throws Exception {
        String consent = "\"consent\":{\"packages\":[\"com.chat\"]}";
        // Config is applied only when its device_id matches the daemon's "devT"; a config naming
        // another device, or none, is not applied.
        assertFalse(verb("notify_config", new JSONObject("{\"device_id\":\"devX\"," + consent + "}")).getBoolean("applied"));
        assertFalse(verb("notify_config", new JSONObject("{" + consent + "}")).getBoolean("applied"));
        assertTrue(verb("notify_config", new JSONObject("{\"device_id\":\"devT\"," + consent + "}")).getBoolean("applied"));
        // With no launcher linked, an allowed notification is queued instead of delivered.
        JSONObject held = verb("notify", new JSONObject("{\"device_id\":\"devT\",\"package\":\"com.chat\"," + consent + "}"));
        assertTrue(held.getBoolean("queued"));
        // The consent carried in the notify itself does not admit com.other; only the applied
        // consent, com.chat, counts.
        JSONObject refused = verb("notify", new JSONObject("{\"device_id\":\"devT\",\"package\":\"com.other\",\"consent\":{\"packages\":[\"com.other\"]}}"));
        assertEquals("notification_not_allowed", refused.getString("error_class"));
        for (String other : new String[]{"\"device_id\":\"devX\",", ""}) {
            // A wrong or missing device_id is answered with notification_unavailable rather than a
            // consent error.
            JSONObject unknown = verb("notify", new JSONObject("{" + other + "\"package\":\"com.chat\"," + consent + "}"));
            assertEquals("notification_unavailable", unknown.getString("error_class"));
        }
        java.util.List<JSONObject> got = new java.util.ArrayList<>();
        NotifyDispatch.Target launcher = new NotifyDispatch.Target("devT", got::add);
        daemon.notify.link(launcher);
        // flush takes the time in seconds and returns how many held messages went out; here that
        // is the one queued com.chat message.
        assertEquals(1, daemon.notify.flush(launcher, System.currentTimeMillis() / 1000L));
        assertEquals("com.chat", got.get(0).getString("package"));
        assertEquals("devT", got.get(0).getString("device_id"));
    }

    @Test
    public void displaySizeComesFromTheDisplayManager() {
        // DisplaySize.current returns width and height as a two-element array.
        assertArrayEquals(new int[]{320, 470}, DisplaySize.current());
    }
}
