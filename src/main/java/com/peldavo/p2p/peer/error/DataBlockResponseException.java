/*
 * Wraps a failure while sending a data block, keeping the original cause.
 */
package com.peldavo.p2p.peer.error;

import com.peldavo.p2p.error.BusinessException;

public final class DataBlockResponseException extends BusinessException {
	public DataBlockResponseException(final Throwable cause) {
		super("sending data block", cause);
	}
}
