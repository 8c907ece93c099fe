package com.bellatro.agent;

/** Splits a node's text into its value and its hint: a field showing its hint has no value. */
final class HintText {

    private HintText() {
    }

    /** The text, or null when there is none or it is the hint on show. */
    static String value(CharSequence text, boolean showingHint) {
        return text == null || showingHint ? null : text.toString();
    }

    /** The hint on show, or null when the text is a real value. */
    static String hint(CharSequence text, boolean showingHint) {
        return text != null && showingHint ? text.toString() : null;
    }
}
