/*
 * Reports a failed resumption of a file download, wrapping the data-file exception behind it.
 */
package com.peldavo.p2p.datafile.error;

import com.peldavo.p2p.error.BusinessException;

public final class ResumeDataFileException extends BusinessException {

	public ResumeDataFileException(DataFileException e) {
		super("resuming file download", e);
	}

}
