package com.peldavo.p2p.datafile.error;

public final class DataWriteException extends DataFileException {

	/**
	 * The offset goes into the message as the block identifier, together with the file hash.
	 */
	public DataWriteException(int offset, String hash, Throwable e) {
		super("Can't write data of block \"" + offset + "\" to file \"" + hash + "\"", e);
	}

}
