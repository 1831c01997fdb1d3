package com.peldavo.p2p.datafile.error;

/**
 * Checked base of the data file exceptions.
 */
public class DataFileException extends Exception {

	/**
	 * These are package-private, so only subclasses in this package can build one.
	 */
	DataFileException(String message) {
		super(message);
	}

	DataFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
