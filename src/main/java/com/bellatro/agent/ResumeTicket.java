package com.bellatro.agent;

/** Builds ticket request lines and parses ticket responses. */
final class ResumeTicket {
    static final int MAX_TICKET_CHARS = 128;
    private ResumeTicket() {}

    /** The one line the agent writes to request a ticket for [sessionId]. */
    static String requestLine(String sessionId) {
        return "{\"op\":\"ticket\",\"session_id\":\"" + escape(sessionId) + "\"}\n";
    }

    /** The ticket from an "ok":true response, or null when it is missing, too long
     * or contains characters other than letters, digits, '-' and '_'. */
    static String parseTicket(String response) {
        // Plain substring checks: only the form with no spaces around the colon is recognised.
        if (response == null || !response.contains("\"ok\":true")) return null;
        String key = "\"ticket\":\"";
        int s = response.indexOf(key);
        if (s < 0) return null;
        s += key.length();
        // The ticket ends at the next quote; an escaped quote leaves a backslash, which fails the
        // character check.
        int e = response.indexOf('"', s);
        if (e <= s || e - s > MAX_TICKET_CHARS) return null;
        String ticket = response.substring(s, e);
        for (int i = 0; i < ticket.length(); i++) {
            char c = ticket.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) return null;
        }
        return ticket;
    }

    /** What to do after reading a response: use the ticket, keep reading, or give up. */
    enum Step { USE, RETRY, ABANDON }

    /** A valid ticket wins; an "ok":false response, no time left or an ineligible
     * state abandons; anything else retries. */
    static Step next(boolean eligible, boolean timeAvailable, String response, long remainingMs) {
        // These checks run before parsing, so even a valid ticket is abandoned when ineligible or
        // out of time.
        if (!eligible) return Step.ABANDON;
        if (!timeAvailable) return Step.ABANDON;
        if (remainingMs <= 0) return Step.ABANDON;
        if (parseTicket(response) != null) return Step.USE;
        if (response != null && response.contains("\"ok\":false")) return Step.ABANDON;
        return Step.RETRY;
    }

    // Escapes quotes and backslashes and drops control characters.
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            // Characters below 0x20 are dropped, not escaped, so a newline in the id cannot split
            // the request line.
            if (c >= 0x20) sb.append(c);
        }
        return sb.toString();
    }
}
