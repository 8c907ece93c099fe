package com.bellatro.agent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Handshake values and the notification consent of the launcher link. */
final class NotifyFrames {
    private static final String PACKAGE = "[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+";

    private NotifyFrames() {
    }

    /** 16 random bytes as 32 lowercase hex characters. */
    static String nonce(SecureRandom rng) {
        byte[] raw = new byte[16];
        rng.nextBytes(raw);
        return hex(raw);
    }

    /** Compares two proofs in time that does not depend on where they differ. */
    static boolean proofEquals(String expected, String given) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] raw) {
        return FileFetch.hex(raw);
    }

    /** The consent in force: the packages whose notifications may pass. */
    static final class Config {
        static final Config NONE = new Config(Collections.emptySet());

        private final Set<String> packages;

        private Config(Set<String> packages) {
            this.packages = packages;
        }

        boolean allows(String packageName) {
            return packageName != null && packages.contains(packageName);
        }

        /** Never wider than either: the packages both allow. */
        Config narrowedBy(Config asked) {
            Set<String> both = new HashSet<>(packages);
            both.retainAll(asked.packages);
            return both.isEmpty() ? NONE : new Config(Collections.unmodifiableSet(both));
        }
    }

    /** {"packages":[…]}; null or anything malformed gives NONE. */
    static Config parseConfig(JSONObject consent) {
        Config parsed = parseStrict(consent);
        return parsed == null ? Config.NONE : parsed;
    }

    /** The config, or null when it is malformed. */
    private static Config parseStrict(JSONObject consent) {
        if (consent == null) return null;
        JSONArray list = consent.optJSONArray("packages");
        if (list == null) return null;
        Set<String> packages = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            Object name = list.opt(i);
            if (!(name instanceof String) || ((String) name).length() > 255 || !((String) name).matches(PACKAGE)) {
                return null;
            }
            packages.add((String) name);
        }
        return packages.isEmpty() ? Config.NONE : new Config(Collections.unmodifiableSet(packages));
    }

    /** The consent each device id is under; NONE until the DEX sends one. */
    static final class Scope {
        private final Map<String, Config> byDevice = new HashMap<>();

        synchronized Config current(String deviceId) {
            Config config = byDevice.get(deviceId);
            return config == null ? Config.NONE : config;
        }

        /** Applies {"consent":{"packages":[…]}}; false, and nothing changes, when it is malformed. */
        synchronized boolean apply(String deviceId, JSONObject params) {
            Config config = parseStrict(params == null ? null : params.optJSONObject("consent"));
            if (deviceId == null || deviceId.isEmpty() || config == null) return false;
            byDevice.put(deviceId, config);
            return true;
        }
    }
}
