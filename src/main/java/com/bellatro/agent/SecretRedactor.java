package com.bellatro.agent;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Removes the secrets this daemon holds from a reply, in place and at any depth. */
final class SecretRedactor {
    static final String MASK = "[redacted]";

    private final Set<String> secrets = new CopyOnWriteArraySet<>();

    /** A secret to keep out of replies from now on; empty values are ignored. */
    void add(String secret) {
        if (secret != null && !secret.isEmpty()) secrets.add(secret);
    }

    void redact(JSONObject reply) {
        try {
            for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, clean(reply.get(key)));
            }
        } catch (Exception ignored) {
            // Values come from the reply itself, so a put cannot fail.
        }
    }

    private Object clean(Object value) throws Exception {
        if (value instanceof String) {
            String text = (String) value;
            for (String secret : secrets) text = text.replace(secret, MASK);
            return text;
        }
        if (value instanceof JSONObject) {
            redact((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, clean(array.get(i)));
        }
        return value;
    }
}
