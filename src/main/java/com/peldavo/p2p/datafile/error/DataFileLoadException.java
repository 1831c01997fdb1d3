/*
 * Wraps a data-file loading failure, quoting the cause's message inside.
 */
package com.peldavo.p2p.datafile.error;

public final class DataFileLoadException extends DataFileException{

	public DataFileLoadException(Throwable e) {
		super("Can't load data file: \"" + e.getMessage() + "\"", e);
	}

}
