/*
 * Builds JSON objects whose "t" field holds the message type, followed by caller-given key/value
 * pairs.
 */
package com.bellatro.agent;

import org.json.JSONException;
import org.json.JSONObject;

/** Messages of the notification link's handshake. */
final class NotifyBridge {

    private NotifyBridge() {
    }

    /** {"t":type, key:value, …} from alternating keys and values. */
    static JSONObject msg(String type, Object... keyValues) {
        if (keyValues.length % 2 != 0) throw new IllegalArgumentException("odd key/value list");
        try {
            JSONObject m = new JSONObject().put("t", type);
            // A "t" key or a repeated key replaces the earlier value, e.g. msg("a", "t", "b")
            // gives {"t":"b"}.
            for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
            return m;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
