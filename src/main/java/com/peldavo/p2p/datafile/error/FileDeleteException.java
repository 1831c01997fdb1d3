/*
 * Reports a file that couldn't be deleted, naming it in quotes.
 */
package com.peldavo.p2p.datafile.error;

public final class FileDeleteException extends DataFileException {

	
	
	public FileDeleteException(String name) {
		super("Can't delete file \"" + name + "\"");
	}

}
