/*
 * Keeps a reply's machine-readable fields out of secret redaction. machineFields copies only
 * values that pass strict checks: a known verb, UUID ids, listed error classes, system APK paths
 * and a well-formed app status. redact removes those keys, lets SecretRedactor process the rest,
 * then writes the copies back so redaction cannot alter them. A reply that fails the verb_reply,
 * verb or command_id check is redacted whole.
 */
package com.bellatro.agent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppReplyProtocol {
    private static final Set<String> VERBS = new HashSet<>(Arrays.asList(
            "stage_app", "app_stage_status", "cleanup_app_stage", "install_app"));
    private static final Set<String> STATES = new HashSet<>(Arrays.asList(
            "staging", "staged", "installing", "installed", "failed", "missing", "cleaned"));
    /**
     * The empty string is listed so a status without an error still validates.
     */
    private static final Set<String> ERRORS = new HashSet<>(Arrays.asList(
            "", "already_installed", "downgrade", "signature_mismatch",
            "insufficient_storage", "invalid_apk", "unknown", "cancelled",
            "verification_failed", "app_stage_rejected",
            "app_install_recovery_required", "download_or_integrity_failed",
            "cleanup_failed", "staging_setup_failed",
            "app_install_recovery_pending", "app_install_recovery_blocked"));

    // Validated machine fields are taken out before redaction and put back afterwards.
    static void redact(JSONObject reply, SecretRedactor redactor) {
        // When the reply fails the basic check, this is empty and nothing is held back.
        var stable = machineFields(reply);
        var keys = stable.keys();
        while (keys.hasNext()) reply.remove(keys.next());
        redactor.redact(reply);
        var again = stable.keys();
        while (again.hasNext()) {
            var key = again.next();
            try {
                reply.put(key, stable.get(key));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Failing any single optional check just omits that key; only the action, verb and command_id
     * check returns nothing at all.
     */
    private static JSONObject machineFields(JSONObject reply) {
        var output = new JSONObject();
        var verb = string(reply, "verb");
        var commandId = string(reply, "command_id");
        if (!"verb_reply".equals(string(reply, "action"))
                || !VERBS.contains(verb) || !uuid(commandId)) return output;
        try {
            output.put("action", "verb_reply").put("verb", verb)
                    .put("command_id", commandId);
            for (var key : Arrays.asList(
                    "session_id", "span_id", "client_id")) {
                var value = string(reply, key);
                if (uuid(value)) output.put(key, value);
            }
            var deviceId = string(reply, "device_id");
            // Accepts 1 to 128 characters starting with a letter or digit.
            if (deviceId.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,127}"))
                output.put("device_id", deviceId);
            var error = string(reply, "error_class");
            // The instanceof check matters because string() turns a non-string value into "",
            // which is a listed error class.
            if (reply.opt("error_class") instanceof String
                    && ERRORS.contains(error))
                output.put("error_class", error);
            // install_app replies carry a package and paths instead of an app_status.
            if ("install_app".equals(verb)) {
                var packageName = string(reply, "package");
                if (packageName.length() <= 255
                        && packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+"))
                    output.put("package", packageName);
                var paths = reply.optJSONArray("paths");
                // Accepts 1 to 64 entries; a single bad entry drops the whole list.
                if (paths != null && paths.length() > 0 && paths.length() <= 64) {
                    // Paths are kept only if every entry is a valid APK path.
                    var safe = new JSONArray();
                    for (int i = 0; i < paths.length(); i += 1) {
                        Object raw = paths.opt(i);
                        if (!(raw instanceof String) || !apkPath((String) raw)) {
                            safe = null;
                            break;
                        }
                        safe.put(raw);
                    }
                    if (safe != null) output.put("paths", safe);
                }
                return output;
            }
            var status = reply.optJSONObject("app_status");
            if (status == null) return output;
            var operationId = string(status, "operation_id");
            var state = string(status, "state");
            var errorClass = string(status, "error_class");
            var bytes = status.opt("bytes");
            var cleaned = status.opt("cleaned");
            // An invalid status is left in the reply, so it goes through redaction like any other
            // field.
            if (!uuid(operationId)
                    || !STATES.contains(state)
                    || !(status.opt("error_class") instanceof String)
                    || !ERRORS.contains(errorClass)
                    || !(bytes instanceof Integer || bytes instanceof Long)
                    || ((Number) bytes).longValue() < 0
                    || ((Number) bytes).longValue() > 2147483648L
                    || !(cleaned instanceof Boolean)) return output;
            var stableStatus = new JSONObject()
                    .put("operation_id", operationId)
                    .put("state", state).put("bytes", bytes).put("cleaned", cleaned)
                    .put("error_class", errorClass);
            // Kept only when it is a whole number from 1 to 7200; otherwise it is left out of the
            // restored status.
            var budget = status.opt("budget_secs");
            if ((budget instanceof Integer || budget instanceof Long)
                    && ((Number) budget).longValue() > 0
                    && ((Number) budget).longValue() <= 7_200)
                stableStatus.put("budget_secs", budget);
            output.put("app_status", stableStatus);
        } catch (Exception ignored) {
        }
        return output;
    }

    /**
     * Missing keys and non-string values both give "", which fails every pattern check except the
     * empty error class.
     */
    private static String string(JSONObject value, String key) {
        var raw = value.opt(key);
        return raw instanceof String ? (String) raw : "";
    }

    private static boolean uuid(String value) {
        return value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}"
                + "-[a-f0-9]{12}");
    }

    /**
     * Example: "package:/data/app/x/base.apk" gives "/data/app/x/base.apk", whose parts data, app,
     * x and base.apk all pass. Splitting with limit -1 keeps empty segments, so a "//" or a
     * trailing slash fails the character pattern.
     */
    private static boolean apkPath(String value) {
        if (value.length() > 4096 || !value.startsWith("package:/")) return false;
        var cursor = value.substring("package:".length());
        if (!(cursor.startsWith("/data/app/")
                || cursor.startsWith("/system/app/")
                || cursor.startsWith("/system/priv-app/")
                || cursor.startsWith("/product/app/")
                || cursor.startsWith("/product/priv-app/")
                || cursor.startsWith("/system_ext/app/")
                || cursor.startsWith("/system_ext/priv-app/")
                || cursor.startsWith("/vendor/app/"))) return false;
        if (!cursor.endsWith(".apk")) return false;
        for (var part : cursor.substring(1).split("/", -1)) {
            if (part.length() > 255
                    || !part.matches("[A-Za-z0-9_~+=.-]+")
                    || ".".equals(part) || "..".equals(part)) return false;
        }
        return true;
    }
}
