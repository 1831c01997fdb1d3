/*
 * Signals a failed empty-file creation, either wrapping a data-file failure or carrying a plain
 * message.
 */
package com.peldavo.p2p.datafile.error;

import com.peldavo.p2p.error.BusinessException;

public final class CreateEmptyFileException extends BusinessException{

	public CreateEmptyFileException(DataFileException e) {
		super("creating empty file", e);
	}
	
	public CreateEmptyFileException(String message) {
		super("creating empty file", message);
	}

}
