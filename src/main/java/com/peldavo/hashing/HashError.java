/*
 * Checked exception wrapping any hashing failure, with a fixed message and the original cause.
 */
package com.peldavo.hashing;

public final class HashError extends Exception {
    HashError(Throwable cause) {
        super("Error while hashing!", cause);
    }
}
