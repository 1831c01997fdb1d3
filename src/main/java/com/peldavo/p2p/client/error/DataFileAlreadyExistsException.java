/*
 * Checked exception whose message names the hash of an already existing data file.
 */
package com.peldavo.p2p.client.error;

public final class DataFileAlreadyExistsException extends Exception {
    public DataFileAlreadyExistsException(String hash) {
        super("Data file for [" + hash + "] already exists.");
    }
}
