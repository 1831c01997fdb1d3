package com.peldavo.p2p.datafile.error;

public final class DataWriteException extends DataFileException {

	/**
	 * The message names the block index and the file name.
	 */
	public DataWriteException(int blockIndex, String fileName, Throwable e) {
		super("Can't write data of block \"" + blockIndex + "\" to file \"" + fileName + "\"", e);
	}

}
