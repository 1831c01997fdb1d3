/*
 * Signals that a file already exists, keeping the underlying failure as cause.
 */
package com.peldavo.p2p.datafile.error;

public final class FileAlreadyExistsException extends DataFileException {

	public FileAlreadyExistsException(Throwable e) {
		super("File already exists.", e);
	}

}
