/*
 * Checked exception with a fixed message, raised when the client is closed.
 */
package com.peldavo.p2p.client.error;

public final class ClientClosedException extends Exception {
    public ClientClosedException() {
        super("Client closed!");
    }
}
