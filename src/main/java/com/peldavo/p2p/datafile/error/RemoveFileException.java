/*
 * Reports a failed file removal by wrapping the data-file exception behind it.
 */
package com.peldavo.p2p.datafile.error;

import com.peldavo.p2p.error.BusinessException;

public final class RemoveFileException extends BusinessException{
	
	public RemoveFileException(DataFileException e) {
		super("removing file",e);
	}
	
}
