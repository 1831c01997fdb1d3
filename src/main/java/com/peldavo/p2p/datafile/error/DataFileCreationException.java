/*
 * Wraps a failure to create a data file, quoting the cause's message.
 */
package com.peldavo.p2p.datafile.error;

public final class DataFileCreationException extends DataFileException {

	public DataFileCreationException(Throwable e) {
		super("Can't create data file: \"" + e.getMessage() +"\"", e);
	}
}
