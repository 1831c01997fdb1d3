/*
 * Wraps a failure to copy a file into the workspace directory.
 */
package com.peldavo.p2p.datafile.error;

public final class FileCopyException extends DataFileException{

	public FileCopyException(Throwable e) {
		super("Can't copy file to workspace directory.", e);
	}
	
}
