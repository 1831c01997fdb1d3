/*
 * Signals that a data file grew past the allowed size limit.
 */
package com.peldavo.p2p.datafile.error;

public final class DataFileSizeLimitExceededException extends DataFileException {

	public DataFileSizeLimitExceededException() {
		super("Data file size exceeded the limit.");
	}

}
