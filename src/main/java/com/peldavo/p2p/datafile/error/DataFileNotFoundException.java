/*
 * Reports that no data file matches the given hash, optionally keeping the lookup failure as
 * cause.
 */
package com.peldavo.p2p.datafile.error;

public final class DataFileNotFoundException extends DataFileException{

	public DataFileNotFoundException(String hash, Throwable e) {
		super("Data file not found for \"" + hash + "\".", e);
	}

	public DataFileNotFoundException(String hash) {
		super("Data file not found for \"" + hash + "\".");
	}
}
