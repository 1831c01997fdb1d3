/*
 * Contract that turns a string into its hash text, or throws HashError on failure.
 */
package com.peldavo.hashing;

public interface Hasher {
    String hash(String string) throws HashError;
}
