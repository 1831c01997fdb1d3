/*
 * Checked exception naming the hash and its current state text when a download cannot be paused.
 */
package com.peldavo.p2p.client.error;

public final class InvalidDataFileStateToPauseException extends Exception {

    public InvalidDataFileStateToPauseException(String hash, String state) {
        super("Can't pause data file [" + hash + "] from state [" + state + "].");
    }

}
