/*
 * Uploads one regular file from shared storage with an HTTP PUT and reports its path, name, size,
 * SHA-256 and modification time as JSON. transfer() hands the request to run(), which checks the
 * upload URL and byte limit, then picks the file either by a path resolved against the real
 * storage root or as the newest file modified since a given time, found by a bounded tree walk.
 * The size read before the upload must exactly match the number of bytes streamed. Every refusal
 * is a Refused carrying a string code and an exit code, and any other exception becomes
 * fetch_file_failed with exit code 1.
 */
package com.bellatro.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONObject;

/** Bounded upload of one file from Android shared storage. */
final class FileFetch {

    /**
     * 64 MiB (67,108,864 bytes), the largest max_bytes a request may ask for.
     */
    static final long MAX_BYTES_CEILING = 64L << 20;

    /**
     * Ten minutes for the copy loop, checked once per chunk.
     */
    static final long UPLOAD_BUDGET_MS = 600_000;
    /**
     * Time, depth and entry limits for newestSince(); every directory and file visited counts as
     * one entry.
     */
    private static final long WALK_BUDGET_MS = 5_000;
    private static final int WALK_MAX_DEPTH = 12;
    private static final int WALK_MAX_ENTRIES = 50_000;

    private final Path sharedRoot;
    /**
     * When true, only https upload URLs pass; when false, plain http is also allowed to host
     * 127.0.0.1.
     */
    private final boolean httpsOnly;

    FileFetch() {
        this(Paths.get("/sdcard"), true);
    }

    FileFetch(Path sharedRoot, boolean httpsOnly) {
        this.sharedRoot = sharedRoot;
        this.httpsOnly = httpsOnly;
    }

    JSONObject transfer(JSONObject request) throws Refused {
        try {
            // A null request is treated as an empty one, which run() refuses because max_bytes
            // then defaults to 0.
            return run(request == null ? new JSONObject() : request);
        } catch (Refused refusal) {
            throw refusal;
        } catch (Exception cause) {
            throw new Refused("fetch_file_failed", 1);
        }
    }

    private JSONObject run(JSONObject request) throws Exception {
        URL upload = uploadUrl(request.optString("url", ""));
        long maxBytes = request.optLong("max_bytes", 0);
        // max_bytes must be between 1 and MAX_BYTES_CEILING; a missing field reads as 0 and is
        // refused.
        if (maxBytes <= 0 || maxBytes > MAX_BYTES_CEILING) {
            throw new Refused("fetch_file_bad_request", 2);
        }
        Path root = realRoot();
        Path source;
        String path = request.optString("path", "").trim();
        // A non-blank path takes priority, since_ms is used only when path is missing or blank,
        // and having neither is a bad request.
        if (!path.isEmpty()) {
            source = resolve(root, path);
        } else if (request.has("since_ms")) {
            source = newestSince(root, request.getLong("since_ms"));
        } else {
            throw new Refused("fetch_file_bad_request", 2);
        }

        BasicFileAttributes before;
        // NOFOLLOW_LINKS makes a symlink report as a link, so it fails the regular-file check
        // below.
        try {
            before = Files.readAttributes(
                    source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException missing) {
            throw new Refused("file_not_found", 2);
        }
        if (!before.isRegularFile()) {
            throw new Refused("file_not_regular", 2);
        }
        // The limit is checked on attributes read before the upload; upload() then verifies the
        // file still has exactly this many bytes.
        if (before.size() > maxBytes) {
            throw new Refused("file_too_large", 2);
        }

        long size = before.size();
        String sha256 = upload(source, size, upload);
        return new JSONObject()
                .put("path", source.toString())
                .put("name", source.getFileName().toString())
                .put("size", size)
                .put("sha256", sha256)
                .put("mtime_ms", before.lastModifiedTime().toMillis());
    }

    private URL uploadUrl(String text) throws Refused {
        try {
            URL url = new URL(text);
            String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
            boolean localPlain = "127.0.0.1".equals(url.getHost());
            if (!"https".equals(scheme)
                    && (httpsOnly || !"http".equals(scheme) || !localPlain)) {
                throw new Refused("fetch_file_bad_request", 2);
            }
            // An empty host and embedded user info are rejected for every scheme, https included.
            if (url.getHost().isEmpty() || url.getUserInfo() != null) {
                throw new Refused("fetch_file_bad_request", 2);
            }
            return url;
        } catch (Refused refusal) {
            throw refusal;
        } catch (Exception malformed) {
            throw new Refused("fetch_file_bad_request", 2);
        }
    }

    private Path realRoot() throws Refused {
        try {
            // The root is resolved to its real path so containment checks compare it with the real
            // paths that resolve() produces.
            return sharedRoot.toRealPath();
        } catch (IOException missing) {
            throw new Refused("shared_storage_unavailable", 75);
        }
    }

    static Path resolve(Path root, String raw) throws Refused {
        // indexOf(0) finds a NUL character, which is refused before the path is parsed.
        if (raw.indexOf(0) >= 0) {
            throw new Refused("file_outside_shared_storage", 2);
        }
        Path requested;
        try {
            requested = Paths.get(raw);
        } catch (RuntimeException malformed) {
            throw new Refused("file_outside_shared_storage", 2);
        }
        // Relative paths are taken under the real root; absolute ones are used as given and
        // checked below.
        if (!requested.isAbsolute()) {
            requested = root.resolve(requested);
        }

        Path target;
        try {
            // toRealPath follows symlinks and removes "..", so a link or traversal leading out of
            // the root fails the containment check after it.
            target = requested.toRealPath();
        } catch (IOException missing) {
            // For a path that does not exist, the normalized form only chooses the refusal code:
            // under the root or the literal /sdcard it is file_not_found, otherwise
            // file_outside_shared_storage.
            Path normalized = requested.normalize();
            boolean inShared = inside(root, normalized)
                    || inside(Paths.get("/sdcard"), normalized);
            if (!inShared) {
                throw new Refused("file_outside_shared_storage", 2);
            }
            throw new Refused("file_not_found", 2);
        }
        if (!inside(root, target)) {
            throw new Refused("file_outside_shared_storage", 2);
        }
        if (appPrivate(root, target)) {
            throw new Refused("file_app_private", 2);
        }
        return target;
    }

    static boolean inside(Path root, Path child) {
        // startsWith compares whole name elements, so /sdcardx is not inside /sdcard, and the root
        // itself is excluded.
        return child.startsWith(root) && !child.equals(root);
    }

    static boolean appPrivate(Path root, Path child) {
        // Callers pass only paths under root. The first element is matched ignoring case and the
        // second after lowercasing, so root/ANDROID/Data/x and root/Android/obb are private while
        // root/Android alone is not.
        Path relative = root.relativize(child);
        if (relative.getNameCount() < 2) {
            return false;
        }
        String top = relative.getName(0).toString();
        String second = relative.getName(1).toString().toLowerCase(Locale.ROOT);
        return "Android".equalsIgnoreCase(top)
                && ("data".equals(second) || "obb".equals(second));
    }

    static boolean skippedName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Hidden names and partial-download suffixes; newestSince skips such files and the whole
        // subtree of such directories.
        return name.startsWith(".")
                || lower.endsWith(".crdownload")
                || lower.endsWith(".part")
                || lower.endsWith(".partial")
                || lower.endsWith(".tmp")
                || lower.endsWith(".download");
    }

    static Path newestSince(Path root, long sinceMs) throws Refused {
        final Path[] newest = new Path[1];
        // Single-element arrays let the anonymous visitor update results from inside its
        // callbacks.
        final long[] newestMs = new long[]{Long.MIN_VALUE};
        final int[] entries = new int[1];
        final long deadline = System.nanoTime() + WALK_BUDGET_MS * 1_000_000L;
        try {
            // Without FOLLOW_LINKS, symbolic links are not followed and reach visitFile as
            // non-regular entries, which are skipped.
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class),
                    WALK_MAX_DEPTH, new SimpleFileVisitor<Path>() {
                private boolean exhausted() {
                    entries[0]++;
                    // Going past either limit returns TERMINATE, which ends the walk without an
                    // error, so the newest file found so far is still used.
                    return entries[0] > WALK_MAX_ENTRIES
                            || System.nanoTime() > deadline;
                }

                @Override
                public FileVisitResult preVisitDirectory(
                        Path directory, BasicFileAttributes attributes) {
                    if (exhausted()) {
                        return FileVisitResult.TERMINATE;
                    }
                    // The root is always entered, even if its own name would match skippedName().
                    if (directory.equals(root)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (skippedName(directory.getFileName().toString())
                            || appPrivate(root, directory)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(
                        Path file, BasicFileAttributes attributes) {
                    if (exhausted()) {
                        return FileVisitResult.TERMINATE;
                    }
                    if (!attributes.isRegularFile()
                            || skippedName(file.getFileName().toString())) {
                        return FileVisitResult.CONTINUE;
                    }
                    long modified = attributes.lastModifiedTime().toMillis();
                    // The since bound is inclusive and ties go to the smaller path string, so the
                    // result does not depend on visit order: a.jpg and b.jpg both modified at 5000
                    // with since_ms 5000 give a.jpg.
                    if (modified >= sinceMs && (newest[0] == null
                            || modified > newestMs[0]
                            || (modified == newestMs[0]
                            && file.toString()
                            .compareTo(newest[0].toString()) < 0))) {
                        newest[0] = file;
                        newestMs[0] = modified;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(
                        Path file, IOException failed) {
                    // Unreadable entries are passed over instead of aborting the walk.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException broken) {
            // An IOException from the walk itself, such as an unreadable root, is reported as
            // storage unavailable.
            throw new Refused("shared_storage_unavailable", 75);
        }
        if (newest[0] == null) {
            throw new Refused("no_new_file", 2);
        }
        return newest[0];
    }

    private String upload(Path source, long size, URL target) throws Exception {
        // The deadline is checked only between chunks; the wait for the response is bounded by the
        // read timeout instead.
        long deadline = System.nanoTime() + UPLOAD_BUDGET_MS * 1_000_000L;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection output;
        try {
            output = (HttpURLConnection) target.openConnection();
        } catch (IOException failed) {
            throw new Refused("upload_failed", 75);
        }
        try (FileChannel input = FileChannel.open(
                source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            output.setInstanceFollowRedirects(false);
            output.setUseCaches(false);
            output.setConnectTimeout(20_000);
            output.setReadTimeout(60_000);
            output.setRequestMethod("PUT");
            output.setDoOutput(true);
            // Fixed-length mode sends size as the Content-Length and streams without buffering the
            // whole body, so the bytes written must match it exactly.
            output.setFixedLengthStreamingMode(size);
            output.setRequestProperty("Content-Type", "application/octet-stream");
            long copied = 0;
            try (OutputStream body = output.getOutputStream()) {
                ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
                while (true) {
                    if (System.nanoTime() > deadline) {
                        throw new Refused("upload_failed", 75);
                    }
                    buffer.clear();
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    copied += read;
                    // If attributes said 1000 bytes and the file has grown, the first chunk that
                    // takes copied past 1000 stops with file_changed; a file that shrank is caught
                    // after the loop.
                    if (copied > size) {
                        throw new Refused("file_changed", 75);
                    }
                    body.write(buffer.array(), 0, read);
                    digest.update(buffer.array(), 0, read);
                }
            } catch (IOException failed) {
                throw new Refused("upload_failed", 75);
            }
            if (copied != size) {
                throw new Refused("file_changed", 75);
            }
            int code;
            try {
                code = output.getResponseCode();
            } catch (IOException failed) {
                throw new Refused("upload_failed", 75);
            }
            // Only status 200 counts as success; 201 or 204 are refused as well.
            if (code != 200) {
                throw new Refused("upload_failed", 75);
            }
            // The digest covers exactly the bytes sent in the body.
            return hex(digest.digest());
        } catch (IOException missing) {
            throw new Refused("file_not_found", 2);
        } finally {
            // The connection is released on every path, after success or refusal.
            output.disconnect();
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // value & 0xff maps a negative byte into 0–255, so each byte prints as two lowercase
            // digits: -1 gives "ff".
            text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return text.toString();
    }

    /**
     * The code doubles as the exception message; the exit code is carried separately for the
     * caller.
     */
    static final class Refused extends Exception {
        final String code;
        final int exitCode;

        Refused(String code, int exitCode) {
            super(code);
            this.code = code;
            this.exitCode = exitCode;
        }
    }
}
