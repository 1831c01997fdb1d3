package com.peldavo.p2p.datafile.error;

public final class DataReadException extends DataFileException {

	/**
	 * The message names the block index and the file name.
	 */
	public DataReadException(int blockIndex, String fileName, Throwable e) {
		super("Can't read data of block \"" + blockIndex + "\" from file \"" + fileName + "\"", e);
	}
	

	/**
	 * Used when there is no offset, hash or cause to report.
	 */
	public DataReadException() {
		super("Can't read data block!");
	}
}
