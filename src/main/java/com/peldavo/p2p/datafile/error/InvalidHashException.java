/*
 * Signals a hash that was rejected as invalid, with no cause attached.
 */
package com.peldavo.p2p.datafile.error;

public final class InvalidHashException extends DataFileException {

	public InvalidHashException() {
		super("Invalid hash.");
	}

}
