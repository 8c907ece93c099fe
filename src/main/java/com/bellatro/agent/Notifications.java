package com.bellatro.agent;

import org.json.JSONObject;

/** The delivery end of a notification and its refusal. */
final class Notifications {

    private Notifications() {
    }

    /** One delivery target; false lets the next target try. */
    interface Sink {
        boolean send(JSONObject message);
    }

    /** A request refused with a reason such as notification_unavailable. */
    static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }
}
