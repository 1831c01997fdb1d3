package com.peldavo.p2p.datafile.error;

import com.peldavo.p2p.error.BusinessException;

public final class AddFileException extends BusinessException {

	/**
	 * Wraps a data-file or unexpected failure with the operation name "adding file", so the message
	 * reads "Error while adding file:" plus the cause's message.
	 */
	public AddFileException(Exception e) {
		super("adding file",e);
	}

}
