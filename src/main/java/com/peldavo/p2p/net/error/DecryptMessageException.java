package com.peldavo.p2p.net.error;

/**
 * exception due to decrypting message failed
 */
public final class DecryptMessageException extends P2PMessageException {
    /**
     * Carries no cause; it is raised after every known key has been tried.
     */
    public DecryptMessageException() {
        super("Can't decrypt message with available keys!");
    }
}
