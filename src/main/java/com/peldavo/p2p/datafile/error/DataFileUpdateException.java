/*
 * Reports a failed data-file update, either quoting a cause's message or stating that the file
 * doesn't exist.
 */
package com.peldavo.p2p.datafile.error;

public final class DataFileUpdateException extends DataFileException{

	public DataFileUpdateException(Throwable e) {
		super("Can't update data file: \"" + e.getMessage() + "\"", e);
	}
	
	public DataFileUpdateException() {
		super("Can't update data file: \"" + "Data file does not exists!" + "\"");
	}
}
