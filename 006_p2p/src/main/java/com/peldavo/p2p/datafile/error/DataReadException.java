package com.peldavo.p2p.datafile.error;

public final class DataReadException extends DataFileException {

	/**
	 * The offset goes into the message as the block identifier, together with the file hash.
	 */
	public DataReadException(int offset, String hash, Throwable e) {
		super("Can't read data of block \"" + offset + "\" from file \"" + hash + "\"", e);
	}
	

	/**
	 * Used when there is no offset, hash or cause to report.
	 */
	public DataReadException() {
		super("Can't read data block!");
	}
}
