/*
 * Checked exception quoting the raw command text that a command rejects as invalid.
 */
package com.peldavo.p2p.client.error;

public final class InvalidCommandException extends Exception {
    public InvalidCommandException(String commandStr) {
        super("Invalid command [" + commandStr + "]");
    }
}
