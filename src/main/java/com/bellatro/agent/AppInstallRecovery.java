/*
 * Keeps a crash-safe ledger of app install operations, one JSON record per operation in a
 * "recovery" directory, so interrupted install sessions can be found and cleaned after a restart.
 * A caller runs prepare before any session exists, then writing with the session id, then
 * committing, and finally confirmed or notStarted; each step rewrites the record through save's
 * temp-file-and-rename. recover later walks the records under an owner lock and asks a helper
 * process, through probe, whether each session is absent or present. It abandons present sessions
 * and then deletes the record and operation directory, or marks the record pending or blocked.
 * admissionError and state read the same ledger to decide whether new work may start.
 */
package com.bellatro.agent;

import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class AppInstallRecovery {
    /**
     * prepare refuses a new record once 32 exist, and recover skips its whole run if more than 32
     * are found.
     */
    static final int MAX_RECORDS = 32;
    /**
     * Both load and save refuse a record larger than this, so a record that was saved can always
     * be read back under the same limit.
     */
    private static final int MAX_RECORD_BYTES = 4_096;
    private final File root;
    private final File ledger;
    /**
     * Round-robin cursor kept between recover runs, so a run that hits its deadline resumes after
     * the last record it visited instead of restarting at the first; it is reduced modulo the
     * current record count.
     */
    private int nextRecord;

    AppInstallRecovery(File root) {
        this.root = root;
        ledger = new File(root, "recovery");
    }

    /**
     * Creates the ledger if needed and clears stale temp files before counting, so leftovers never
     * use up slots. It rejects a full ledger or a reused operation id, then returns a token made
     * from the id and the manifest fingerprint.
     */
    String prepare(AppStaging.Job job) throws Exception {
        if (!ledger.isDirectory() && !ledger.mkdir()) {
            throw new IOException("recovery ledger unavailable");
        }
        pruneTemps();
        if (records().length >= MAX_RECORDS || recordFile(job.id).exists()) {
            throw new IOException("recovery ledger full or operation reused");
        }
        // Sums the artifact sizes; load later accepts only a total from 1 to 2147483648 bytes.
        long size = 0;
        for (int index = 0; index < job.artifacts.length(); index++) {
            size += job.artifacts.getJSONObject(index).getLong("size");
        }
        // The second argument is an elapsed-realtime instant 10 seconds from now; load requires
        // the result to be 64 lowercase hex characters.
        var fingerprint = AppStaging.hash(new File(job.dir, "manifest.json"), now() + 10_000L);
        // Phase creating must carry session_id 0 to pass load's consistency check; boot_id lets
        // recover tell whether the record was written during the current boot.
        save(new JSONObject()
                .put("schema", 1)
                .put("operation_id", job.id)
                .put("package", job.packageName)
                .put("version_code", job.version)
                .put("size", size)
                .put("fingerprint", fingerprint)
                .put("boot_id", bootId())
                .put("phase", "creating")
                .put("session_id", 0)
                .put("cleanup", "pending"));
        return "bellatro-app-install:/v1/" + job.id + "/" + fingerprint;
    }

    /**
     * The record is loaded before the id check, so a missing or invalid record fails first; a zero
     * id is refused because load rejects phase writing with session 0.
     */
    void writing(AppStaging.Job job, int sessionId) throws Exception {
        var record = load(recordFile(job.id));
        if (sessionId <= 0) throw new IOException("invalid session id");
        record.put("session_id", sessionId).put("phase", "writing");
        save(record);
    }

    /**
     * The session id saved by writing is kept, which load requires for phase committing.
     */
    void committing(AppStaging.Job job) throws Exception {
        var record = load(recordFile(job.id));
        record.put("phase", "committing");
        save(record);
    }

    void confirmed(AppStaging.Job job) throws Exception {
        // Returns quietly when recover or notStarted has already removed the record.
        if (!recordFile(job.id).exists()) return;
        var record = load(recordFile(job.id));
        record.put("phase", "settled");
        save(record);
    }

    /**
     * Removes the record and the install.pending marker, then syncs both directories so the
     * deletions survive a power loss.
     */
    void notStarted(AppStaging.Job job) throws Exception {
        Files.deleteIfExists(recordFile(job.id).toPath());
        Files.deleteIfExists(new File(job.dir, "install.pending").toPath());
        AppStaging.syncDirectory(ledger);
        AppStaging.syncDirectory(job.dir);
    }

    boolean managed(String operationId) {
        return !AppStaging.absent(recordFile(operationId));
    }

    /**
     * Returns "clean" without a record, the stored cleanup value otherwise, and "blocked" when the
     * record cannot be loaded.
     */
    String state(String operationId) {
        if (!managed(operationId)) return "clean";
        try {
            return load(recordFile(operationId)).getString("cleanup");
        } catch (Exception ignored) {
            return "blocked";
        }
    }

    /**
     * An empty string means new work may proceed. That holds only while every record is in phase
     * empty_pending and not blocked. For example, a single record still in writing yields the
     * pending error, and any read failure yields the blocked error.
     */
    String admissionError() {
        try {
            pruneTemps();
            var files = records();
            if (files.length >= MAX_RECORDS) return "app_install_recovery_blocked";
            for (var file : files) {
                var record = load(file);
                if ("blocked".equals(record.getString("cleanup"))) {
                    return "app_install_recovery_blocked";
                }
                if (!"empty_pending".equals(record.getString("phase"))) {
                    return "app_install_recovery_pending";
                }
            }
            return "";
        } catch (Exception ignored) {
            return "app_install_recovery_blocked";
        }
    }

    void recover() {
        // Recovery only runs as the shell user (uid 2000) on API 33 and later.
        if (Build.VERSION.SDK_INT < 33 || android.os.Process.myUid() != 2000 || !root.isDirectory())
            return;
        try {
            // Canonical and absolute paths differ when a component of root is a symlink, and then
            // nothing is touched.
            if (!root.getCanonicalFile().equals(root.getAbsoluteFile())) return;
        } catch (Exception ignored) {
            return;
        }
        try (var owner = new RandomAccessFile(new File(root, "owner.lock"), "rw")) {
            // tryLock returns null while another process holds the lock, so at most one recovery
            // pass across processes works on the ledger at a time.
            var lock = owner.getChannel().tryLock();
            if (lock == null) return;
            try {
                // 90-second budget on the monotonic clock; each probe can take up to 12 seconds
                // plus its thread joins, so a run may stop part-way.
                var deadline = now() + 90_000L;
                pruneTemps();
                var files = records();
                if (files.length > MAX_RECORDS) return;
                // Example: with 5 records and nextRecord 7, start is 2, and the loop visits
                // indexes 2, 3, 4, 0, 1.
                var start = files.length == 0 ? 0 : nextRecord % files.length;
                for (int visited = 0; visited < files.length && now() < deadline; visited++) {
                    var index = (start + visited) % files.length;
                    var file = files[index];
                    nextRecord = index + 1;
                    JSONObject record;
                    // An unreadable or invalid record is skipped and left in place; admissionError
                    // and state treat it as blocked.
                    try {
                        record = load(file);
                    } catch (Exception ignored) {
                        continue;
                    }
                    try {
                        // The first probe sends abandon=false. On "present", the reported session
                        // id is saved in phase abandoning before a second probe with
                        // abandon=true, and that reply's kind replaces the first.
                        var response = probe(new JSONArray().put(record), false).getJSONObject(0);
                        checkReply(record, response);
                        var kind = response.getString("kind");
                        // A mismatch or duplicate reply blocks the record at once, without an
                        // abandon probe.
                        if ("mismatch".equals(kind) || "duplicate".equals(kind)) {
                            record.put("cleanup", "blocked");
                            save(record);
                            continue;
                        }
                        if ("present".equals(kind)) {
                            record.put("session_id", response.getInt("session_id"))
                                    .put("phase", "abandoning");
                            save(record);
                            var abandon = probe(new JSONArray().put(record), true).getJSONObject(0);
                            checkReply(record, abandon);
                            kind = abandon.getString("kind");
                        }
                        // The helper found no session, so the operation's staging directory can be
                        // removed.
                        if ("absent".equals(kind)) {
                            var phase = record.getString("phase");
                            var dormant = "creating".equals(phase) || "empty_pending".equals(phase);
                            // A dormant record from the current boot is kept as empty_pending.
                            if (dormant && record.getString("boot_id").equals(bootId())) {
                                removeOperation(record.getString("operation_id"));
                                record.put("phase", "empty_pending").put("cleanup", "pending");
                                save(record);
                            } else {
                                // A record that has a session, or that was written during an
                                // earlier boot, is removed along with its operation directory.
                                removeOperation(record.getString("operation_id"));
                                Files.deleteIfExists(file.toPath());
                                AppStaging.syncDirectory(ledger);
                            }
                        } else {
                            // Reached when the second probe reports present, for the session it
                            // abandons, which a later run then finds absent, or reports mismatch
                            // or duplicate.
                            record.put("cleanup", "mismatch".equals(kind)
                                    || "duplicate".equals(kind) ? "blocked" : "pending");
                            save(record);
                        }
                    } catch (Exception ignored) {
                        // Any probe, validation or file error leaves the record pending for a
                        // later run; if this save also throws, the run ends and the lock is still
                        // released by the finally block.
                        record.put("cleanup", "pending");
                        save(record);
                    }
                }
            } finally {
                lock.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The reply must echo the record's operation id and use one of the four known kinds. A present
     * reply also needs an integer session id from 1 to Integer.MAX_VALUE, so the getInt in recover
     * cannot wrap.
     */
    private static void checkReply(JSONObject record, JSONObject response) throws Exception {
        if (!record.getString("operation_id").equals(response.getString("operation_id"))
                || !Arrays.asList("absent", "present", "mismatch", "duplicate")
                .contains(response.getString("kind"))) {
            throw new IOException("invalid recovery response");
        }
        if ("present".equals(response.getString("kind"))
                && (!integer(response.opt("session_id"))
                || response.getLong("session_id") <= 0
                || response.getLong("session_id") > Integer.MAX_VALUE)) {
            throw new IOException("invalid recovered session id");
        }
    }

    /**
     * Starts AppSessionProbe through app_process with this process's CLASSPATH. It writes
     * {"records":…,"abandon":…} to stdin and expects {"ok":true,"results":[…]} with one result per
     * record. Separate threads feed input and drain output so neither pipe can stall the other.
     */
    protected JSONArray probe(JSONArray records, boolean abandon) throws Exception {
        var classpath = System.getenv("CLASSPATH");
        if (classpath == null || classpath.isEmpty()) {
            throw new IOException("recovery helper classpath unavailable");
        }
        var process = new ProcessBuilder("/system/bin/app_process", "/system/bin", "com.bellatro.agent.AppSessionProbe");
        process.environment().put("CLASSPATH", classpath);
        process.redirectError(new File("/dev/null"));
        var child = process.start();
        var response = new ByteArrayOutputStream();
        var request = new JSONObject().put("records", records).put("abandon", abandon)
                .toString().getBytes("UTF-8");
        var input = new Thread(() -> {
            try (var out = child.getOutputStream()) {
                out.write(request);
            } catch (Exception ignored) {
            }
        }, "app-recovery-input");
        var output = new Thread(() -> {
            byte[] chunk = new byte[4_096];
            try (var in = child.getInputStream()) {
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // Output past 64 KiB stops the read; the truncated text then fails JSON
                    // parsing below.
                    if (response.size() + read > 64 * 1024) break;
                    response.write(chunk, 0, read);
                }
            } catch (Exception ignored) {
            }
        }, "app-recovery-output");
        input.setDaemon(true);
        output.setDaemon(true);
        input.start();
        output.start();
        try {
            // The finally block force-kills the child on timeout or on any failure.
            if (!child.waitFor(12, TimeUnit.SECONDS))
                throw new IOException("recovery probe deadline");
            input.join(1_000);
            output.join(1_000);
            if (output.isAlive() || input.isAlive() || child.exitValue() != 0)
                throw new IOException("recovery probe failed");
            var reply = new JSONObject(response.toString("UTF-8"));
            if (!reply.getBoolean("ok")) throw new IOException("recovery probe rejected");
            var results = reply.getJSONArray("results");
            if (results.length() != records.length())
                throw new IOException("recovery result count mismatch");
            return results;
        } finally {
            if (child.isAlive()) child.destroyForcibly();
        }
    }

    /**
     * Reads the kernel's per-boot identifier, which changes on every reboot, and insists on UUID
     * form.
     */
    protected String bootId() throws Exception {
        var value = read(new File("/proc/sys/kernel/random/boot_id"), 128).trim();
        if (!uuid(value)) throw new IOException("boot identity unavailable");
        return value;
    }

    private File recordFile(String operationId) {
        return new File(ledger, operationId + ".json");
    }

    private File[] records() throws Exception {
        if (!ledger.exists()) return new File[0];
        if (!ledger.getCanonicalFile().equals(ledger.getAbsoluteFile())) {
            throw new IOException("unsafe recovery ledger");
        }
        // Only .json files count as records; sorting keeps the order stable for the nextRecord
        // cursor.
        var files = ledger.listFiles((directory, name) -> name.endsWith(".json"));
        if (files == null) throw new IOException("recovery ledger unreadable");
        Arrays.sort(files);
        return files;
    }

    /**
     * Deletes <uuid>.json.tmp files left when save was interrupted before its rename.
     */
    private void pruneTemps() throws Exception {
        if (!ledger.exists()) return;
        if (!ledger.getCanonicalFile().equals(ledger.getAbsoluteFile())) {
            throw new IOException("unsafe recovery ledger");
        }
        var files = ledger.listFiles();
        if (files == null) throw new IOException("recovery ledger unreadable");
        for (var file : files) {
            if (file.getName().matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}"
                    + "-[a-f0-9]{12}\\.json\\.tmp")) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    /**
     * Refuses symlinked records and checks every field's type and range. The file name must match
     * the operation id, so a record cannot speak for another operation's file.
     */
    private JSONObject load(File file) throws Exception {
        if (Files.isSymbolicLink(file.toPath())) throw new IOException("unsafe recovery record");
        var record = new JSONObject(read(file, MAX_RECORD_BYTES));
        var operationId = record.getString("operation_id");
        if (!integer(record.opt("schema"))
                || !integer(record.opt("version_code"))
                || !integer(record.opt("size"))
                || !integer(record.opt("session_id"))
                || record.getLong("session_id") > Integer.MAX_VALUE
                || record.getInt("schema") != 1
                || !uuid(operationId)
                || !file.getName().equals(operationId + ".json")
                || !record.getString("fingerprint").matches("[a-f0-9]{64}")
                || !record.getString("package").matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                || record.getString("package").length() > 255
                || record.getLong("version_code") <= 0
                || record.getLong("size") <= 0
                || record.getLong("size") > 2147483648L
                || !uuid(record.getString("boot_id"))
                || record.getInt("session_id") < 0
                || !Arrays.asList("creating", "writing", "committing", "settled", "abandoning",
                "empty_pending").contains(record.getString("phase"))
                || !Arrays.asList("pending", "blocked").contains(record.getString("cleanup"))) {
            throw new IOException("invalid recovery record");
        }
        // Phases tied to a live session need a nonzero session id, and creating and empty_pending
        // need zero.
        var phase = record.getString("phase");
        var session = record.getInt("session_id");
        if ((Arrays.asList("writing", "committing", "abandoning").contains(phase) && session == 0)
                || (Arrays.asList("creating", "empty_pending").contains(phase) && session != 0)) {
            throw new IOException("inconsistent recovery phase/session");
        }
        return record;
    }

    /**
     * Only whole JSON numbers pass; doubles and numeric strings such as "1" are rejected.
     */
    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * Writes to a .tmp file first, then renames it over the record, so readers see either the old
     * or the new complete record; the syncs make the rename durable.
     */
    private void save(JSONObject record) throws Exception {
        var bytes = record.toString();
        if (bytes.length() > MAX_RECORD_BYTES) throw new IOException("recovery record too large");
        var file = recordFile(record.getString("operation_id"));
        var temp = new File(ledger, file.getName() + ".tmp");
        AppStaging.writeSync(temp, bytes);
        if (!temp.renameTo(file)) throw new IOException("publish recovery record failed");
        AppStaging.syncDirectory(ledger);
        AppStaging.syncDirectory(root);
    }

    private void removeOperation(String operationId) throws Exception {
        // The UUID check keeps the name a single path component directly under root.
        if (!uuid(operationId)) throw new IOException("invalid operation root");
        AppStaging.remove(new File(root, operationId));
        AppStaging.syncDirectory(root);
    }

    private static boolean uuid(String value) {
        return value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}"
                + "-[a-f0-9]{12}");
    }

    /**
     * Reads in 1 KiB chunks and fails as soon as the total would pass maximum, so an oversized
     * file is never fully buffered.
     */
    private static String read(File file, int maximum) throws Exception {
        try (var input = new FileInputStream(file);
             var output = new ByteArrayOutputStream()) {
            int read;
            byte[] buffer = new byte[1024];
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maximum) throw new IOException("record too large");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Elapsed realtime since boot keeps counting during sleep and ignores wall-clock changes,
     * which suits the deadlines.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
