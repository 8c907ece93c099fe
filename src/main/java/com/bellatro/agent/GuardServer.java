package com.bellatro.agent;

/** Names the guard socket of one daemon owner. */
final class GuardServer {
    static final String SOCKET_PREFIX = "bellatro.dex.guard";

    private GuardServer() {
    }

    /** The same nonce always gives the same name, e.g. "a1" gives "bellatro.dex.guard.a1". */
    static String socketNameFor(String ownerNonce) {
        return SOCKET_PREFIX + "." + ownerNonce;
    }
}
