/*
 * Stages a multi-APK install on the device. It validates a request, creates a per-operation
 * directory under a fixed root, downloads each artifact over HTTPS on a background thread with
 * resume and SHA-256 checks, hands the staged job to an install step, and then cleans up. Only one
 * Job is held at a time, guarded by this object's monitor, and a file lock on owner.lock in the
 * root marks device-wide ownership. The expected order is begin, then status polls, then
 * claimInstall and finishInstall; cleanupRequest cancels. A daemon thread cancels jobs past their
 * lease every 30 seconds.
 */
package com.bellatro.agent;

import android.os.Build;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppStaging {
  /**
   * Five-minute install window that claimInstall reserves out of the remaining lease.
   */
  static final long INSTALL_MS = 300_000L;
  private static final File ROOT = new File("/data/local/tmp/bellatro-app-install");
  /**
   * 2 GiB cap, applied to each artifact and to the request's total.
   */
  private static final long MAX_BYTES = 2_147_483_648L;
  private Job job;
  private FileLock lock;
  private RandomAccessFile lockFile;
  /**
   * Set by a claimInstall without operation_id; while true, begin refuses new work and status
   * skips the lock probe.
   */
  private boolean legacyInstalling;
  final AppInstallRecovery recovery = new AppInstallRecovery(ROOT);

  AppStaging() {
    Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "app-stage-expiry");
      t.setDaemon(true);
      return t;
    }).scheduleWithFixedDelay(() -> {
      synchronized (this) {
        if (job != null && SystemClock.elapsedRealtime() - job.started >= job.leaseMs) {
          cancel(job);
          // A job still staging or installing is only flagged here; its download thread or
          // finishInstall performs the cleanup.
          if (!busy(job)) cleanup(job);
        }
      }
      // Runs outside the monitor, so recovery work does not hold up begin or status.
      recovery.recover();
    }, 30, 30, TimeUnit.SECONDS);
  }

  static final class Job {
    String id, packageName, state = "staging", error = "";
    /**
     * These budget defaults for zero bytes are replaced in begin with values scaled to the total
     * artifact size.
     */
    long version, bytes, transferMs = AppStageBudget.budgetSecs(0) * 1000L,
        leaseMs = AppStageBudget.leaseSecs(0) * 1000L, started = SystemClock.elapsedRealtime();
    File dir;
    JSONArray artifacts;
    Daemon.VerbOutcome result;
    /**
     * Volatile because the download thread polls it without taking the monitor.
     */
    volatile boolean cancel;
  }

  private static boolean busy(Job j){ return "staging".equals(j.state) || "installing".equals(j.state); }
  /**
   * Idempotent while the lock is held. On any failure after locking, the lock is released before
   * rethrowing.
   */
  private void acquire() throws Exception {
    if (lock != null) return;
    File canonical = ROOT.getCanonicalFile();
    // A canonical path that differs from the absolute one means a symlink lies on the path, so the
    // root is refused.
    if (!canonical.equals(ROOT.getAbsoluteFile())) throw new Exception("unsafe staging root");
    if (!ROOT.isDirectory() && !ROOT.mkdir()) throw new Exception("cannot create staging root");
    Os.chmod(ROOT.getPath(), 0700);
    lockFile = new RandomAccessFile(new File(ROOT, "owner.lock"), "rw");
    // tryLock returns null when another process holds the lock, and both outcomes are reported as
    // busy.
    try { lock = lockFile.getChannel().tryLock(); } catch (Exception e){ lockFile.close(); lockFile=null; throw new Exception("device app install busy"); }
    if (lock == null) { lockFile.close(); lockFile=null; throw new Exception("device app install busy"); }
    try {
      File[] roots = ROOT.listFiles(File::isDirectory);
      if (roots == null) throw new Exception("cannot inspect staging recovery markers");
      String admission = recovery.admissionError();
      if (!admission.isEmpty()) throw new Exception(admission);
      for (File child : roots) {
        // An unmanaged directory that still has install.pending may belong to an unsettled install
        // session, so the whole acquire fails instead of deleting it.
        if (!child.getName().equals("recovery") && !recovery.managed(child.getName()) && new File(child, "install.pending").exists()) {
          throw new Exception("app_install_recovery_required: inspect bellatro-app-install install.pending/session.create before removing marker");
        }
      }
      // With the lock held, leftover directories are removed; only the recovery directory and
      // those managed by recovery are kept.
      for (File child : roots) if (!child.getName().equals("recovery") && !recovery.managed(child.getName())) remove(child);
    } catch (Exception e) {
      release();
      throw e;
    }
  }
  private void release(){
    try { if (lock != null) lock.release(); } catch (Exception ignored) {}
    try { if (lockFile != null) lockFile.close(); } catch (Exception ignored) {}
    lock = null;
    lockFile = null;
  }

  synchronized JSONObject begin(JSONObject r) throws Exception {
    // Requires API 33 or newer and the shell uid.
    if (Build.VERSION.SDK_INT < 33 || android.os.Process.myUid() != 2000) throw new Exception("app_install_recovery_blocked");
    if (legacyInstalling) throw new Exception("device app install busy");
    String op = id(r), pkg = r.getString("package");
    // At least two dot-separated segments, such as a.b.
    if (pkg.length()>255 || !pkg.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) throw new Exception("invalid package");
    long version = r.getLong("version_code"); if (version<=0) throw new Exception("invalid version");
    JSONArray in = r.getJSONArray("artifacts"), clean = new JSONArray(); if (in.length()==0||in.length()>64) throw new Exception("invalid artifact count");
    Set<String> names = new HashSet<>(); long total=0;
    for (int i=0;i<in.length();i++){ JSONObject a=in.getJSONObject(i); String n=a.getString("name"), hash=a.getString("sha256"); long s=a.getLong("size"); URL u;
      if (!n.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") || !names.add(n)) throw new Exception("invalid artifact name");
      // The check total > MAX_BYTES - s cannot overflow, unlike total + s. Example: with total at
      // MAX_BYTES - 10 and s = 20, the request is rejected.
      if (!hash.matches("[a-f0-9]{64}") || s<=0 || s>MAX_BYTES || total > MAX_BYTES - s) throw new Exception("invalid artifact size/hash"); total += s;
      try { u=new URL(a.getString("url")); } catch(Exception e){ throw new Exception("invalid artifact URL"); }
      if(!"https".equals(u.getProtocol()) || u.getHost().isEmpty() || u.getUserInfo() != null) throw new Exception("artifact URL must be HTTPS without userinfo");
      // The clean copy omits URLs, so a retry with the same operation_id may use new URLs but must
      // match on name, size and hash.
      clean.put(new JSONObject().put("name", n).put("size", s).put("sha256", hash)); }
    if(!names.contains("base")) throw new Exception("base artifact missing");
    // A repeated begin with an identical request returns the current status instead of starting
    // again.
    if(job!=null && job.id.equals(op)){ if(!job.packageName.equals(pkg)||job.version!=version||!job.artifacts.toString().equals(clean.toString())) throw new Exception("operation identity reused with different artifacts"); return status(op); }
    // A finished earlier job is cleaned first. If its directory survives, staging is refused with
    // the recovery state.
    if(job!=null){ if(busy(job)||"staged".equals(job.state)||"installed".equals(job.state)) throw new Exception("device app install busy"); cleanup(job); if(job.dir.exists()) throw new Exception("pending".equals(recovery.state(job.id))?"app_install_recovery_pending":"app_install_recovery_blocked"); }
    // The job is published before its directory exists, so a setup failure still appears in status
    // as staging_setup_failed.
    acquire(); Job nextJob=new Job(); nextJob.id=op; nextJob.packageName=pkg; nextJob.version=version; nextJob.artifacts=clean; nextJob.transferMs=AppStageBudget.budgetSecs(total)*1000L; nextJob.leaseMs=AppStageBudget.leaseSecs(total)*1000L; nextJob.dir=new File(ROOT, op); job=nextJob;
    try {
      // fsync of the root makes the new directory entry durable.
      if(!nextJob.dir.mkdir()) throw new Exception("cannot create operation directory"); syncDirectory(ROOT);
      writeSync(new File(nextJob.dir,"manifest.json"), new JSONObject().put("package", pkg).put("version_code", version).put("artifacts", clean).toString());
      // The worker receives the raw array because the clean copy has no URLs.
      Thread worker = new Thread(() -> download(nextJob, in), "app-stage-download"); worker.setDaemon(true); worker.start();
    } catch(Exception e){ nextJob.state="failed"; nextJob.error="staging_setup_failed"; cleanup(nextJob); throw new Exception("app staging setup failed"); }
    return status(op);
  }

  private void download(Job item, JSONArray artifacts) {
    try { for(int index=0; index<artifacts.length(); index++){ check(item,item.transferMs); JSONObject a=artifacts.getJSONObject(index); File part=new File(item.dir, fileName(a.getString("name"))+".part"); URL url=new URL(a.getString("url")); long expected=a.getLong("size"); int attempts=0; Part progress=new Part(MessageDigest.getInstance("SHA-256"));
      // IOExceptions from fetch are retried with backoff, resuming from progress. Other failures,
      // such as a bad status code or cancellation, escape and fail the job. That allows up to nine
      // attempts.
      while(true){ try{fetch(item,url,part,expected,progress);}catch(IOException e){} if(progress.received>=expected)break; if(++attempts>8)throw new Exception("download_failed"); pause(item,AppStageRange.backoffMs(attempts)); }
      // The part file is opened only to fsync its data before verification.
      try(FileOutputStream out=new FileOutputStream(part, true)){ out.getFD().sync(); }
      if(progress.received!=expected || part.length()!=expected || !hex(progress.digest.digest()).equals(a.getString("sha256"))) throw new Exception("integrity_mismatch");
      // The final name is published only after size and hash both match, so a .part suffix marks
      // unverified data.
      if(!part.renameTo(new File(item.dir,fileName(a.getString("name"))))) throw new Exception("publish_failed"); }
      // Rechecked under the monitor, so a cancel or expiry that lands after the last artifact
      // still fails the job.
      synchronized(this){ check(item,item.transferMs); item.state="staged"; }
    } catch(Exception e){ synchronized(this){ item.state="failed"; item.error=item.cancel?"cancelled":"download_or_integrity_failed"; cleanup(item);} }
  }

  private void fetch(Job item,URL url,File part,long expected,Part progress) throws Exception {
    HttpURLConnection c=(HttpURLConnection)url.openConnection();
    try {
      // Redirects are not followed, so the validated HTTPS URL is the only server contacted.
      c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(20000);
      boolean append=false; if(progress.received>0){ c.setRequestProperty("Range", AppStageRange.requestHeader(progress.received)); }
      // A 200 reply is a full body, so earlier partial bytes are dropped from job.bytes, the
      // digest is reset, and the file is rewritten.
      int code=c.getResponseCode(); if(code==200){ if(progress.received>0){ synchronized(this){item.bytes-=progress.received;} progress.received=0;progress.digest.reset(); } }
      else if(code==206 && progress.received>0 && AppStageRange.matches(c.getHeaderField("Content-Range"),progress.received,expected)) append=true; else throw new Exception("download_failed");
      try(InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(part, append)){
        // Truncating to the received count keeps the file exactly equal to the bytes already
        // hashed before appending.
        if(append){ out.getChannel().truncate(progress.received); if(out.getChannel().size()!=progress.received)throw new Exception("resume_offset_mismatch"); }
        // Each 1 MiB chunk checks cancellation and the declared size before it is written and
        // hashed.
        byte[] b=new byte[1<<20]; int n; while((n=in.read(b))!=-1){ check(item,item.transferMs); if(progress.received+n>expected)throw new Exception("size_mismatch"); try{out.write(b,0,n);}catch(IOException e){throw new Exception("write_failed");} progress.digest.update(b,0,n); progress.received+=n; synchronized(this){ item.bytes+=n; } }
      }
    } finally { c.disconnect(); }
  }
  private static void pause(Job item, long ms) throws Exception {
    long end=SystemClock.elapsedRealtime()+ms;
    // Sleeps in slices of at most 250 ms, so a cancel interrupts a long backoff promptly.
    while(SystemClock.elapsedRealtime()<end){ check(item,item.transferMs); Thread.sleep(Math.min(250, Math.max(1, end-SystemClock.elapsedRealtime()))); }
    check(item,item.transferMs);
  }

  private static final class Part { final MessageDigest digest; long received; Part(MessageDigest d){ digest=d; } }

  synchronized JSONObject status(String op) throws Exception {
    if (job == null && !legacyInstalling) {
      // With no job, this acquire and release probes for a foreign lock holder or a recovery block
      // and clears leftover directories. Either condition throws.
      acquire();
      release();
    }
    String recoveryState = recovery.state(op);
    // An unknown operation reports missing only when recovery is clean; otherwise it reports
    // failed with the recovery error.
    if(job==null || !job.id.equals(op)) {
      boolean ok = "clean".equals(recoveryState);
      return new JSONObject().put("operation_id", op).put("state", ok ? "missing" : "failed").put("bytes", 0L)
          .put("error_class", ok ? "" : "blocked".equals(recoveryState) ? "app_install_recovery_blocked" : "app_install_recovery_pending").put("cleaned", ok);
    }
    String error;
    if ("clean".equals(recoveryState)) error = "app_install_recovery_required".equals(job.error) ? "app_install_recovery_blocked" : job.error;
    else error = "blocked".equals(recoveryState) ? "app_install_recovery_blocked" : "app_install_recovery_pending";
    return new JSONObject().put("operation_id", op).put("state", job.state).put("bytes", job.bytes)
        .put("budget_secs", job.transferMs / 1000).put("error_class", error)
        .put("cleaned", absent(job.dir) && !busy(job) && "clean".equals(recoveryState));
  }
  synchronized JSONObject cleanupRequest(JSONObject r) throws Exception { String op=id(r); if(job!=null&&job.id.equals(op)){cancel(job); if(!busy(job)) cleanup(job);} return status(op); }
  private void cancel(Job item){ item.cancel=true; }
  private void cleanup(Job item) {
    // Recovery owns the directory, so the lock is released but nothing is deleted.
    if(recovery.managed(item.id)) { item.state="failed"; item.error="app_install_recovery_pending"; release(); return; }
    // The marker means an install session may be unsettled. The directory and the lock are both
    // kept.
    if(new File(item.dir,"install.pending").exists()) { item.state="failed"; item.error="app_install_recovery_required"; return; }
    // The lock is freed only after the directory is removed, and an existing failed state keeps
    // its error.
    try { remove(item.dir); if (!"failed".equals(item.state)) item.state="cleaned"; release(); } catch(Exception e){ item.state="failed"; item.error="cleanup_failed"; }
  }

  /**
   * An empty operation_id claims the lock for a legacy install without a staged job. finishInstall
   * with null releases it.
   */
  synchronized Job claimInstall(JSONObject r) throws Exception { String op=r==null?"":r.optString("operation_id",""); if(op.isEmpty()){ if(job!=null&&(busy(job)||"staged".equals(job.state)||"installed".equals(job.state))) throw new Exception("device app install busy"); if(job!=null&&job.dir.exists()) throw new Exception("app_install_recovery_required"); acquire(); job=null; legacyInstalling=true; return null; }
    // A job that already has a result is returned again rather than installed twice.
    if(job==null||!job.id.equals(op)) throw new Exception("app_stage_missing: restage with a fresh operation"); if(job.result!=null) return job; if(!"staged".equals(job.state)||job.cancel) throw new Exception("app_stage_not_ready");
    // The caller must install from exactly this job's directory and may not supply its own paths.
    if(!job.dir.getPath().equals(r.optString("apk_dir"))||r.has("apk_paths")) throw new Exception("app_stage_path_mismatch");
    // The remaining lease must cover a full install window plus a minute of margin.
    if(SystemClock.elapsedRealtime()-job.started>job.leaseMs-INSTALL_MS-60_000) throw new Exception("app_stage_expired"); job.state="installing"; return job; }
  synchronized void finishInstall(Job item, Daemon.VerbOutcome out, boolean sessionSettled){ if(item==null){legacyInstalling=false; release(); return;} item.result=out; item.state=out.ok?"installed":"failed";
    if(recovery.managed(item.id)){ if(sessionSettled) try{recovery.confirmed(item);}catch(Exception e){item.error="app_install_recovery_pending";} }
    else if(sessionSettled){ File pending=new File(item.dir,"install.pending"); if(pending.exists() && !pending.delete()) item.error="cleanup_failed"; } else item.error="app_install_recovery_required";
    // A successful, uncancelled install stays installed until cleanupRequest or the expiry thread
    // removes it.
    if(item.cancel||!out.ok) cleanup(item); }

  /**
   * Accepts only the lowercase hyphenated UUID layout, which also makes it safe to use as a
   * directory name.
   */
  static String id(JSONObject r) throws Exception { String v=r.getString("operation_id"); if(!v.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) throw new Exception("invalid operation_id"); return v; }
  /**
   * Example: base maps to base.apk, and x maps to split_x.apk.
   */
  static String fileName(String n){ return "base".equals(n) ? "base.apk" : "split_"+n+".apk"; }
  /**
   * The budget is measured from the job's start, not from the current attempt.
   */
  static void check(Job j, long budget) throws Exception { if(j.cancel || SystemClock.elapsedRealtime()-j.started>=budget) throw new Exception("operation expired/cancelled"); }
  /**
   * deadline is an absolute elapsedRealtime value, checked after every 1 MiB read.
   */
  static String hash(File f, long deadline) throws Exception { MessageDigest d=MessageDigest.getInstance("SHA-256"); try(InputStream i=new FileInputStream(f)){byte[] b=new byte[1<<20];int n;while((n=i.read(b))!=-1){ if(SystemClock.elapsedRealtime()>=deadline) throw new Exception("hash deadline"); d.update(b,0,n);} } return hex(d.digest()); }
  /**
   * Lowercase output, matching the lowercase hash pattern that begin requires.
   */
  private static String hex(byte[] raw){StringBuilder s=new StringBuilder();for(byte b:raw)s.append(String.format("%02x",b&255));return s.toString();}
  /**
   * Syncs the file, then its parent directory, so both the data and the directory entry are
   * durable.
   */
  static void writeSync(File file,String value) throws Exception { try(FileOutputStream out=new FileOutputStream(file)){out.write(value.getBytes(StandardCharsets.UTF_8));out.getFD().sync();} syncDirectory(file.getParentFile()); }
  static void syncDirectory(File directory) throws Exception { FileDescriptor descriptor=Os.open(directory.getPath(),OsConstants.O_RDONLY,0); try { Os.fsync(descriptor); } finally { Os.close(descriptor); } }
  /**
   * Only NoSuchFileException counts as absent; any other error, such as denied access, counts as
   * present.
   */
  static boolean absent(File f) { try { Files.readAttributes(f.toPath(),BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS); return false; } catch(NoSuchFileException missing){ return true; } catch(Exception denied){ return false; } }
  /**
   * Symlinks are deleted as links and never descended into.
   */
  static void remove(File f) throws Exception { if (!Files.isSymbolicLink(f.toPath()) && f.isDirectory()) { File[] children=f.listFiles(); if(children==null) throw new Exception("cleanup failed"); for(File c:children) remove(c); } Files.deleteIfExists(f.toPath()); }
}
